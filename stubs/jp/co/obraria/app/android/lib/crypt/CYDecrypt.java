/*
 * Stand-in for CYDecrypt, the decryptor of the crypt library (jp.co.obraria.app.android.lib.crypt),
 * which is absent here. It decodes nothing: every load throws, so the callers take their
 * "decode failed" path (initError code 2).
 */
package jp.co.obraria.app.android.lib.crypt;

import android.media.MediaPlayer;

public class CYDecrypt {

    public CYDecrypt() {
    }

    /**
     * Would give a MediaPlayer for the decrypted sound file at path; throws, as nothing is decoded.
     */
    public MediaPlayer CYLoadMediaPlayFromEncrypted(String path) throws Exception {
        throw new Exception("cannot decrypt " + path + ": no decryptor here");
    }

    /**
     * Would give a MediaPlayer for the sound file at path decrypted with keyText; throws, as
     * nothing is decoded.
     */
    public MediaPlayer CYLoadMediaPlayFromEncryptedWithKey(String path, String keyText) throws Exception {
        throw new Exception("cannot decrypt " + path + ": no decryptor here");
    }
}
