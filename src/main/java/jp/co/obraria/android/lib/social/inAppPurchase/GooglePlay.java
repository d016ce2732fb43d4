/*
 * Wraps BillingImp behind static state to buy one-time in-app items and finish leftover purchases.
 * initIab builds BillingImp on the UI thread with a callback that drives the rest of the flow.
 * buyPoint stores the item id and starts a connection, connectedService looks that item up,
 * buyItem posts the purchase to the server through IapResultHttpHandler and queries unfinished
 * purchases, and onGetUnFinishedItem consumes and reports each one. requestSkuPrice stores a
 * purchase and requests item details, which getItemDetailInfo turns into tracker and message
 * events. initIab must run first, since most other methods dereference mActivity and mBillingImp
 * without checks.
 */
package jp.co.obraria.android.lib.social.inAppPurchase;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.obraria.android.lib.cylibrary.tracker.TrackerWrapper;
import jp.co.obraria.android.lib.social.Consts;
import jp.co.obraria.android.lib.social.CrashlyticsDLog;
import jp.co.obraria.android.lib.social.MessageSender;
import jp.co.obraria.android.lib.social.R;
import jp.co.obraria.googlebilling_android.BillingCallback;
import jp.co.obraria.googlebilling_android.BillingImp;
import jp.co.obraria.googlebilling_android.ItemDetails;

public class GooglePlay {
    /**
     * Set once initIab has queued the BillingImp construction. It stops a second initIab from
     * running and is cleared by dispose and retryBuyPoint.
     */
    public static boolean _sInitIab = false;
    private static final String INAPP_LAST_TAPPED_TIMESTAMP = "in_app_last_buy_timestamp";
    /**
     * mItemId and mIsSubscript are written by buyPoint and read later by connectedService,
     * carrying the requested item across the asynchronous connection.
     */
    public static String mItemId = "";
    public static boolean mIsSubscript; // サブスクリプション商品ですか?
    static IapUserInterface _iapUser;
    static GooglePlayCallback _callBack;
    static Activity mActivity;
    static BillingImp mBillingImp;
    static FirebaseCrashlytics crashlytics;
    /**
     * Held between requestSkuPrice and the item details callback so that sendTransactionData can
     * read its token and payload; refresh clears it.
     */
    private static Purchase mPurchase;

    /**
     * 初期化
     */
    public static void initIab(IapUserInterface iapUser, GooglePlayCallback callBack, Activity activity) {
        CrashlyticsDLog.d(Consts.TAG, "GooglePlay#initIab()");
        // A repeated call returns without replacing the stored user, callback or activity, so the
        // first arguments stay in force until dispose.
        if (_sInitIab) {
            return;
        }

        _iapUser = iapUser;
        _callBack = callBack;
        mActivity = activity;
        crashlytics = FirebaseCrashlytics.getInstance();
        // This Runnable and the one queued by queryUnfinishedItems below both go through
        // runOnUiThread, which runs them in posting order, or at once when already on the UI
        // thread. That order ensures mBillingImp exists before recoveryPurchase is called on it.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mBillingImp = new BillingImp(mActivity.getApplicationContext(), new BillingCallback() {
                    @Override
                    public void onGetUnFinishedItem(@NonNull List<? extends Purchase> purchaseList) {
                        CrashlyticsDLog.d(Consts.TAG, "GooglePlay#onGetUnFinishedItem ");

                        if (purchaseList.size() <= 0) {
                            CrashlyticsDLog.d(Consts.TAG, "GooglePlay#onGetUnFinishedItem unfinished item isn't exist.");
                            return;
                        }

                        CrashlyticsDLog.d(Consts.TAG, "GooglePlay#onGetUnFinishedItem unfinished item exist.");

                        // Each unfinished purchase is consumed by its token and confirmed to the
                        // server. If BillingImp reports an acknowledged state, that state is
                        // refreshed before the consume.
                        for (Purchase purchase : purchaseList) {
                            CrashlyticsDLog.d(Consts.TAG, "GooglePlay#onGetUnFinishedItem purchaseToken: " + purchase.getPurchaseToken());

                            if (mBillingImp.isAcknowledgePurchase()) mBillingImp.refreshAcknowledgePurchase();
                            mBillingImp.consumePurchase(purchase.getPurchaseToken());
                            IapResultHttpHandler.postConfirmPaymentJson(mActivity, purchase);

                            CrashlyticsDLog.d(Consts.TAG, "GooglePlay#onGetUnFinishedItem call sendToBillingApi()");
                        }
                    }

                    @Override
                    public void failedConnect(@NonNull BillingResult billingResult) {
                        // The failure dialog is built on the UI thread, and its OK button only
                        // logs.
                        String message = "GooglePlay#failedCnnect " + billingResult.getDebugMessage();
                        CrashlyticsDLog.d(Consts.TAG, message);

                        // 課金失敗ダイアログを出す
                        mActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
                                alertDialogBuilder.setTitle(mActivity.getString(R.string.failed_payment_dialog_title));
                                alertDialogBuilder.setMessage(mActivity.getString(R.string.failed_payment_dialog_message));
                                alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        CrashlyticsDLog.d(Consts.TAG, "MainActivity#handleMessage() in onFailure() Click alertdialog OK button");
                                    }
                                });
                                alertDialogBuilder.create().show();
                            }
                        });

                    }

                    @Override
                    public void connectedService() {
                        CrashlyticsDLog.d(Consts.TAG, "connectedService");
                        mActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                // Uses the item id and subscription flag that buyPoint stored
                                // before starting the connection.
                                mBillingImp.checkSkuDetail(mActivity, mItemId, mIsSubscript);
                            }
                        });
                    }

                    @Override
                    public void disconnectService() {
                        // Losing the service shows the same failure dialog as failedConnect.
                        CrashlyticsDLog.w(Consts.TAG, "Google Billing Library 接続失敗");

                        // 課金失敗ダイアログを出す
                        mActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
                                alertDialogBuilder.setTitle(mActivity.getString(R.string.failed_payment_dialog_title));
                                alertDialogBuilder.setMessage(mActivity.getString(R.string.failed_payment_dialog_message));
                                alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        CrashlyticsDLog.d(Consts.TAG, "MainActivity#handleMessage() in onFailure() Click alertdialog OK button");
                                    }
                                });
                                alertDialogBuilder.create().show();
                            }
                        });
                    }

                    @Override
                    public void canceledByUser(@NonNull BillingResult billingResult, @NonNull List<? extends Purchase> purchases) {
                        CrashlyticsDLog.i(Consts.TAG, "購入をキャンセル");
                        _iapUser.finishPurchaseProcess(IapUserInterface.IapResult.EIapResultCancel); //購入完了時の処理
                    }

                    @Override
                    public void failedPurchase(@NonNull BillingResult billingResult, @Nullable List<? extends Purchase> purchases) {
                        // A failure is retried only when it has no purchases and result code 2.
                        // The retry tears down and rebuilds the connection for the same mItemId.
                        // Every other failure ends the flow as a cancel and records a non-fatal
                        // exception in Crashlytics.
                        if ((purchases == null) || purchases.isEmpty()) {
                            if (billingResult.getResponseCode() == 2) {
                                CrashlyticsDLog.d(Consts.TAG, "GooglePlay#failedPurchase() failed. reason: SERVICE_TIMEOUT " + billingResult.getResponseCode());
                                retryBuyPoint(mItemId);
                                return;
                            }

                            CrashlyticsDLog.d(Consts.TAG, "GooglePlay#failedPurchase() purchase is null");
                        } else {
                            Purchase purchase = purchases.get(0);
                            CrashlyticsDLog.d(Consts.TAG, "GooglePlay#failedPurchase() purchase = " + purchase);
                        }

                        _iapUser.finishPurchaseProcess(IapUserInterface.IapResult.EIapResultCancel);


                        // 購入エラー時にも Firebase Crashlytics に例外を送信する
                        crashlytics.recordException(new RuntimeException("GoolgeBillingLibrary failedPurchase."));
                    }

                    @Override
                    public boolean buyItem(@NonNull final Purchase purchase) {
                        // The server confirmation is posted on the UI thread. queryUnfinishedItems
                        // then queues recoveryPurchase, whose onGetUnFinishedItem callback
                        // consumes the purchase.
                        mActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                CrashlyticsDLog.d(Consts.TAG, "buyItem's purchase = " + purchase);
                                IapResultHttpHandler.postConfirmPaymentJson(mActivity, purchase);
                            }
                        });

                        //アプリ内に未消費商品がないかをチェックする
                        queryUnfinishedItems();
                        return false;
                    }

                    @Override
                    public void pendingPurchase(@NonNull BillingResult billingResult, @Nullable Purchase purchase) {
                        CrashlyticsDLog.d(Consts.TAG, "GooglePlay#failedConsumeAsync() debugMessage = " + billingResult.getDebugMessage());
                    }

                    @Override
                    public void failedConsumeAsync(@NonNull BillingResult billingResult, @Nullable String purchaseToken) {
                        CrashlyticsDLog.d(Consts.TAG, "GooglePlay#failedConsumeAsync() debugMessage = " + billingResult.getDebugMessage());

                        if (TextUtils.isEmpty(purchaseToken)) {
                            CrashlyticsDLog.w(Consts.TAG, "GooglePlay#failedConsumeAsync() purchaseToken is empty");
                        } else {
                            CrashlyticsDLog.w(Consts.TAG, "GooglePlay#failedConsumeAsync() purchaseToken = " + purchaseToken);
                        }
                    }

                    @Override
                    public void alreadyBuyItem(@Nullable Purchase purchase) {
                        CrashlyticsDLog.d(Consts.TAG, "GooglePlay#alreadyBuyItem()");
                        //Consume できていなかったので
                        if (purchase != null && !purchase.isAcknowledged()) {
                            consumePurchaseToken(purchase.getPurchaseToken());
                        }
                    }


                    @Override
                    public void getItemDetailInfo(@NonNull BillingResult billingResult, @Nullable List<ItemDetails> skuDetailsList) {
                        CrashlyticsDLog.d(Consts.TAG, "GooglePlay#getSkuDetailInfo()");

                        List<ItemDetails> details = new ArrayList<>();

                        // Each returned item produces one tracker transaction and one message to
                        // the handlers; a null or empty list produces none.
                        if (skuDetailsList != null && !skuDetailsList.isEmpty()) {
                            Map<String, ItemDetails> skuMap = new HashMap<>();
                            for (ItemDetails item : skuDetailsList) {
                                sendTransactionData(item);
                            }
                        }
                    }
                });
            }
        });
        _sInitIab = true;

        // イニシャライズできたのでアプリ内に未消費商品がないかをチェックする
        queryUnfinishedItems();
    }

    /**
     * 終了
     */
    public static void dispose() {
        _iapUser = null;
        _callBack = null;
        // closeConnect is called only when initialization happened and an instance exists.
        // Clearing the flag afterwards makes the next initIab build a new BillingImp.
        if (_sInitIab && mBillingImp != null) {
            CrashlyticsDLog.d(Consts.TAG, "GooglePlay#mBillingImp.closeConnect()");
            mBillingImp.closeConnect();
        }
        mBillingImp = null;
        mActivity = null;
        _sInitIab = false;
    }

    /**
     * GooglePlayでポイントを購入する
     */
    public static void buyPoint(final String itemId) {

        // When not initialized, initIab is re-run with the user, callback and activity kept from
        // the earlier call.
        if (!_sInitIab) {
            CrashlyticsDLog.w(Consts.TAG, "GoolgePlay#buyPoint not yet initialized.");
            initIab(_iapUser, _callBack, mActivity);
        }

        CrashlyticsDLog.d(Consts.TAG, "GooglePlay#buyPoint() itemId = " + itemId);

        // Taps within one second of the last accepted tap are dropped. With a stored 10,000 ms and
        // a current 10,600 ms, the gap is 600, below 1000, so the call returns. The timestamp
        // lives in the app_setting preferences, so the check also spans activity restarts, and it
        // is updated only for accepted taps.
        Long currentTimestamp = System.currentTimeMillis();
        SharedPreferences sharedPref = mActivity.getSharedPreferences("app_setting", Context.MODE_PRIVATE);
        Long previousTimestamp = sharedPref.getLong(INAPP_LAST_TAPPED_TIMESTAMP, 0);
        if (currentTimestamp - previousTimestamp < 1000) {
            CrashlyticsDLog.e(Consts.TAG, "#buyItem() try to buy items within 1s. Ignore the latter request");
            return;
        }
        sharedPref.edit().putLong(INAPP_LAST_TAPPED_TIMESTAMP, currentTimestamp).apply();


        // インアプリ課金
        mItemId = itemId;
        // buyPoint always requests a one-time item, never a subscription.
        mIsSubscript = false;
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                mBillingImp.startConnect(); //接続開始
            }
        });
    }

    //アプリ内に未消費商品がないかをチェックする
    public static void queryUnfinishedItems() {

        CrashlyticsDLog.d(Consts.TAG, "GooglePlay#queryUnfinishedItems()");
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                // Only the "inapp" purchase type is recovered.
                mBillingImp.recoveryPurchase("inapp");
            }
        });
    }

    // GooglePlayの購入処理を完了する
    public static void consumePurchaseToken(String purchaseToken) {
        CrashlyticsDLog.i(Consts.TAG, "GooglePlay#consumePurchaseToken() purchaseToken = " + purchaseToken);
        mBillingImp.consumePurchase(purchaseToken);
    }

    /* 指定した SKU の情報を取得し、GA に送信する。購入情報は送信時に使うため保持しておく。
     * */
    public static void requestSkuPrice(Purchase purchase, String... sku) {
        // The purchase is stored before the request because getItemDetailInfo reaches
        // sendTransactionData asynchronously and reads mPurchase there. A null or empty sku
        // argument sends an empty list.
        mPurchase = purchase;
        //BillingImpのメソッドをコール
        List<String> skuList;
        if (sku != null && sku.length > 0) {
            skuList = Arrays.asList(sku);
        } else {
            skuList = new ArrayList<>();
        }
        mBillingImp.requestItemInfo(skuList, false);
    }

    public static void refresh() {
        mBillingImp.refreshAcknowledgePurchase();
        mItemId = null;
        mPurchase = null;
    }

    private static void retryBuyPoint(String itemId) {
        // refresh nulls mItemId, so the item id comes from the parameter the caller captured
        // beforehand. The connection is closed and the flag cleared so that initIab builds a fresh
        // BillingImp instead of returning early. buyPoint then runs again, subject to its
        // one-second check.
        refresh();
        if (mBillingImp != null) {
            CrashlyticsDLog.d(Consts.TAG, "GooglePlay#mBillingImp.closeConnect()");
            mBillingImp.closeConnect();
        }
        _sInitIab = false;
        mBillingImp = null;
        initIab(_iapUser, _callBack, mActivity);
        buyPoint(itemId);
    }


    /**
     * イベントの送信
     *
     * @param skuDetails ItemDetails
     */
    private static void sendTransactionData(ItemDetails skuDetails) {
        // The displayed price string doubles as the product name sent to the tracker.
        String skuTitle = skuDetails.getPrice();

        String price_amount_micros = Long.toString(skuDetails.getPriceAmountMicros());
        // Micro units are divided by 1,000,000, so 120000000 micros gives 120.0.
        double itemPrice = Double.valueOf(price_amount_micros);
        itemPrice = itemPrice / 1000000;

        String currency_code = skuDetails.getPriceCurrencyCode();
        // An empty currency code is sent to the tracker as JPY, but the message data below keeps
        // the raw code.
        if (currency_code.equals("")) {
            currency_code = "JPY";
        }

        CrashlyticsDLog.d(Consts.TAG, "itemPrice = " + itemPrice + ", productName = " + skuTitle + ", currency_code = " + currency_code);

        TrackerWrapper.sendTransaction(mPurchase.getPurchaseToken()
                , itemPrice
                , Consts.GA_TRANSACTION_AFFILIATION
                , 0d
                , 0d
                , skuDetails.getItemId()
                , skuTitle
                , 1
                , "アプリ内課金"
                , currency_code);

        /******** メッセージ通知（customJS にデータを送る） ********/
        Map<String, String> transactionData = new HashMap<String, String>();
        transactionData.put("price", skuDetails.getPrice());
        transactionData.put("price_amount_micros", price_amount_micros);
        transactionData.put("currency_code", skuDetails.getPriceCurrencyCode());
        transactionData.put("sku", skuDetails.getItemId());
        transactionData.put("token", mPurchase.getPurchaseToken());
        transactionData.put("payload", mPurchase.getDeveloperPayload());
        // The same item data, with the stored purchase's token and payload, goes as string entries
        // to the handlers on Consts.mMessageSender under SEND_TRANSACTION.
        Consts.mMessageSender.notifyHandlers(mActivity, MessageSender.SEND_TRANSACTION, transactionData);
    }
}
