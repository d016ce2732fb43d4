package com.weltenia.aid;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.weltenia.crypto.aes.WelteniaAES;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * アプリ毎のID (AID) を提供する.
 */
public class WelteniaAID {

    /**
     * AIDを返す. The first call makes a random UUID and keeps it, AES-encrypted and Base64-encoded,
     * in preferences aidConst.AID under key aidConst.AID_CHARA; later calls decrypt that value.
     * @param context Context
     * @param aidConst パラメータ
     * @return AID (plain text)
     */
    public static synchronized String getWelteniaAID(Context context, WelteniaAIDConst aidConst)
            throws NoSuchPaddingException, InvalidAlgorithmParameterException, NoSuchAlgorithmException,
            IllegalBlockSizeException, BadPaddingException, InvalidKeyException, UnsupportedEncodingException {
        SharedPreferences prefs = context.getSharedPreferences(aidConst.AID, Context.MODE_PRIVATE);
        String stored = prefs.getString(aidConst.AID_CHARA, null);
        if (stored != null) {
            byte[] plain = WelteniaAES.decrypt(Base64.decode(stored, Base64.NO_WRAP), aidConst.AID_AES_KEY, aidConst.AID_AES_IV);
            return new String(plain, "UTF-8");
        }
        String aid = UUID.randomUUID().toString();
        byte[] encrypted = WelteniaAES.encrypt(aid.getBytes("UTF-8"), aidConst.AID_AES_KEY, aidConst.AID_AES_IV);
        prefs.edit().putString(aidConst.AID_CHARA, Base64.encodeToString(encrypted, Base64.NO_WRAP)).commit();
        return aid;
    }
}
