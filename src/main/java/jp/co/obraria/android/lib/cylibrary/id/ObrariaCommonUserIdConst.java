package jp.co.obraria.android.lib.cylibrary.id;

import com.weltenia.aid.WelteniaAIDConst;

/**
 * UserId#getAppId(Context) が使う共通のAIDパラメータ. The key and IV are placeholders (16 bytes each).
 */
class ObrariaCommonUserIdConst extends WelteniaAIDConst {

    ObrariaCommonUserIdConst() {
        AID = "lib_cylibrary_common_aid";
        AID_CHARA = "aid";
        AID_AES_KEY = "COMMON_AID_KEY__";
        AID_AES_IV = "COMMON_AID_IV___";
    }
}
