/*
 * Gathers identifiers and build details of the current device when it is constructed, and holds
 * them together with the Encoder passed in. The constructor reads the Wi-Fi MAC address, the
 * Android ID, the model and the release version. It fetches one more ID by calling a static method
 * through reflection. The advertising ID, the limit-ad-tracking flag and the status code keep
 * their defaults until their setters are called.
 */
package jp.co.obraria.android.ls.round;

import android.content.Context;
import android.content.res.Resources;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings.Secure;

import java.lang.reflect.Method;

import jp.co.obraria.android.ls.round.id.Encoder;

/**
 * Device model class.
 */
public class Device {
	/**
	 * Kept only to hand back through getEncoder; nothing in this class encrypts with it.
	 */
	private Encoder mEncoder = null;
	protected String mIccid;
	protected String mImsi;
	protected String mMacaddr;
	protected String mGencydid;
	protected String mAndroidid;
	protected String mModel;
	protected String mVersion;
	private String mAdId;
	private boolean mIsLimitAdTracking;
	/**
	 * Stays zero until setStatusCode is called; nothing in this class reads the value.
	 */
	private int mStatusCode = 0;

	public Device(Context context, Encoder encoder) {
		WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		mEncoder = encoder;
		// ICCID and IMSI are never read from the device; nullGuard(null) stores an empty string in
		// both.
		mIccid = nullGuard(null);
		mImsi = nullGuard(null);
		// A null MAC address is replaced by the fixed placeholder "00:00:00:00:00:00", so this
		// field is not null after construction.
		mMacaddr = nullGuard(manager.getConnectionInfo().getMacAddress(), "Macaddr");
		// A null result from Settings.Secure is stored as an empty string.
		mAndroidid = nullGuard(Secure.getString(context.getContentResolver(), Secure.ANDROID_ID));
		mModel = Build.MODEL;
		mVersion = Build.VERSION.RELEASE;
		// WelteniaDID is reached by reflection, so its library may be absent. Any Throwable leaves an
		// empty string, except in debug builds, where construction fails with NotFoundException.
		try {
			mGencydid = (String) this.invokeStaticMethod("com.weltenia.did.WelteniaDID", "get", new Class[] {Context.class}, context);
		} catch (Throwable e) {
			mGencydid = "";
			if (Settings.DEBUG) {
				throw new Resources.NotFoundException("WelteniaDID is not found.");
			}
		}
	}

	public Encoder getEncoder() { return mEncoder; }

	public String getIccid() { return mIccid; }

	public String getImsi() { return mImsi; }

	public String getMacaddr() { return mMacaddr; }

	public String getAndroidid() { return mAndroidid; }

	public String getGencydid() { return mGencydid; }

	public String getModel() { return mModel; }

	public String getVersion() { return mVersion; }

	public String getAdId() { return mAdId; }

	public boolean getLimitAdTracking() { return mIsLimitAdTracking; }

	public void setAdId(String adId) { mAdId = adId; }

	public void setLimitAdTracking(boolean isLimitAdTracking) { mIsLimitAdTracking = isLimitAdTracking; }

	public int getStatusCode() { return mStatusCode; }

	public void setStatusCode(int code) { mStatusCode = code; }

	/**
	 * Maps null to an empty string and returns any other value unchanged.
	 */
	protected static String nullGuard(String value) {
		return null == value ? "" : value;
	}

	/**
	 * Called only for the MAC address: a null value under the Macaddr label yields the
	 * colon-separated zero placeholder.
	 */
	protected static String nullGuard(String value, String label) {
		return (("Macaddr" == label && null == value) || "" == value) ? "00:00:00:00:00:00" : value;
	}

	/**
	 * Loads the class by name and calls its static method through invokeMethod with a null target;
	 * a missing class or a failing call throws to the constructor's catch.
	 */
	private Object invokeStaticMethod(String targetType, String targetMethod,
										 Class[] argsType, Object... args) throws Exception {
		Class targetClass = Class.forName(targetType);
		return invokeMethod(targetClass, targetMethod,
				null, argsType, args);
	}

	private Object invokeMethod(Class targetClass, String targetMethod, Object targetObject,
								Class[] argsType, Object... args) throws Exception {
		// getMethod finds public methods only, matched on the exact parameter types given.
		Method targetMethodObject = targetClass.getMethod(targetMethod, argsType);
		if (null == targetMethodObject) {
			return null;
		} else {
			// An exception thrown inside the target method arrives wrapped in
			// InvocationTargetException.
			return targetMethodObject.invoke(targetObject, args);
		}
	}

}
