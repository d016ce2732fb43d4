/*
 * Utility functions for the social library: they read the app's version name, upload the stored
 * application logs, pick the launch activity from manifest meta-data, read asset text files, build
 * random strings, and AES/CBC-encrypt or decrypt data as Base64. All methods are static and keep
 * no shared state. sendAppLog uses getVersionName to build its User-Agent. The encrypt and decrypt
 * methods form a pair: text made by one is read back by the other when given the same key and IV
 * strings. Failures are reported through Consts.saveException.
 */
package jp.co.obraria.android.lib.social;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jp.co.obraria.android.lib.cylibrary.http.AsyncHttpClient;
import jp.co.obraria.android.lib.cylibrary.http.AsyncHttpResponseHandler;
import jp.co.obraria.android.lib.cylibrary.http.RequestParams;
import jp.co.obraria.android.lib.cylibrary.id.UserId;
import jp.co.obraria.android.lib.cylibrary.launcher.CyLauncherManager;
import jp.co.obraria.android.lib.cylibrary.log.ApplicationLogManager;
import jp.co.obraria.android.lib.cylibrary.log.DLog;

import org.apache.http.Header;

/**
 * ソーシャルライブラリ用ユーティリティ
 */
public class Utilities {

	/**
	 * バージョン名取得
	 *
	 * @param context Context
	 * @return バージョン名
	 */
	public static String getVersionName(Context context) {
		// Default that is returned when the package lookup throws, so callers always get a string
		// to put in the User-Agent.
		String versionName = "1.0";
		try {
			// Looks up the running app's own package; the version name comes from PackageInfo, and
			// the GET_ACTIVITIES flag does not affect it.
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
			versionName = packageInfo.versionName;
		} catch (Exception e) {
			// A failure is recorded twice: through saveException and as an entry in the
			// application log under the IAB tag.
			Consts.saveException(Consts.TAG, "Utilities#getVersionName() Exception", e);
			ApplicationLogManager.addLog(context, Consts.TAG_IAB, "Utilities#getVersionName() Exception: " + e.getMessage());
		}
		return versionName;
	}

	/**
	 * アプリケーションログを送信
	 *
	 * @param context Context
	 */
	public static void sendAppLog(final Context context) {
		// getApplicationLogs
		String encodedString = ApplicationLogManager.getAllLogsJsonStringBase64Encoded(context);

		// All stored application logs go in one form field "q", as Base64-encoded JSON.
		RequestParams params = new RequestParams();
		params.put("q", encodedString);

		// ユーザID
		String userId = UserId.getAppIdWithPopGate(context);
		// No request is sent without a user ID, because the server identifies the sender only by
		// the X-CY-IDENTIFY header below.
		if (TextUtils.isEmpty(userId)) {
			// ID発行に失敗したのでログを送れない
			DLog.d(Consts.TAG, "Utilities#sendAppLog() failed to issue uuid.");
			return;
		}

		// AsyncHttpClient作成
		AsyncHttpClient client = new AsyncHttpClient();
		// UserAgentを設定
		// CyLauncherManagerのUAにVersionNameを追加したものを設定
		client.setUserAgent(CyLauncherManager.getInstance().getUserAgent() + Consts.UA_SUFFIX + getVersionName(context));
		// The User-Agent is the launcher's agent plus Consts.UA_SUFFIX plus the version name,
		// which falls back to "1.0" if the lookup fails.
		client.addHeader("X-CY-IDENTIFY", userId);

		DLog.d(Consts.TAG, "Utilities#sendAppLog() ua = " + CyLauncherManager.getInstance().getUserAgent());
		DLog.d(Consts.TAG, "Utilities#sendAppLog() Consts.LOG_API = " + Consts.LOG_API);
		DLog.d(Consts.TAG, "Utilities#sendAppLog() encodedString = " + encodedString);

		// The post is asynchronous, so this method returns before the upload ends, and the outcome
		// reaches only the handler below.
		client.post(Consts.LOG_API, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] content) {
				DLog.d(Consts.TAG, "Utilities#sendAppLog() in onSuccess() statusCode = " + statusCode);
				DLog.d(Consts.TAG, "Utilities#sendAppLog() in onSuccess() content = " + new String(content));
				// The caller's context is captured (it is final) to show the confirmation toast
				// once the server answers with success.
				Toast.makeText(context, R.string.lib_social_sent_applog, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] content, Throwable error) {
				// On failure the error is only logged: nothing is retried and the user sees no
				// message.
				DLog.d(Consts.TAG, "Utilities#sendAppLog() in onFailure()");
			}
		});
	}

	/**
	 * Returns the class named by a "custommainactivity" meta-data entry in the manifest. It falls
	 * back to MainActivity when there is no meta-data, no such key, the package lookup fails or
	 * the class cannot be loaded.
	 */
	public static Class<?> getMainActivityClass(Context context) {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;

			if (bundle != null) {
				for (Object key : bundle.keySet()) {
					// Keys are matched without regard to case, so "customMainActivity" matches as
					// well.
					if ((String.valueOf(key)).equalsIgnoreCase("custommainactivity")) {
						String main = bundle.getString(key.toString());
						// The meta-data value must be a fully qualified class name that the app's
						// class loader can find.
						return Class.forName(main);
					}
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			Consts.saveException(Consts.TAG, "Utilities#getMainActivityClass() NameNotFoundException", e);
		} catch (ClassNotFoundException e) {
			Consts.saveException(Consts.TAG, "Utilities#getMainActivityClass() ClassNotFoundException", e);
		}

		return MainActivity.class;
	}

	/**
	 * ファイル読み込み
	 *
	 * @param context  Context
	 * @param pathName 読み込むassets内のファイルパス
	 * @return 読み込みファイル文字列
	 */
	public static String getAssetsFile(Context context, String pathName) {
		// Starts empty, so a missing asset returns "" rather than null.
		String fileString = "";
		InputStream is = null;
		BufferedReader br = null;
		String line;
		try {
			is = context.getAssets().open(pathName);
			// The reader decodes bytes with the platform default charset.
			br = new BufferedReader(new InputStreamReader(is));
			while ((line = br.readLine()) != null) {
				// A newline is added after every line, including the last: a file holding "a" and
				// "b" on two lines returns "a\nb\n".
				line += "\n";
				fileString += line;
			}
		} catch (Exception e) {
			// An error in the middle of reading still returns the lines read up to that point.
			Consts.saveException(Consts.TAG, "Utilities#getAssetsFile() Exception", e);
		} finally {
			try {
				if (is != null) {
					is.close();
				}
				if (br != null) {
					br.close();
				}
			} catch (Exception e) {
				Consts.saveException(Consts.TAG, "Utilities#getAssetsFile() Exception", e);
			}
		}
		return fileString;
	}

	/**
	 * ランダム文字列を生成
	 * @param length 文字数
	 * @return ランダム値
	 */
	public static String createRandomString(int length) {

		// 62文字
		char[] characters = {
				'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h',
				'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p',
				'q', 'r', 's', 't', 'u', 'v', 'w', 'x',
				'y', 'z', 'A', 'B', 'C', 'D', 'E', 'F',
				'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N',
				'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V',
				'W', 'X', 'Y', 'Z', '0', '1', '2', '3',
				'4', '5', '6', '7', '8', '9',
		};

		// A new java.util.Random is made on each call and is seeded by the runtime.
		Random rand = new Random();
		StringBuilder sb = new StringBuilder();
		// A length of zero or less skips the loop and returns "".
		for (int i = 0; i < length; i++) {

			// nextInt(62) gives an index from 0 to 61, so each of the 62 characters is equally
			// likely.
			sb.append(characters[rand.nextInt(characters.length)]);

		}

		return sb.toString();
	}

	/**
	 * Joins the arguments in order; with no arguments it returns "", and a null element is
	 * appended as the text "null".
	 */
	public static String appendStrings(String ... strings) {
		StringBuffer sb = new StringBuffer();
		for (String str : strings) {
			sb.append(str);
		}
		return sb.toString();
	}

	/**
	 * 暗号化
	 *
	 * @param original 暗号化前のデータ
	 * @param cryptKey 暗号鍵
	 * @param cryptIv IV
	 * @return 暗号化後のデータをBase64エンコードした互換性ある文字列
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws InvalidKeyException
	 * @throws InvalidAlgorithmParameterException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 */
	public static String encryptToBase64StringByAES(byte[] original, String cryptKey, String cryptIv)
			throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {

		// 暗号化鍵の作成
		SecretKeySpec spk = new SecretKeySpec(cryptKey.getBytes(), "AES");
		// IV
		IvParameterSpec iv = new IvParameterSpec(cryptIv.getBytes());

		// The key bytes (default charset) must be 16, 24 or 32 bytes long, or init throws
		// InvalidKeyException. The IV must be 16 bytes, or it throws
		// InvalidAlgorithmParameterException.
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
		cipher.init(Cipher.ENCRYPT_MODE, spk, iv);
		// Padding always adds at least one byte, up to a 16-byte boundary: a 20-byte input gives
		// 32 bytes, which Base64 turns into 44 characters without line breaks.
		byte[] encryptedData = cipher.doFinal(original);
		// Base64エンコードした文字列を返す
		return Base64.encodeToString(encryptedData, Base64.NO_WRAP);
	}

	/**
	 * 暗号を復号
	 *
	 * @param encryptedData 暗号化済みデータ
	 * @param cryptKey 暗号鍵
	 * @param cryptIv IV
	 * @return 復号化された文字列
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws InvalidKeyException
	 * @throws InvalidAlgorithmParameterException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 * @throws UnsupportedEncodingException
	 */
	public static String decryptFromBase64StringByAES(byte[] encryptedData, String cryptKey, String cryptIv)
			throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException {

		// The input is Base64 text given as bytes, as encryptToBase64StringByAES produces it.
		// NO_WRAP matches the encoding used there.
		byte[] data = Base64.decode(encryptedData, Base64.NO_WRAP);

		// 暗号化鍵の作成
		SecretKeySpec spk = new SecretKeySpec(cryptKey.getBytes() , "AES");
		// IV
		IvParameterSpec iv = new IvParameterSpec(cryptIv.getBytes());

		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
		cipher.init(Cipher.DECRYPT_MODE, spk, iv);
		// It needs the same key and IV strings used to encrypt. A wrong key usually makes the
		// padding check fail here with BadPaddingException.
		byte[] decrypt = cipher.doFinal(data);
		// 元に戻す
		return new String(decrypt, "UTF-8");
	}
}
