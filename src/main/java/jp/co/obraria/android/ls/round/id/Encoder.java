/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, producing Base64 text.
 * After decoding, the text holds a fresh 16-byte IV followed by the ciphertext. decrypt expects
 * exactly that layout and the same key string. The key is the raw bytes of the constructor's
 * string, so cipher init accepts it only at 16, 24 or 32 bytes. getDummyRandom separately builds a
 * random placeholder string.
 */
package jp.co.obraria.android.ls.round.id;

import android.util.Base64;

import java.security.SecureRandom;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A class of encryption and decode.
 */
public class Encoder {

	public static final String CRYPT_SEED = "acmecorp";
	private final String SECRET_KEY;
	private static final String ALGORITHM = "AES/CBC/PKCS5Padding";
	private static final int RANDOM_LENGTH = 20;

	public Encoder(String secret_key) {
		SECRET_KEY = secret_key;
	}

	public String encrypt(String clearText) throws Exception {
		// A new IV is drawn on each call, so encrypting the same text twice gives different
		// output.
		byte[] randIv = getRandIv(CRYPT_SEED.getBytes());
		Cipher cipher = Cipher.getInstance(ALGORITHM);
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(SECRET_KEY.getBytes(),"AES"),new IvParameterSpec(randIv));
		byte[] encryptedText = cipher.doFinal(clearText.getBytes());
		// create encode data
		byte[] encodeText = new byte[randIv.length + encryptedText.length];
		System.arraycopy(randIv, 0, encodeText, 0, randIv.length);
		System.arraycopy(encryptedText, 0, encodeText, randIv.length, encryptedText.length);
		return Base64.encodeToString(encodeText, Base64.DEFAULT);
	}

	public String decrypt(String encodedText) throws Exception {
		// create decrypt data
		byte[] encodeText = Base64.decode(encodedText.getBytes(), Base64.DEFAULT);
		byte[] iv = new byte[16];
		// Decoded input shorter than 16 bytes makes this length negative and the allocation
		// throws.
		byte[] encryptedText = new byte[encodeText.length - iv.length];
		System.arraycopy(encodeText, 0, iv, 0, 16);
		System.arraycopy(encodeText, 16, encryptedText, 0, encryptedText.length);
		IvParameterSpec ivSpec = new IvParameterSpec(iv);
		Cipher cipher = Cipher.getInstance(ALGORITHM);
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(SECRET_KEY.getBytes(),"AES"), ivSpec);
		byte[] decrypted = cipher.doFinal(encryptedText);
		return new String(decrypted);
	}

	private byte[] getRandIv(byte[] seed) throws Exception {
		SecureRandom rand = new SecureRandom();
		// Fills 16 bytes, the AES block size that CBC requires for its IV, from SecureRandom.
		byte[] returnVal = new byte[16]; // 128bit = 16byte
		rand.nextBytes(returnVal);
		return returnVal;
	}

	/**
	 * Returns "dummyValue-" followed by 20 characters drawn from the 62 letters and digits, 31
	 * characters in all, using java.util.Random rather than SecureRandom.
	 */
	public String getDummyRandom() {
		final Random rand = new Random();
		StringBuffer buffer = new StringBuffer("dummyValue-");
		for (int i = 0; i < RANDOM_LENGTH; i++) {
			buffer.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".charAt(
					rand.nextInt(62)));
		}
		return buffer.toString();
	}

}
