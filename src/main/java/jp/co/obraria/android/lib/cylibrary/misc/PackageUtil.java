package jp.co.obraria.android.lib.cylibrary.misc;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.weltenia.commons.misc.WelteniaPackageUtil;

import jp.co.obraria.android.lib.cylibrary.log.DLog;

/**
 * パッケージ管理用ユーティリティクラス.
 *
 */
public class PackageUtil {
    /** ログタグ */
    private static final String TAG = "CYLibrary.PackageUtil";
    /** プリファレンスキー：初回起動フラグ */
    private static String PREF_KEY_FIRSTRUN = "firstrun";
    /** Applicationのインスタンス */
    private static Application mAppInstance;

    /**
     * パッケージがインストールされているか調べる.
     * @param context Context
     * @param packageName インストールされているか調べるパッケージ名
     * @return true : インストールされている false : インストールされていない
     */
    public static boolean isInstalled(final Context context, final String packageName) {
        return WelteniaPackageUtil.isInstalled(context, packageName);
    }

    /**
     * 起動時に一度だけtrueとなる。
     * 次回チェック時から常にfalseを返す。
     * @param context context context
     * @return ture:    この関数を最後に実行してから、アプリが初めて起動された時
     *          false:  それ以外の時
     */
    public static boolean isFirstRun(final Context context) {
        // The file name includes the package name, so each app keeps its own flag.
        SharedPreferences runPref = context.getSharedPreferences(
                "lib_commons_runcheck_" + context.getPackageName(), Context.MODE_PRIVATE);
        // A missing key reads as true, so the first call after install returns true.
        if (runPref.getBoolean(PREF_KEY_FIRSTRUN, true)) {
            SharedPreferences.Editor editor = runPref.edit();
            editor.putBoolean(PREF_KEY_FIRSTRUN, false);
            // commit writes synchronously, so false is stored before true is returned and the next
            // call sees false.
            editor.commit();
            return true;
        }
        return false;
    }

    /**
     * パッケージの起動用ヘルパー関数.
     * @param context Context
     * @param packageName 起動対象のパッケージ名
     */
    public static void launchActivity(final Context context, final String packageName) {
        WelteniaPackageUtil.launchActivity(context, packageName);
    }

    /**
     * パッケージの起動用ヘルパー関数.
     * @param context Context
     * @param packageName 起動対象のパッケージ名
     * @param url パッケージを起動できない端末に飛ばすためのURL
     */
    public static void launchActivity(final Context context,
            final String packageName, final String url) {
        WelteniaPackageUtil.launchActivity(context, packageName, url);
    }

    /**
     * Intentを調べて、CYリファラーからの起動であればトラッキングを送信する。
     * @param intent リファラを調べるIntent
     */
    public static void trackIfFromCYReferer(final Intent intent) {
        WelteniaPackageUtil.trackIfFromCYReferer(intent);
    }

    /**
     * Google Playに遷移する.
     * @param context Context
     * @param appId ユニークなアプリケーションID
     * @param referUrl ユーザIDを含むリダイレクトURL
     */
    public static void goMarket(final Context context, final String appId,
            final String referUrl) {
        WelteniaPackageUtil.goMarket(context, appId, referUrl);
    }

    /**
     * アプリを起動する.
     * <p>
     * 引数のappIdで示されるアプリを起動する。
     * </p>
     * @param context Context
     * @param appId ユニークなアプリケーションID
     * @param referUrl ユーザIDを含むリダイレクトURL
     * @return true : 成功 false : 失敗
     */
    public static boolean goApp(final Context context, final String appId, final String referUrl) {
        return WelteniaPackageUtil.goApp(context, appId, referUrl);
    }

    /**
     * 自身のapp version name取得.
     * @param context Context
     * @return version name
     */
    public static String getAppVersionName(Context context) {
        PackageManager pm = context.getPackageManager();
        // Stays empty when the package info cannot be read.
        String version = "";

        try {
            version = pm.getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            DLog.e(TAG, "fail get version name", e);
        }
        return version;
    }

    /**
     * 自身のapp version code取得.
     * @param context Context
     * @return version code(取得失敗時は"0")
     */
    public static String getAppVersionCode(Context context) {
        PackageManager pm = context.getPackageManager();
        // Stays 0 when the lookup fails, so the result is then "0".
        int code = 0;

        try {
            code = (int)pm.getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            DLog.e(TAG, "fail get version code", e);
        }
        // Returned as a decimal string, so a code of 42 gives "42".
        return String.valueOf(code);
    }
}
