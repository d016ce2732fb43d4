package com.weltenia.applauncher;

/**
 * CyLauncher の設定値.
 */
public class AppLauncherConsts {
    /** The system's http.agent until a CyLauncher sets the WebView's user agent. */
    private static String sUserAgent = System.getProperty("http.agent");
    /** The URL that answers the app list, {"apps":[{"name", "package", "url"}]}; the app sets it at start. */
    private static String sLauncherUrl;

    /**
     * @return HTTPリクエストに使うUserAgent
     */
    public static String getUserAgent() {
        return sUserAgent;
    }

    public static void setLauncherUrl(String url) {
        sLauncherUrl = url;
    }

    static String getLauncherUrl() {
        return sLauncherUrl;
    }

    static void setUserAgent(String userAgent) {
        if (userAgent != null) {
            sUserAgent = userAgent;
        }
    }
}
