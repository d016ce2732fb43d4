/*
 * Stand-in for the AppLovin MAX SDK, which no registry serves here: the SDK object, whose only use
 * here is the mediation debugger. There is no debugger screen; each call is counted and logged
 * (tag "AppLovinSdk").
 */
package com.applovin.sdk;

import android.content.Context;
import android.util.Log;

public class AppLovinSdk {
    private static final String TAG = "AppLovinSdk";
    private static AppLovinSdk instance;

    private int mediationDebuggerShown = 0;

    public static AppLovinSdk getInstance(Context context) {
        if (instance == null) {
            instance = new AppLovinSdk();
        }
        return instance;
    }

    public void showMediationDebugger() {
        mediationDebuggerShown++;
        Log.d(TAG, "showMediationDebugger() called " + mediationDebuggerShown + " time(s)");
    }
}
