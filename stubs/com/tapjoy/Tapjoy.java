/*
 * Stand-in for the Tapjoy SDK, which no registry serves here: Tapjoy's static entry points as
 * TapjoyHandler calls them. It talks to no server. connect succeeds when it is given a non-empty
 * SDK key and fails otherwise; sessions are counted and purchases recorded in the log (tag
 * "Tapjoy"). Callbacks are posted to the main Looper.
 */
package com.tapjoy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.util.Hashtable;

public class Tapjoy {
    static final String TAG = "Tapjoy";

    /** Code given to onConnectFailure when there is no SDK key to connect with. */
    static final int CONNECT_FAILURE_NO_SDK_KEY = 1;

    private static boolean connected = false;
    private static int sessionCount = 0;

    /**
     * True once a connect has succeeded, false again after one has failed.
     */
    public static boolean isConnected() {
        return connected;
    }

    /**
     * Connects with the given SDK key and reports the result to the listener on the main thread.
     */
    public static void connect(Context context, final String sdkKey, Hashtable<String, ?> flags,
            final TJConnectListener listener) {
        Log.d(TAG, "connect() flags = " + flags);
        post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(sdkKey)) {
                    connected = false;
                    Log.d(TAG, "connect failed: no SDK key");
                    listener.onConnectFailure(CONNECT_FAILURE_NO_SDK_KEY, "No SDK key was given.");
                } else {
                    connected = true;
                    Log.d(TAG, "connected");
                    listener.onConnectSuccess();
                }
            }
        });
    }

    /**
     * Keeps the user id (in the log) and reports success on the main thread.
     */
    public static void setUserID(final String userId, final TJSetUserIDListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "setUserID() userId = " + userId);
                listener.onSetUserIDSuccess();
            }
        });
    }

    /**
     * Records a purchase in the log.
     */
    public static void trackPurchase(String productId, String currencyCode, double price, String campaignId) {
        Log.d(TAG, "trackPurchase() productId = " + productId + " currencyCode = " + currencyCode
                + " price = " + price + " campaignId = " + campaignId);
    }

    /**
     * Starts a session and counts it.
     */
    public static void startSession() {
        sessionCount++;
        Log.d(TAG, "startSession() session " + sessionCount);
    }

    /**
     * Ends the current session.
     */
    public static void endSession() {
        Log.d(TAG, "endSession() session " + sessionCount);
    }

    public static void setDebugEnabled(boolean enable) {
        Log.d(TAG, "setDebugEnabled() enable = " + enable);
    }

    public static void setUserLevel(int userLevel) {
        Log.d(TAG, "setUserLevel() userLevel = " + userLevel);
    }

    public static void setUserCohortVariable(int variableIndex, String value) {
        Log.d(TAG, "setUserCohortVariable() variableIndex = " + variableIndex + " value = " + value);
    }

    /**
     * Runs a callback on the main thread, as the SDK delivers its callbacks.
     */
    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
