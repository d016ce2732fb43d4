package com.weltenia.did;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * 端末毎のID (DID) を提供する.
 */
public class WelteniaDID {
    private static final String PREF_NAME = "weltenia_did";
    private static final String PREF_KEY_DID = "did";

    /**
     * DIDを返す. A random UUID made on the first call and kept in preferences, so it stays the same
     * until the app data is cleared.
     * @param context Context
     * @return DID
     */
    public static synchronized String get(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String did = prefs.getString(PREF_KEY_DID, null);
        if (did == null) {
            did = UUID.randomUUID().toString();
            prefs.edit().putString(PREF_KEY_DID, did).commit();
        }
        return did;
    }
}
