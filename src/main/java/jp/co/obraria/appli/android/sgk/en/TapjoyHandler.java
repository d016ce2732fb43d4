/*
 * Bridges messages from a MessageSender to the Tapjoy SDK: handleMessage connects and sets the
 * user id, tracks purchases, starts or ends sessions, or opens a placement. For a placement,
 * runTapjoy applies user level and cohort from the item map, shows a spinner and creates an alert
 * builder, while startPlacement reads the advertising-ID limit-tracking flag on a background
 * thread and then requests content with this object as listener. The placement callbacks either
 * show the content and dismiss the spinner, or fill in the alert builder and post a message so the
 * main-thread Handler dismisses the spinner and shows the alert. The spinner, alert builder and
 * opt-out flag are shared state across these paths.
 */
package jp.co.obraria.appli.android.sgk.en;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJSetUserIDListener;
import com.tapjoy.Tapjoy;

import java.util.Hashtable;
import java.util.Map;

import jp.co.obraria.android.lib.cylibrary.id.UserId;
import jp.co.obraria.android.lib.cylibrary.log.DLog;
import jp.co.obraria.android.lib.social.Consts;
import jp.co.obraria.android.lib.social.CrashlyticsDLog;
import jp.co.obraria.android.lib.social.MessageHandler;
import jp.co.obraria.android.lib.social.MessageSender;
import jp.co.obraria.android.lib.social.Utilities;

public class TapjoyHandler implements MessageHandler, TJPlacementListener {
    // Tapjoyのタグ
    private final String TAPJOY_TAG = "TapjoyHandler";
    // ユーザーレベルkey
    private final String USER_LEVEL = "userlevel";
    // ユーザーセグメントkey
    private final String CUSTOM_COHORT = "cohort_no";
    // ユーザーセグメント値key
    private final String COHORT_VALUE = "cohort_value";
    // プレースメント名
    private final String PLACEMENT = "placement";

    // プログレスダイアログの消去
    private final int PROGRESS_DISMISS = 0;
    // アラートダイアログの生成
    private final int SHOW_ALERTDIALOG = 1;
    // オプトアウトフラグ
    private boolean mIsLimitAdTracking = false;
    // 広告表示失敗表示用アラートダイアログ
    private AlertDialog.Builder mAlertDialog = null;
    // プログレスダイアログ
    private ProgressDialog mProgressDialog = null;
    /**
     * Last background task launched by startPlacement; its status is checked so a new placement
     * request is ignored while a previous advertising-ID lookup is still RUNNING.
     */
    AsyncTask<String, Void, String> mAsyncTask = null;

    /**
     * Bound to the main looper so the spinner and alert are dismissed and shown on the UI thread,
     * whichever thread posts the message.
     */
    private Handler handler;

    /**
     * コンストラクタ
     */
    public TapjoyHandler(MessageSender ms) {
        // メインスレッド向けのハンドラを生成
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                CrashlyticsDLog.d(TAPJOY_TAG, "handleMessage() msg = " + msg);
                // The what codes are PROGRESS_DISMISS and SHOW_ALERTDIALOG, posted as empty
                // messages by onContentReady and showAleartDialog.
                switch(msg.what) {
                    // プログレスダイアログの消去
                    case PROGRESS_DISMISS:
                        if (mProgressDialog != null) {
                            mProgressDialog.dismiss();
                        }
                        // Clearing the reference matters because showProgressDialog returns early
                        // while a dialog is still held, so without this no later spinner would
                        // appear.
                        mProgressDialog = null;
                        break;

                    // 広告表示失敗ダイアログの表示
                    case SHOW_ALERTDIALOG:
                        if (mProgressDialog != null) {
                            mProgressDialog.dismiss();
                        }
                        mProgressDialog = null;

                        // Shows the builder that showAleartDialog configured just before posting;
                        // each show() builds a new dialog from the builder's current title,
                        // message and button.
                        mAlertDialog.show();
                        break;

                    default : break;
                }

            }
        };

        CrashlyticsDLog.d(TAPJOY_TAG, "TapjoyHandler() ms = " + ms);
        // Registration is what routes the sender's message ids into handleMessage(Context, int,
        // Map) below.
        ms.registerHandler(this);
    }

    @Override
    public void handleMessage(final Context c, final int MessageId, Map<String, String> tempItemMap) {
        CrashlyticsDLog.d(TAPJOY_TAG, "handleMessage() c = " + c + " MessageId = " + MessageId + " itemMap = " + tempItemMap);
        switch(MessageId) {
            // アイテム購入
            case MessageSender.SEND_TRANSACTION:
                // Price handling: everything except digits, '.' and '|' is stripped, so
                // "$1,200.50" becomes "1200.50" and parses to 1200.5; a missing price stays "0"
                // and a missing currency code stays empty.
                double p = 0d;
                String cc = "";
                String price = "0";

                if (tempItemMap.containsKey("price")) {
                    price = tempItemMap.get("price").replaceAll("[^0-9|.]", "");
                }

                if (tempItemMap.containsKey("currency_code")) {
                    cc = tempItemMap.get("currency_code");
                }

                // When already connected the purchase is tracked at once; otherwise tracking waits
                // for onConnectSuccess, and if the connect fails the purchase is only logged,
                // never tracked.
                if (Tapjoy.isConnected()) {
                    p = Double.parseDouble(price);
                    Tapjoy.trackPurchase(tempItemMap.get("sku"), cc, p, null);

                } else {
                    // Final copies so the anonymous listener can capture the cleaned price and
                    // currency, since price and cc are reassigned above.
                    final String itemPrice = price;
                    final String currencyCode = cc;
                    Tapjoy.connect(c, getTapjoyKey(c), getConnectFlags(), new TJConnectListener() {

                        @Override
                        public void onConnectSuccess() {
                            CrashlyticsDLog.d(TAPJOY_TAG, "onConnectSuccess()");
                            Tapjoy.trackPurchase(tempItemMap.get("sku"), currencyCode, Double.parseDouble(itemPrice), null);
                        }

                        @Override
                        public void onConnectFailure(int errorCode, String errorMsg) {
                            CrashlyticsDLog.e(TAPJOY_TAG, "onConnectFailure():" + errorMsg +
                                    " Error code:" + errorCode);
                        }
                    });

                    // The user id is set straight after connect is requested, without waiting for
                    // the connect callback.
                    Tapjoy.setUserID(UserId.getAppId(c), new TJSetUserIDListener() {
                        @Override
                        public void onSetUserIDSuccess() {
                            CrashlyticsDLog.d(TAPJOY_TAG, "onSEtUserIDSuccess():" +
                                    "MessageID:" + MessageId);
                        }

                        @Override
                        public void onSetUserIDFailure(String error) {
                            CrashlyticsDLog.d(TAPJOY_TAG, "onSetUserIDFailure():" +
                                    "MessageID:" + MessageId + "Message" + error);
                        }
                    });
                }
                break;

            // Tapjoy牽引
            case MessageSender.TAPJOY:

                // The context is cast to Activity here and in both callbacks, so this message must
                // be sent with an Activity context.
                if (Tapjoy.isConnected()) {
                    runTapjoy((Activity)c, tempItemMap);

                } else {
                    Tapjoy.connect(c, getTapjoyKey(c), getConnectFlags(), new TJConnectListener() {

                        @Override
                        public void onConnectSuccess() {
                            CrashlyticsDLog.d(TAPJOY_TAG, "onConnectSuccess()");
                            runTapjoy((Activity)c, tempItemMap);
                        }

                        @Override
                        public void onConnectFailure(int errorCode, String errorMsg) {
                            CrashlyticsDLog.e(TAPJOY_TAG, "onConnectFailure():" + errorMsg +
                                    " Error code:" + errorCode);
                            // runTapjoy still runs after a failed connect, so the spinner and
                            // placement request go ahead and any failure reaches the user through
                            // the request callbacks' alert.
                            runTapjoy((Activity)c, tempItemMap);
                        }
                    });

                    Tapjoy.setUserID(UserId.getAppId(c), new TJSetUserIDListener() {
                        @Override
                        public void onSetUserIDSuccess() {
                            CrashlyticsDLog.d(TAPJOY_TAG, "onSEtUserIDSuccess():" +
                                    "MessageID:" + MessageId);
                        }

                        @Override
                        public void onSetUserIDFailure(String error) {
                            CrashlyticsDLog.d(TAPJOY_TAG, "onSetUserIDFailure():" +
                                    "MessageID:" + MessageId + "Message" + error);
                        }
                    });
                }
                break;

            // Tapjoyセッション開始
            case MessageSender.ON_START:
                // Session start and end are paired through the ON_START and ON_STOP messages.
                Tapjoy.startSession();
                break;

            // Tapjoyセッション終了
            case MessageSender.ON_STOP:
                Tapjoy.endSession();
                break;

            // Tapjoy接続
            case MessageSender.AD_ON_CREATE:
                // Connecting on AD_ON_CREATE lets later SEND_TRANSACTION and TAPJOY messages take
                // the already-connected branch.
                Tapjoy.connect(c, getTapjoyKey(c), getConnectFlags(), new TJConnectListener() {

                    @Override
                    public void onConnectSuccess() {
                        CrashlyticsDLog.d(TAPJOY_TAG, "onConnectSuccess()");
                    }

                    @Override
                    public void onConnectFailure(int errorCode, String errorMsg) {
                        CrashlyticsDLog.e(TAPJOY_TAG, "onConnectFailure():" + errorMsg +
                                " Error code:" + errorCode);
                    }
                });

                Tapjoy.setUserID(UserId.getAppId(c), new TJSetUserIDListener() {
                    @Override
                    public void onSetUserIDSuccess() {
                        CrashlyticsDLog.d(TAPJOY_TAG, "onSEtUserIDSuccess():" + 
                                "MessageID:" + MessageId);
                    }

                    @Override
                    public void onSetUserIDFailure(String error) {
                        CrashlyticsDLog.d(TAPJOY_TAG, "onSetUserIDFailure():" + 
                                "MessageID:" + MessageId + "Message" + error);
                    }
                });

                break;

            default:
                break;
        }
    }

    /**
     * Tapjoyコンテンツのリクエスト
     */
    @Override
    public void onRequestSuccess(TJPlacement placement) {
        CrashlyticsDLog.d(TAPJOY_TAG, "onRequestSuccess() placement = " + placement);
        // When the request succeeds but has no content, the alert depends on mIsLimitAdTracking as
        // set by startPlacement's background task: opt-out users get a titled opt-out message,
        // everyone else the generic error.
        if (placement.isContentAvailable()) {
            CrashlyticsDLog.d(TAPJOY_TAG, "Tapjoy request success.");

        } else {
            // Limit Ad Trackingの場合のみ
            if (mIsLimitAdTracking) {
                showAleartDialog(R.string.TAPJOY_ERROR_TITLE_OPTOUT,
                        R.string.TAPJOY_ERROR_MSG_OPTOUT,
                        R.string.TAPJOY_POSITIVE＿BUTTON);

                DLog.e(TAPJOY_TAG, Utilities.appendStrings("Optout flag is true."));

            } else {
                showAleartDialog(R.string.TAPJOY_ERROR_MSG, 
                        R.string.TAPJOY_POSITIVE＿BUTTON);

                DLog.e(TAPJOY_TAG, Utilities.appendStrings("Tapjoy request fail. isAvailable:",
                        String.valueOf(placement.isContentAvailable())));

            }
        }
    }

    /**
     * Tapjoyコンテンツのリクエスト失敗
     */
    @Override
    public void onRequestFailure(TJPlacement placement, TJError error) {
        CrashlyticsDLog.d(TAPJOY_TAG,
                "onRequestFailure() placement = " + placement + " var2 = " + error);
        // Any request failure shows the generic error alert, which also dismisses the spinner on
        // the main thread.
        showAleartDialog(R.string.TAPJOY_ERROR_MSG, 
                R.string.TAPJOY_POSITIVE＿BUTTON);

        DLog.e(TAPJOY_TAG, Utilities.appendStrings("Tapjoy request failure. errorStr:", error.message,
                ", errorCode:", String.valueOf(error.code)));
    }

    /**
     * 広告表示の準備完了
     */
    @Override
    public void onContentReady(TJPlacement placement) {
        CrashlyticsDLog.d(TAPJOY_TAG, "onContentReady() placement = " + placement);
        // Ready content is shown first and only then is the spinner dismissed through the handler;
        // if content is not ready, the alert path dismisses the spinner instead.
        if (placement.isContentReady()) {
            CrashlyticsDLog.d(TAPJOY_TAG, "Tapjoy content ready.");

            // 表示処理
            placement.showContent();

            // 広告取得後プログレスダイアログを解除
            handler.sendEmptyMessage(PROGRESS_DISMISS);

        } else {
            showAleartDialog(R.string.TAPJOY_ERROR_MSG, 
                    R.string.TAPJOY_POSITIVE＿BUTTON);

            DLog.e(TAPJOY_TAG, Utilities.appendStrings("Tapjoy show content fail. isReady:",
                    String.valueOf(placement.isContentReady())));
        }
    }

    /**
     * 広告表示時
     */
    @Override
    public void onContentShow(TJPlacement placement) {
        CrashlyticsDLog.d(TAPJOY_TAG, "onContentShow() placement = " + placement);
        // The builder is dropped once content appears; runTapjoy creates a fresh one for the next
        // placement.
        mAlertDialog = null;
    }

    /**
     * 広告閉じる時
     */
    @Override
    public void onContentDismiss(TJPlacement placement) {
        CrashlyticsDLog.d(TAPJOY_TAG, "onContentDismiss() placement = " + placement);
        // Same reset as onContentShow, covering the dismissal callback.
        mAlertDialog = null;
    }

    /**
     * 広告タップ
     */
    @Override
    public void onClick(TJPlacement placement) {
    }

    /**
     * 購入通知
     */
    @Override
    public void onPurchaseRequest(TJPlacement placement, TJActionRequest request, String productId) {
        // Logged only; purchase requests from a placement trigger no action.
        CrashlyticsDLog.d(TAPJOY_TAG, "onPurchaseRequest() var1 = " + placement + " request = " + request + " ver = " + productId);
        // 処理なし
    }

    /**
     * 動画閲覧完了報酬通知
     */
    @Override
    public void onRewardRequest(TJPlacement placement, TJActionRequest request
                                , String itemId, int quantity) {
        // Logged only; the reward item and quantity are not granted here.
        CrashlyticsDLog.d(TAPJOY_TAG, "onRewardRequest() placement = " + placement + " request = " + request + " ver1 = " + itemId + " ver2 = " + quantity);
        // 動画を最後まで見た場合の処理（処理なし）
    }

    /*
     * Tapjoyを起動する際のキーを取得する
     */
    private String getTapjoyKey(Context c) {
        CrashlyticsDLog.d(TAPJOY_TAG, "getTapjoyKey() c = " + c);
        // The SDK key comes from a string resource, so it can differ per build resource set.
        return c.getResources().getString(R.string.TAPJOY_SDK_KEY);
    }

    /*
     * 接続フラグを取得する
     */
    private Hashtable<String, Object> getConnectFlags() {
        CrashlyticsDLog.d(TAPJOY_TAG, "getConnectFlags()");

        // Tapjoy Concnect()の設定　必要情報はTJCOnnectListenerに返却される。
        Hashtable<String, Object> connectFlags = new Hashtable<String, Object>();

        //Set your connect flags here
        connectFlags.put("TJC_OPTION_DISABLE_PERSISTENT_IDS", "true");

        String logging = "";
        // Debug builds both turn on SDK debug mode and set the logging flag; other builds only set
        // the flag to "false".
        if (Consts.isDebugable()) {
            Tapjoy.setDebugEnabled(true);
            logging = "true";
        } else {
            logging = "false";
        }

        // ログ表示を可視化にする
        connectFlags.put("TJC_OPTION_ENABLE_LOGGING", logging);

        return connectFlags;
    }

    /*
     * Tapjoyの画面を表示する
     */
    private void runTapjoy(Activity activity, Map<String, String> tempItemMap) {
        CrashlyticsDLog.d(TAPJOY_TAG, "runTapjoy() activity = " + activity + " itemMap = " + tempItemMap);
        // A null or empty map means no level, cohort or placement is applied.
        if (tempItemMap == null || tempItemMap.isEmpty()) {
            return;

        } else {
            if (tempItemMap.containsKey(USER_LEVEL)) {
                // The level must be an integer string; a non-numeric value throws
                // NumberFormatException from here.
                Tapjoy.setUserLevel(Integer.parseInt(tempItemMap.get(USER_LEVEL)));
            }

            // The cohort is applied only when both the number and value keys are present.
            if (tempItemMap.containsKey(CUSTOM_COHORT) &&
                    tempItemMap.containsKey(COHORT_VALUE)) {
                int segNo = Integer.parseInt(tempItemMap.get(CUSTOM_COHORT));
                String segVal = tempItemMap.get(COHORT_VALUE);
                // セグメント番号が範囲外の場合は以降の処理を行わない
                if (segNo < 1 || segNo > 5) {
                    return;
                }
                Tapjoy.setUserCohortVariable(segNo, segVal);
            }

            // Only a placement key triggers the spinner and content request; level and cohort
            // alone just update the SDK.
            if (tempItemMap.containsKey(PLACEMENT)) {
                // プログレスダイアログを表示
                showProgressDialog(activity);
                // Tapjoyのコンテンツ取得
                startPlacement(activity, tempItemMap.get(PLACEMENT));
                // Each placement request gets a new builder bound to this activity, which the
                // request callbacks later fill in through showAleartDialog.
                mAlertDialog = new AlertDialog.Builder(activity);
            }
        }
    }

    /**
     * Tapjoyコンテンツの取得
     */
    private void startPlacement(final Activity activity, String placementName) {
        CrashlyticsDLog.d(TAPJOY_TAG, "startPlacement() activity = " + activity + " placement = " + placementName);
        // A second request while the lookup is RUNNING returns here, so only the first placement
        // name is requested.
        if (mAsyncTask != null && mAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
            return;
        }
        // 広告の表示リクエストの実行
        mAsyncTask = new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... strings) {
                CrashlyticsDLog.d(TAPJOY_TAG, "doInBackground() strings = " + strings);
                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.
                        getAdvertisingIdInfo(activity);
                    // The opt-out flag changes only when the lookup succeeds; on an exception it
                    // keeps its previous value, which starts as false.
                    mIsLimitAdTracking = adInfo.isLimitAdTrackingEnabled();
                } catch (Exception e) {
                    // リトライやフラグは現状なし
                    DLog.e(TAPJOY_TAG, "Fail Google setting info.");
                }

                // The placement name is passed through unchanged so onPostExecute receives it as
                // its argument.
                return strings[0];
            }

            @Override
            protected void onPostExecute(String placementName) {
                CrashlyticsDLog.d(TAPJOY_TAG, "onPostExecute() string = " + placementName);
                // onPostExecute runs on the UI thread; the placement is created with this handler
                // as listener, so its results arrive at onRequestSuccess, onRequestFailure and
                // onContentReady.
                TJPlacement placement = new TJPlacement(activity, placementName, TapjoyHandler.this);
                placement.requestContent();
            }
        };

        mAsyncTask.execute(placementName);
    }
    
    /**
     * プログレスダイアログの表示
     * @param activity
     */
    private void showProgressDialog(Activity activity) {
        CrashlyticsDLog.d(TAPJOY_TAG, "showProgressDialog() activity = " + activity);
        // Only one spinner exists at a time; a repeated call keeps the one already shown.
        if (mProgressDialog != null) {
            return;
        }
        mProgressDialog = new ProgressDialog(activity);
        mProgressDialog.setMessage(activity.getResources().
                getString(R.string.TAPJOY_PROGRES_MSG));
        // Outside touches do not cancel it, and the key listener below consumes Back and Search,
        // so only the handler's PROGRESS_DISMISS or SHOW_ALERTDIALOG closes the spinner.
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                CrashlyticsDLog.d(TAPJOY_TAG, "onKey() dialog = " + dialog + " keyCode = " + keyCode + " event = " + event);
                if (keyCode == KeyEvent.KEYCODE_BACK
                        || keyCode == KeyEvent.KEYCODE_SEARCH) {
                    // Returning true marks the key as handled, which stops Back from dismissing
                    // the dialog.
                    return true;
                }                
                return false;
            }
        });

        mProgressDialog.show();
    }
    
    /**
     * アラートダイアログの表示
     * @param messageId
     * @param positiveButtonId
     */
    private void showAleartDialog(int messageId, int positiveButtonId) {
        CrashlyticsDLog.d(TAPJOY_TAG, "startPlacement() messageId = " + messageId + " positiveButtonId = " + positiveButtonId);
        // The positive button gets no listener, so pressing it just closes the alert; the builder
        // must already exist from runTapjoy.
        mAlertDialog.setMessage(messageId);
        mAlertDialog.setPositiveButton(positiveButtonId, null);

        // メインスレッドにメッセージを送信
        handler.sendEmptyMessage(SHOW_ALERTDIALOG);
    }
    
    /**
     * アラートダイアログの表示
     * @param title
     * @param messageId
     * @param positiveButtonId
     */
    private void showAleartDialog(int title, int messageId, int positiveButtonId) {
        CrashlyticsDLog.d(TAPJOY_TAG, "startPlacement() title = " + title + " messageId = " + messageId + " positiveButtonId = " + positiveButtonId);
        // The title stays on this builder for any later alert built from it, until runTapjoy
        // replaces the builder or content callbacks clear it.
        mAlertDialog.setTitle(title);
        showAleartDialog(messageId, positiveButtonId);
    }
}
