/*
 * Tests the result that the resource-data check reports to its listener for different server
 * replies to the "top" action. check points the server's /api/get/data route at one fixed reply
 * and starts one of the manager's two entry points. It then runs the main looper until the
 * listener writes something, and removes the route afterwards. The returned string shows which
 * callback fired: "mode errorNumber" from onResult, or "url hash" from onJsonData. The first test
 * seeds a stored hash and a sound setting in shared preferences, then reads the same preferences
 * after the calls.
 */
package jp.co.obraria.android.lib.social.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import jp.co.obraria.appli.android.sgk.en.LaunchTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.server.GameServer;

/** The resource-data check's results, by the server's answer to "top" (the rules of the start tap and the page's re-download). */
@RunWith(RobolectricTestRunner.class)
public class ResourceDownloadManagerTest {

	/** Asks the stand-in, answering "top" with the given reply, and returns what the listener got. */
	private static String check(boolean all, String reply) {
		GameServer server = LaunchTest.server();
		Application app = RuntimeEnvironment.getApplication();
		StringBuilder result = new StringBuilder();
		ResourceDownloadListener listener = new ResourceDownloadListener() {
			@Override
			public void onResult(int mode, int errorNumber) {
				// Example: mode 1 with error number 200 gives "1 200".
				result.append(mode).append(' ').append(errorNumber);
			}

			@Override
			public void onJsonData(ResourceDownloadJsonData jsonData) {
				// Example: URL "u" with hash "h2" gives "u h2".
				result.append(jsonData.mRequestUrl).append(' ').append(jsonData.mHashCode);
			}
		};
		// The route is set before the manager is called so that its request gets this reply. The
		// finally block clears it, so later checks get their own reply.
		server.route("/api/get/data", request -> reply);
		try {
			if (all) {
				ResourceDownloadManager.getInstance().getLatestDownloadData(app, listener);
			} else {
				ResourceDownloadManager.getInstance().checkExistDownloadData(app, listener);
			}
			// Polls in 50 ms steps until a callback has written or 20 seconds have passed. On a
			// timeout check returns "" and the caller's assert fails.
			for (long end = System.currentTimeMillis() + 20000; result.length() == 0 && System.currentTimeMillis() < end; ) {
				LaunchTest.idle(50);
			}
		} finally {
			server.route("/api/get/data", null);
		}
		return result.toString();
	}

	private static String top(String data) {
		// Wraps data in a reply with header status 200 and a single "top" action.
		return "{\"header\":{\"status\":200},\"response\":[{\"action\":\"top\",\"data\":" + data + "}]}";
	}

	@Test
	public void resultFollowsServerDataAndStoredHash() {
		Context app = RuntimeEnvironment.getApplication();
		// The server's resource_hash in each case below is compared against this stored "h1".
		app.getSharedPreferences("resource_hash", Context.MODE_PRIVATE).edit().putString("hash_value_key", "h1").commit();
		app.getSharedPreferences("download_setting", Context.MODE_PRIVATE).edit().putString("download_key_sound", "9").commit();

		// Hash "h2" differs from the stored "h1", so the listener gets the URL and the new hash
		// instead of a mode.
		assertEquals("u h2", check(false, top("{\"resource_url\":\"u\",\"resource_hash\":\"h2\"}")));
		assertEquals("1 200", check(false, top("{\"resource_url\":\"u\",\"resource_hash\":\"h1\"}")));
		// An empty resource_url gives mode 1, even though "h0" differs from the stored hash.
		assertEquals("1 200", check(false, top("{\"resource_url\":\"\",\"resource_hash\":\"h0\"}")));
		// An explicit mode 2 is reported as it is, although the hash differs.
		assertEquals("2 200", check(false, top("{\"resource_url\":\"u\",\"resource_hash\":\"h2\",\"mode\":2}")));
		// None of the checks above removed the stored sound setting.
		assertTrue(app.getSharedPreferences("download_setting", Context.MODE_PRIVATE).contains("download_key_sound"));
		// "all" downloads again what the stored hash names, from the first zip on.
		assertEquals("u h1", check(true, top("{\"resource_url\":\"u\",\"resource_hash\":\"h1\"}")));
		// After the "all" request, the download_setting preferences are empty.
		assertTrue(app.getSharedPreferences("download_setting", Context.MODE_PRIVATE).getAll().isEmpty());
	}

	@Test
	public void serverErrorsGiveErrorModes() {
		// Status 503 gives mode 1002 with 503. A body that is not JSON gives 1002 with error
		// number 200.
		assertEquals("1002 503", check(false, "{\"header\":{\"status\":503},\"response\":[]}"));
		assertEquals("1002 200", check(false, "maintenance"));
	}
}
