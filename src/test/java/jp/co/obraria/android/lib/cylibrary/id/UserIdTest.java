package jp.co.obraria.android.lib.cylibrary.id;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Pattern;

import jp.co.obraria.android.lib.social.R;
import jp.co.obraria.appli.android.sgk.en.LaunchTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.server.GameServer;

/** J15: the app id, kept encrypted on the device and sent as X-CY-IDENTIFY with the JSON posts. */
@RunWith(RobolectricTestRunner.class)
public class UserIdTest {

	@Test
	public void appIdIsKeptEncryptedAndSentWithJsonPosts() {
		GameServer server = LaunchTest.server();
		Activity activity = LaunchTest.launch();
		server.clearRequests();

		activity.findViewById(R.id.lib_social_btn_start).performClick();
		GameServer.Request top = null;
		for (long end = System.currentTimeMillis() + 20000; top == null && System.currentTimeMillis() < end; ) {
			LaunchTest.idle(50);
			top = server.requests().stream().filter(r -> r.path.equals("/api/get/data")).findFirst().orElse(null);
		}

		String aid = UserId.getAppId(activity);
		assertNotNull(aid);
		assertEquals(aid, UserId.getAppId(activity));
		ObrariaCommonUserIdConst aidConst = new ObrariaCommonUserIdConst();
		String stored = activity.getSharedPreferences(aidConst.AID, Context.MODE_PRIVATE).getString(aidConst.AID_CHARA, "");
		assertFalse(stored.isEmpty() || stored.contains(aid));
		String identify = new String(Base64.getUrlDecoder().decode(top.headers.get("x-cy-identify")), StandardCharsets.UTF_8);
		assertTrue(identify, identify.matches(Pattern.quote(aid) + "__\\d{14}"));
	}
}
