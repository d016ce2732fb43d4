package jp.co.obraria.android.ls.round;

/**
 * The content an identify is generated for: locale, platform and contents code.
 */
public class Content {
	private final String mLocale;
	private final String mPlatform;
	private final String mContentsCode;

	public Content(String locale, String platform, String contentsCode) {
		mLocale = locale;
		mPlatform = platform;
		mContentsCode = contentsCode;
	}

	public String getLocale() { return mLocale; }

	public String getPlatform() { return mPlatform; }

	public String getContentsCode() { return mContentsCode; }
}
