package com.weltenia.applauncher;

/**
 * CyLauncher の設定値.
 */
public class AppLauncherConsts {
    /** The system's http.agent until a CyLauncher sets the WebView's user agent. */
    private static String sUserAgent = System.getProperty("http.agent");

    /**
     * @return HTTPリクエストに使うUserAgent
     */
    public static String getUserAgent() {
        return sUserAgent;
    }

    static void setUserAgent(String userAgent) {
        if (userAgent != null) {
            sUserAgent = userAgent;
        }
    }
}
