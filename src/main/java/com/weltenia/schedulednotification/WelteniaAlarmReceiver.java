/*
 * Handles a fired alarm broadcast. It reads the key, app version code and request code from the
 * extras, and if the version code differs from the installed one it cancels the alarm instead of
 * notifying; otherwise it looks the alarm up in WelteniaAlarmStore. A daily repeating alarm whose
 * notification was already shown since its last slot is skipped. For the alarm_notification action
 * it posts a notification that opens WelteniaNotificationIntermediateActivity, records the show
 * time under the key for Utils.wasLastNotificationShown, and prunes expired one-time alarms.
 */
package com.weltenia.schedulednotification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Receives the "alarm_notification" broadcasts scheduled by WelteniaAlarmStore and turns each one
 * into a system notification. An icon field left at 0 means the default look is used.
 */
public class WelteniaAlarmReceiver extends BroadcastReceiver {
    private final String TAG = "AlarmReceiver";

    private Intent mIntent;
    private NotificationManager mNotificationManager;
    private PendingIntent mPendingIntent;

    private Notification mNotification;

    // notification appearance option
    private int mSmallIconId = 0;
    private int mLargeIconId = 0;
    /**
     * 0 means no accent color is applied, so 0 itself can't be chosen as a color.
     */
    private int mIconBgColor = 0;

    public void onReceive(Context c, Intent i) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String strDate = sdf.format(new Date(System.currentTimeMillis()));
        String action = i.getAction();

        Bundle b = i.getExtras();
        // Without extras, the key stays empty and the version code stays 0, which sends the
        // broadcast down the cancel path unless the installed version code is also 0.
        String key = "";
        int appVersionCode = 0;
        int requestCode = 0;

        if (b != null) {
            key = b.getString("key");
            appVersionCode = b.getInt("appVerCode");
            requestCode = b.getInt("requestCode");
        } else {
            Utils.e(TAG, "unable to get intent extras");
        }

        // Example: an alarm scheduled under version 5 fires while 6 is installed, so it is
        // cancelled using its original version and request code, and nothing is shown.
        if (appVersionCode != Utils.getCurrentAppVersionCode(c)) {
            Utils.d( "intent is created by old versionCode: "+ appVersionCode + ", key = " + key +"request code = " + requestCode + " will be cancelled.");
            WelteniaAlarmStore.getInstance(c).cancelAlarmFromPreviousVersion(key, appVersionCode, requestCode);
            return;
        } else {
            Utils.d( "intent is from current version");
        }

        WelteniaAlarm alarm = WelteniaAlarmStore.getInstance(c).getAlarm(key);
        if (alarm == null) {
            Utils.e(TAG, "no Alarm found with key = " + key + ", createdAppVersionCode = " + appVersionCode);
            return;
        }

        // Only repeating alarms with an interval of exactly one day are checked; other alarms
        // notify on every firing.
        if (alarm.getType().equals("repeating") && alarm.getIntervalMillis() == AlarmManager.INTERVAL_DAY) {
            Utils.d( "found 一日一回のアラーム" + alarm);
            if (Utils.wasLastNotificationShown(c, alarm)) {
                Utils.d("前回の通知が表示されたことがあるので、スキップします");
                return;
            }
        }

        Utils.d("AlarmReceiver.onReceive() " + strDate + ", desc = " + alarm.getNotificationDescription() + ", intent = " + i);

        // Alarms found for any other action pass the checks above but post nothing.
        if ("alarm_notification".equals(action)) {
            mIntent = new Intent(c, WelteniaNotificationIntermediateActivity.class);
            mIntent.putExtra(WelteniaNotificationIntermediateActivity.EXTRA_ALARM_DESC, alarm.getNotificationDescription());

            mNotificationManager = (NotificationManager) c
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            // One pending intent per alarm, carrying its current description.
            mPendingIntent = PendingIntent.getActivity(c, alarm.getRequestCode(), mIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(c, "CYNotification");
            nBuilder.setContentIntent(mPendingIntent);
            // A notification needs a small icon, so when none was set the drawable named
            // ic_notification_android is looked up by name.
            int smallIconId = (mSmallIconId != 0) ? mSmallIconId : c.getResources().getIdentifier("ic_notification_android", "drawable", c.getPackageName());
            nBuilder.setSmallIcon(smallIconId);
            if (mLargeIconId != 0) {
                nBuilder.setLargeIcon(BitmapFactory.decodeResource(c.getResources(), mLargeIconId));
            }
            if (mIconBgColor != 0) {
                nBuilder.setColor(mIconBgColor);
            }
            nBuilder.setContentTitle(Utils.getApplicationName());
            nBuilder.setContentText(alarm.getNotificationDescription());

            mNotification = nBuilder.build();
            // Auto-cancel removes the notification when the user taps it.
            mNotification.flags = Notification.FLAG_AUTO_CANCEL;

            // The alarm's request code is the notification id, so a later firing of the same alarm
            // replaces its earlier notification.
            mNotificationManager.notify(alarm.getRequestCode(), mNotification);

            SharedPreferences preferences = c.getSharedPreferences("com.weltenia.schedulednotification", Context.MODE_PRIVATE);
            // commit writes synchronously, so the show time is stored before the receiver returns.
            preferences.edit().putLong(key, System.currentTimeMillis()).commit();

            // Removes one-time alarms whose trigger time is past, which includes the one that just
            // fired.
            WelteniaAlarmStore.getInstance(c).removeExpiredOnTimeAlarms();
        }
    }

    protected void setSmallIcon(int smallIconId) {
        mSmallIconId = smallIconId;
    }

    protected void setLargeIcon(int largeIconId) {
        mLargeIconId = largeIconId;
    }

    protected void setIconBgColor(int iconBgColor) {
        mIconBgColor = iconBgColor;
    }

}
