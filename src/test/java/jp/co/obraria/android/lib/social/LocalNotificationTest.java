package jp.co.obraria.android.lib.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.webkit.WebView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkManagerInitializer;
import androidx.work.WorkQuery;
import androidx.work.impl.WorkManagerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.co.obraria.android.lib.social.notification.JsBridgeNotification;
import jp.co.obraria.appli.android.sgk.en.LaunchTest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.util.ReflectionHelpers;

/** The page's local notifications and the login local notifications: alarm, receiver, notification. */
@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/** The game screen's "androidNotification" bridge, with WorkManager started as the app's InitializationProvider starts it. */
	private JsBridgeNotification page() {
		app.getApplicationInfo().processName = app.getPackageName(); // the app's own process, as Android names it
		// a new process: WorkManager not yet initialised
		ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
		WorkManagerImpl.setDelegate(null);
		new WorkManagerInitializer().create(app);
		WebView webView = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get()
				.findViewById(R.id.lib_social_webview);
		return (JsBridgeNotification) shadowOf(webView).getJavascriptInterface("androidNotification");
	}

	/** The page's call, then waits until WorkManager has run the work it enqueued. */
	private List<ScheduledAlarm> set(JsBridgeNotification page, int type, int seconds, int isPush, String message) throws Exception {
		page.jsiSetLocalNotification("{\"pushType\":" + type + ",\"pushTime\":" + seconds + ",\"isPush\":" + isPush
				+ ",\"pushMessage\":\"" + message + "\"}");
		WorkQuery pending = WorkQuery.Builder.fromStates(Arrays.asList(WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING)).build();
		for (int i = 0; i < 200 && !WorkManager.getInstance(app).getWorkInfos(pending).get(5, TimeUnit.SECONDS).isEmpty(); i++) {
			LaunchTest.idle(50);
		}
		return alarms(AddedLocalNotificationAlarmReceiver.class);
	}

	/** The alarms set in the AlarmManager for the receiver. */
	private List<ScheduledAlarm> alarms(Class<?> receiver) {
		List<ScheduledAlarm> list = new ArrayList<>();
		for (ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
			ComponentName component = shadowOf(alarm.operation).getSavedIntent().getComponent();
			if (component != null && component.getClassName().equals(receiver.getName())) {
				list.add(alarm);
			}
		}
		return list;
	}

	/** The messages of the alarms, earliest first. */
	private static List<String> messages(List<ScheduledAlarm> alarms) {
		List<String> list = new ArrayList<>();
		for (ScheduledAlarm alarm : alarms) {
			list.add(shadowOf(alarm.operation).getSavedIntent().getStringExtra("PushMessage"));
		}
		return list;
	}

	/** Fires the alarm (its broadcast is delivered), checks the notification posted on an existing channel, taps it. */
	private String fireAndTap(ScheduledAlarm alarm, int id) throws Exception {
		alarm.operation.send();
		LaunchTest.idle(100);
		NotificationManager manager = app.getSystemService(NotificationManager.class);
		Notification notification = shadowOf(manager).getNotification(id);
		assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
		assertEquals(app.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
		notification.contentIntent.send();
		Intent tapped = shadowOf(app).getNextStartedActivity();
		assertEquals(SplashActivity.class.getName(), tapped.getComponent().getClassName());
		assertEquals(true, tapped.getBooleanExtra(Consts.GA_NOTIFICATION_ACTION_TAP, false));
		return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	@Test
	public void pageNotificationIsScheduledByTheWorkerAndPosted() throws Exception {
		List<ScheduledAlarm> set = set(page(), 3, 600, 1, "Stamina is full");
		assertEquals(1, set.size());
		assertEquals(600_000, set.get(0).triggerAtTime - System.currentTimeMillis(), 60_000);
		assertEquals("Stamina is full", fireAndTap(set.get(0), 3));
	}

	@Test
	public void pageNotificationsAreReplacedAndSwitchedOffWithoutDuplicates() throws Exception {
		JsBridgeNotification page = page();
		assertEquals(Arrays.asList("a"), messages(set(page, 1, 600, 1, "a")));
		// the stored one is set again with the new one, not added twice
		assertEquals(Arrays.asList("a", "b"), messages(set(page, 2, 1200, 1, "b")));
		// a later call for a type replaces its alarm
		assertEquals(Arrays.asList("c", "b"), messages(set(page, 1, 300, 1, "c")));
		// isPush 0 takes its alarm away; a past time is not set
		assertEquals(Arrays.asList("c"), messages(set(page, 2, 1200, 0, "b")));
		assertEquals(Arrays.asList("c"), messages(set(page, 4, -10, 1, "d")));
	}

	@Test
	public void loginNotificationsComeFromTheServerAndArePosted() throws Exception {
		LaunchTest.server();
		LocalNotification.getLocalNotificationInfo(app, 1);
		for (int i = 0; i < 200 && !app.getSharedPreferences(LocalNotification.PREFERENCES_FILE_NAME, 0)
				.contains(LocalNotification.NOTIFICATION_INFO); i++) {
			LaunchTest.idle(50);
		}
		LocalNotification.registerLoaclNotification(app, null);
		List<ScheduledAlarm> set = alarms(CustomAlarmReceiver.class);
		assertEquals(1, set.size());
		assertEquals(86_400_000, set.get(0).triggerAtTime - System.currentTimeMillis(), 60_000);
		assertEquals("Your stamina is full", fireAndTap(set.get(0), 0));
	}

	@Test
	public void loginAlarmsFollowTheirEntriesAndAreCancelled() throws Exception {
		// nothing stored: the default info
		LocalNotification.registerLoaclNotification(app, "");
		assertEquals(new JSONObject(app.getString(R.string.default_local_notifycation_info)).getJSONArray("login")
				.getJSONObject(0).getString("pushMessage"), messages(alarms(CustomAlarmReceiver.class)).get(0));
		LocalNotification.cancelAllLocalNotification(app);
		assertEquals(0, alarms(CustomAlarmReceiver.class).size());
		// repeating entries repeat at their time; entries without a time or message are left out
		LocalNotification.registerLoaclNotification(app, "{\"login\":[{\"pushTime\":0,\"pushMessage\":\"a\",\"repeatFlg\":0},"
				+ "{\"pushTime\":60,\"pushMessage\":\"\",\"repeatFlg\":0},{\"pushTime\":60,\"pushMessage\":\"c\",\"repeatFlg\":1}]}");
		List<ScheduledAlarm> set = alarms(CustomAlarmReceiver.class);
		assertEquals(Arrays.asList("c"), messages(set));
		assertEquals(60_000, set.get(0).interval);
		// its request code (2) lies past the count of alarms set (1): cancelled all the same
		LocalNotification.cancelAllLocalNotification(app);
		assertEquals(0, alarms(CustomAlarmReceiver.class).size());
	}
}
