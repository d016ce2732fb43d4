/*
 * Checks the alarm notification feature end to end under Robolectric. Alarms are created through
 * the WelteniaAlarmStore singleton, which saves them to alarms.json in the files directory and
 * schedules them with AlarmManager. Firing an alarm means sending its scheduled PendingIntent. The
 * singleton is cleared before each test and again inside the daily test, so the next getInstance
 * rebuilds the store from the file as a fresh process would. Assertions look at the AlarmManager
 * shadow, posted notifications, started activities and the file text.
 */
package com.weltenia.schedulednotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.co.obraria.android.lib.social.SplashActivity;
import jp.co.obraria.appli.android.sgk.en.LaunchTest;
import jp.co.obraria.appli.android.sgk.en.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.util.ReflectionHelpers;

/** Alarms kept by WelteniaAlarmStore, posted by WelteniaAlarmReceiver when the AlarmManager fires them. */
@RunWith(RobolectricTestRunner.class)
public class ScheduledNotificationTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final AlarmManager alarmManager = app.getSystemService(AlarmManager.class);
	private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

	/** A new process: the store is created again from alarms.json. */
	@Before
	public void newProcess() {
		// Reflection clears the private static instance; without this, every test would reuse the
		// store left by the previous one.
		ReflectionHelpers.setStaticField(WelteniaAlarmStore.class, "sWelteniaAlarmStore", null);
	}

	private List<ScheduledAlarm> alarms() {
		List<ScheduledAlarm> list = new ArrayList<>();
		for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
			// Keeps only alarms whose saved intent has the alarm_notification action, ignoring any
			// other alarm the app schedules.
			if ("alarm_notification".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				list.add(alarm);
			}
		}
		return list;
	}

	private String file() throws Exception {
		return new String(Files.readAllBytes(new File(app.getFilesDir(), "alarms.json").toPath()), "UTF-8");
	}

	/** Fires the alarm: the AlarmManager sends its broadcast. */
	private static void fire(ScheduledAlarm alarm) throws Exception {
		// Sends the alarm's PendingIntent directly, then idles so the receiver runs before the
		// caller asserts.
		alarm.operation.send();
		LaunchTest.idle(100);
	}

	@Test
	public void oneTimeAlarmIsKeptPostedAndOpensTheApp() throws Exception {
		long at = System.currentTimeMillis() + 1000;
		WelteniaAlarmStore.getInstance(app).createOneTimeAlarm("stamina", "Stamina is full", at);
		assertTrue(file().contains("Stamina is full"));
		ScheduledAlarm alarm = alarms().get(0);
		assertEquals(at, alarm.triggerAtTime);
		WelteniaAlarmStore.getInstance(app).createOneTimeAlarm("quest", "Quest is ready", at + 3_600_000);
		// Android 8+ delivers no implicit broadcast to a manifest receiver
		Intent sent = shadowOf(alarm.operation).getSavedIntent();
		assertTrue(sent.getComponent() != null || sent.getPackage() != null);

		// Sleeps until 10 ms past the trigger time so the alarm is due. With at 900 ms ahead this
		// sleeps 910 ms, and max keeps the value at 0 once the time has passed.
		Thread.sleep(Math.max(0, at - System.currentTimeMillis() + 10));
		fire(alarm);
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		assertNotNull(notifications.getNotificationChannel(notification.getChannelId()));
		assertEquals("Stamina is full", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(app.getString(R.string.app_name), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(R.drawable.ic_notification_android, notification.getSmallIcon().getResId());
		// the one-time alarm is gone once shown
		assertEquals(1, WelteniaAlarmStore.getInstance(app).getAlarms().size());
		assertFalse(file().contains("Stamina is full"));

		// another alarm's notification opens with its own description
		fire(alarms().get(0));
		// Taps the notification that is not the stamina one, which is the quest notification. Its
		// description must reach the intermediate activity.
		shadowOf(notifications).getAllNotifications().stream().filter(n -> n != notification).findFirst().get().contentIntent.send();
		assertEquals("Quest is ready", shadowOf(app).getNextStartedActivity()
				.getStringExtra(WelteniaNotificationIntermediateActivity.EXTRA_ALARM_DESC));

		notification.contentIntent.send();
		Intent tapped = shadowOf(app).getNextStartedActivity();
		assertEquals(WelteniaNotificationIntermediateActivity.class.getName(), tapped.getComponent().getClassName());
		// Creating the intermediate activity forwards to SplashActivity.
		Robolectric.buildActivity(WelteniaNotificationIntermediateActivity.class, tapped).create();
		assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// a one-time alarm that expired unseen is set again under its key: the new one is kept
		WelteniaAlarmStore.getInstance(app).createOneTimeAlarm("gift", "Gift", System.currentTimeMillis() + 100);
		// The gift alarm, 100 ms ahead, is past after 200 ms without having been fired, so it
		// expired unseen before being set again.
		Thread.sleep(200);
		WelteniaAlarmStore.getInstance(app).createOneTimeAlarm("gift", "Gift again", System.currentTimeMillis() + 60_000);
		assertTrue(file().contains("Gift again"));
	}

	@Test
	public void dailyAlarmShowsOncePerDayAndAlarmsComeBackFromTheFile() throws Exception {
		int flags = app.getApplicationInfo().flags;
		WelteniaAlarmStore store = WelteniaAlarmStore.getInstance(app);
		// Getting the store must not change the application's flags.
		assertEquals(flags, app.getApplicationInfo().flags);

		// the daily slot was two minutes ago; yesterday it was shown a minute later in the day than now
		Calendar slot = Calendar.getInstance();
		// The slot is two minutes before now, and the stored last-shown time is one day minus one
		// minute ago. For example, at 12:00 the slot is 11:58 and the last show was yesterday at
		// 12:01, so today's slot has not been shown yet and the first fire posts.
		slot.add(Calendar.MINUTE, -2);
		store.createEverydayAlarm("daily", "Daily bonus", slot.get(Calendar.HOUR_OF_DAY), slot.get(Calendar.MINUTE));
		app.getSharedPreferences("com.weltenia.schedulednotification", 0).edit()
				.putLong(Utils.md5("daily"), System.currentTimeMillis() - AlarmManager.INTERVAL_DAY + 60_000).commit();
		ScheduledAlarm daily = alarms().get(0);
		assertEquals(AlarmManager.INTERVAL_DAY, daily.interval);
		fire(daily);
		assertEquals(1, shadowOf(notifications).size());
		notifications.cancelAll();
		// The second fire on the same day must post nothing, because the first fire recorded
		// today's show.
		fire(daily);
		assertEquals(0, shadowOf(notifications).size());

		store.createChangeableAlarm("event", "Event starts", System.currentTimeMillis() + 3_600_000);
		// Disables the daily alarm by its key, the md5 of its name.
		store.updateAlarm(Utils.md5("daily"), false);
		// the device restarts: no alarm is left, and the next process sets the enabled ones again
		while (shadowOf(alarmManager).getNextScheduledAlarm() != null) {
		}
		// The empty loop above drains the shadow's alarm list, since getNextScheduledAlarm removes
		// what it returns. The store is then rebuilt from alarms.json.
		newProcess();
		store = WelteniaAlarmStore.getInstance(app);
		assertFalse(store.getAlarm(Utils.md5("daily")).isIsEnabled());
		List<ScheduledAlarm> set = alarms();
		// Only the enabled event alarm is scheduled again; the disabled daily alarm stays in the
		// store but is not set.
		assertEquals(1, set.size());
		assertEquals(store.getAlarm(Utils.md5("event")).getTriggerAtiMillis(), set.get(0).triggerAtTime);
	}
}
