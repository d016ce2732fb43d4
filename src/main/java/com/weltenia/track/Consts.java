package com.weltenia.track;

/**
 * Values shared by the tracker's requests.
 */
public class Consts {

    /**
     * User-Agent of every tracker request. Null until set; WelteniaTracker fills it from a
     * WebView the first time it is constructed.
     */
    private static String sUserAgent = null;

    public static String getUserAgent() {
        return sUserAgent;
    }

    public static void setUserAgent(String userAgent) {
        sUserAgent = userAgent;
    }

    /**
     * Base address of the tracker's API; init, track, id and scheme are appended to it. The app
     * sets it from its settings before the tracker starts.
     */
    private static String sTrackerBaseUrl;

    public static String getTrackerBaseUrl() {
        return sTrackerBaseUrl;
    }

    public static void setTrackerBaseUrl(String trackerBaseUrl) {
        sTrackerBaseUrl = trackerBaseUrl;
    }
}
