package jp.co.obraria.android.lib.cylibrary.log;

import com.weltenia.commons.log.WelteniaDLog;

/**
 * Debug log of the library. Each call goes to WelteniaDLog, which writes to android.util.Log only
 * after setDebuggable(true).
 */
public final class DLog {

    private DLog() {
    }

    /**
     * Switches log output on or off, for this log and for WelteniaDLog alike.
     */
    public static void setDebuggable(boolean debuggable) {
        WelteniaDLog.setDebuggable(debuggable);
    }

    public static void d(String tag, String msg) {
        WelteniaDLog.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        WelteniaDLog.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        WelteniaDLog.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        WelteniaDLog.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        WelteniaDLog.e(tag, msg, tr);
    }
}
