/*
 * Drives the app's FCM handling under Robolectric the way the system would. Data messages arrive
 * as the Play services broadcast, new tokens go through FcmBroadcastProcessor, and the messaging
 * service named in the manifest is bound before each test. Results are checked on the notification
 * manager shadow, on the lib_fcm preferences, on started activities and on requests recorded by
 * the stub server from LaunchTest. Asynchronous work is awaited by polling, except where a test
 * must show that nothing happens.
 */
package com.weltenia.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.PowerManager;
import android.preference.PreferenceActivity;
import android.preference.SwitchPreference;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.google.firebase.messaging.FcmBroadcastProcessor;

import java.util.Map;
import java.util.function.BooleanSupplier;

import jp.co.obraria.android.lib.cylibrary.id.UserId;
import jp.co.obraria.android.lib.cylibrary.notification.NotificationUtilities;
import jp.co.obraria.android.lib.social.MainActivity;
import jp.co.obraria.appli.android.sgk.en.LaunchTest;
import stub.server.GameServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** FCM messages and tokens as Firebase delivers them, the custom dialog, the page's push settings screen. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = app.getSharedPreferences("lib_fcm", Context.MODE_PRIVATE);
	private final ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class));
	private final GameServer server = LaunchTest.server();

	/** Android binds the service that the manifest names for MESSAGING_EVENT when Firebase hands it an intent. */
	@Before
	public void bindService() throws Exception {
		FcmBroadcastProcessor.reset();
		Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
		// Finds the service the manifest declares for the action. If none is declared,
		// resolveService returns null and setup fails before the test body runs.
		ServiceInfo info = app.getPackageManager().resolveService(event, 0).serviceInfo;
		Service service = Robolectric.buildService(Class.forName(info.name).asSubclass(Service.class), event).create().get();
		// From now on, binding to that component returns this service's binder, so Firebase's bind
		// reaches the real service code.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(info.packageName, info.name), service.onBind(event));
		// These flags are static, so they are cleared here to keep one test's custom dialog state
		// out of the next.
		WelteniaFCMUtilities.IS_CUSTOM_PUSH = WelteniaFCMUtilities.CUSTOM_PUSH_VIEWED = WelteniaFCMUtilities.START_BUTTON_PUSHED = false;
		// Later request checks see only the requests made during this test.
		server.clearRequests();
	}

	/** A data message as Play services broadcasts it to Firebase's receiver. */
	private void receive(String... data) {
		// Targeting the package limits delivery to the app's receivers, and "from" holds the
		// sender id. Arguments are key and value pairs: receive("title", "Event") adds one extra,
		// while an odd count throws ArrayIndexOutOfBoundsException.
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName()).putExtra("from", "100000000000");
		for (int i = 0; i < data.length; i += 2) {
			intent.putExtra(data[i], data[i + 1]);
		}
		app.sendBroadcast(intent);
	}

	private static void await(BooleanSupplier done) {
		// Polls up to 1000 times with LaunchTest.idle(50) between checks and stops early once the
		// condition holds. The final assert fails the test if the condition never held.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			LaunchTest.idle(50);
		}
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void messagePostsNotification() {
		receive("title", "Event", "message", "Stamina is full");
		await(() -> notifications.size() == 1);
		Notification n = notifications.getAllNotifications().get(0);
		assertEquals("Event", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Stamina is full", n.extras.getString(Notification.EXTRA_TEXT));
		// The same channel id that SgkApplication passes to LocalNotification.
		assertEquals("CYNotification", n.getChannelId());
	}

	@Test
	public void messageWhileNotificationsDisabledUnregisters() {
		// This stored registration id should be removed once the app sees that notifications are
		// turned off.
		prefs.edit().putString("lib_fcm_registration_ID", "stored").commit();
		notifications.setNotificationsEnabled(false);
		receive("message", "m");
		await(() -> !prefs.contains("lib_fcm_registration_ID"));
		assertEquals(0, notifications.size());
	}

	@Test
	public void customDialogWhileScreenOffOpensDialogWhoseStartIsReported() {
		// With the screen off, a customDialog message opens an activity instead of posting a
		// notification, as the asserts below check.
		shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
		String check = server.baseUrl() + "/push/check";
		receive("customDialog", "1", "dialogUrl", server.baseUrl() + "/dialog", "startCheckUrl", check);
		await(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(WelteniaCustomDialogActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(0, notifications.size());

		WelteniaCustomDialogActivity dialog = Robolectric.buildActivity(WelteniaCustomDialogActivity.class, next).setup().get();
		WebView page = dialog.findViewById(R.id.webView1);
		assertEquals(server.baseUrl() + "/dialog", shadowOf(page).getLastLoadedUrl());
		// Loading START_URL is intercepted (true); the dialog then finishes and starts the app's
		// launch activity.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, request(WelteniaCustomDialogActivity.START_URL)));
		assertTrue(dialog.isFinishing());
		assertEquals(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent(),
				shadowOf(dialog).getNextStartedActivity().getComponent());

		// Sending push info afterwards must reach the check URL with /2 appended and carry the
		// x-cy-identify header, and it clears the custom push flag.
		NotificationUtilities.sendPushInfo(app);
		await(() -> server.requests().stream().anyMatch(r -> r.path.equals("/push/check/2") && r.headers.containsKey("x-cy-identify")));
		assertFalse(WelteniaFCMUtilities.IS_CUSTOM_PUSH);
	}

	@Test
	public void customDialogIsNotOpenedWhileTheUserTurnedPushOff() throws Exception {
		prefs.edit().putBoolean("lib_fcm_willSendNotification", false).commit();
		shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
		receive("customDialog", "1", "dialogUrl", server.baseUrl() + "/dialog");
		// three seconds, well past the time that the dialog takes to open when push is on
		for (int i = 0; i < 60 && shadowOf(app).peekNextStartedActivity() == null; i++) {
			LaunchTest.idle(50);
			Thread.sleep(45);
		}
		assertEquals(null, shadowOf(app).peekNextStartedActivity());
	}

	/** The system creates the token deletion service from its intent; the stored id is cleared. */
	@Test
	public void deleteTokenServiceClearsTheStoredId() {
		prefs.edit().putString("lib_fcm_registration_ID", "stored").commit();
		// Creates the service and delivers one start command with flags 0 and start id 1, as the
		// system would after its intent.
		Robolectric.buildService(DeleteTokenService.class, new Intent(app, DeleteTokenService.class)).create().startCommand(0, 1);
		await(() -> !prefs.contains("lib_fcm_registration_ID"));
	}

	/** The app starts the push service at its start: a later token is registered with the app's ids. */
	@Test
	public void newTokenAfterStartIsStoredEncryptedAndRegisteredWithAppIds() {
		// As FirebaseMessaging hands a new token to the app's service (invokeOnTokenRefresh).
		new FcmBroadcastProcessor(app).process(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "token-1"));
		// Registration is sent asynchronously, so the test waits for the /push/register request
		// before reading its body.
		await(() -> server.requests().stream().anyMatch(r -> r.path.equals("/push/register")));
		String body = server.requests().stream().filter(r -> r.path.equals("/push/register")).findFirst().get().body;
		assertTrue(body, body.contains("token=token-1") && body.contains("package_name=" + app.getPackageName()));
		// Prefixing "?" lets Uri parse the form-encoded body as a query string.
		Uri form = Uri.parse("?" + body);
		assertFalse(form.getQueryParameter("app_id").isEmpty());
		assertEquals(UserId.getAppId(app), form.getQueryParameter("app_id"));
		assertEquals(UserId.getAppId(app), form.getQueryParameter("aid"));
		assertEquals(UserId.getDeviceID(app), form.getQueryParameter("user_id"));
		String stored = prefs.getString("lib_fcm_registration_ID", "");
		// The stored value must exist and must not contain the raw token.
		assertFalse(stored.isEmpty() || stored.contains("token-1"));
	}

	@Test
	public void pagePushUrlOpensSettingsWhoseSwitchesAreKept() {
		MainActivity game = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
		WebView webView = game.findViewById(jp.co.obraria.android.lib.social.R.id.lib_social_webview);
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request("application://?func=push")));
		Intent next = shadowOf(game).getNextStartedActivity();
		assertEquals(WelteniaFCMPreferenceActivity.class.getName(), next.getComponent().getClassName());

		PreferenceActivity settings = Robolectric.buildActivity(WelteniaFCMPreferenceActivity.class, next).setup().get();
		SwitchPreference send = (SwitchPreference) settings.findPreference("lib_fcm_willSendNotification");
		assertTrue(send.isChecked());
		// Clicking list position 0 toggles the first preference, the send switch, to off.
		settings.getListView().performItemClick(null, 0, 0);
		assertFalse(prefs.getBoolean("lib_fcm_willSendNotification", true));
		// A freshly built activity shows the stored value, which proves the switch state was
		// written to lib_fcm.
		settings = Robolectric.buildActivity(WelteniaFCMPreferenceActivity.class, next).setup().get();
		assertFalse(((SwitchPreference) settings.findPreference("lib_fcm_willSendNotification")).isChecked());

		receive("message", "m");
		// A long idle gives the message time to be handled; with push off, no notification may
		// appear.
		LaunchTest.idle(10000);
		assertEquals(0, notifications.size());
	}

	/**
	 * A main-frame GET with a user gesture and no headers, which is enough for
	 * shouldOverrideUrlLoading.
	 */
	private static WebResourceRequest request(String url) {
		return new WebResourceRequest() {
			public Uri getUrl() { return Uri.parse(url); }
			public boolean isForMainFrame() { return true; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return true; }
			public String getMethod() { return "GET"; }
			public Map<String, String> getRequestHeaders() { return Map.of(); }
		};
	}
}
