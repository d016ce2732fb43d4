/*
 * Stores the identify, the encrypted device id and the advertising info as entries of one private
 * preferences file. Each write uses apply, which updates memory at once and writes to disk in the
 * background.
 */
package jp.co.obraria.android.ls.round.storage;

import android.content.Context;
import android.content.SharedPreferences;

import jp.co.obraria.android.ls.round.Device;
import jp.co.obraria.android.ls.round.id.LsIdentify;

/**
 * LsIdentify writer. The keys are the ones Reader reads.
 */
public class Writer {

	private static SharedPreferences getStore(Context context) {
		return context.getSharedPreferences("lsid_store_20160907_firstcommit", Context.MODE_PRIVATE);
	}

	public static void writeLsIdentifyV2(Context context, LsIdentify identify) {
		// A null identify value removes the key, since SharedPreferences treats putString with
		// null as a remove.
		getStore(context).edit().putString("lsid_key_v2_20170321_firstcommit", identify.toString()).apply();
	}

	/**
	 * The Android id is stored encrypted with the device's encoder.
	 */
	public static void WriteDeviceId(Context context, Device device) {
		try {
			// If reading or encrypting the id throws, the exception is printed and no value is
			// stored.
			getStore(context).edit().putString("androidid_ket_20170321_firstcommit",
					device.getEncoder().encrypt(device.getAndroidid())).apply();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void writeAdIdInfo(Context context, String adId, boolean limitAdTracking) {
		// Both advertising values go into one edit, so they are applied together.
		getStore(context).edit()
				.putString("advertisingid_key_20170411_firstcommit", adId)
				.putBoolean("advertisingid_flag_key_20170411_firstcommit", limitAdTracking).apply();
	}
}
