package com.weltenia.track.rsa;

import android.content.Context;

import com.weltenia.track.log.WelteniaDLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA encryption of the per-request AES key and IV with a public key kept in the app's assets.
 */
public class RSA {

    private static final String TAG = "RSA";

    /**
     * PKCS#1 v1.5 padding, named in full because a bare "RSA" means no padding on Android.
     */
    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    /**
     * Loads an RSA public key stored as DER X.509 (SubjectPublicKeyInfo) in assets.
     *
     * @param fileName the asset's name, e.g. "KkHpaHXowW.der"
     */
    public static PublicKey getPublicKey(Context context, String fileName) throws Exception {
        InputStream in = context.getAssets().open(fileName);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        } finally {
            in.close();
        }
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(out.toByteArray()));
    }

    /**
     * Never throws: ParamHandler calls it outside any try.
     *
     * @return the encrypted bytes, or null when the key is null or encryption fails
     */
    public static byte[] encryptData(byte[] data, PublicKey key) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return cipher.doFinal(data);
        } catch (Exception e) {
            WelteniaDLog.e(TAG, e.toString());
            return null;
        }
    }
}
