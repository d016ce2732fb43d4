/*
 * Gives the app one entry point for FCM push: it copies older GCM settings into the FCM
 * preferences, starts FCM registration through WelteniaFCMUtilities, and reports custom push
 * interactions over HTTP. Every runNotification and initAndRunNotification overload funnels into
 * runFCM, which catches failures and turns them into a boolean. sendPushInfo reads click flags
 * held as static fields of WelteniaFCMUtilities, posts requests for those that are set, and then
 * clears them all, so each interaction is reported once.
 */
package jp.co.obraria.android.lib.cylibrary.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.weltenia.fcm.WelteniaFCMTokenRegisterManager;
import com.weltenia.fcm.WelteniaFCMUtilities;

import jp.co.obraria.android.lib.cylibrary.http.AsyncHttpClient;
import jp.co.obraria.android.lib.cylibrary.http.AsyncHttpResponseHandler;
import jp.co.obraria.android.lib.cylibrary.id.UserId;
import jp.co.obraria.android.lib.cylibrary.log.DLog;

import org.apache.http.Header;

/**
 * Static helpers that wrap WelteniaFCMUtilities and keep notification settings in the "lib_gcm" and
 * "lib_fcm" preference files. PushAgreementDialog.isAgreeToTerm reads the same "lib_fcm" file and
 * permission key, so those names must stay in step.
 */
public class NotificationUtilities {
    /** ログ出力時タグ */
    private static final String TAG = "CYLibrary.FCM";

    /** GCMプリファレンスファイル名 */
    private static final String PREF_KEY_GCM_FILE_NAME = "lib_gcm";

    /** 利用者が同意した利用規約のバージョン */
    private static final String PREF_KEY_FCM_AGREEMENT_VERSION = "lib_fcm_agreement_version";

    /** GCMプリファレンス : 利用者が同意した利用規約のバージョン */
    private static final String PREF_KEY_GCM_AGREEMENT_VERSION = "lib_gcm_agreement_version";

    /** 通知を送るかのパーミッション */
    private static final String PREF_KEY_FCM_PERMISSION = "lib_fcm_willSendNotification";

    /** GCMプリファレンス : 通知を送るかのパーミッション */
    private static final String PREF_KEY_GCM_PERMISSION = "lib_gcm_willSendNotification";

    /** 通知をバイブさせるかのパーミッション */
    private static final String PREF_KEY_FCM_VIBRATE = "lib_fcm_willVibrate";

    /**
     * Read only by takeOverSettingsFromGcmToFcm, which copies its value into PREF_KEY_FCM_VIBRATE.
     */
    private static final String PREF_KEY_GCM_VIBRATE = "lib_gcm_willVibrate";

    /** 通知に音をならせるのパーミッション */
    private static final String PREF_KEY_FCM_PLAY_SOUND = "lib_fcm_willPlaySound";

    /**
     * Like the vibrate key, this is used only as the source value for PREF_KEY_FCM_PLAY_SOUND
     * during the GCM-to-FCM copy.
     */
    private static final String PREF_KEY_GCM_PLAY_SOUND = "lib_gcm_willPlaySound";

    /** GCMプリファレンス:RegistrationID */
    private static final String PREF_KEY_GCM_REGISTRATION_ID = "lib_gcm_registration_ID";

    /**
     * GCMの設定情報をFCMに引き継ぐ
     * GCMの利用規約同意フラグ、通知利用の許可設定などを受け継ぐ
     * @param context このメソッドが呼び出されたContext
     */
    public static void takeOverSettingsFromGcmToFcm(Context context) {
        /* GCM側の設定を取り出す */
        SharedPreferences preferencesGcm =
                context.getSharedPreferences(PREF_KEY_GCM_FILE_NAME, Context.MODE_PRIVATE);
        // A missing key reads as 0, meaning no agreement was ever recorded on the GCM side.
        int gcmAgreementVersion = preferencesGcm.getInt(PREF_KEY_GCM_AGREEMENT_VERSION, 0);

        DLog.d(TAG, "gcmAgreementVersion = " + gcmAgreementVersion);

        /* FCM側の設定を取り出す */
        SharedPreferences preferencesFcm =
                context.getSharedPreferences("lib_fcm", Context.MODE_PRIVATE);
        // 0 here means nothing has been agreed or copied yet on the FCM side, which is the only
        // state in which the copy below runs.
        int fcmAgreementVersion = preferencesFcm.getInt(PREF_KEY_FCM_AGREEMENT_VERSION, 0);

        DLog.d(TAG, "fcmAgreementVersion = " + fcmAgreementVersion);

        /* GCMの設定情報をFCMに引き継ぐ */
        if (fcmAgreementVersion == 0) {
            // Inside the outer check this is the same as gcmAgreementVersion != 0. Example: GCM 3
            // and FCM 0 copies version 3 plus the three flags; GCM 0 copies nothing; FCM 2 skips
            // the copy whatever GCM holds. Once a nonzero version is copied, later calls see FCM
            // as nonzero and do nothing, so the copy happens once. GCM flags that were never
            // stored are written as false.
            if (gcmAgreementVersion != fcmAgreementVersion) {
                /* GCMの設定情報をFCMに引き継ぐ */
                SharedPreferences.Editor editor = preferencesFcm.edit();

                // 同意フラグ
                editor.putInt(PREF_KEY_FCM_AGREEMENT_VERSION, gcmAgreementVersion);
                // 通知利用の許可フラグ
                editor.putBoolean(
                        PREF_KEY_FCM_PERMISSION,
                        preferencesGcm.getBoolean(PREF_KEY_GCM_PERMISSION, false));
                // 通知した時に音を鳴らすか
                editor.putBoolean(
                        PREF_KEY_FCM_PLAY_SOUND,
                        preferencesGcm.getBoolean(PREF_KEY_GCM_PLAY_SOUND, false));
                // 通知した時にバイブさせるか
                editor.putBoolean(
                        PREF_KEY_FCM_VIBRATE,
                        preferencesGcm.getBoolean(PREF_KEY_GCM_VIBRATE, false));

                // 非同期に保存する
                editor.apply();
            }
        }
    }

    /**
     * アプリのIDとログインユーザIDを取得して、通知サービスを開始する.
     * @param context このメソッドが呼び出されたContext
     * @return true : 成功(失敗時にはfalse)
     */
    public static boolean runNotification(final Context context) {
        // The user id passed on is the value of UserId.getDeviceID, not a separate login id.
        return runNotification(context, UserId.getAppId(context),
                UserId.getDeviceID(context));
    }

    /**
     * アプリのIDとログインユーザIDを引数で受け取り、通知サービスを開始する.
     * @param context このメソッドが呼び出されたContext
     * @param appId アプリのID
     * @param userId ログインユーザID
     * @return true : 成功(失敗時にはfalse)
     */
    public static boolean runNotification(final Context context, final String appId,
            final String userId) {

        // Defaults onlyOnce to false.
        return runNotification(context, appId, userId, false);
    }

    /**
     * アプリのIDとログインユーザID、通知させるか否かの許可を引数で取得し、通知サービスを開始する.
     * @param context このメソッドが呼び出されたContext
     * @param appId アプリのID
     * @param userId ログインユーザID
     * @param onlyOnce 通知を出すか否か
     * @return true : 成功(失敗時にはfalse)
     */
    public static boolean runNotification(final Context context, final String appId,
            final String userId, final boolean onlyOnce) {

        // Registers unconditionally, even when a registration id is already stored;
        // initAndRunNotification is the variant that checks first.
        return runFCM(context, appId, userId, onlyOnce);
    }

    /**
     * アプリのIDとログインユーザIDを取得して、FCM通知サービスを開始する.
     * (現在のGCM登録IDを確認し登録IDが空の場合は登録、空でない場合は何もしない)
     * @param context このメソッドが呼び出されたContext
     */
    public static void initAndRunNotification(final Context context) {
        // Takes its ids from the same sources as the two-argument runNotification, but goes
        // through the registration-id check below.
        initAndRunNotification(context, UserId.getAppId(context), UserId.getDeviceID(context));
    }

    /**
     * アプリのIDとログインユーザIDを引数で受け取り、FCM通知サービスを開始する.
     * (現在のGCM登録IDを確認し登録IDが空の場合は登録、空でない場合は何もしない)
     * @param context このメソッドが呼び出されたContext
     * @param appId アプリのID
     * @param userId ログインユーザID
     */
    public static void initAndRunNotification(final Context context,
            final String appId,
            final String userId) {

        // Defaults onlyOnce to false, matching runNotification.
        initAndRunNotification(context, appId, userId, false);
    }

    /**
     * アプリのIDとログインユーザID、通知させるか否かの許可を引数で取得し、FCM通知サービスを開始する.
     * (現在のGCM登録IDを確認し登録IDが空の場合は登録、空でない場合は何もしない)
     * @param context このメソッドが呼び出されたContext
     * @param appId アプリのID
     * @param userId ログインユーザID
     * @param onlyOnce 通知を出すか否か
     */
    public static void initAndRunNotification(final Context context,
            final String appId,
            final String userId,
            final boolean onlyOnce) {

        /* GCMのRegistrationID */
        SharedPreferences preferencesGcm =
                context.getSharedPreferences(PREF_KEY_GCM_FILE_NAME, Context.MODE_PRIVATE);
        // When no id is stored the default is empty, so TextUtils.isEmpty is true and FCM starts
        // only if no GCM registration id was ever saved.
        String registrationId = preferencesGcm.getString(PREF_KEY_GCM_REGISTRATION_ID, "");
        if (TextUtils.isEmpty(registrationId)) {
            // The boolean from runFCM is dropped, so callers of this method cannot tell whether
            // starting FCM failed; when an id exists, nothing runs at all.
            runFCM(context, appId, userId, onlyOnce);
        }
    }

    /**
     * (private)FCM通知サービスを開始する.
     * @param context このメソッドが呼び出されたContext
     * @param appId アプリのID
     * @param userId ログインユーザID
     * @param onlyOnce 通知を出すか否か
     * @return 成功時はtrue
     */
    private static boolean runFCM(final Context context,
            final String appId,
            final String userId,
            final boolean onlyOnce) {
        // Any exception from the library, runtime ones included, is caught and logged, so callers
        // get false instead of a crash; true only means the library call returned without
        // throwing.
        try {
            // 登録情報（ここだとlibのmanagerクラス）を引数にrunをコールする。
            WelteniaFCMUtilities.runFCM(context, new WelteniaFCMTokenRegisterManager(appId, appId, userId, onlyOnce));
            // Logs the locally stored registration id as it reads right after runFCM returns.
            DLog.d(TAG, "FCM registration id = " + WelteniaFCMUtilities.getLocalRegistrationID(context));
            return true;
        } catch (Exception e) {
            DLog.e(TAG, "Fail to run fcm.", e);
            return false;
        }
    }

    /**
     * Activity起動時にコールします。パフォーマンスアクティビティを起動させます。
     * @param context 起動時のContext
     */
    public static void launchPerfActivity(Context context) {
        WelteniaFCMUtilities.launchPerfActivity(context);
    }

    /**
     * Intentに含まれる通知パラメータを文字列として返す。
     * @param intent 読み込み対象のIntent
     * @return パラメータ文字列
     */
    public static String parseParametersString(Intent intent) {
        return WelteniaFCMUtilities.parseParametersString(intent);
    }

    /**
     * User-Agentの変更を行う.
     * FCMのHTTP通信時に行われるUser-Agentの変更を行う。
     *
     * @param userAgent 変更したいUser-Agentの文字列
     */
    public static void setUserAgent(String userAgent) {
        WelteniaFCMUtilities.setUserAgent(userAgent);
    }

    /**
     * 通知アイコンを設定する
     *
     * @param iconId 通知アイコンとして表示したい画像のリソースID
     */
    public static void setSmallIcon(Context context, int iconId) {
        // iconId is a resource id handed on unchanged; this class keeps no copy of it.
        WelteniaFCMUtilities.setSmallIcon(context, iconId);
    }

    /**
     * 通知アイコンを設定する
     *
     * @param iconId 通知アイコンとして表示したい画像のリソースID
     */
    public static void setLargeIcon(Context context, int iconId) {
        WelteniaFCMUtilities.setLargeIcon(context, iconId);
    }

    /**
     * 通知アイコンの背景色を設定する
     *
     * @param color 通知アイコンの背景に設定するカラー
     * アプリケーションリソース、カラーコード等の直指定はアプリケーション側で行う。
     */
    public static void setIconBgColor(Context context, int color) {
        WelteniaFCMUtilities.setIconBgColor(context, color);
    }

    /**
     * push_viewedを配信数が増加するイベントとしてPOP-GATEに送信する関数.
     */
    public static void sendPushInfo(Context context, AsyncHttpResponseHandler handler){
        // All reporting depends on static flags of WelteniaFCMUtilities; if IS_CUSTOM_PUSH is
        // false, nothing is sent and no flag is cleared.
        if (WelteniaFCMUtilities.IS_CUSTOM_PUSH) {
            // Button flags count only when the custom push was viewed; a button flag set without
            // CUSTOM_PUSH_VIEWED is not reported and is still cleared below.
            if (WelteniaFCMUtilities.CUSTOM_PUSH_VIEWED) {
                if (WelteniaFCMUtilities.START_BUTTON_PUSHED) {
                    // Button taps use the "/2" suffix on the notification's check URL; for example
                    // a startCheckUrl of ".../check" is posted as ".../check/2".
                    String urlOfButton = WelteniaFCMUtilities.NOTIFICATION_PARAM.get("startCheckUrl") + "/2";
                    sendCheckCustomPushRequest(context, urlOfButton, handler);
                }
                if (WelteniaFCMUtilities.CLOSE_BUTTON_PUSHED) {
                    // The close button uses its own closeCheckUrl with the same "/2" suffix.
                    String urlOfButton = WelteniaFCMUtilities.NOTIFICATION_PARAM.get("closeCheckUrl") + "/2";
                    sendCheckCustomPushRequest(context, urlOfButton, handler);
                }
            }
            // Checked independently of CUSTOM_PUSH_VIEWED, a bar tap posts startCheckUrl with
            // "/1", so a viewed push where both the start button and the bar were tapped sends two
            // requests to the same base URL with different suffixes.
            if (WelteniaFCMUtilities.PUSH_BAR_PUSHED) {
                String urlOfBar = WelteniaFCMUtilities.NOTIFICATION_PARAM.get("startCheckUrl") + "/1";
                sendCheckCustomPushRequest(context, urlOfBar, handler);
            }
            // Clears the flags without waiting on any response handler, so a second call finds
            // IS_CUSTOM_PUSH false and sends nothing.
            setAllAnalyseFlagOff();
        }
    }

    /**
     * push_viewedを配信数が増加するイベントとしてPOP-GATEに送信する関数.
     */
    public static void sendPushInfo(Context context) {
        // A null handler makes sendCheckCustomPushRequest fall back to its logging-only handler.
        sendPushInfo(context, null);
    }

    /**
     * デフォルトの通知チャンネル CYNotification を作成する。
     * Android 8 以降で、デフォルトの通知チャンネルを作成するために使用する。 
     * @param context このメソッドが呼び出されたContext
     */
    public static void setDefaultChannel(Context context) {
        WelteniaFCMUtilities.setDefaultChannel(context);
    }

    /**
     * デフォルトの通知チャンネル CYNotification を作成する。
     * id を変更したい場合に使用する。
     * @param context このメソッドが呼び出されたContext
     * @param id 通知チャンネルのID
     */
    public static void setDefaultChannel(Context context, String id) {
        WelteniaFCMUtilities.setDefaultChannel(context, id);
    }

    /**
     * カスタムの通知チャンネルを作成する。
     * id、name の変更が必要な場合に使用する。
     * @param context このメソッドが呼び出されたContext
     * @param id 通知チャンネルのID
     * @param name 通知チャンネル名
     */
    public static void setCustomChannel(Context context, String id, String name) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .createNotificationChannel(new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT));
    }

    /**
     * カスタムプッシュの分析を送る。
     * @param url POP-GATEにカスタムプッシュ分析を送るためのURL
     * @param handler レスポンスを受け取るコールバック
     * nullの場合はログ出力のみのハンドラを使う
     */
    private static void sendCheckCustomPushRequest(Context context, String url, AsyncHttpResponseHandler handler) {
        AsyncHttpClient client = new AsyncHttpClient();
        // When UserId.getAppIdWithPopGate gives null, the method returns before any request, so
        // sendPushInfo then reports nothing for that URL.
        String identify = UserId.getAppIdWithPopGate(context);
        if(identify == null){
            // identify が nullの時はPopGateに分析を送らない。
            return;
        }
        // Every analysis request carries the identifier in this header and is posted with a null
        // body.
        client.addHeader("X-CY-IDENTIFY", identify);

        // 送信
        client.post(context, url, null,
                (handler == null) ? new AsyncHttpResponseHandler() {
                    // This fallback is used only when the caller passed null; it just logs the
                    // status and response.
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        DLog.d(TAG, "Success!! send custom push request. StatusCode : " + statusCode
                                + "  header : " + headers
                                + "  responseBody : " + response);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable error) {
                        DLog.e(TAG, "Failed!! send custom push request. StatusCode : " + statusCode
                                + "  header : " + headers
                                + "  responseBody : " + bytes
                                + "  error : " + error);
                    }
                } : handler
        );
    }

    /**
     * カスタムプッシュの状態を送った後に全ての分析フラグを下ろす。
     */
    private static void setAllAnalyseFlagOff() {
        // These are static fields of WelteniaFCMUtilities, so clearing them affects every reader of
        // that state.
        WelteniaFCMUtilities.IS_CUSTOM_PUSH = false;
        // Clearing IS_CUSTOM_PUSH alone would already stop sendPushInfo; the other flags are
        // cleared too, so that once IS_CUSTOM_PUSH is set true again, no button or bar flag left
        // from this push causes another post.
        WelteniaFCMUtilities.CUSTOM_PUSH_VIEWED = false;
        WelteniaFCMUtilities.START_BUTTON_PUSHED = false;
        WelteniaFCMUtilities.CLOSE_BUTTON_PUSHED = false;
        WelteniaFCMUtilities.PUSH_BAR_PUSHED = false;
    }
}
