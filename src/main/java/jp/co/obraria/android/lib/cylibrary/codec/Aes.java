package jp.co.obraria.android.lib.cylibrary.codec;

import android.util.Base64;

import com.weltenia.crypto.aes.WelteniaAES;

import java.security.GeneralSecurityException;

import jp.co.obraria.android.lib.cylibrary.log.DLog;

/**
 * AES暗号化 (AES/CBC/PKCS5Padding by WelteniaAES).
 */
public class Aes {
    private static final String TAG = "CYLibrary.Aes";

    /**
     * data をAES暗号化し、Base64 (NO_WRAP) にして返す.
     * @param data 暗号化するデータ
     * @param key 暗号鍵 (16, 24 or 32 bytes)
     * @param iv IV (16 bytes)
     * @return 暗号化されたデータのBase64文字列. null if encryption failed.
     */
    public static String encryptToBase64String(byte[] data, String key, String iv) {
        try {
            return Base64.encodeToString(WelteniaAES.encrypt(data, key, iv), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            DLog.e(TAG, "fail encryptToBase64String", e);
            return null;
        }
    }
}
