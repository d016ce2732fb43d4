/*
 * Confirms a Google Play purchase with a server and reports the outcome to one registered
 * IapUserInterface. initialize must run first, because it sets the shared static activity,
 * listener and Crashlytics instance that every later step uses. postConfirmPaymentJson builds a
 * request body from the purchase and posts it from the UI thread. The response handler then turns
 * the server's result code into a call to successProcess or failedProcess. Those two read the
 * static IAP_STATUS set by the caller to choose between the purchase callback and the restore
 * callback, and then reset the status to IAP_NONE.
 */
package jp.co.obraria.android.lib.social.inAppPurchase;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.Purchase;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import jp.co.obraria.android.lib.cylibrary.http.AsyncHttpResponseHandler;
import jp.co.obraria.android.lib.cylibrary.log.DLog;
import jp.co.obraria.android.lib.cylibrary.tracker.TrackerWrapper;
import jp.co.obraria.android.lib.social.Consts;
import jp.co.obraria.android.lib.social.JsonUtils;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 購入データをサーバーへ送信して確認し、結果を IapUserInterface へ通知する。
 */
public class IapResultHttpHandler {
    @Override
    protected void finalize()
    {

    }

    /**
     * Tells which flow the next server result belongs to, which decides the listener callback and
     * whether the purchase token is consumed.
     */
    enum  IAP_STATUS
    {
        IAP_BUY,
        IAP_RESTORE,
        IAP_NONE,
    }
    /**
     * These fields are shared across all calls and are set only by initialize, so a second
     * initialize replaces the listener and activity for every request still pending.
     */
    private static IapUserInterface 	_iapUser;
    private static Activity 	        mActivity;
    private static IAP_STATUS s_status;
    /**
     * Becomes true after a confirmed success or already-processed answer, and only initialize
     * resets it to false.
     */
    private static Boolean isConfirmSuccess;
    private static FirebaseCrashlytics crashlytics;

    /**
     * The codes -1 to 2 match codes read from the server response. BUY_POINT_FAILED_UNKNOWN is set
     * locally when a 200 response cannot be read, and it has no case in convertIapResult.
     */
    static final int BUY_POINT_CANCEL           = -1;
    static final int BUY_POINT_FAILED           = 0;
    static final int BUY_POINT_SUCCESS          = 1;
    static final int BUY_POINT_ALREADY_PROCESSED= 2;
    static final int BUY_POINT_FAILED_UNKNOWN   = 3;

    IapResultHttpHandler() {
    }

    public static void initialize(IapUserInterface iapUser, Activity activity)
    {
        DLog.d(Consts.TAG, "IapResultHttpHandler#initialize()");
        _iapUser = iapUser;
        mActivity = activity;
        // Clearing the flag here means isConfirmSuccessed reflects only results that arrive after
        // this call.
        isConfirmSuccess = false;
        crashlytics = FirebaseCrashlytics.getInstance();
    }


    /**
     * Callers set IAP_BUY or IAP_RESTORE before posting. Both result paths reset the status to
     * IAP_NONE, so a result that arrives with no status set reaches no callback.
     */
    public static void setStatus(IAP_STATUS status)
    {
        s_status = status;
    }
    public static IAP_STATUS getStatus()
    {
        return s_status;
    }

    public static boolean isConfirmSuccessed()
    {
        return isConfirmSuccess;
    }
    public static void postConfirmPaymentJson(Context context, Purchase purchase){
        DLog.d(Consts.TAG, "IapResultHttpHandler#postConfirmPaymentJson() purchase = " + purchase);

        // optInt yields 0 when purchaseState is absent or not a number, so that default is what
        // gets sent.
        int purchaseState = 0;
        try {
            JSONObject jsonObject = new JSONObject(purchase.getOriginalJson());
            purchaseState = jsonObject.optInt("purchaseState");
        } catch (JSONException e){
            DLog.e(Consts.TAG, "IapResultHttpHandler#postConfirmPaymentJsonFor() purchaseData is broken.");
            DLog.d(Consts.TAG, "IapResultHttpHandler#postConfirmPaymentJsonFor() errorMessage " + e.getMessage());
            crashlytics.log("IapResultHttpHandler#postConfirmPaymentJsonFor() purchaseData is broken.");
            crashlytics.recordException(e);
            // A purchase JSON that cannot be parsed ends the flow here, with no listener callback
            // and the status left unchanged.
            return;
        }

        // The body is built with the stored activity rather than the context argument. A null
        // result means no request is sent and no callback is made.
        final JSONObject confirmPaymentJson = JsonUtils.createConfirmPaymentJson(
                mActivity,
                purchase.getPurchaseToken(),
                purchaseState,
                purchase.getOriginalJson(),
                purchase.getSignature(),
                purchase.getOrderId());

        if (confirmPaymentJson == null){
            DLog.e(Consts.TAG, "confirmPaymentJson is null.");
            return;
        }

        IsPostJsonOnUiThread(context, confirmPaymentJson, purchase);
    }

    /**
     * The response handler calls this only for BUY_POINT_SUCCESS or BUY_POINT_ALREADY_PROCESSED.
     */
    private static void successProcess(int result, Purchase purchase)
    {
        DLog.d(Consts.TAG, "IapResultHttpHandler#successProcess()" +
                " result = " + result +
                " purchase = " + purchase);

        // Only the first product of the purchase is used, both here and in sendHandleMessage.
        finishTransaction(purchase.getProducts().get(0));

        // Tracking and the price request happen only for a fresh success, not for an
        // already-processed answer.
        if (result == IapResultHttpHandler.BUY_POINT_SUCCESS)
        {
            sendHandleMessage(purchase);
        }

        // Only the buy flow consumes the token, after the server has confirmed it. A restore
        // leaves the token as it is.
        if( getStatus() == IAP_STATUS.IAP_BUY) {
            DLog.d(Consts.TAG, "apResultHttpHandler#successProcess() purchaseToken = " + purchase.getPurchaseToken());
            // purchaseToke = 決済トークン（慎重に扱う必要あり）
            GooglePlay.consumePurchaseToken(purchase.getPurchaseToken());
            _iapUser.finishPurchaseProcess(convertIapResult(result));
        }
        else if( getStatus() == IAP_STATUS.IAP_RESTORE) {
            // For a restore, ALREADY_PROCESSED passes through and any other code is reported as
            // success, so 1 reaches the listener as EIapResultSuccess.
            if (result == BUY_POINT_ALREADY_PROCESSED) {
                result = BUY_POINT_ALREADY_PROCESSED;
            } else {
                result = BUY_POINT_SUCCESS;
            }
            _iapUser.recoveryEndEvent(convertIapResult(result));
        }

        setStatus(IAP_STATUS.IAP_NONE);
    }

    /**
     * In the buy flow the code passes through, so -1 reaches the listener as EIapResultCancel and
     * 3 as EIapResultUNKnown. The restore flow always reports EIapResultFailed.
     */
    private static void failedProcess(int result)
    {
        DLog.d(Consts.TAG, "IapResultHttpHandler#failedProcess() result = " + result);

        if( getStatus() == IAP_STATUS.IAP_BUY) {
            _iapUser.finishPurchaseProcess(convertIapResult(result));
        }
        else if( getStatus() == IAP_STATUS.IAP_RESTORE) {
            _iapUser.recoveryEndEvent(convertIapResult(BUY_POINT_FAILED));
        }
        setStatus(IAP_STATUS.IAP_NONE);
    }


    /**
     * トラッキングイベントを送信し、購入した商品の価格を取得する
     */
    private static void sendHandleMessage(final Purchase purchase) {
        DLog.d(Consts.TAG, "IapResultHttpHandler#sendHandleMessage() purchase =" + purchase);
        TrackerWrapper.sendEvent("CYIabLibrary", "有効なBillingAPI request", "", 1L);
        // A one-element array holding the first product id is passed along with the purchase to
        // the price request.
        final String[] skus = new String[1];
        final String sku = skus[0] = purchase.getProducts().get(0);
        DLog.d(Consts.TAG, "IapResultHttpHandler#sendHandleMessage() sku =" + sku);
        GooglePlay.requestSkuPrice(purchase, skus);
    }

    /**
     * UIスレッドで実行
     */
    private static void finishTransaction(final String sku)
    {
        DLog.d(Consts.TAG,"IapResultHttpHandler#finishTransaction() sku = " + sku);
        // A null product id skips the post to the UI thread.
        if(sku == null){return;}

        //finishTransactionはMainThreadでないとだめ
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 現在の実装ではログ出力のみ
                DLog.d(Consts.TAG,"IapResultHttpHandler#finishTransaction() finishTransaction()");

            }
        });
    }

    /**
     * Codes outside -1 to 2, including BUY_POINT_FAILED_UNKNOWN, keep the EIapResultUNKnown
     * default.
     */
    private static IapUserInterface.IapResult convertIapResult(int result)
    {
        DLog.d(Consts.TAG, "IapResultHttpHandler#convertIapResult() result = " + result);
        IapUserInterface.IapResult iapResult = IapUserInterface.IapResult.EIapResultUNKnown;
        switch( result )
        {
            case BUY_POINT_CANCEL:iapResult = IapUserInterface.IapResult.EIapResultCancel;break;
            case BUY_POINT_FAILED:iapResult = IapUserInterface.IapResult.EIapResultFailed;break;
            case BUY_POINT_SUCCESS:iapResult = IapUserInterface.IapResult.EIapResultSuccess;break;
            case BUY_POINT_ALREADY_PROCESSED: iapResult = IapUserInterface.IapResult.EIapResultAlreadyProcessed;break;
        }
        return iapResult;
    }

    /**
     * JsonUtils.postJson is started from the UI thread of the stored activity, and the context
     * argument is passed through to it.
     */
    private static void  IsPostJsonOnUiThread(final Context context, final JSONObject confirmPaymentJson, final Purchase purchase){
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JsonUtils.postJson(context,
                                    Consts.API_GET_URL,
                                    confirmPaymentJson,
                                    new AsyncHttpResponseHandler(){

                    @Override
                    public void onSuccess(int status, Header[] headers, byte[] responseBody) {
                        DLog.d(Consts.TAG, "IapResultHttpHandler#postConfirmPaymentJsonForV3() is success  status = " + status);
                        // A status other than 200 keeps BUY_POINT_FAILED, so a 500 response
                        // becomes EIapResultFailed for a purchase.
                        int resCode = BUY_POINT_FAILED;
                        String content = new String(responseBody);
                        DLog.d(Consts.TAG, "content = " + content);
                        if (status == 200) {
                            // From here on, a 200 response whose body matches neither expected
                            // shape stays at 3.
                            resCode = BUY_POINT_FAILED_UNKNOWN;
                            try {

                                JSONObject responseJson = new JSONObject(content);

                                // With a response array, each element's data.result overwrites
                                // resCode, so the last element decides. For example, a single
                                // element whose data.result is 1 gives 1, and an empty array
                                // leaves 3.
                                JSONArray responses = responseJson.optJSONArray("response");
                                if (responses != null) {
                                    for (int i = 0; i < responses.length(); i++) {
                                        JSONObject object  = responses.getJSONObject(i);
                                        JSONObject data = object.getJSONObject("data");
                                        resCode = data.getInt("result");
                                    }

                                }else{
                                    // Without the array, header.status becomes the code before
                                    // error_msg is read. A header that lacks error_msg therefore
                                    // keeps the status but still throws into the catch.
                                    JSONObject header = responseJson.getJSONObject("header");
                                    resCode = header.getInt("status");
                                    String errorMsg = header.getString("error_msg");

                                    DLog.w(Consts.TAG, "request is failed. error_msg is " + errorMsg);
                                }

                            } catch (Exception e) {
                                // After any parse error, resCode keeps whatever value it had
                                // reached before the throw.
                                DLog.d(Consts.TAG, "execptionMessage is " + e.getMessage());
                                Consts.saveException(e);
                                crashlytics.log(e.getMessage());
                            }
                        }

                        if (resCode == IapResultHttpHandler.BUY_POINT_SUCCESS ||
                                resCode == IapResultHttpHandler.BUY_POINT_ALREADY_PROCESSED) {
                            DLog.i(Consts.TAG, "rescode is BUY_POINT_SUCCESS or BUY_POINT_ALREADY_PROCESSED.");
                            IapResultHttpHandler.successProcess(resCode, purchase);
                            // The flag is set only after the listener callback inside
                            // successProcess has returned.
                            isConfirmSuccess = true;
                        }else {
                            DLog.w(Consts.TAG, "rescode is not BUY_POINT_SUCCESS or BUY_POINT_ALREADY_PROCESSED. ");
                            failedProcess(resCode);
                        }
                    }

                    @Override
                    public void onFailure(int status, Header[] headers,
                                          byte[] responseBody, Throwable error) {
                        DLog.d(Consts.TAG, "IapResultHttpHandler#postConfirmPaymentJson() is failure");
                        if ( error != null ){
                            DLog.w(Consts.TAG, "IapResultHttpHandler#postConfirmPaymentJson() is arg3 " + error.getMessage() );
                        }

                        // Transport failures are always reported as BUY_POINT_FAILED, whatever the
                        // HTTP status.
                        failedProcess(IapResultHttpHandler.BUY_POINT_FAILED);
                    }
                });
            }
        });
    }

}
