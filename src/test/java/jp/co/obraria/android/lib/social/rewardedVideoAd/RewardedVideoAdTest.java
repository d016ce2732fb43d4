/*
 * Tests the page's rewarded-video calls by invoking the androidRewardedVideoAd bridge directly and
 * reading the page callbacks it makes as javascript: URLs loaded into the WebView. Each test opens
 * a fresh game screen. callback runs the looper and then parses the JSON argument of the last
 * loaded URL, so each check sees only the latest callback. ad builds one unit description from a
 * release ad-unit id and a callback_payload number, and the tests check that the payload comes
 * back in the callbacks. Failures reach the page as rewardedvideofailed, with codes 9990 to 9996
 * or a code passed through from the ad SDK.
 */
package jp.co.obraria.android.lib.social.rewardedVideoAd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import jp.co.obraria.android.lib.social.MainActivity;
import jp.co.obraria.android.lib.social.R;
import jp.co.obraria.appli.android.sgk.en.LaunchTest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The page's rewarded video calls on the game screen, answered by the AppLovin MAX stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RewardedVideoAdTest {

	private WebView webView;
	private JSBridgeRewardedVideoAd bridge;

	@Before
	public void openGameScreen() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
		webView = main.findViewById(R.id.lib_social_webview);
		// The cast relies on the bridge being registered under the name "androidRewardedVideoAd".
		bridge = (JSBridgeRewardedVideoAd) shadowOf(webView).getJavascriptInterface("androidRewardedVideoAd");
	}

	/** The page's last callback: asserts the function name and returns its argument. */
	private JSONObject callback(String function) throws Exception {
		// Runs posted work first, so the callback's URL has been loaded before it is read.
		LaunchTest.idle(100);
		String url = shadowOf(webView).getLastLoadedUrl();
		String prefix = "javascript:" + function + "(";
		// The URL is the failure message, so a failing check shows what was actually loaded.
		assertTrue(url, url.startsWith(prefix) && url.endsWith(")"));
		// Strips the prefix and the closing parenthesis. For example,
		// "javascript:rewardedvideofailed({...})" leaves "{...}".
		return new JSONObject(url.substring(prefix.length(), url.length() - 1));
	}

	private static String ad(String id, int payload) {
		// Uses single-quoted keys, which org.json's lenient parser accepts. The id value stays in
		// double quotes.
		return "{'ad_unit_id_release':\"" + id + "\",'callback_payload':{'n':" + payload + "}}";
	}

	@Test
	public void loadedVideoPlaysAndRewardsThenDebuggerOpens() throws Exception {
		// rewardedVideoLoad takes a JSON array of units, while rewardedVideoStart takes a single
		// unit.
		bridge.rewardedVideoLoad("[" + ad("unit1", 1) + "]");
		LaunchTest.idle(100);
		bridge.rewardedVideoStart(ad("unit1", 2));
		JSONObject done = callback("rewardedvideocomplete");
		assertTrue(done.getBoolean("is_user_rewarded"));
		assertEquals("unit1", done.getString("ad_unit_id"));
		assertEquals("StandIn", done.getString("adnetwork_name"));
		// The callback carries the payload passed to start (2), not the one passed to load (1).
		assertEquals(2, done.getJSONObject("callback_payload").getInt("n"));

		// A list whose first unit is loaded already still loads the units after it.
		bridge.rewardedVideoLoad("[" + ad("unit1", 1) + "," + ad("unit3", 3) + "]");
		LaunchTest.idle(100);
		bridge.rewardedVideoStart(ad("unit3", 4));
		assertEquals("unit3", callback("rewardedvideocomplete").getString("ad_unit_id"));

		// Counts AppLovinSdk log lines before the call; opening the debugger adds exactly one.
		int shown = ShadowLog.getLogsForTag("AppLovinSdk").size();
		bridge.showMediationDebugger();
		assertEquals(shown + 1, ShadowLog.getLogsForTag("AppLovinSdk").size());
	}

	@Test
	public void failuresReachThePageWithTheirCodes() throws Exception {
		bridge.rewardedVideoLoad("not json");
		// Input that is not JSON gives 9992 for a load and 9993 for a start.
		assertEquals(9992, callback("rewardedvideofailed").getInt("error_code"));
		bridge.rewardedVideoStart("not json");
		assertEquals(9993, callback("rewardedvideofailed").getInt("error_code"));

		// unit9 was never loaded, so the failure is 9991, and the unit's id and payload are echoed
		// back.
		bridge.rewardedVideoStart(ad("unit9", 3));
		JSONObject unknown = callback("rewardedvideofailed");
		assertEquals(9991, unknown.getInt("error_code"));
		assertEquals("unit9", unknown.getString("ad_unit_id"));
		assertEquals(3, unknown.getJSONObject("callback_payload").getInt("n"));

		// Started before its load has finished: not ready.
		bridge.rewardedVideoLoad("[" + ad("unit2", 4) + "]");
		// No looper run separates this start from the load, so the unit has not finished loading.
		bridge.rewardedVideoStart(ad("unit2", 5));
		assertEquals(9990, callback("rewardedvideofailed").getInt("error_code"));

		// A load that MAX fails passes MAX's code through.
		bridge.rewardedVideoLoad("[" + ad("", 6) + "]");
		JSONObject failed = callback("rewardedvideofailed");
		// An empty ad-unit id makes the SDK fail the load, and its code -5603 is passed on with
		// the load's payload 6.
		assertEquals(-5603, failed.getInt("error_code"));
		assertEquals(6, failed.getJSONObject("callback_payload").getInt("n"));

		// A callback that is no valid JSON is replaced by 9996.
		bridge.rewardedVideoStart(ad("it's", 7));
		// The id "it's" puts a single quote into the text of the callback.
		assertEquals(9996, callback("rewardedvideofailed").getInt("error_code"));
	}
}
