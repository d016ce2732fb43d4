package com.weltenia.track.aes;

import android.util.Base64;

/**
 * Base64 for the tracker's encrypted values: standard alphabet with padding, on one line
 * (NO_WRAP), because the values go on single lines of the stored track files and into request
 * parameters.
 */
public class AESUtility {

    /**
     * @return the Base64 text, or "" for null (RSA.encryptData gives null when it fails)
     */
    public static String encodeToStringByBase64(byte[] data) {
        if (data == null) {
            return "";
        }
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] decodeToByteByBase64(String data) {
        return Base64.decode(data, Base64.NO_WRAP);
    }
}
