/*
 * Keeps the app's scheduled alarms as one in-memory list, mirrors every change to AlarmManager and
 * persists the list to alarms.json through WelteniaAlarmJSONSerializer. getInstance builds the
 * store once from the application context; the constructor initialises Utils, loads the list,
 * prunes expired one-time alarms and re-arms the enabled ones. The create methods all go through
 * addAlarm, which updates or adds an entry, arms it and saves. Each PendingIntent carries the
 * alarm key, its request code and the current app version code, which WelteniaAlarmReceiver checks
 * when the alarm fires.
 */
package com.weltenia.schedulednotification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

public class WelteniaAlarmStore {
    private final String TAG = "AlarmStore";
    private final String FILE_NAME = "alarms.json";
    /**
     * Interval used for one-time and changeable alarms; enableAlarm treats 0 as a single shot.
     */
    private final int NO_INTERVAL = 0;
    private static WelteniaAlarmStore sWelteniaAlarmStore;
    private Context mAppContext;
    private WelteniaAlarmJSONSerializer mWelteniaAlarmJSONSerializer;
    private ArrayList<WelteniaAlarm> mWelteniaAlarms;

    private WelteniaAlarmStore(Context appContext) {
        mAppContext = appContext;
        mWelteniaAlarmJSONSerializer = new WelteniaAlarmJSONSerializer(mAppContext, FILE_NAME);

        // Must run before any Utils logging or getApplicationName call, since it sets the shared
        // context and the debuggable flag.
        Utils.setContext(mAppContext);
        Utils.d( "AlarmStore iniiation, appContext = " + appContext);

        if (Utils.isAppUpgraded(appContext)) {
            Utils.d("application version upgraded.");
        }

        try {
            mWelteniaAlarms = mWelteniaAlarmJSONSerializer.loadAlarmsFromFile();
            Utils.d(TAG, "load alarms from file");
        } catch (Exception e) {
            // An unreadable or missing file leaves the store with an empty list.
            mWelteniaAlarms = new ArrayList<>();
            Utils.e(TAG, "Error loading alarms: " + e);
        }

        removeExpiredOnTimeAlarms();

        // Re-registers every enabled alarm on each process start; enableAlarm cancels the matching
        // registration first, so this doesn't duplicate them.
        for (WelteniaAlarm a : mWelteniaAlarms) {
            if (a.isIsEnabled()) {
                enableAlarm(a);
            }
        }
    }

    public static WelteniaAlarmStore getInstance(Context context) {
        if (sWelteniaAlarmStore == null) {
            // Only the first call builds the store; later calls ignore their context argument.
            sWelteniaAlarmStore = new WelteniaAlarmStore(context.getApplicationContext());
        }

        return sWelteniaAlarmStore;
    }

    public void createEverydayAlarm(String key, String description, int hour, int minute) {

        Calendar calendarFirstAlam = Calendar.getInstance();
        long nowMillis = calendarFirstAlam.getTimeInMillis();
        calendarFirstAlam.set(Calendar.HOUR_OF_DAY, hour);
        calendarFirstAlam.set(Calendar.MINUTE, minute);
        calendarFirstAlam.set(Calendar.SECOND, 0);

        long triggerAt = calendarFirstAlam.getTimeInMillis();

        // The first slot must be more than 3 seconds away to count as today. Example: now 08:59:58
        // and requested 09:00, so it is 2 s ahead and the first alarm moves to tomorrow at 09:00.
        // Milliseconds are not reset, so the trigger keeps those of the current time.
        if (triggerAt > nowMillis + 3000) {
            Utils.d(TAG, "first alarm will happen today.");

        } else {
            Utils.d(TAG, "first alarm will happen tommorrow");
            triggerAt += AlarmManager.INTERVAL_DAY;
        }
        addAlarm(key, description, triggerAt, AlarmManager.INTERVAL_DAY, "repeating");
    }

    public void createRepeatingAlarm(String key, String description, long triggerMillis, long interval) {
        addAlarm(key, description, triggerMillis, interval, "repeating");
    }

    public void createOneTimeAlarm(String key, String description, long triggerMillis) {
        addAlarm(key, description, triggerMillis, NO_INTERVAL, "one time");
    }

    public void createChangeableAlarm(String key, String description, long triggerMillis) {
        addAlarm(key, description, triggerMillis, NO_INTERVAL, "changeable");
    }

    private void addAlarm(String key, String description, long triggerAtMillis, long interval, String type) {
        // A one-time alarm already in the past is dropped without saving; other types are added
        // whatever their time.
        if (type.equals("one time") && triggerAtMillis < System.currentTimeMillis()) {
            Utils.d(TAG, "Expired Alarm: " + key + " no need to add");
            return;
        }
        // Pruned first, so an expired one-time alarm under this key is replaced, not updated.
        removeExpiredOnTimeAlarms();

        // The caller's key is hashed with Utils.md5 for this lookup, whereas getAlarm itself
        // compares whatever string it gets against getKey().
        WelteniaAlarm alarm = getAlarm(Utils.md5(key));
        // An existing repeating alarm is left untouched, not re-armed or saved, so its description
        // and interval can't be changed here.
        if (alarm != null && alarm.getType().equals("repeating")) {
            Utils.d(TAG, "Alarm: " + key + " already exists in mAlarms.");
            return;
        }

        // Changeable and one-time entries get only the new trigger time; their description,
        // interval and type stay as stored.
        if (alarm != null && alarm.getType().equals("changeable")) {
            Utils.d(TAG, "Update Alarm: " + key + " triggerAtMillis");
            alarm.setTriggerAtiMillis(triggerAtMillis);
        } else if (alarm != null && alarm.getType().equals("one time")) {
            Utils.d(TAG, "Update Alarm: " + key + " triggerAtMillis");
            alarm.setTriggerAtiMillis(triggerAtMillis);
        } else {
            Utils.d(TAG, "Alarm: " + key + " not found. Add to mAlarms");
            alarm = new WelteniaAlarm(key, description, triggerAtMillis, interval, type);
            mWelteniaAlarms.add(alarm);
        }

        enableAlarm(alarm);
        saveAlarms();
    }

    public WelteniaAlarm getAlarm(String key) {
        for (WelteniaAlarm a : mWelteniaAlarms) {
            if (a.getKey().equals(key)) {
                return a;
            }
        }

        return null;
    }

    private PendingIntent createPendingIntent(WelteniaAlarm alarm) {
        // The current version code is stamped in, so alarms armed before an app update fail the
        // receiver's version check.
        return createPendingIntent(alarm.getKey(), Utils.getCurrentAppVersionCode(mAppContext), alarm.getRequestCode());
    }

    private PendingIntent createPendingIntent(String key, int appVersionCode, int requestCode) {
        Intent i = new Intent();
        i.setAction("alarm_notification");
        i.setPackage(mAppContext.getPackageName());
        i.putExtra("key", key);
        i.putExtra("appVerCode", appVersionCode);
        i.putExtra("requestCode", requestCode);

        // With the action and package fixed, the request code is what tells this app's alarm
        // PendingIntents apart, so enableAlarm's cancel and its new registration refer to the same
        // alarm.
        PendingIntent pi = PendingIntent.getBroadcast(mAppContext, requestCode, i, PendingIntent.FLAG_IMMUTABLE);

        Utils.d( "intent = " + i + "pending intent: " + pi + " has been created, versionCode = " + appVersionCode);
        return pi;
    }

    public void cancelAlarmFromPreviousVersion(String key, int appVersionCode, int requestCode) {
        // Rebuilds the PendingIntent from the values carried in the fired broadcast and cancels it
        // in AlarmManager.
        PendingIntent pi = createPendingIntent(key, appVersionCode, requestCode);
        AlarmManager am = (AlarmManager) mAppContext.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pi);
    }

    private void cancelAlarm(WelteniaAlarm a) {
        PendingIntent pi = createPendingIntent(a);

        AlarmManager am = (AlarmManager) mAppContext.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pi);
    }

    public void updateAlarm(String key, boolean isEnabled) {
        WelteniaAlarm alarm = getAlarm(key);

        if (alarm == null) {
            Utils.e(TAG, "unable to find Alarm with key = " + key);
            return;
        }

        // The flag changes only in memory until saveAlarms below writes the file.
        alarm.setIsEnabled(isEnabled);

        if (isEnabled) {
            enableAlarm(alarm);
        } else {
            Utils.d(TAG, "cancel alarm: " + alarm);
            cancelAlarm(alarm);
        }
        saveAlarms();
    }

    private void enableAlarm(WelteniaAlarm a) {
        // cancel previous alarm first
        cancelAlarm(a);

        AlarmManager am = (AlarmManager) mAppContext.getSystemService(Context.ALARM_SERVICE);

        PendingIntent pi = createPendingIntent(a);

        Utils.d(TAG, "cancel and add pendingIntent " + pi);

        // A one-shot alarm whose time has passed stays cancelled; a repeating one is registered
        // even when its first trigger is already past.
        if (a.getIntervalMillis() == 0) {
            if (a.getTriggerAtiMillis() <= System.currentTimeMillis()) {
                Utils.d(TAG, a + " triggerMillis has past no need to set alarm");
                return;
            }
            am.set(AlarmManager.RTC_WAKEUP, a.getTriggerAtiMillis(), pi);
        } else {
            am.setRepeating(AlarmManager.RTC_WAKEUP, a.getTriggerAtiMillis(), a.getIntervalMillis(), pi);
        }
        Utils.d(TAG, a + " has been enabled");
    }

    public ArrayList<WelteniaAlarm> getAlarms() {
        // Returns the live list, so changes made by the caller affect the store and reach the file
        // on the next save.
        return mWelteniaAlarms;
    }

    public void saveAlarms() {
        try {
            mWelteniaAlarmJSONSerializer.saveAlarmsToFile(mWelteniaAlarms);
            Utils.d(TAG, "alarms saved to file");
        } catch (Exception e) {
            // Failures are only logged; the in-memory list keeps the changes.
            Utils.e(TAG, "Error saving alarms: " + e);
        }
    }

    public void removeExpiredOnTimeAlarms() {
        Iterator<WelteniaAlarm> iterator = mWelteniaAlarms.iterator();
        while (iterator.hasNext()) {
            WelteniaAlarm a = iterator.next();

            // Only one-time alarms expire; changeable alarms with a past time stay in the list.
            if (a.getType().equals("one time") && a.getTriggerAtiMillis() < System.currentTimeMillis()) {
                Utils.d(TAG, "found expired one time alarm: " + a + ", try to delete it.");

                cancelAlarm(a);
                // Removing through the iterator keeps the loop valid, and the file is rewritten
                // after each removal.
                iterator.remove();
                saveAlarms();
            }
        }
    }
}
