package com.weltenia.fcm;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The push settings screen (WelteniaFCMUtilities.launchPerfActivity): switches for sending
 * notifications, sound and vibration, kept in the "lib_fcm" preference file.
 */
public class WelteniaFCMPreferenceActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getPreferenceManager().setSharedPreferencesName("lib_fcm");
        addPreferencesFromResource(R.xml.lib_fcm_prefs);
    }
}
