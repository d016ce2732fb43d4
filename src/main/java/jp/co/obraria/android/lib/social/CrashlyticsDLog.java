/*
 * Logging front end whose error methods also report non-fatal exceptions to Crashlytics; plain
 * levels only add the message as a breadcrumb.
 */
package jp.co.obraria.android.lib.social;

import android.util.Log;

import com.weltenia.commons.log.WelteniaDLog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Each level writes to WelteniaDLog and also appends the message to the Crashlytics log, which is
 * sent with the next crash or recorded exception.
 */
public class CrashlyticsDLog {

    public static void d(String tag, String msg) {
        WelteniaDLog.d(tag, msg);

        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.log(msg);
    }

    /**
     * Logs the message and then e.toString() as two entries; no exception is recorded and no stack
     * trace is written.
     */
    public static void v(String tag, String msg, Exception e) {
        v(tag, msg);
        v(tag, e.toString());
    }

    private static void v(String tag, String msg) {
        WelteniaDLog.v(tag, msg);

        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.log(msg);
    }

    public static void w(String tag, String msg) {
        WelteniaDLog.w(tag, msg);

        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.log(msg);
    }

    /**
     * Writes the full stack trace to the local log and records the given exception itself.
     */
    public static void e(String tag, String msg, Exception e) {
        WelteniaDLog.e(tag, msg);
        WelteniaDLog.e(tag, Log.getStackTraceString(e));

        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.log(msg);
        crashlytics.recordException(e);
    }

    /**
     * With no throwable at hand, a new RuntimeException carrying msg is recorded so the error
     * still shows as a non-fatal; its stack trace starts in this method.
     */
    public static void e(String tag, String msg) {
        WelteniaDLog.e(tag, msg);

        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.log(msg);
        crashlytics.recordException(new RuntimeException(msg));
    }

    public static void i(String tag, String msg) {
        WelteniaDLog.i(tag, msg);

        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.log(msg);
    }
}
