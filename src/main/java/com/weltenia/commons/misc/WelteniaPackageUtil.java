package com.weltenia.commons.misc;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.weltenia.commons.log.WelteniaDLog;

/**
 * パッケージの確認・起動・ストア遷移.
 */
public class WelteniaPackageUtil {
    private static final String TAG = "WelteniaPackageUtil";

    /**
     * @return true if packageName is installed
     */
    public static boolean isInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * packageName のランチャーActivityを起動する. Does nothing if it has none.
     */
    public static void launchActivity(Context context, String packageName) {
        launchActivity(context, packageName, null);
    }

    /**
     * packageName のランチャーActivityを起動する. If it has none, url (when given) is opened instead.
     */
    public static void launchActivity(Context context, String packageName, String url) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            context.startActivity(intent);
        } else if (!TextUtils.isEmpty(url)) {
            openUri(context, Uri.parse(url));
        }
    }

    /**
     * Logs the referrer the intent was started with. What marks a CY referrer, and where its
     * tracking would go, is not known here, so nothing is sent.
     */
    public static void trackIfFromCYReferer(Intent intent) {
        WelteniaDLog.d(TAG, "trackIfFromCYReferer: " + intent.getData());
    }

    /**
     * Google Play のアプリページを開く. A non-empty referUrl (a redirect carrying the user id) is
     * opened instead.
     */
    public static void goMarket(Context context, String appId, String referUrl) {
        if (!TextUtils.isEmpty(referUrl)) {
            openUri(context, Uri.parse(referUrl));
            return;
        }
        try {
            openUri(context, Uri.parse("market://details?id=" + appId));
        } catch (ActivityNotFoundException e) {
            // No store app: the web page of the store.
            openUri(context, Uri.parse("https://play.google.com/store/apps/details?id=" + appId));
        }
    }

    /**
     * インストール済みならアプリを起動し、未インストールならストアへ遷移する.
     * @return true if the app was started, false if the store was opened instead
     */
    public static boolean goApp(Context context, String appId, String referUrl) {
        if (isInstalled(context, appId)) {
            launchActivity(context, appId);
            return true;
        }
        goMarket(context, appId, referUrl);
        return false;
    }

    private static void openUri(Context context, Uri uri) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
