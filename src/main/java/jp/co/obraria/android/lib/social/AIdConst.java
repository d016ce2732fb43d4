/*
 * Eager singleton that fills the hooks of ApplicationIDConstructor with fixed strings: a
 * preferences file name, a preferences key, and an AES key and IV. Every caller shares the one
 * instance from getInstance.
 */
package jp.co.obraria.android.lib.social;

import jp.co.obraria.android.lib.cylibrary.id.ApplicationIDConstructor;

public class AIdConst extends ApplicationIDConstructor {

    private static final AIdConst instance = new AIdConst();

    public static AIdConst getInstance() {
        return instance;
    }

    /**
     * Private, so the static instance stays the only one.
     */
    private AIdConst() {
        // Singleton
    }

    @Override
    protected String getPreferencesName() {
        return "me5xY6ZFSqDILX0J";
    }

    @Override
    protected String getPreferencesKey() {
        return "jp.co.obraria.appli.android.sgk.en";
    }

    @Override
    protected String getAIDAesKey() {
        return "YOUR_AID_AES_KEY";
    }

    @Override
    protected String getAIDAesIv() {
        return "YOUR_AID_AES_IV";
    }

}
