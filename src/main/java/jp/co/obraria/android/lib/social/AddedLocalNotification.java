/*
 * Schedules local notifications in two steps. saveNotificationInfo parses a JSON request, stamps
 * it with an absolute fire time and holds it in a static map keyed by pushType.
 * registerLocalNotification then cancels every earlier alarm, merges the held requests with the
 * list saved in SharedPreferences, sets one AlarmManager alarm for each surviving entry and writes
 * the survivors back. Held requests live only in memory until registerLocalNotification runs, so
 * the two calls must happen in that order within one process. Each alarm takes a running counter
 * as its PendingIntent request code, and cancelAllLocalNotification walks that counter, also kept
 * in SharedPreferences, to cancel them.
 */
package jp.co.obraria.android.lib.social;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import jp.co.obraria.android.lib.cylibrary.log.DLog;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddedLocalNotification {

    static final String TAG = "AddedLocalNotification";

    /**
     * A held request is scheduled only when isPush equals this string; JSONObject.getString turns
     * an int 1 into "1", so either form passes.
     */
    private static final String JSON_VALUE_IS_PUSH_YES = "1";
    private static final String JSON_KEY_PUSH_TYPE = "pushType";
    private static final String JSON_KEY_IS_PUSH = "isPush";
    private static final String JSON_KEY_PUSH_TIME = "pushTime";
    private static final String JSON_KEY_PUSH_MESSAGE = "pushMessage";
    /**
     * Added to each request: the epoch milliseconds at which it should fire, computed from
     * pushTime seconds.
     */
    private static final String JSON_KEY_PUSH_DATE_TIME = "PushDateTime";


    /** 通知内容などを保存するSharedPreferencesのファイル名 */
    private static final String PREFERENCES_FILE_NAME = "AddedLocalNotification";

    /** pushTypeごとに、登録待ちの通知内容を保持する。 */
    private static HashMap<Integer, JSONObject> mPushDataJsonObjects = new HashMap<Integer, JSONObject>();

    /** インテントKey Push通知のAction */
    public static String INTENT_KEY_ACTION = "AddedLocalNotification";
    /** インテントKey リクエストコード */
    public static String INTENT_KEY_REQUEST_CODE = "RequestCode";
    /** インテントKey Push通知内容 */
    public static String INTENT_KEY_PUSH_MESSAGE = "PushMessage";

    /** PushDataを内部に保存する際のkey　PushDataのリスト */
    private static final String PUSH_DATA = "pushDatas";
    /** SharedPreferenceに保存する、現在有効なPushDataの値を入れる key。 */
    private final static String REGISTERED_PUSH_DATA = "registeredPushData";
    /** SharedPreferenceに保存する、AlarmManagerに登録した回数を入れる key。 */
    private final static String REGISTERED_ALARM_COUNT = "AddedRegisteredAlarmCount";

    /**
     * Replaces the static map, so building an instance discards any requests that
     * saveNotificationInfo holds but that are not yet registered.
     */
    AddedLocalNotification(Context context) {
        mPushDataJsonObjects = new HashMap<Integer, JSONObject>();
    }

    /**
     *
     * 通知内容を保持し、保存済みの同じpushTypeのPushDataがあれば
     * SharedPreferenceの内容を更新する。
     *
     * @param context
     * @param jsontStr
     */
    public static void saveNotificationInfo(Context context, String jsontStr) {
        CrashlyticsDLog.d(Consts.TAG, "#saveNotificationInfo start. jsontStr =" + jsontStr);

        // 通知許可の確認
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            CrashlyticsDLog.d(TAG, "#saveNotificationInfo() Permission to "
                    + "notify PUSH is denied.");
            // With notifications disabled the request is dropped entirely: it is neither held nor
            // merged into the saved list.
            return;
        }

        try {
            // The input must carry pushType (int), pushTime (seconds from now, long), isPush and
            // pushMessage; a missing or ill-typed key throws and is only logged below.
            JSONObject jsonObject = new JSONObject(jsontStr);
            int pushType = jsonObject.getInt(JSON_KEY_PUSH_TYPE);

            // 現在日時 + 設定時間(秒)
            Long pushDateTime = System.currentTimeMillis()
                    + TimeUnit.SECONDS.toMillis(jsonObject.getLong(JSON_KEY_PUSH_TIME));
            // Example: pushTime 3600 at now = 1,000,000 ms gives PushDateTime 1,000,000 +
            // 3,600,000 = 4,600,000.
            jsonObject.put(JSON_KEY_PUSH_DATE_TIME, pushDateTime);
            // A later request with the same pushType replaces the held one. The put happens before
            // the saved list is read, so a failure further down still leaves this request held for
            // the next registerLocalNotification.
            mPushDataJsonObjects.put(pushType, jsonObject);

            //---------------------------------------------
            // 現在保存されているpushDatasがあれば、更新
            //---------------------------------------------
            SharedPreferences sharedPreferences
                    = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
            // The saved form is {"pushDatas":[...]}, the list that registerLocalNotification
            // writes.
            String storeContents = sharedPreferences.getString(REGISTERED_PUSH_DATA, null);

            // If nothing is saved, or the saved object is empty, data stays empty and "{}" is
            // written back.
            JSONObject data = new JSONObject();
            if (!TextUtils.isEmpty(storeContents) && storeContents != null) {
                JSONObject storeJsonObject = new JSONObject(storeContents);
                if (storeJsonObject.length() > 0) {
                    // A saved object without pushDatas makes getJSONArray throw, so nothing is
                    // written.
                    JSONArray pushDatas = storeJsonObject.getJSONArray(PUSH_DATA);

                    for (int i = 0; i < pushDatas.length(); i++) {
                        JSONObject pushData = pushDatas.getJSONObject(i);
                        // Only the first saved entry of the same pushType is refreshed with the
                        // new fire time, isPush, message and pushTime; other entries pass through
                        // unchanged.
                        if (pushData.getInt(JSON_KEY_PUSH_TYPE) == pushType) {
                            pushData.put(JSON_KEY_PUSH_DATE_TIME, pushDateTime);
                            pushData.put(JSON_KEY_IS_PUSH, jsonObject.getInt(JSON_KEY_IS_PUSH));
                            pushData.put(JSON_KEY_PUSH_MESSAGE, jsonObject.getString(JSON_KEY_PUSH_MESSAGE));
                            pushData.put(JSON_KEY_PUSH_TIME, jsonObject.getLong(JSON_KEY_PUSH_TIME));
                            pushDatas.put(i, pushData);
                            break;
                        }
                    }

                    data.put(PUSH_DATA, pushDatas);
                }
            }

            SharedPreferences.Editor editor = sharedPreferences.edit();
            // apply updates the in-memory preferences at once and writes the file in the
            // background.
            editor.putString(REGISTERED_PUSH_DATA, data.toString());
            editor.apply();

            CrashlyticsDLog.d(Consts.TAG, "#saveNotificationInfo end. jsontStr =" + jsontStr);

        } catch (Exception e) {
            CrashlyticsDLog.e(Consts.TAG, "#saveNotificationInfo is exeption."
                    + " message:"
                    + e.getMessage(), e);
        }
    }

    /**
     * ローカルPushを登録する。
     * PushDataをSharedPreferenceに保存する
     *
     * @param context
     */
    public static void registerLocalNotification(Context context) {
        CrashlyticsDLog.d(Consts.TAG, Consts.TAG + "#registerLocalNotification start.");
        // Returns before anything is cancelled, so existing alarms stay set.
        if (context == null) {
            CrashlyticsDLog.d(Consts.TAG, "#registerLocalNotification(Context, String) context is null.");
            return;
        }

        // 通知許可の確認
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            CrashlyticsDLog.d(Consts.TAG, "#onReceive() Permission to notify PUSH is denied.");
            // Also returns before cancelling, and the held requests stay in the map for a later
            // call.
            return;
        }

        // 登録済みのアラームを解除してから登録し直す（同じ通知の重複登録を防ぐ）
        cancelAllLocalNotification(context);

        // cancelAllLocalNotification has just reset the counter to 0, so the alarms set below take
        // request codes 0, 1, 2 and so on again.
        SharedPreferences sharedPreferences =
                context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        String storeContents = sharedPreferences.getString(REGISTERED_PUSH_DATA, null);

        // One now is used for every comparison in this pass, so all entries are judged against the
        // same instant.
        Long now = System.currentTimeMillis();

        // プッシュを通すPushDataリスト
        JSONArray okPushDataArray = new JSONArray();

        try {
            // sharedPreferenceに保存されている有効なpushDataを全て登録させる
            if (!TextUtils.isEmpty(storeContents) && storeContents != null) {
                JSONObject storeJsonObject = new JSONObject(storeContents);
                // 保存内容がある場合
                if (storeJsonObject.length() > 0) {
                    // The loop below runs from the end because JSONArray.remove shifts later items
                    // down; going backwards means no unvisited entry moves. Example: now =
                    // 1,000,000, saved [type 1 at 1,005,000, type 2 at 900,000], held type 1: i =
                    // 1 drops the expired type 2, i = 0 drops type 1 because a newer one is held,
                    // leaving an empty list.
                    JSONArray pushDatas = storeJsonObject.getJSONArray(PUSH_DATA);

                    //新しく追加されたpushDataがある場合(同じpushTypeの場合は、後に追加されたpushDataのみ残す)
                    //後から追加されたpushData(mPushDataJsonObjects)に古いpushDataが含まれていた場合、古いpushDataは上書きのため削除
                    //時間的に期限切れのものも削除
                    for (int i = pushDatas.length() - 1; i > -1; i--) {
                        JSONObject pushData = pushDatas.getJSONObject(i);
                        Long pushDateTime = pushData.getLong(JSON_KEY_PUSH_DATE_TIME);

                        //現在の時間よりもプッシュ時間が過ぎている場合は削除
                        if (now <= pushDateTime) {
                            // A saved entry due exactly at now is kept here, while held requests
                            // below need a fire time strictly after now.
                            int pushType = pushData.getInt(JSON_KEY_PUSH_TYPE);
                            // Map keys are unique, so at most one match removes the entry.
                            for (int pType : mPushDataJsonObjects.keySet()) {
                                if (pushType != pType) {
                                    continue;
                                }
                                CrashlyticsDLog.d(Consts.TAG, "pushData is delete."
                                        + " pushData =" + pushData.toString());
                                pushDatas.remove(i);
                            }
                        } else {
                            CrashlyticsDLog.d(Consts.TAG, "pushData is delete."
                                    + " pushData =" + pushData.toString());
                            pushDatas.remove(i);
                        }
                    }

                    // Every saved survivor is scheduled again, since all alarms were cancelled
                    // above, and is kept in the list that will be saved.
                    for (int i = 0; i < pushDatas.length(); i++) {
                        JSONObject pushData = pushDatas.getJSONObject(i);
                        Long pushDateTime = pushData.getLong(JSON_KEY_PUSH_DATE_TIME);
                        String pushMessage = pushData.getString(JSON_KEY_PUSH_MESSAGE);
                        int pushType = pushData.getInt(JSON_KEY_PUSH_TYPE);
                        // pushType goes into the intent as the notification id; the alarm's
                        // request code comes from the counter.
                        registAlarm(context, pushDateTime, pushMessage, pushType);
                        okPushDataArray.put(pushData);
                    }
                }
            }

            //新しく保持されたpushDataを登録
            for (JSONObject pushJsonObject : mPushDataJsonObjects.values()) {
                //プッシュofのもの登録しない
                if (!pushJsonObject.getString(JSON_KEY_IS_PUSH).equals(JSON_VALUE_IS_PUSH_YES)) {
                    // A held request whose isPush is not "1" is neither scheduled nor saved; any
                    // saved entry of its type was already removed above, so that type drops out of
                    // the saved list.
                    continue;
                }

                //現在の時間よりもプッシュ時間が過ぎている場合は登録しない
                Long pushDateTime = pushJsonObject.getLong(JSON_KEY_PUSH_DATE_TIME);
                // Held requests due at or before now are dropped and not saved.
                if (now < pushDateTime) {
                    String pushMessage = pushJsonObject.getString(JSON_KEY_PUSH_MESSAGE);
                    int pushType = pushJsonObject.getInt(JSON_KEY_PUSH_TYPE);
                    // Requests with a negative pushType are skipped and not saved.
                    if (pushType < 0) {
                        continue;
                    }

                    //現在時刻を超えていない場合、有効なpushDataとして登録
                    registAlarm(context, pushDateTime, pushMessage, pushType);
                    okPushDataArray.put(pushJsonObject);
                }
            }

            // The saved list is rebuilt from scratch, so anything not scheduled in this pass is
            // forgotten.
            JSONObject data = new JSONObject();
            data.put(PUSH_DATA, okPushDataArray);

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(REGISTERED_PUSH_DATA, data.toString());
            editor.apply();

            //登録完了したので、Jsonを保持する場所はクリアしておく
            mPushDataJsonObjects.clear();

            CrashlyticsDLog.d(Consts.TAG, "AddedLocalNotification#registerLocalNotification end.");

        } catch (Exception e) {
            // On any failure the held map is not cleared and the saved list is not rewritten,
            // though alarms set before the failure stay set.
            CrashlyticsDLog.e(Consts.TAG, "AddedLocalNotification#registerLocalNotification "
                    + "exception end.", e);
        }
    }

    /**
     * 通知を登録する。
     * @param context
     * @param pushDateTime
     * @param message 通知メッセージ
     * @param requestCode リクエストコード。PushType
     */
    private static void registAlarm(Context context, long pushDateTime, String message, int requestCode) {
        CrashlyticsDLog.d(Consts.TAG, "#registAlarm start. pushType:" + requestCode);

        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // The current counter becomes this alarm's request code; it is incremented and saved only
        // after the alarm is set.
        int eachRequestCode = getRegisteredAlarmCount(context);

        // 受信したブロードキャストでどの処理を行うかを指定
        Intent intent = new Intent(context.getApplicationContext(), AddedLocalNotificationAlarmReceiver.class);
        // PendingIntent matching compares the action, the target class and the request code, and
        // ignores extras, so cancelAllLocalNotification can find this intent without knowing the
        // message.
        intent.setAction(INTENT_KEY_ACTION);
        intent.putExtra(INTENT_KEY_REQUEST_CODE, requestCode);
        intent.putExtra(INTENT_KEY_PUSH_MESSAGE, message);

        //------------------------------------------------------------------------------
        // 同一のpending Intentで削除させないためにFLAG_NO_CREATEで存在を確認する。
        // 同じ条件のPendingIntentが存在する場合は、そのPendingIntentが返される。
        //------------------------------------------------------------------------------
        PendingIntent pending = PendingIntent.getBroadcast(
                context.getApplicationContext(), eachRequestCode, intent,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        // A match means an alarm with this request code is already pending; the method returns
        // without setting a new alarm or advancing the counter.
        if (pending != null) {
            CrashlyticsDLog.d(Consts.TAG, "AddedLocalNotification#registAlarm skip.");
            return;
        }

        // 希望日時にPendingIntentを発行
        pending = PendingIntent.getBroadcast(context.getApplicationContext(), eachRequestCode,
                intent, PendingIntent.FLAG_IMMUTABLE);

        // Android 12以降の場合。Alarmの要求
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From API 31, inexact set() is used because setExact() needs the exact-alarm
            // permission there.
            alarmManager.set(AlarmManager.RTC_WAKEUP, pushDateTime, pending);
        }
        // それ未満
        else {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, pushDateTime, pending);
        }

        // AlarmManagerに登録した回数をSharedPreferenceに保存する
        ++eachRequestCode;
        // Because apply updates memory at once, the next registAlarm call in the same pass reads
        // the new value. Example: three survivors get codes 0, 1 and 2, and the counter ends at 3.
        saveRegisteredAlarmCount(context, eachRequestCode);

        CrashlyticsDLog.d(Consts.TAG, "#registAlarm end. pushType:" + requestCode);

        // 実際に通知予定となるのはdateの時刻になる。
        Calendar calendar = Calendar.getInstance();
        // Used only for the log message below.
        calendar.setTimeInMillis(pushDateTime);
        Date date = calendar.getTime();
        String msg = "registAlarm()"
                + new SimpleDateFormat("y年 MM月 dd日 HH時 mm分 ss秒")
                .format(date)
                + "に通知します。";
        CrashlyticsDLog.d(Consts.TAG, msg);
    }

    /**
     * ローカルプッシュの解除。
     * 未送信の全ローカルプッシュを解除する。
     * @param context
     */
    public static void cancelAllLocalNotification(Context context) {
        DLog.d(Consts.TAG, "AddedLocalNotification#cancelAllLocalNotification() context = " + context);
        // With no context nothing is cancelled and the counter is left as it is.
        if (context == null) {
            return;
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            // The counter is read again on each pass, and codes 0 to count - 1 are covered; an
            // alarm whose code is at or above the counter is not reached.
            for (int i = 0; i < getRegisteredAlarmCount(context); i++) {
                Intent intent = new Intent(context.getApplicationContext(), AddedLocalNotificationAlarmReceiver.class);
                intent.setAction(INTENT_KEY_ACTION);

                // Without FLAG_NO_CREATE this yields a PendingIntent that matches the one
                // registAlarm built for code i, which is then cancelled both as an intent and as
                // an alarm.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), i, intent,
                        PendingIntent.FLAG_IMMUTABLE);
                if (pendingIntent == null) {
                    CrashlyticsDLog.d(Consts.TAG, "AddedLocalNotification#cancelAllLocalNotification()"
                            + " pending is null. requestCode = " + i);
                    continue;
                }
                pendingIntent.cancel();
                alarmManager.cancel(pendingIntent);

                CrashlyticsDLog.d(Consts.TAG, "AddedLocalNotification#cancelAllLocalNotification() "
                        + "Successful release of local notification. i = " + i);
            }
            //AlarmManagerに登録した回数をリセットにしてSharedPreferenceに保存する
            saveRegisteredAlarmCount(context, 0);
        }
        else {
            // If AlarmManager is unavailable the counter is not reset.
            CrashlyticsDLog.d(Consts.TAG, "AddedLocalNotification#cancelAllLocalNotification() "
                    + "Failed to release local notification.");
        }
    }

    /**
     * 現在登録されている通知数を保存。
     *
     * @param maxRequestCode : RequestCodeの最大登録数。
     */
    private static void saveRegisteredAlarmCount(Context context, int maxRequestCode) {
        CrashlyticsDLog.d(Consts.TAG, "AddedLocalNotification#saveRegisteredAlarmCount() context = "
                + context + " maxRequestCode = " + maxRequestCode);

        SharedPreferences sharedPreferences
                = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Holds the next request code to hand out, which equals the number of alarms set since the
        // last cancel.
        editor.putInt(REGISTERED_ALARM_COUNT, maxRequestCode);
        editor.apply();

        CrashlyticsDLog.d(Consts.TAG, "saveRegisteredAlarmCount() finish");
    }

    /**
     * 現在登録されている通知数を確認する。
     *
     * @return 現在登録されている通知数。
     */
    private static int getRegisteredAlarmCount(Context context) {
        CrashlyticsDLog.d(Consts.TAG, "AddedLocalNotification#getRegisteredAlarmCount() context = "
                + context);

        SharedPreferences sharedPreferences
                = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        // Defaults to 0 when nothing is saved, so the first alarm gets request code 0.
        return sharedPreferences.getInt(REGISTERED_ALARM_COUNT, 0);
    }
}
