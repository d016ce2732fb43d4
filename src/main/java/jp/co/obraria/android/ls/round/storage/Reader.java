/*
 * Reads stored identifiers from one private SharedPreferences file, each getter reopening it and
 * returning one key or a default. getLsIdentify prefers the stored first-version ID. When that is
 * absent, it decrypts the stored second-version value with the given Encoder and passes the result
 * to a static encode method reached by reflection. The advertising ID defaults to empty and the
 * limit-ad-tracking flag to true. getAdIdInfo returns both in one JSON object. In debug builds,
 * failures are rethrown as Resources.NotFoundException rather than absorbed.
 */
package jp.co.obraria.android.ls.round.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.lang.reflect.Method;

import jp.co.obraria.android.ls.round.Settings;
import jp.co.obraria.android.ls.round.id.Encoder;
import jp.co.obraria.android.ls.round.id.LsIdentify;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * LsIdentify reader.
 */
public class Reader {

	public static final boolean BOOLEAN_TRUE = true;
	public static final String STRING_EMPTY = "";

	public static LsIdentify getLsIdentify(Context context, Encoder encoder) {
		String lsIdentify = LsIdentify.NOT_FOUND;
		SharedPreferences lsidStore = context.getSharedPreferences(
				"lsid_store_20160907_firstcommit", Context.MODE_PRIVATE);
		lsIdentify = lsidStore.getString("lsid_key_20160907_firstcommit", LsIdentify.NOT_FOUND);
		// The fallback runs only when the first-version key yields the NOT_FOUND default.
		if (lsIdentify == LsIdentify.NOT_FOUND) {
			/* Input: json string of lsidv2. */
			/* Output: ls identify string of lsid. */
			try {
				// The second-version LsIdentify's string form is decrypted with Encoder.decrypt,
				// and the clear text then goes to a static encode(String) loaded by reflection.
				String encodedText = encoder.decrypt(getLsIdentifyV2(context).toString());
				lsIdentify = (String) invokeStaticMethod(
						"jp.co.obraria.app.android.lib.commons.security.popgate.Codec", "encode",
						new Class[] {String.class}, encodedText);
			} catch (Exception e) {
				if (Settings.DEBUG) {
					e.printStackTrace();
					throw new Resources.NotFoundException("POPGate is not found.");
				}
				// Outside debug builds, any failure in decrypting, loading or invoking leaves
				// null, which is still wrapped in the returned LsIdentify.
				lsIdentify = null;
			}
		}
		return new LsIdentify(lsIdentify);
	}

	public static LsIdentify getLsIdentifyV2(Context context) {
		String lsIdentifyV2 = LsIdentify.NOT_FOUND;
		SharedPreferences lsidStore = context.getSharedPreferences(
				"lsid_store_20160907_firstcommit", Context.MODE_PRIVATE);
		lsIdentifyV2 = lsidStore.getString("lsid_key_v2_20170321_firstcommit", LsIdentify.NOT_FOUND);
		return new LsIdentify(lsIdentifyV2);
	}

	public static String getAdvertisingIdentify(Context context) {
		String advertisingIdentify = LsIdentify.NOT_FOUND;
		SharedPreferences lsidStore = context.getSharedPreferences(
				"lsid_store_20160907_firstcommit", Context.MODE_PRIVATE);
		advertisingIdentify = lsidStore.getString("advertisingid_key_20170411_firstcommit", STRING_EMPTY);
		return advertisingIdentify;
	}

	public static boolean getLimitAdTracking(Context context) {
		// An absent flag reads as true, treating tracking as limited until a value is stored.
		boolean advertisingTrackingFlag = BOOLEAN_TRUE;
		SharedPreferences lsidStore = context.getSharedPreferences(
				"lsid_store_20160907_firstcommit", Context.MODE_PRIVATE);
		advertisingTrackingFlag = lsidStore.getBoolean(
				"advertisingid_flag_key_20170411_firstcommit", BOOLEAN_TRUE);
		return advertisingTrackingFlag;
	}

	public static JSONObject getAdIdInfo(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(
				"lsid_store_20160907_firstcommit", Context.MODE_PRIVATE);
		JSONObject json = new JSONObject();
		try {
			json.put("advertisingIdentify", prefs.getString("advertisingid_key_20170411_firstcommit", STRING_EMPTY));
			// The flag is stored in the JSON as the text "true" or "false", not as a JSON boolean.
			json.put("isLimitAdTracking", String.valueOf(prefs.getBoolean("advertisingid_flag_key_20170411_firstcommit", BOOLEAN_TRUE)));
		} catch (JSONException e) {
			// Outside debug builds, a JSONException is absorbed and the object is returned with
			// whatever keys were already put.
			if (Settings.DEBUG) {
				e.printStackTrace();
				throw new Resources.NotFoundException("Advertising identify is not found.");
			}
		}
		return json;
	}

	public static String getAndroidid(Context context) {
		String androidid = LsIdentify.NOT_FOUND;
		SharedPreferences lsidStore = context.getSharedPreferences(
				"lsid_store_20160907_firstcommit", Context.MODE_PRIVATE);
		// Unlike the advertising ID, an absent Android ID returns NOT_FOUND, not an empty string;
		// the key string must match the one used when storing.
		androidid = lsidStore.getString("androidid_ket_20170321_firstcommit", LsIdentify.NOT_FOUND);
		return androidid;
	}

	/**
	 * Loads the class by name and invokes its static method with a null target;
	 * ClassNotFoundException and call failures propagate to getLsIdentify's catch.
	 */
	private static Object invokeStaticMethod(String targetType, String targetMethod,
										 Class[] argsType, Object... args) throws Exception {
		Class targetClass = Class.forName(targetType);
		return invokeMethod(targetClass, targetMethod,
				null, argsType, args);
	}

	private static Object invokeMethod(Class targetClass, String targetMethod, Object targetObject,
								Class[] argsType, Object... args) throws Exception {
		Method targetMethodObject = targetClass.getMethod(targetMethod, argsType);
		if (null == targetMethodObject) {
			return null;
		} else {
			return targetMethodObject.invoke(targetObject, args);
		}
	}
}
