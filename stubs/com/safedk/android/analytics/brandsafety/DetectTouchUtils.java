/*
 * Stand-in for SafeDK, which the AppLovin build plugin injects and no registry serves here: its
 * touch analysis, which here analyses nothing.
 */
package com.safedk.android.analytics.brandsafety;

import android.app.Activity;
import android.view.MotionEvent;

public class DetectTouchUtils {
    public static void activityOnTouch(Activity activity, String sdkPackage, MotionEvent event) {
    }
}
