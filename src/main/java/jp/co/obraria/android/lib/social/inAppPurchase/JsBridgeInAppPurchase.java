/*
 * Exposes a restore entry point to WebView JavaScript. WebView calls JavascriptInterface methods
 * on a background thread, so recoveryIap hands GooglePlay.queryUnfinishedItems to the stored
 * activity's UI thread and returns at once.
 */
package jp.co.obraria.android.lib.social.inAppPurchase;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import jp.co.obraria.android.lib.cylibrary.log.DLog;
import jp.co.obraria.android.lib.social.Consts;

public class JsBridgeInAppPurchase {

    Activity mActivity;
    public JsBridgeInAppPurchase(Activity activity) {
        mActivity = activity;
    }

    @JavascriptInterface
    public void recoveryIap() {
        DLog.d(Consts.TAG, "JsBridgeInAppPurchase#recoveryIap()");
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                GooglePlay.queryUnfinishedItems();
            }
        });
    }
}
