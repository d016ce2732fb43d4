package jp.co.obraria.appli.android.sgk.en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.webkit.WebView;

import com.tapjoy.TJConnectListener;
import com.tapjoy.Tapjoy;

import jp.co.obraria.android.lib.social.MainActivity;
import jp.co.obraria.android.lib.social.inAppPurchase.InAppPurchaseTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The app's TapjoyHandler answers messages 9, 15, 4 and 16 through the Tapjoy stand-in (3: InAppPurchaseTest). */
@RunWith(RobolectricTestRunner.class)
public class TapjoyHandlerTest {

	private static int logs(String message) {
		int n = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tapjoy")) {
			n += item.msg.startsWith(message) ? 1 : 0;
		}
		return n;
	}

	@Test
	public void messagesReachTapjoyAndPlacementShowsItsDialogs() {
		// Tapjoy's connection is kept per process: start unconnected, as a new process does.
		Tapjoy.connect(RuntimeEnvironment.getApplication(), "", null, new TJConnectListener() {
			public void onConnectSuccess() { }
			public void onConnectFailure(int code, String message) { }
		});
		LaunchTest.idle(50);
		assertFalse(Tapjoy.isConnected());

		// 9: the title screen connects once the permission is answered.
		LaunchTest.launch();
		assertTrue(Tapjoy.isConnected());

		// 15 and 16: the game screen starts and ends a session.
		ShadowLog.clear();
		ActivityController<MainActivity> game = Robolectric.buildActivity(MainActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
		assertEquals(1, logs("startSession()"));

		// 4: the page's func=tapjoy sets level and cohort and requests the placement behind a spinner;
		// the stand-in's placement has no content, so the spinner gives way to the failure alert.
		WebView webView = game.get().findViewById(jp.co.obraria.android.lib.social.R.id.lib_social_webview);
		InAppPurchaseTest.page(webView,
				"application://?func=tapjoy&placement=offerwall&userlevel=5&cohort_no=2&cohort_value=vip");
		for (int i = 0; i < 100 && logs("requestContent()") == 0; i++) {
			LaunchTest.idle(50);
		}
		LaunchTest.idle(200);
		assertEquals(1, logs("setUserLevel() userLevel = 5"));
		assertEquals(1, logs("setUserCohortVariable() variableIndex = 2 value = vip"));
		assertEquals(1, logs("requestContent() placement = offerwall"));
		Dialog progress = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			progress = dialog instanceof ProgressDialog ? dialog : progress;
		}
		assertFalse(progress.isShowing());
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals(game.get().getString(R.string.TAPJOY_ERROR_MSG), shadowOf(alert).getMessage());

		game.pause().stop();
		assertEquals(1, logs("endSession()"));
		game.destroy();
	}
}
