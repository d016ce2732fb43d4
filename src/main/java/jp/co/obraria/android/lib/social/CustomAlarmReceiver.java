/*
 * Turns an alarm broadcast carrying LocalNotification.KEY_ACTION into a posted notification. The
 * notification's text comes from the intent's message extra, and tapping it opens SplashActivity
 * with a tap flag set. The request code extra is used as the notification id and as the
 * PendingIntent request code, and after posting it is added to the list that LocalNotification
 * stores. Icons and accent colour come from three protected getters, so a subclass can change them
 * without touching onReceive.
 */
package jp.co.obraria.android.lib.social;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import androidx.core.app.NotificationCompat;

import java.util.List;

import jp.co.obraria.android.lib.cylibrary.log.DLog;

public class CustomAlarmReceiver extends BroadcastReceiver {
    @SuppressWarnings("unused")
    static final String TAG = "CustomAlarmReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        DLog.d(Consts.TAG, "CustomAlarmReceiver#onReceive() context = " + context + " intent = " + intent);

        // Broadcasts with any other action are ignored and nothing is posted.
        if (intent.getAction().equals(LocalNotification.KEY_ACTION)) {
            // This is a notification message from alarm manager
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, LocalNotification.getLocalNotificationChannelId());
            notificationBuilder.setWhen(System.currentTimeMillis());
            notificationBuilder.setSmallIcon(this.getSmallIcon());
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), this.getLargeIcon()));
            notificationBuilder.setColor(this.getIconBgColor());
            notificationBuilder.setContentTitle(context.getResources().getString(R.string.app_name));

            String message = intent.getStringExtra(LocalNotification.KEY_PUSH_MESSAGE);
            notificationBuilder.setContentText(message);

            // Falls back to 0 when the extra is absent. Because the same value is the notification
            // id at notify(), two alarms with the same code replace each other's notification
            // rather than stacking.
            int requestCode = intent.getIntExtra(LocalNotification.KEY_REQUEST_CODE, 0);

            // override Intent to mark that the message was tapped
            intent = new Intent(context, SplashActivity.class);
            // The received intent has been replaced by now, so the message and request code must
            // be read before this point.
            intent.putExtra(Consts.GA_NOTIFICATION_ACTION_TAP, true);
            // The system tells PendingIntents apart by request code as well as by intent, so each
            // distinct request code gives a separate tap target.
            notificationBuilder.setContentIntent(PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE));

            notificationBuilder.setAutoCancel(true);


            notificationBuilder.setGroupSummary(false);

            // notify
            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(requestCode, notificationBuilder.build());

            // The code is appended without checking whether it is already in the stored list.
            List<Integer> requestCodeList = LocalNotification.getNotifiedRequestCodeList(context);
            requestCodeList.add(requestCode);
            LocalNotification.saveNotifiedRequestCodeList(context, requestCodeList);
        }
    }

    protected int getSmallIcon() {
        return R.drawable.ic_push;
    }

    protected int getLargeIcon() {
        return R.drawable.ic_launcher;
    }

    protected int getIconBgColor() {
        // Opaque pure blue: alpha 255, red 0, green 0, blue 255.
        return Color.argb(0xff, 0, 0, 0xff);
    }

}
