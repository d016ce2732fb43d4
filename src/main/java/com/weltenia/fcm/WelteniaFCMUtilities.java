package com.weltenia.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.weltenia.commons.log.WelteniaDLog;
import com.weltenia.crypto.aes.WelteniaAES;
import com.weltenia.crypto.aes.WelteniaAESUtility;
import com.weltenia.util.Utils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Map;

/**
 * Static helpers of the FCM library: the push notification, the token kept encrypted in the
 * "lib_fcm" preference file, its registration with the push server, and the state of the current
 * custom push, which NotificationUtilities.sendPushInfo reports.
 */
public class WelteniaFCMUtilities {
    private static final String TAG = "WelteniaFCMUtilities";
    private static final String LOG_TAG = "COM.WELTENIA.FCM";

    /** プリファレンスファイル名 */
    private static final String PREF_FILE_NAME = "lib_fcm";
    private static final String PREF_KEY_REGISTRATION_ID = "lib_fcm_registration_ID";
    private static final String PREF_KEY_WILL_SEND_NOTIFICATION = "lib_fcm_willSendNotification";
    private static final String PREF_KEY_WILL_PLAY_SOUND = "lib_fcm_willPlaySound";
    private static final String PREF_KEY_WILL_VIBRATE = "lib_fcm_willVibrate";
    /** runFCM で渡された登録情報（トークン更新時の再登録で使う） */
    private static final String PREF_KEY_APP_ID = "lib_fcm_app_id";
    private static final String PREF_KEY_AID = "lib_fcm_aid";
    private static final String PREF_KEY_USER_ID = "lib_fcm_user_id";
    /** 通知の見た目（サービスのプロセスからも読めるよう保存する） */
    private static final String PREF_KEY_SMALL_ICON = "lib_fcm_small_icon";
    private static final String PREF_KEY_LARGE_ICON = "lib_fcm_large_icon";
    private static final String PREF_KEY_ICON_BG_COLOR = "lib_fcm_icon_bg_color";
    private static final String PREF_KEY_CHANNEL_ID = "lib_fcm_channel_id";

    /** デフォルトの通知チャンネルのIDと名前 */
    private static final String DEFAULT_CHANNEL = "CYNotification";

    /** 通知タップで起動する Intent に、プッシュのパラメータ（Bundle）を入れるキー */
    private static final String EXTRA_NOTIFICATION_PARAM = "lib_fcm_notification_param";

    /** 現在のプッシュがカスタムダイアログのプッシュか */
    public static boolean IS_CUSTOM_PUSH = false;
    /** カスタムダイアログが表示されたか */
    public static boolean CUSTOM_PUSH_VIEWED = false;
    /** カスタムダイアログの開始ボタンが押されたか */
    public static boolean START_BUTTON_PUSHED = false;
    /** カスタムダイアログの閉じるボタンが押されたか */
    public static boolean CLOSE_BUTTON_PUSHED = false;
    /** 通知バーが押されたか */
    public static boolean PUSH_BAR_PUSHED = false;
    /** 現在のカスタムプッシュのパラメータ */
    public static Map<String, String> NOTIFICATION_PARAM = null;

    /** 登録情報の送信先。アプリの設定から setRegistrationUrl で渡される。null の間は送信しない */
    private static String sRegistrationUrl = null;
    /** 登録情報送信時の User-Agent。null ならば HttpURLConnection の既定 */
    private static String sUserAgent = null;
    /** 起動ごとに通知設定のカスタマイズを許すか */
    private static boolean sAllowCustomizationEveryLaunch = false;

    /**
     * Posts a notification for an FCM data payload ("title", "message") on the channel set by
     * setDefaultChannel. Nothing is posted while "lib_fcm_willSendNotification" is off; sound and
     * vibration follow their settings. A tap opens the app's launcher activity, which gets the
     * payload back through parseParametersString.
     */
    public static void addNotification(Context context, Bundle data) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        if (!prefs.getBoolean(PREF_KEY_WILL_SEND_NOTIFICATION, true)) {
            WelteniaDLog.d(LOG_TAG, TAG + ":addNotification: notification is turned off");
            return;
        }
        String channelId = prefs.getString(PREF_KEY_CHANNEL_ID, DEFAULT_CHANNEL);
        createChannel(context, channelId);

        // The id is also the request code, so each notification keeps its own payload.
        int id = (int) System.currentTimeMillis();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        intent.putExtra(EXTRA_NOTIFICATION_PARAM, data);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_IMMUTABLE);

        int defaults = Notification.DEFAULT_LIGHTS;
        if (prefs.getBoolean(PREF_KEY_WILL_PLAY_SOUND, true)) {
            defaults |= Notification.DEFAULT_SOUND;
        }
        if (prefs.getBoolean(PREF_KEY_WILL_VIBRATE, true)) {
            defaults |= Notification.DEFAULT_VIBRATE;
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        builder.setSmallIcon(prefs.getInt(PREF_KEY_SMALL_ICON, context.getApplicationInfo().icon));
        int largeIcon = prefs.getInt(PREF_KEY_LARGE_ICON, 0);
        if (largeIcon != 0) {
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIcon));
        }
        int iconBgColor = prefs.getInt(PREF_KEY_ICON_BG_COLOR, 0);
        if (iconBgColor != 0) {
            builder.setColor(iconBgColor);
        }
        builder.setContentTitle(data.getString("title", context.getApplicationInfo().loadLabel(context.getPackageManager()).toString()));
        builder.setContentText(data.getString("message"));
        builder.setDefaults(defaults);
        builder.setAutoCancel(true);
        builder.setContentIntent(pendingIntent);

        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, builder.build());
    }

    /**
     * Deletes the FCM token and the locally stored ID. The deletion's result is only logged.
     */
    public static void unregisterFCM(Context context) throws IOException {
        FirebaseMessaging.getInstance().deleteToken().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                WelteniaDLog.d(LOG_TAG, TAG + ":unregisterFCM: token deleted = " + task.isSuccessful());
            }
        });
        deleteLocalRegistrationID(context);
    }

    /**
     * Posts the stored token with the ids given to runFCM to the registration URL, on a thread
     * of its own; the reply is only logged. Nothing is sent while no URL or no token is set.
     */
    public static void sendRegistrationInfo(Context context, boolean allowCustomization) throws GeneralSecurityException {
        final String registrationUrl = sRegistrationUrl;
        String registrationId = getLocalRegistrationID(context);
        if (registrationUrl == null || "".equals(registrationId)) {
            WelteniaDLog.d(LOG_TAG, TAG + ":sendRegistrationInfo: no registration url or token");
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        final String body = new Uri.Builder()
                .appendQueryParameter("token", decryptRegistrationID(registrationId))
                .appendQueryParameter("app_id", prefs.getString(PREF_KEY_APP_ID, ""))
                .appendQueryParameter("aid", prefs.getString(PREF_KEY_AID, ""))
                .appendQueryParameter("user_id", prefs.getString(PREF_KEY_USER_ID, ""))
                .appendQueryParameter("package_name", context.getPackageName())
                .appendQueryParameter("os", "android")
                .appendQueryParameter("allow_customization", String.valueOf(allowCustomization))
                .build().getEncodedQuery();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(registrationUrl).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    if (sUserAgent != null) {
                        connection.setRequestProperty("User-Agent", sUserAgent);
                    }
                    OutputStream os = connection.getOutputStream();
                    os.write(body.getBytes(StandardCharsets.UTF_8));
                    os.close();
                    WelteniaDLog.d(LOG_TAG, TAG + ":sendRegistrationInfo: status = " + connection.getResponseCode());
                    connection.disconnect();
                } catch (IOException e) {
                    WelteniaDLog.e(LOG_TAG, TAG + ":sendRegistrationInfo: " + e.toString());
                }
            }
        }).start();
    }

    /**
     * Sets where sendRegistrationInfo posts the registration (the app's setting).
     */
    public static void setRegistrationUrl(String url) {
        sRegistrationUrl = url;
    }

    public static boolean getAllowCustomizationEveryLaunch() {
        return sAllowCustomizationEveryLaunch;
    }

    /**
     * @return the stored ID (Base64 of the encrypted token), "" when none is stored
     */
    public static String getLocalRegistrationID(Context context) {
        return context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE).getString(PREF_KEY_REGISTRATION_ID, "");
    }

    public static void deleteLocalRegistrationID(Context context) {
        context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE).edit().remove(PREF_KEY_REGISTRATION_ID).commit();
    }

    /**
     * Keeps the manager's ids for later registrations, then fetches the FCM token, stores it
     * encrypted and sends the registration. With onlyOnce the registration is sent only when the
     * token differs from the stored one.
     */
    public static void runFCM(Context context, final WelteniaFCMTokenRegisterManager manager) {
        final Context appContext = context.getApplicationContext();
        appContext.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE).edit()
                .putString(PREF_KEY_APP_ID, manager.getAppId())
                .putString(PREF_KEY_AID, manager.getAid())
                .putString(PREF_KEY_USER_ID, manager.getUserId())
                .commit();
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (!task.isSuccessful()) {
                    WelteniaDLog.e(LOG_TAG, TAG + ":runFCM: unable to get FirebaseMessaging token");
                    return;
                }
                try {
                    boolean isNewToken = saveRegistrationID(appContext, task.getResult());
                    if (isNewToken || !manager.isOnlyOnce()) {
                        sendRegistrationInfo(appContext, getAllowCustomizationEveryLaunch());
                    }
                } catch (GeneralSecurityException e) {
                    WelteniaDLog.e(LOG_TAG, TAG + ":runFCM: " + e.toString());
                }
            }
        });
    }

    /**
     * プッシュ通知の設定画面を開く.
     */
    public static void launchPerfActivity(Context context) {
        context.startActivity(new Intent(context, WelteniaFCMPreferenceActivity.class));
    }

    /**
     * @return the push payload of an intent started by a notification tap, as a query string
     * ("key=value&..."); null when the intent carries none
     */
    public static String parseParametersString(Intent intent) {
        Bundle params = intent.getBundleExtra(EXTRA_NOTIFICATION_PARAM);
        if (params == null) {
            return null;
        }
        Uri.Builder builder = new Uri.Builder();
        for (String key : params.keySet()) {
            builder.appendQueryParameter(key, params.getString(key));
        }
        return builder.build().getEncodedQuery();
    }

    public static void setUserAgent(String userAgent) {
        sUserAgent = userAgent;
    }

    public static void setSmallIcon(Context context, int iconId) {
        context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE).edit().putInt(PREF_KEY_SMALL_ICON, iconId).commit();
    }

    public static void setLargeIcon(Context context, int iconId) {
        context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE).edit().putInt(PREF_KEY_LARGE_ICON, iconId).commit();
    }

    public static void setIconBgColor(Context context, int color) {
        context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE).edit().putInt(PREF_KEY_ICON_BG_COLOR, color).commit();
    }

    /**
     * Creates the notification channel "CYNotification" and posts pushes on it.
     */
    public static void setDefaultChannel(Context context) {
        setDefaultChannel(context, DEFAULT_CHANNEL);
    }

    /**
     * Creates the notification channel named "CYNotification" with the given id and posts pushes
     * on it.
     */
    public static void setDefaultChannel(Context context, String id) {
        context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE).edit().putString(PREF_KEY_CHANNEL_ID, id).commit();
        createChannel(context, id);
    }

    /**
     * Creating a channel that exists already changes nothing.
     */
    private static void createChannel(Context context, String id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                    .createNotificationChannel(new NotificationChannel(id, DEFAULT_CHANNEL, NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    /**
     * Stores the token encrypted, as WelteniaFirebaseMessagingService does, when it differs from
     * the stored one.
     * @return true when the token was new and has been stored
     */
    private static boolean saveRegistrationID(Context context, String token) throws GeneralSecurityException {
        String currentRegistrationId = getLocalRegistrationID(context);
        if (!"".equals(currentRegistrationId)) {
            currentRegistrationId = decryptRegistrationID(currentRegistrationId);
        }
        if (token == null || currentRegistrationId.equals(token)) {
            return false;
        }
        byte[] cipherText = WelteniaAES.encrypt(WelteniaAESUtility.decodeToByteByUTF8(token), Utils.c("jdaY@`S4S$0v71`0Tw6Cv^)Wp>wx\\2>l"), Utils.c("Cc@^Y!7x\\MW|xyuC"));
        context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE).edit()
                .putString(PREF_KEY_REGISTRATION_ID, WelteniaAESUtility.encodeToStringByBase64(cipherText))
                .commit();
        return true;
    }

    private static String decryptRegistrationID(String registrationId) throws GeneralSecurityException {
        byte[] plainText = WelteniaAES.decrypt(WelteniaAESUtility.decodeToByteByBase64(registrationId), Utils.c("jdaY@`S4S$0v71`0Tw6Cv^)Wp>wx\\2>l"), Utils.c("Cc@^Y!7x\\MW|xyuC"));
        return WelteniaAESUtility.encodeToStringByUTF8(plainText);
    }
}
