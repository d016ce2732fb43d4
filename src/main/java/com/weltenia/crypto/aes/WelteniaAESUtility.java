/*
 * Converts text to UTF-8 bytes and back unchanged, but arbitrary ciphertext bytes must go through
 * the Base64 pair instead, since invalid UTF-8 sequences would be replaced when read as a string.
 */
package com.weltenia.crypto.aes;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Encoding helpers for WelteniaAES input and output. Base64 is written without line breaks.
 */
public class WelteniaAESUtility {

    public static byte[] decodeToByteByBase64(String text) {
        return Base64.decode(text, Base64.NO_WRAP);
    }

    public static String encodeToStringByBase64(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static String encodeToStringByUTF8(byte[] data) {
        return new String(data, StandardCharsets.UTF_8);
    }

    public static byte[] decodeToByteByUTF8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
