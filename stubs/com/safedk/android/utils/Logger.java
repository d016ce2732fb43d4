/*
 * Stand-in for SafeDK, which the AppLovin build plugin injects and no registry serves here: its
 * logger, which writes to the Android log (tag "SafeDK").
 */
package com.safedk.android.utils;

import android.util.Log;

public class Logger {
    private static final String TAG = "SafeDK";

    public static void d(String message) {
        Log.d(TAG, message);
    }
}
