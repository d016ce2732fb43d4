/*
 * Tests how the app id is kept, sent and handed to the game page. The first test clicks start on
 * the title screen and waits for the "/api/get/data" request. It checks that the id is stable,
 * stored in SharedPreferences without its plain text, and sent as URL-safe Base64 in the
 * x-cy-identify header. The second test opens MainActivity with the intent the title screen
 * started and calls the page's "android" bridge setUserId. It expects no rewrite when the uuid
 * decrypts to the app id, and a localStorage rewrite plus a reload otherwise.
 */
package jp.co.obraria.android.lib.cylibrary.id;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jp.co.obraria.android.lib.social.Consts;
import jp.co.obraria.android.lib.social.MainActivity;
import jp.co.obraria.android.lib.social.R;
import jp.co.obraria.android.lib.social.sound.JSBridge;
import jp.co.obraria.appli.android.sgk.en.LaunchTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.server.GameServer;

/** The app id, kept encrypted on the device, sent as X-CY-IDENTIFY and synced to the page's localStorage. */
@RunWith(RobolectricTestRunner.class)
public class UserIdTest {

	@Test
	public void appIdIsKeptEncryptedAndSentWithJsonPosts() {
		GameServer server = LaunchTest.server();
		Activity activity = LaunchTest.launch();
		// Requests from the launch are dropped, so the search below sees only what the start click
		// caused.
		server.clearRequests();

		activity.findViewById(R.id.lib_social_btn_start).performClick();
		GameServer.Request top = null;
		// Polls in real time for up to 20 seconds, idling the app 50 ms each round, until the
		// top-data request appears.
		for (long end = System.currentTimeMillis() + 20000; top == null && System.currentTimeMillis() < end; ) {
			LaunchTest.idle(50);
			top = server.requests().stream().filter(r -> r.path.equals("/api/get/data")).findFirst().orElse(null);
		}

		String aid = UserId.getAppId(activity);
		assertNotNull(aid);
		// A second call returns the same id, so the id is not made anew on each call.
		assertEquals(aid, UserId.getAppId(activity));
		ObrariaCommonUserIdConst aidConst = new ObrariaCommonUserIdConst();
		// The raw stored value is read with "" as default, so a missing value fails the isEmpty
		// check below.
		String stored = activity.getSharedPreferences(aidConst.AID, Context.MODE_PRIVATE).getString(aidConst.AID_CHARA, "");
		assertFalse(stored.isEmpty() || stored.contains(aid));
		// The header value is URL-safe Base64; decoding it gives the plain identify text.
		String identify = new String(Base64.getUrlDecoder().decode(top.headers.get("x-cy-identify")), StandardCharsets.UTF_8);
		// Pattern.quote keeps characters of the id from acting as regex; the id must be followed
		// by "__" and exactly 14 digits.
		assertTrue(identify, identify.matches(Pattern.quote(aid) + "__\\d{14}"));
	}

	/**
	 * The URL the game screen loads once its page has finished, asking the page to pass its stored
	 * uuid and iv back through setUserId.
	 */
	private static final String ASK_PAGE =
			"javascript:android.setUserId(window.localStorage.getItem('uuid'), window.localStorage.getItem('iv'));";

	/** Opens a game screen from the title screen's intent and lets its page finish loading. */
	private static WebView finishedPage(Intent intent) {
		WebView web = Robolectric.buildActivity(MainActivity.class, intent).setup().get().findViewById(R.id.lib_social_webview);
		// Robolectric loads no pages, so onPageFinished is called by hand with the last loaded
		// URL; the client must answer by loading ASK_PAGE.
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		assertEquals(ASK_PAGE, shadowOf(web).getLastLoadedUrl());
		return web;
	}

	private static String aes(int mode, String text, String key, String iv) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// AES needs a key of 16, 24 or 32 bytes and a 16-byte iv; the test iv "0123456789abcdef"
		// is 16 ASCII bytes.
		cipher.init(mode, new SecretKeySpec(key.getBytes(), "AES"), new IvParameterSpec(iv.getBytes()));
		// Encryption returns standard Base64 of the ciphertext, and decryption reverses exactly
		// that, so aes(DECRYPT, aes(ENCRYPT, t)) gives t back.
		return mode == Cipher.ENCRYPT_MODE ? Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)))
				: new String(cipher.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
	}

	@Test
	public void billingV2PageLocalStorageGetsTheEncryptedAppId() throws Exception {
		// A static switch, so it is reset in finally to keep it from leaking into other tests.
		Consts.setUseBillingV2(true);
		try {
			Activity splash = LaunchTest.launch();
			splash.findViewById(R.id.lib_social_btn_start).performClick();
			Intent intent = null;
			for (long end = System.currentTimeMillis() + 20000; intent == null && System.currentTimeMillis() < end; ) {
				LaunchTest.idle(50);
				// Drains every activity the title screen started and keeps the one for
				// MainActivity, skipping other intents and those without a component.
				for (Intent next; intent == null && (next = shadowOf(splash).getNextStartedActivity()) != null; ) {
					intent = next.getComponent() != null && next.getComponent().getClassName().equals(MainActivity.class.getName()) ? next : null;
				}
			}
			assertNotNull(intent);
			String aid = UserId.getAppId(splash);
			String key = splash.getString(jp.co.obraria.appli.android.sgk.en.R.string.param_encrypt_key);
			String iv = "0123456789abcdef";

			// the page already holds the app id: nothing is written, no reload
			WebView same = finishedPage(intent);
			((JSBridge) shadowOf(same).getJavascriptInterface("android")).setUserId(aes(Cipher.ENCRYPT_MODE, aid, key, iv), iv);
			// The last URL still being ASK_PAGE shows that no localStorage write was loaded.
			assertEquals(ASK_PAGE, shadowOf(same).getLastLoadedUrl());
			assertEquals(0, shadowOf(same).getReloadInvocations());

			// an undecryptable uuid: the app id is written encrypted with a new iv, and the page reloads
			WebView other = finishedPage(intent);
			((JSBridge) shadowOf(other).getJavascriptInterface("android")).setUserId("bad", iv);
			String js = shadowOf(other).getLastLoadedUrl();
			// Captures the newly encrypted uuid and its 16-character iv from the chained
			// javascript: URLs.
			Matcher written = Pattern.compile("setItem\\('uuid', '([^']+)'\\);javascript:window\\.localStorage\\.setItem\\('iv', '([^']{16})'\\);").matcher(js);
			assertTrue(js, written.find());
			// Decrypting with the captured iv must give the app id, showing the write used that
			// iv.
			assertEquals(aid, aes(Cipher.DECRYPT_MODE, written.group(1), key, written.group(2)));
			// The rejected uuid and iv are kept under "_old" keys, and the other page settings are
			// written in the same load.
			assertTrue(js, js.contains("setItem('uuid_old', 'bad');") && js.contains("setItem('iv_old', '" + iv + "');")
					&& js.contains("setItem('platform', 'gl');") && js.contains("setItem('request_encrypt_type', 2);")
					&& js.contains("setItem('play_voice_setting', 'server');"));
			assertEquals(1, shadowOf(other).getReloadInvocations());
		} finally {
			Consts.setUseBillingV2(false);
		}
	}
}
