/*
 * Lets a subclass supply the preference name, preference key, AES key and IV that UserId.getAppId
 * needs. On first use these are packed into one WelteniaAIDConst, and later calls return that same
 * object unchanged.
 */
package jp.co.obraria.android.lib.cylibrary.id;

import com.weltenia.aid.WelteniaAIDConst;

public abstract class ApplicationIDConstructor {
    protected abstract String getPreferencesName();

    protected abstract String getPreferencesKey();

    protected abstract String getAIDAesKey();

    protected abstract String getAIDAesIv();

    private WelteniaAIDConst aidConst = null;

    WelteniaAIDConst getWelteniaAID() {
        if (aidConst == null) {
            aidConst = new WelteniaAIDConst();
            aidConst.AID = getPreferencesName();
            aidConst.AID_CHARA = getPreferencesKey();
            aidConst.AID_AES_KEY = getAIDAesKey();
            aidConst.AID_AES_IV = getAIDAesIv();
        }
        return aidConst;
    }
}
