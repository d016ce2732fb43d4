/*
 * Wraps one AppLovin MAX rewarded ad for a single ad unit id and turns its lifecycle events into
 * JavaScript calls in the WebView. Loading begins in the constructor and restarts after each load
 * failure, display failure or close, so the ad is normally kept loaded in the background. showAd
 * shows the ad only if the SDK reports it ready. Listener callbacks share state with showAd: the
 * current callback payload, the last error code, the retry count and whether a reward arrived
 * before the ad was hidden. Results reach the page as rewardedvideofailed or rewardedvideocomplete
 * through sendCallback.
 */
package jp.co.obraria.android.lib.social.rewardedVideoAd;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;

import java.util.concurrent.TimeUnit;

import jp.co.obraria.android.lib.social.CrashlyticsDLog;
import jp.co.obraria.android.lib.social.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class RewardedVideoAdUnit implements MaxRewardedAdListener
{
    public static final String TAG = "CyApplovin";
    private MaxRewardedAd  rewardedAd;
    private String         adUnitId;
    private Context        mContext;
    private MainActivity   mActivity;
    private WebView        mWebview;
    /**
     * Number of consecutive load failures, used for the retry delay; a successful load resets it.
     */
    private int            retryAttempt;
    /**
     * Set by onUserRewarded and read in onAdHidden, which reports it and then clears it so the
     * next showing starts unrewarded.
     */
    private Boolean        isUserRewarded = false;
    /**
     * Echoed back in every event: first the payload given at load time, then whatever each showAd
     * call supplies.
     */
    private JSONObject     callbackPayload = new JSONObject();
    /**
     * Zero after a successful load or a close, otherwise the code of the most recent load or
     * display failure; quoted in the not-ready message.
     */
    private Integer        lastErrorCode = 0;
    private static final Integer ERROR_CODE_NOT_YET_LOADED = 9990;
    private static final Integer ERROR_CODE_JSON_FAILED_ON_CALLBACK = 9996;

    RewardedVideoAdUnit(
            Context context,
            WebView webView,
            String adUnitId,
            JSONObject callbackPayload
    )
    {
        CrashlyticsDLog.d(TAG, "RewardedVideoAdUnit start. adUnitId: " + adUnitId);

        this.adUnitId = adUnitId;
        this.callbackPayload = callbackPayload;
        mContext = context;
        mActivity = (MainActivity)context;
        mWebview = webView;

        // The listener is set before loadAd so that no load result is missed.
        rewardedAd = MaxRewardedAd.getInstance(adUnitId, mActivity);
        rewardedAd.setListener(this);
        rewardedAd.loadAd();

        CrashlyticsDLog.d(TAG, "RewardedVideoAdUnit end");
    }

    void showAd(JSONObject callbackPayload)
    {
        CrashlyticsDLog.d(TAG, "showAd start. adUnitId: " + adUnitId + "; CallbackPayload: " + callbackPayload.toString());

        // Stored before the readiness check so both the not-ready failure and later events from
        // this showing carry the new payload.
        this.callbackPayload = callbackPayload;
        if ( rewardedAd.isReady() )
        {
            CrashlyticsDLog.d(TAG, "showAd ready");

            rewardedAd.showAd();
        }
        else
        {
            CrashlyticsDLog.d(TAG, "showAd not ready");

            // Not ready covers a load still in progress or waiting for a retry; the message quotes
            // lastErrorCode, which is 0 if no failure was recorded since the last successful load
            // or close.
            final String functionArgs = "{" +
                    "'error_code':" + ERROR_CODE_NOT_YET_LOADED +
                    ",'error_message':" +
                    "'Trying to display not yet loaded ad. Loading started but not finished. " +
                    "Please try again later. " +
                    "Last happened error code: " + lastErrorCode +
                    "'" +
                    ",'ad_unit_id':" + "'" + adUnitId + "'" +
                    ",'callback_payload':" + callbackPayload.toString() +
                    "}";
            sendCallback("rewardedvideofailed", functionArgs);
        }

        CrashlyticsDLog.d(TAG, "showAd end");
    }

    @Override
    public void onAdLoaded(MaxAd ad)
    {
        CrashlyticsDLog.d(TAG, "onAdLoaded start");
        // Reset retry attempt
        retryAttempt = 0;
        lastErrorCode = 0;
        CrashlyticsDLog.d(TAG, "onAdLoaded end");
    }

    @Override
    public void onAdLoadFailed(final String failedAdUnitId, final MaxError error)
    {
        CrashlyticsDLog.d(TAG, "onAdLoadFailed start");
        // Code -1000 is only kept out of the error log; it is still reported to the page and
        // retried like any other.
        if (error.getCode() != -1000){
            CrashlyticsDLog.e(TAG, "onAdLoadFailed. " +
                    "Error code: " + error.getCode() +
                    " Error message: " + error.getMessage());
        }

        lastErrorCode = error.getCode();

        // Single quotes in the SDK message are backslash-escaped so it stays inside the
        // single-quoted literal.
        final String functionArgs = "{" +
                "'error_code':" + error.getCode() +
                ",'error_message':" + "'" + error.getMessage().replace("'", "\\'") + "'" +
                ",'ad_unit_id':" + "'" + failedAdUnitId + "'" +
                ",'callback_payload':" + callbackPayload.toString() +
                "}";
        sendCallback("rewardedvideofailed", functionArgs);

        // Exponential backoff capped at 64 seconds: the first failure waits 2^1 = 2 s, the second
        // 4 s, the fifth 32 s, and the sixth and every later one 2^6 = 64 s, until a load succeeds
        // and resets the count.
        retryAttempt++;
        long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, retryAttempt)));

        CrashlyticsDLog.d(TAG, "onAdLoadFailed set delay = " + delayMillis);

        // Each failure schedules exactly one new load, posted on the main looper.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

            @Override
            public void run()
            {
                CrashlyticsDLog.d(TAG, "onAdLoadFailed loadAd start. Retry " + retryAttempt);

                rewardedAd.loadAd();
            }
        }, delayMillis);
        CrashlyticsDLog.d(TAG, "onAdLoadFailed end");
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error)
    {
        CrashlyticsDLog.d(TAG, "onAdDisplayFailed start");
        CrashlyticsDLog.e(TAG, "onAdDisplayFailed. " +
                "Error code: " + error.getCode() +
                " Error message: " + error.getMessage());

        final String functionArgs = "{" +
                "'error_code':" + error.getCode() +
                ",'error_message':" + "'" + error.getMessage().replace("'", "\\'") + "'" +
                ",'ad_unit_id':" + "'" + adUnitId + "'" +
                ",'callback_payload':" + callbackPayload.toString() +
                "}";
        sendCallback("rewardedvideofailed", functionArgs);

        lastErrorCode = error.getCode();
        // A failed display reloads at once, with no delay and without touching retryAttempt.
        rewardedAd.loadAd();
        CrashlyticsDLog.d(TAG, "onAdDisplayFailed end");
    }

    @Override
    public void onAdDisplayed(final MaxAd ad)
    {
        CrashlyticsDLog.d(TAG, "onAdDisplayed start");
    }

    @Override
    public void onAdClicked(final MaxAd ad)
    {
        CrashlyticsDLog.d(TAG, "onAdClicked start");
    }

    @Override
    public void onAdHidden(final MaxAd ad)
    {
        CrashlyticsDLog.d(TAG, "onAdHidden start");

        lastErrorCode = 0;

        // is_user_rewarded is true only if onUserRewarded ran before the close; the network and
        // creative ids come from the ad that was shown.
        final String functionArgs = "{" +
                "'is_user_rewarded':" + isUserRewarded +
                ",'ad_unit_id':" + "'" + adUnitId + "'" +
                ",'adnetwork_name':" + "'" + ad.getNetworkName() + "'" +
                ",'creative_id':" + "'" + ad.getCreativeId() + "'" +
                ",'callback_payload':" + callbackPayload.toString() +
                "}";
        sendCallback("rewardedvideocomplete", functionArgs);

        // The flag is cleared after reporting and the reload starts at once, so the next showAd
        // can find a ready ad.
        isUserRewarded = false;
        rewardedAd.loadAd();
        CrashlyticsDLog.d(TAG, "onAdHidden end");
    }

    @Override
    public void onUserRewarded(final MaxAd ad, final MaxReward reward)
    {
        CrashlyticsDLog.d(TAG, "onUserRewarded start");
        isUserRewarded = true;
    }

    // ActivityからWebViewへイベントを送る為
    private void sendCallback(String functionName, String functionArgs)
    {
        CrashlyticsDLog.d(TAG, "sendCallback start functionName: " + functionName + "; functionArgs: " + functionArgs);

        try
        {
            // Parsed only as a check; the object is discarded and, when parsing succeeds,
            // functionArgs goes into the script unchanged.
            JSONObject jsonObj = new JSONObject(functionArgs);
        }
        catch (JSONException e)
        {
            CrashlyticsDLog.e(TAG, "Json parse failed on sendCallback: " + e.toString(), e);

            functionName = "rewardedvideofailed";
            functionArgs = "{" +
                    "'error_code':" + ERROR_CODE_JSON_FAILED_ON_CALLBACK +
                    ",'error_message':" +
                    "'Json parse failed on sendCallback.'" +
                    ",'ad_unit_id':" + "''" +
                    ",'callback_payload':" + "{}" +
                    "}";
        }

        final String script = "javascript:"+functionName+"("+functionArgs+")";
        CrashlyticsDLog.d(TAG, "sendCallback script:" + script);
        if (mActivity != null) {
            // loadUrl is run through runOnUiThread because the WebView must be used from the UI
            // thread; if the activity or WebView is null, the call is skipped.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mWebview != null) {
                        mWebview.loadUrl(script);
                    }
                }
            });
        }

        CrashlyticsDLog.d(TAG, "sendCallback end");
    }
}
