package com.weltenia.track;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Receives com.android.vending.INSTALL_REFERRER and keeps its "referrer" extra until
 * WelteniaTracker sends it with the next init request.
 */
public class InstallReferrerReceiver extends BroadcastReceiver {

    private static final String PREF_NAME = "weltenia_install_referrer";

    private static final String KEY_CAMPAIGN = "campaign";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra stores null, which removes any older value.
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_CAMPAIGN, intent.getStringExtra("referrer")).apply();
    }

    /**
     * Returns the stored referrer and removes it, so it is sent only once.
     *
     * @return the referrer, or null if none is stored
     */
    public static String getAndClearCampaign(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String campaign = pref.getString(KEY_CAMPAIGN, null);
        if (campaign != null) {
            pref.edit().remove(KEY_CAMPAIGN).apply();
        }
        return campaign;
    }
}
