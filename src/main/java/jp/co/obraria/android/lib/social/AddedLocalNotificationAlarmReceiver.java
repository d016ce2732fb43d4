/*
 * Receives the broadcast from alarms that AddedLocalNotification sets and posts a notification on
 * the channel LocalNotification provides, titled with the app name and carrying the saved message.
 * Tapping it opens SplashActivity with an extra that marks the launch as coming from a
 * notification. The icon and color methods are protected, so a subclass can replace them.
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

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class AddedLocalNotificationAlarmReceiver extends BroadcastReceiver {
    static final String TAG = "AddedLocalNotificationAlarmReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        CrashlyticsDLog.d(Consts.TAG, "AddedLocalNotificationAlarmReceiver#onReceive() context ="
                + context + "intent =" + intent);

        //指定したキーIDに対しての通知処理
        if (!intent.getAction().equals(AddedLocalNotification.INTENT_KEY_ACTION)) {
            // Broadcasts with any other action are ignored.
            return;
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context,
                LocalNotification.getLocalNotificationChannelId());
        notificationBuilder.setWhen(System.currentTimeMillis());

        notificationBuilder.setSmallIcon(getSmallIcon());
        notificationBuilder.setLargeIcon(
                BitmapFactory.decodeResource(context.getResources(), getLargeIcon()));
        notificationBuilder.setColor(getIconBgColor());

        notificationBuilder.setContentTitle(context.getResources().getString(R.string.app_name));
        notificationBuilder.setContentText(
                intent.getStringExtra(AddedLocalNotification.INTENT_KEY_PUSH_MESSAGE));

        /** RequestCode */
        final int requestCode = intent.getIntExtra(AddedLocalNotification.INTENT_KEY_REQUEST_CODE, 0);

        // The requestCode read above is the pushType, not the alarm's counter code; it falls back
        // to 0 if the extra is missing.
        Intent intentSplash = new Intent(context, SplashActivity.class);
        intentSplash.putExtra(Consts.GA_NOTIFICATION_ACTION_TAP, true);

        // PendingIntents for the same activity and request code match, so each pushType shares one
        // tap intent; its extras are always the same, so what opens does not change.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode,
                intentSplash, PendingIntent.FLAG_IMMUTABLE);

        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setGroupSummary(false);

        // 通知を発行する
        NotificationManager notificationManager
                = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // With pushType as the id, a new notification of a type replaces one of that type still on
        // screen.
        notificationManager.notify(requestCode, notificationBuilder.build());

        //-----------------------
        // デバッグ用（あとで消す）
        //-----------------------
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        Date date = calendar.getTime();
        String msg = "onReceive()"
                + new SimpleDateFormat("y年 MM月 dd日 HH時 mm分 ss秒")
                .format(date)
                + "に通知しました。";
        CrashlyticsDLog.d(Consts.TAG, msg);
    }

    protected int getSmallIcon() {
        return R.drawable.ic_push;
    }

    protected int getLargeIcon() {
        return R.drawable.ic_launcher;
    }

    protected int getIconBgColor() {
        // Gives 0xFF0000FF: opaque blue.
        return Color.argb(0xFF, 0, 0, 0xFF);
    }
}
