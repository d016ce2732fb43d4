package com.weltenia.schedulednotification;

import android.app.Activity;
import android.os.Bundle;

/**
 * Opened by a tap on a scheduled notification: opens the app's launch activity and finishes.
 */
public class WelteniaNotificationIntermediateActivity extends Activity {
    public static final String EXTRA_ALARM_DESC = "com.weltenia.schedulednotification.EXTRA_ALARM_DESC";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.d("notification tapped, desc = " + getIntent().getStringExtra(EXTRA_ALARM_DESC));
        startActivity(getPackageManager().getLaunchIntentForPackage(getPackageName()));
        finish();
    }
}
