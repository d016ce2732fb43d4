/*
 * Eager singleton that fronts the Google Play purchase flow. init wires GooglePlay with this
 * object as its callback and initializes IapResultHttpHandler. The remaining methods either
 * forward to GooglePlay's static state or set IapResultHttpHandler's status for a buy or a
 * restore.
 */
package jp.co.obraria.android.lib.social.inAppPurchase;

import android.app.Activity;
import android.content.Intent;

import com.android.billingclient.api.Purchase;

/**
 * IAPManager
 */
public class IapManager implements GooglePlayCallback {
    static IapManager _instance = new IapManager();

    private IapManager() {
    }

    public static IapManager getInstance() {
        return _instance;
    }

    /**
     * 初期化
     */
    public void init(IapUserInterface iapUser, Activity activity) {
        GooglePlay.initIab(iapUser, this, activity);
        IapResultHttpHandler.initialize(iapUser, activity);
    }

    public void buyPoint(String pid) {
        // The status is switched to IAP_BUY before GooglePlay.buyPoint starts the connection, so
        // it is already in place for the later confirmation.
        IapResultHttpHandler.setStatus(IapResultHttpHandler.IAP_STATUS.IAP_BUY);
        GooglePlay.buyPoint(pid);
    }

    /**
     * 初期化されたかどうか
     */
    public boolean isInitialized() {
        // Reads GooglePlay's shared flag, so this turns false after dispose and while a retry
        // rebuilds the connection.
        return GooglePlay._sInitIab;
    }

    /**
     * 終了
     */
    public void dispose() {
        GooglePlay.dispose();
    }

    /* ----------------- GooglePlayCallback ----------------- */

    @Override
    public void onRestoreSucceed(Activity activity, Purchase purchase) {
        IapResultHttpHandler.setStatus(IapResultHttpHandler.IAP_STATUS.IAP_RESTORE);
    }

    @Override
    public void onBuyPoint(Activity activity, String pid, String receipt) {
        IapResultHttpHandler.setStatus(IapResultHttpHandler.IAP_STATUS.IAP_BUY);
    }

    @Override
    public void onPurchaseSucceed(Activity activity, Purchase purchase) {
    }

    /**
     * Returns true for every input without reading the arguments.
     */
    public boolean handleIAPResult(int requestCode, int resultCode, Intent data) {
        return true;
    }

}
