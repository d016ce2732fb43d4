/*
 * Exercises the push helpers against the real "lib_fcm" SharedPreferences, which the fcm field
 * reads. The first test checks that GCM values are copied into FCM, and that a second copy changes
 * nothing once FCM has an agreement version. The second test checks that runNotification stores
 * its ids but posts nothing under "/push/" when no token comes. The third drives
 * PushAgreementDialog through its agree button and checks that the answer is stored as the
 * agreement version.
 */
package jp.co.obraria.android.lib.cylibrary.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebView;

import com.weltenia.fcm.R;

import jp.co.obraria.appli.android.sgk.en.LaunchTest;
import stub.server.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The push helpers as the app would call them: GCM settings taken over, FCM start, the agreement dialog. */
@RunWith(RobolectricTestRunner.class)
public class NotificationUtilitiesTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences fcm = app.getSharedPreferences("lib_fcm", Context.MODE_PRIVATE);

	@Test
	public void gcmSettingsAreTakenOverOnlyWhileFcmHasNoAgreement() {
		// commit() writes synchronously, so the values are in place before the takeover reads
		// them.
		app.getSharedPreferences("lib_gcm", Context.MODE_PRIVATE).edit().putInt("lib_gcm_agreement_version", 3)
				.putBoolean("lib_gcm_willSendNotification", true).putBoolean("lib_gcm_willVibrate", true).commit();
		NotificationUtilities.takeOverSettingsFromGcmToFcm(app);
		assertEquals(3, fcm.getInt("lib_fcm_agreement_version", 0));
		assertTrue(fcm.getBoolean("lib_fcm_willSendNotification", false));
		assertTrue(fcm.getBoolean("lib_fcm_willVibrate", false));
		// willPlaySound was never set for GCM, yet it reads false against a default of true, so
		// the takeover writes false for it.
		assertFalse(fcm.getBoolean("lib_fcm_willPlaySound", true));

		app.getSharedPreferences("lib_gcm", Context.MODE_PRIVATE).edit().putInt("lib_gcm_agreement_version", 4)
				.putBoolean("lib_gcm_willSendNotification", false).commit();
		// GCM now says version 4 with notifications off, but FCM already holds version 3, so
		// nothing is copied again.
		NotificationUtilities.takeOverSettingsFromGcmToFcm(app);
		assertEquals(3, fcm.getInt("lib_fcm_agreement_version", 0));
		assertTrue(fcm.getBoolean("lib_fcm_willSendNotification", false));
	}

	/** Without Play services Firebase gives no token (MISSING_INSTANCEID_SERVICE): the ids are kept, nothing is sent. */
	@Test
	public void runNotificationKeepsIdsAndSendsNothingWithoutToken() {
		GameServer server = LaunchTest.server();
		server.clearRequests();
		// The call reports true even though registration gets no token.
		assertTrue(NotificationUtilities.runNotification(app, "app-1", "user-1"));
		// Gives the asynchronous registration attempt three seconds to finish before the stores
		// are read.
		LaunchTest.idle(3000);
		assertEquals("app-1", fcm.getString("lib_fcm_app_id", null));
		assertEquals("app-1", fcm.getString("lib_fcm_aid", null));
		assertEquals("user-1", fcm.getString("lib_fcm_user_id", null));
		// No registration id is stored: it reads as the "" default or as empty.
		assertEquals("", fcm.getString("lib_fcm_registration_ID", ""));
		assertFalse(server.requests().stream().anyMatch(r -> r.path.startsWith("/push/")));
	}

	@Test
	public void agreementDialogAgreeKeepsAnswerAndIsNotShownAgain() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// A one-element array so that the lambda can record the dismissal.
		boolean[] dismissed = {false};
		// Version 2 is the value that agreeing must store as "lib_fcm_agreement_version".
		PushAgreementDialog agreement = new PushAgreementDialog(activity, 2, "https://example.test/agreement", () -> dismissed[0] = true);
		assertFalse(agreement.isAgreeToTerm(activity));
		// true means the dialog was shown, which it is only while there is no agreement.
		assertTrue(agreement.showAgreement());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("https://example.test/agreement",
				shadowOf((WebView) dialog.findViewById(R.id.lib_fcm_agreement_webview_agreement)).getLastLoadedUrl());

		dialog.findViewById(R.id.lib_fcm_agreement_agree_button).performClick();
		// Lets the dismissal and its callback run.
		LaunchTest.idle(100);
		assertFalse(dialog.isShowing());
		assertTrue(dismissed[0]);
		assertTrue(agreement.isAgreeToTerm(activity));
		assertEquals(2, fcm.getInt("lib_fcm_agreement_version", 0));
		// Once agreed, the dialog is not shown again.
		assertFalse(agreement.showAgreement());
	}
}
