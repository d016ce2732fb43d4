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

/** J24: alarms kept by WelteniaAlarmStore, posted by WelteniaAlarmReceiver when the AlarmManager fires them. */
@RunWith(RobolectricTestRunner.class)
public class ScheduledNotificationTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final AlarmManager alarmManager = app.getSystemService(AlarmManager.class);
	private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

	/** A new process: the store is created again from alarms.json. */
	@Before
	public void newProcess() {
		ReflectionHelpers.setStaticField(WelteniaAlarmStore.class, "sWelteniaAlarmStore", null);
	}

	private List<ScheduledAlarm> alarms() {
		List<ScheduledAlarm> list = new ArrayList<>();
		for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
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
		// Android 8+ delivers no implicit broadcast to a manifest receiver
		Intent sent = shadowOf(alarm.operation).getSavedIntent();
		assertTrue(sent.getComponent() != null || sent.getPackage() != null);

		Thread.sleep(Math.max(0, at - System.currentTimeMillis() + 10));
		fire(alarm);
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		assertNotNull(notifications.getNotificationChannel(notification.getChannelId()));
		assertEquals("Stamina is full", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(app.getString(R.string.app_name), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(R.drawable.ic_notification_android, notification.getSmallIcon().getResId());
		// the one-time alarm is gone once shown
		assertTrue(WelteniaAlarmStore.getInstance(app).getAlarms().isEmpty());
		assertFalse(file().contains("Stamina is full"));

		notification.contentIntent.send();
		Intent tapped = shadowOf(app).getNextStartedActivity();
		assertEquals(WelteniaNotificationIntermediateActivity.class.getName(), tapped.getComponent().getClassName());
		Robolectric.buildActivity(WelteniaNotificationIntermediateActivity.class, tapped).create();
		assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void dailyAlarmShowsOncePerDayAndAlarmsComeBackFromTheFile() throws Exception {
		int flags = app.getApplicationInfo().flags;
		WelteniaAlarmStore store = WelteniaAlarmStore.getInstance(app);
		assertEquals(flags, app.getApplicationInfo().flags);

		store.createEverydayAlarm("daily", "Daily bonus", 9, 0);
		ScheduledAlarm daily = alarms().get(0);
		assertEquals(AlarmManager.INTERVAL_DAY, daily.interval);
		fire(daily);
		assertEquals(1, shadowOf(notifications).size());
		notifications.cancelAll();
		fire(daily);
		assertEquals(0, shadowOf(notifications).size());

		store.createChangeableAlarm("event", "Event starts", System.currentTimeMillis() + 3_600_000);
		store.updateAlarm(Utils.md5("daily"), false);
		store.saveAlarms();
		// the device restarts: no alarm is left, and the next process sets the enabled ones again
		while (shadowOf(alarmManager).getNextScheduledAlarm() != null) {
		}
		newProcess();
		store = WelteniaAlarmStore.getInstance(app);
		assertFalse(store.getAlarm(Utils.md5("daily")).isIsEnabled());
		List<ScheduledAlarm> set = alarms();
		assertEquals(1, set.size());
		assertEquals(store.getAlarm(Utils.md5("event")).getTriggerAtiMillis(), set.get(0).triggerAtTime);
	}
}
