package jp.co.obraria.android.ls.round;

/**
 * LS round settings. The API URL is given by the application at start.
 */
public class Settings {
	public static boolean DEBUG = false;

	private static String sApiUrl;

	/**
	 * The API base URL, without a trailing slash.
	 */
	public static String getApiUrl() { return sApiUrl; }

	public static void setApiUrl(String apiUrl) { sApiUrl = apiUrl; }
}
