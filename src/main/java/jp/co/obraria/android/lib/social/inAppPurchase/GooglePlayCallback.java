/*
 * Declares the UI callbacks that IapManager implements and hands to GooglePlay.initIab: a point
 * purchase by id and receipt, a restored purchase and a completed purchase.
 */
package jp.co.obraria.android.lib.social.inAppPurchase;

import android.app.Activity;

import com.android.billingclient.api.Purchase;

/**
 * ポイントの購入処理完了時に行うUIコールバック
 */
public interface GooglePlayCallback{
    /**
     * ポイントの購入
     * @param activity
     * @param pid
     * @param receipt
     */
    void onBuyPoint(Activity activity, String pid, String receipt);

    void onRestoreSucceed(Activity activity, Purchase purchase);
    void onPurchaseSucceed(Activity activity, Purchase purchase);

}
