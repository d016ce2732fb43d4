/*
 * Encrypts and decrypts byte arrays with one shared helper: each public method passes only its
 * cipher mode to doFinal, which builds a fresh Cipher for every call, so the static methods share
 * no state.
 */
package com.weltenia.crypto.aes;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding over a key and an IV given as strings, whose UTF-8 bytes are used as they
 * are. A 32-character key gives AES-256; the IV must be 16 characters.
 */
public class WelteniaAES {
    /**
     * Padding rounds the output up to whole 16-byte blocks, and a full block is added when the
     * input is already aligned: a 36-character UUID string encrypts to 48 bytes.
     */
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    public static byte[] encrypt(byte[] plain, String key, String iv) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        return doFinal(Cipher.ENCRYPT_MODE, plain, key, iv);
    }

    /**
     * With a wrong key, decryption usually fails with BadPaddingException; with a wrong IV, CBC
     * only garbles the first 16 bytes of the result.
     */
    public static byte[] decrypt(byte[] cipherText, String key, String iv) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        return doFinal(Cipher.DECRYPT_MODE, cipherText, key, iv);
    }

    private static byte[] doFinal(int mode, byte[] data, String key, String iv) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // A key of other than 16, 24 or 32 UTF-8 bytes fails here with InvalidKeyException, and an
        // IV of other than 16 bytes fails with InvalidAlgorithmParameterException.
        cipher.init(mode,
                new SecretKeySpec(WelteniaAESUtility.decodeToByteByUTF8(key), "AES"),
                new IvParameterSpec(WelteniaAESUtility.decodeToByteByUTF8(iv)));
        return cipher.doFinal(data);
    }
}
