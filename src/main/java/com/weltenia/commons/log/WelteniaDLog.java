package com.weltenia.commons.log;

import android.util.Log;

/**
 * Debug log of the weltenia libraries: writes to android.util.Log only while the app runs in debug
 * mode, which the app switches on through setDebuggable (jp...cylibrary.log.DLog#setDebuggable).
 * Quiet until then, so it can be used before Application#onCreate.
 */
public final class WelteniaDLog {
    private static boolean isDebuggable = false;

    private WelteniaDLog() {
    }

    public static void setDebuggable(boolean debuggable) {
        isDebuggable = debuggable;
    }

    public static void d(String tag, String msg) {
        if (isDebuggable) {
            Log.d(tag, msg);
        }
    }

    public static void v(String tag, String msg) {
        if (isDebuggable) {
            Log.v(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (isDebuggable) {
            Log.i(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (isDebuggable) {
            Log.w(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (isDebuggable) {
            Log.e(tag, msg);
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (isDebuggable) {
            Log.e(tag, msg, tr);
        }
    }
}
