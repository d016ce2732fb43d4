package com.weltenia.track.aes;

import com.weltenia.crypto.aes.WelteniaAES;

/**
 * AES/CBC with PKCS#5 (PKCS#7) padding for the tracker: the same cipher as WelteniaAES, whose key and IV are text
 * (a 32-character key gives AES-256; the IV is 16 characters).
 */
public class AES {

    public static byte[] encrypt(byte[] data, String key, String iv) throws Exception {
        return WelteniaAES.encrypt(data, key, iv);
    }

    public static byte[] decrypt(byte[] data, String key, String iv) throws Exception {
        return WelteniaAES.decrypt(data, key, iv);
    }
}
