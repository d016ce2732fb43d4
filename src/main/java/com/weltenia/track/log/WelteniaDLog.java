package com.weltenia.track.log;

/**
 * The tracker's log. It writes through the common com.weltenia.commons.log.WelteniaDLog.
 */
public class WelteniaDLog {

    public static void d(String tag, String msg) {
        com.weltenia.commons.log.WelteniaDLog.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        com.weltenia.commons.log.WelteniaDLog.e(tag, msg);
    }
}
