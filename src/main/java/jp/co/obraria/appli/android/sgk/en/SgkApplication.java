/*
 * Fills the library's shared configuration, then runs the base start-up in super.onCreate. The
 * configuration covers server addresses, version, keys, title image, resource download and
 * notification channel. After the base start-up it starts the notification service and registers
 * the app's message handler. Every server address is built from the single server_host string.
 */
package jp.co.obraria.appli.android.sgk.en;

import android.content.pm.PackageManager;

import com.google.firebase.FirebaseApp;
import com.weltenia.applauncher.AppLauncherConsts;
import com.weltenia.fcm.WelteniaFCMUtilities;

import jp.co.obraria.android.lib.cylibrary.notification.NotificationUtilities;
import jp.co.obraria.android.lib.social.ChangeTopImage;
import jp.co.obraria.android.lib.social.Consts;
import jp.co.obraria.android.lib.social.LocalNotification;
import jp.co.obraria.android.lib.social.Utilities;
import jp.co.obraria.android.ls.round.Settings;

/**
 * アプリケーションクラス。Consts の設定を行ってから Consts#onCreate() を呼び出す。
 */
public class SgkApplication extends Consts {

    @Override
    public void onCreate() {
        // Firebase（端末では FirebaseInitProvider が初期化済みで、その FirebaseApp が返る）
        FirebaseApp.initializeApp(this);

        // 接続先（URLはすべてこのホストから組み立てられる）
        String host = getString(R.string.server_host);
        URL_FQDN = host;
        API_URL_FQDN = host + "/";
        Settings.setApiUrl("https://" + host);
        AppLauncherConsts.setLauncherUrl("https://" + host + "/launcher/apps");
        com.weltenia.track.Consts.setTrackerBaseUrl("https://" + host + getString(R.string.tracker_path));
        WelteniaFCMUtilities.setRegistrationUrl("https://" + host + "/push/register");
        setRecoveryLink(getString(R.string.recovery_link));

        // バージョン
        try {
            setAppVersionCode(String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode));
        } catch (PackageManager.NameNotFoundException e) {
            // When the package is not found, the version code stays unset; the exception is saved
            // and start-up continues.
            saveException(TAG, "SgkApplication#onCreate() NameNotFoundException", e);
        }
        setAppVersionName(Utilities.getVersionName(this));
        // Must follow the line above, since the info text is built from the name stored there.
        setAppVersionInfo("Ver. " + getAppVersionName());

        // 暗号化キー
        setParamEncryptKey(getString(R.string.param_encrypt_key));
        setSecretKeyForLsRound(getString(R.string.ls_round_secret_key));

        // タイトル画像
        ChangeTopImage.getInstance().changeTopImageIdByTime(R.drawable.lib_social_splash, R.drawable.lib_social_screenshot);

        // リソースダウンロードを行う
        setResourceDownload(true);

        // 通知チャンネル（ローカル通知もデフォルトの通知チャンネル CYNotification に出す）
        NotificationUtilities.setDefaultChannel(this);
        LocalNotification.setLocalNotificationChannelId("CYNotification");

        super.onCreate();

        // アプリのIDとログインユーザIDを取得して、通知サービスを開始する
        NotificationUtilities.runNotification(this);

        // アプリ独自のメッセージハンドラを登録
        new TapjoyHandler(getMessageSender());
    }
}
