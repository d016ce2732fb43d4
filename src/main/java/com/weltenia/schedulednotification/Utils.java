/*
 * Static helpers shared by the alarm store and receiver: debug-only logging, app version checks,
 * the notification title, an MD5 hex key, and the check that lets a daily alarm skip a
 * notification already shown. The context and the debuggable flag are set together by setContext,
 * and until then every logging method stays silent. The last-shown timestamps read here live in
 * the preferences file that the receiver writes after each notification.
 */
package com.weltenia.schedulednotification;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;

/**
 * Static helpers. Logging happens only when the app is debuggable. setContext must run before
 * getApplicationName; WelteniaAlarmStore calls it on creation.
 */
public class Utils {
    private static Context mContext;
    private static String TAG = "CYSNL";
    private static boolean isDebuggable;

    public static void setContext(Context c) {
        mContext = c;
        // Reads FLAG_DEBUGGABLE once; every d and e overload checks only this cached flag.
        isDebuggable = (0 != (mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
    }

    public static int getCurrentAppVersionCode(Context c) {
        // -1 marks a failed package lookup, and callers compare it like any other code. The long
        // version code is cast to int, so only its low 32 bits are kept.
        int versionCode = -1;
        try {
            PackageManager pm = c.getPackageManager();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                versionCode = (int) pm.getPackageInfo(c.getPackageName(), PackageManager.PackageInfoFlags.of(0)).getLongVersionCode();
            } else {
                versionCode = (int) pm.getPackageInfo(c.getPackageName(), 0).getLongVersionCode();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    public static boolean isAppUpgraded(Context c) {
        boolean isUpgraded = false;

        int currentVersion = getCurrentAppVersionCode(c);
        // A missing stored value reads as -2, below any real code and below the -1 failure value,
        // so the first run counts as an upgrade. Example: stored 5 and current 6 gives true and
        // stores 6; a second call with 6 gives false.
        int lastVersion = c.getSharedPreferences("com.weltenia.schedulednotification.Utils", Context.MODE_PRIVATE)
                .getInt("appVersion", -2);

        // A failed lookup (-1) also counts as an upgrade and is stored, so each later failed
        // lookup reports an upgrade again.
        if (currentVersion > lastVersion || currentVersion == -1) {
            isUpgraded = true;
            c.getSharedPreferences("com.weltenia.schedulednotification.Utils", Context.MODE_PRIVATE)
                    .edit().putInt("appVersion", currentVersion).commit();
        }

        return isUpgraded;
    }

    public static String getApplicationName() {
        PackageManager packageManager = mContext.getPackageManager();
        ApplicationInfo applicationInfo = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                applicationInfo = packageManager.getApplicationInfo(mContext.getPackageName(), PackageManager.ApplicationInfoFlags.of(0));
            } else {
                applicationInfo = packageManager.getApplicationInfo(mContext.getPackageName(), 0);
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        // Falls back to a fixed label when the application info can't be found.
        return (String) ((applicationInfo != null) ? packageManager.getApplicationLabel(applicationInfo) : "お知らせ");
    }

    /**
     * True when the stored show time is later than the last alarm slot at or before now (today's,
     * or yesterday's before today's time). Example: alarm at 09:00, now 12:00, last shown today at
     * 09:00:01, which is after today 09:00:00, so true; shown yesterday at 09:05, so false. A key
     * never shown reads as 0 and gives false.
     */
    public static boolean wasLastNotificationShown(Context c, WelteniaAlarm a) {
        boolean result = false;

        SharedPreferences preferences = c.getSharedPreferences("com.weltenia.schedulednotification", Context.MODE_PRIVATE);
        long lastShownTimestamp = preferences.getLong(a.getKey(), 0);

        // Only the hour and minute are taken from the trigger time; its date and seconds are
        // dropped.
        Calendar calendarLastAlarm = Calendar.getInstance();
        calendarLastAlarm.setTimeInMillis(a.getTriggerAtiMillis());
        int hour = calendarLastAlarm.get(Calendar.HOUR_OF_DAY);
        int minute = calendarLastAlarm.get(Calendar.MINUTE);
        d("時間: hour = " + hour + ", minute = " + minute);

        Calendar calendarLastAlarmToday = Calendar.getInstance();
        calendarLastAlarmToday.setTimeInMillis(System.currentTimeMillis());
        calendarLastAlarmToday.set(Calendar.HOUR_OF_DAY, hour);
        calendarLastAlarmToday.set(Calendar.MINUTE, minute);
        calendarLastAlarmToday.set(Calendar.SECOND, 0);
        calendarLastAlarmToday.set(Calendar.MILLISECOND, 0);

        long lastAlarmTimeFromNow = calendarLastAlarmToday.getTimeInMillis();
        // If today's slot is still ahead, the most recent slot was yesterday. Example: alarm at
        // 21:00 and now 10:00, so yesterday at 21:00 is compared.
        if (lastAlarmTimeFromNow > System.currentTimeMillis()) {
            lastAlarmTimeFromNow -= AlarmManager.INTERVAL_DAY;
        }
        d("前回表示された時間: lastShown = " + lastShownTimestamp + ", 前回予定アラーム時間: lastAlarm = " + lastAlarmTimeFromNow);
        if (lastShownTimestamp > lastAlarmTimeFromNow) {
            result = true;
        }

        return result;
    }

    public static String md5(String input) {

        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(input.getBytes());
            byte[] digestByte = messageDigest.digest();
            StringBuffer sb = new StringBuffer();
            int i = 0;
            while (i < digestByte.length) {
                // Each byte becomes one or two lowercase hex digits with no zero padding; for
                // example, 0x0a adds just "a".
                sb.append(Integer.toHexString(0xff & digestByte[i]));
                i++;
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only when the MD5 algorithm is unavailable.
        return "";
    }

    public static String getMethodName() {
        // Reads the frame at a fixed depth of four, so the logged name depends on how many calls
        // sit between getStackTrace and here; calling through another helper shifts it.
        String methodName = Thread.currentThread().getStackTrace()[4].getMethodName();
        return "#" + methodName + "() ";
    }

    public static void d(String tag, String text) {
        if (isDebuggable) {
            Log.d(tag, getMethodName() + text);
        }
    }

    public static void d(String text) {
        if (isDebuggable) {
            Log.d(TAG, getMethodName() + text);
        }
    }

    public static void e(String tag, String text) {
        if (isDebuggable) {
            // This overload also logs a new Exception, so the caller's stack trace appears; the
            // one-argument e does not.
            Log.e(tag, text, new Exception());
        }
    }

    public static void e(String text) {
        if (isDebuggable) {
            Log.e(TAG, text);
        }
    }
}
