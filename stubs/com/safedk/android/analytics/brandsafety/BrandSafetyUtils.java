/*
 * Stand-in for SafeDK, which the AppLovin build plugin injects and no registry serves here: its ad
 * click detection, which here only logs the intent (tag "SafeDK").
 */
package com.safedk.android.analytics.brandsafety;

import android.content.Intent;
import android.util.Log;

public class BrandSafetyUtils {
    public static void detectAdClick(Intent intent, String sdkPackage) {
        Log.d("SafeDK", "detectAdClick() sdkPackage = " + sdkPackage + " intent = " + intent);
    }
}
