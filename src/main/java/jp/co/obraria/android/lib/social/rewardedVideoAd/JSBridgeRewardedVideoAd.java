/*
 * Exposes rewarded-video controls to the page in a WebView as JavaScript-callable methods, and
 * reports failures by running a JavaScript function in that same WebView. rewardedVideoLoad parses
 * an array of ad descriptions and creates one RewardedVideoAdUnit per distinct ad unit id, keeping
 * it in a map. rewardedVideoStart looks the unit up by id and asks it to show, so a load call for
 * an id must come before any start call for it. Each failure path builds a JavaScript object
 * literal with error_code, error_message, ad_unit_id and callback_payload, and passes it to
 * sendCallback, which posts a "javascript:" URL to the WebView on the UI thread.
 */
package jp.co.obraria.android.lib.social.rewardedVideoAd;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.applovin.sdk.AppLovinSdk;

import java.util.HashMap;

import jp.co.obraria.android.lib.social.Consts;
import jp.co.obraria.android.lib.social.CrashlyticsDLog;
import jp.co.obraria.android.lib.social.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSBridgeRewardedVideoAd
{
    private WebView mWebview;
    private Context mContext;
    private MainActivity mActivity;
    /**
     * Holds one unit per ad unit id for the life of this bridge. Entries are added only by
     * rewardedVideoLoad and are not removed here, so a unit created once keeps serving later start
     * calls for the same id.
     */
    private HashMap<String, RewardedVideoAdUnit> rewardedVideoAdUnitsMap;

    /**
     * Each input object carries both ids and only the one matching Consts.isDebugable() is read;
     * if the chosen key is missing, the call fails with a JSON error.
     */
    private static final String AD_UNIT_ID_DEBUG_JSON_KEY      = "ad_unit_id_debug";
    private static final String AD_UNIT_ID_RELEASE_JSON_KEY    = "ad_unit_id_release";
    private static final String CALLBACK_PAYLOAD_JSON_KEY      = "callback_payload";

    private static final Integer ERROR_CODE_DISPLAY_BEFORE_LOAD = 9991;
    private static final Integer ERROR_CODE_JSON_FAILED_ON_LOAD = 9992;
    private static final Integer ERROR_CODE_JSON_FAILED_ON_START = 9993;
    private static final Integer ERROR_CODE_UNEXPECTED_ON_LOAD = 9994;
    private static final Integer ERROR_CODE_UNEXPECTED_ON_START = 9995;
    private static final Integer ERROR_CODE_JSON_FAILED_ON_CALLBACK = 9996;

    public JSBridgeRewardedVideoAd(Context context, WebView webView)
    {
        rewardedVideoAdUnitsMap = new HashMap<>();
        mContext = context;
        mWebview = webView;
        // The cast throws ClassCastException unless the context is a MainActivity; the activity is
        // needed to post callbacks onto the UI thread.
        mActivity = (MainActivity)context;
    }

    /**
     * クライアントからビデオをロードする為
     * @param argsJsonList ロードするビデオ
     */
    @JavascriptInterface
    public void rewardedVideoLoad(String argsJsonList)
    {
        CrashlyticsDLog.d(RewardedVideoAdUnit.TAG, "rewardedVideoLoad start. argsStr: " + argsJsonList);

        try
        {
            // Input must be a JSON array of objects such as
            // [{"ad_unit_id_debug":"a","ad_unit_id_release":"b","callback_payload":{}}]; anything
            // else lands in the JSONException handler below.
            JSONArray jsonArray = new JSONArray(argsJsonList);
            String adUnitIdKey = Consts.isDebugable() ? AD_UNIT_ID_DEBUG_JSON_KEY : AD_UNIT_ID_RELEASE_JSON_KEY;

            for (int i = 0; i < jsonArray.length(); i++)
            {
                JSONObject jsonObj = jsonArray.getJSONObject(i);
                // A missing id or payload throws JSONException, which leaves the loop. Units
                // created for earlier elements stay in the map, later elements are skipped, and
                // the page receives a single 9992 failure.
                final String adUnitId = jsonObj.getString(adUnitIdKey);
                final JSONObject callbackPayload = jsonObj.getJSONObject(CALLBACK_PAYLOAD_JSON_KEY);

                // A repeated load for the same id neither restarts loading nor replaces the
                // payload stored in the existing unit.
                if( rewardedVideoAdUnitsMap.containsKey(adUnitId) )
                {
                    // 既に登録済みの広告ユニットは飛ばして次へ進む
                    continue;
                }

                try
                {
                    // Creating the unit starts its ad load at once; if construction throws,
                    // nothing is stored for this id, so a later load call can try it again.
                    RewardedVideoAdUnit rewardedVideoAdUnit = new RewardedVideoAdUnit(mContext, mWebview, adUnitId, callbackPayload);
                    rewardedVideoAdUnitsMap.put(adUnitId, rewardedVideoAdUnit);
                }
                catch (Exception e)
                {
                    CrashlyticsDLog.e(RewardedVideoAdUnit.TAG, e.toString(), e);

                    // JSONObject.quote escapes the exception text and wraps it in double quotes;
                    // the replaceAll drops the first and last character, those two quotes, so the
                    // text fits inside the single-quoted error_message literal.
                    final String functionArgs = "{" +
                            "'error_code':" + ERROR_CODE_UNEXPECTED_ON_LOAD +
                            ",'error_message':" + "'Unexpected exception while loading ad. Exception: " +
                            JSONObject.quote(e.toString()).replaceAll("^.|.$", "") +
                            "'" +
                            ",'ad_unit_id':" + "'" + adUnitId + "'" +
                            ",'callback_payload':" + callbackPayload.toString() +
                            "}";

                    sendCallback("rewardedvideofailed", functionArgs);
                }
            }
        }
        catch (JSONException e)
        {
            Consts.saveException(e);

            /**
             * jsonデータのparse失敗処理
             */
            CrashlyticsDLog.e(RewardedVideoAdUnit.TAG, e.toString(), e);

            final String functionArgs = "{" +
                    "'error_code':" + ERROR_CODE_JSON_FAILED_ON_LOAD +
                    ",'error_message':'Json parse failed on rewardedVideoLoad. Exception: " +
                    JSONObject.quote(e.toString()).replaceAll("^.|.$", "") +
                    "'" +
                    ",'ad_unit_id':" + "''" +
                    ",'callback_payload':" + "{}" +
                    "}";

            sendCallback("rewardedvideofailed", functionArgs);
        }
        CrashlyticsDLog.d(RewardedVideoAdUnit.TAG, "rewardedVideoLoad end");
    }

    /**
     * クライアントからビデオを再生する為
     * @param argsJson 再生するビデオ
     */
    @JavascriptInterface
    public void rewardedVideoStart(String argsJson)
    {
        CrashlyticsDLog.d(RewardedVideoAdUnit.TAG, "rewardedVideoStart start. argsStr" + argsJson);

        try
        {
            JSONObject jsonObj = new JSONObject(argsJson);

            final String adUnitId = jsonObj.getString(
                    Consts.isDebugable() ? AD_UNIT_ID_DEBUG_JSON_KEY : AD_UNIT_ID_RELEASE_JSON_KEY);
            final JSONObject callbackPayload = jsonObj.getJSONObject(CALLBACK_PAYLOAD_JSON_KEY);

            // An id never passed to rewardedVideoLoad, or whose unit failed to construct, gets the
            // 9991 failure instead of an attempt to show.
            if( rewardedVideoAdUnitsMap.containsKey(adUnitId) )
            {
                try
                {
                    CrashlyticsDLog.d(RewardedVideoAdUnit.TAG, "rewardedVideoStart rewardedVideoAdUnitsMap has key " + adUnitId);

                    RewardedVideoAdUnit rewardedVideoAdUnit = rewardedVideoAdUnitsMap.get(adUnitId);
                    // showAd also stores this payload in the unit, so its later completion or
                    // failure events echo this start call's payload rather than the one given at
                    // load.
                    rewardedVideoAdUnit.showAd(callbackPayload);
                }
                catch (Exception e)
                {
                    final String functionArgs = "{" +
                            "'error_code':" + ERROR_CODE_UNEXPECTED_ON_START +
                            ",'error_message':" + "'Unexpected exception while starting ad. " +
                            "Exception: " +
                            JSONObject.quote(e.toString()).replaceAll("^.|.$", "") +
                            "'" +
                            ",'ad_unit_id':" + "'" + adUnitId + "'" +
                            ",'callback_payload':" + callbackPayload.toString() +
                            "}";
                    sendCallback("rewardedvideofailed", functionArgs);
                }
            }
            else
            {
                final String functionArgs = "{" +
                        "'error_code':" + ERROR_CODE_DISPLAY_BEFORE_LOAD +
                        ",'error_message':" +
                        "'Trying to display ad before loading it. Please call window.rewardedVideoLoad()." +
                        "'" +
                        ",'ad_unit_id':" + "'" + adUnitId + "'" +
                        ",'callback_payload':" + callbackPayload.toString() +
                        "}";

                sendCallback("rewardedvideofailed", functionArgs);
            }
        }
        catch (JSONException e)
        {
            Consts.saveException(e);

            CrashlyticsDLog.e(RewardedVideoAdUnit.TAG, e.toString(), e);

            final String functionArgs = "{" +
                    "'error_code':" + ERROR_CODE_JSON_FAILED_ON_START +
                    ",'error_message':" + "'" +
                    "Json parse failed on rewardedVideoStart. Exception: " +
                    JSONObject.quote(e.toString()).replaceAll("^.|.$", "") +
                    "'" +
                    ",'ad_unit_id':" + "''" +
                    ",'callback_payload':" + "{}" +
                    "}";

            sendCallback("rewardedvideofailed", functionArgs);
        }

        CrashlyticsDLog.d(RewardedVideoAdUnit.TAG, "rewardedVideoStart end");
    }

    /**
     * クライアントからAdDebuggerを表示する為
     */
    @JavascriptInterface
    public void showMediationDebugger()
    {
        // Opens the AppLovin SDK's mediation debugger; nothing is reported back to the page.
        AppLovinSdk.getInstance(mContext).showMediationDebugger();
    }

    // ActivityからWebViewへイベントを送る為
    private void sendCallback(String functionName, String functionArgs)
    {
        CrashlyticsDLog.d(RewardedVideoAdUnit.TAG, "sendCallback start functionName: " + functionName + "; functionArgs: " + functionArgs);

        try
        {
            // The parsed object is discarded; parsing only checks that functionArgs is readable by
            // org.json, since it is pasted verbatim into the script.
            JSONObject jsonObj = new JSONObject(functionArgs);
        }
        catch (JSONException e)
        {
            CrashlyticsDLog.e(RewardedVideoAdUnit.TAG, "Json parse failed on sendCallback: " + e.toString(), e);

            // On a parse failure the caller's event is replaced by a fixed 9996 failure, so the
            // page never receives the unreadable arguments.
            functionName = "rewardedvideofailed";
            functionArgs = "{" +
                    "'error_code':" + ERROR_CODE_JSON_FAILED_ON_CALLBACK +
                    ",'error_message':" +
                    "'Json parse failed on sendCallback.'" +
                    ",'ad_unit_id':" + "''" +
                    ",'callback_payload':" + "{}" +
                    "}";
        }

        // For example, name "rewardedvideofailed" and args "{'error_code':9991,...}" give
        // "javascript:rewardedvideofailed({'error_code':9991,...})", which the WebView evaluates
        // as a call with an object literal.
        final String script = "javascript:"+functionName+"("+functionArgs+")";
        CrashlyticsDLog.d(RewardedVideoAdUnit.TAG, "sendCallback script:" + script);
        if (mActivity != null) {
            // JavascriptInterface methods are invoked off the UI thread, while WebView methods
            // must be called on it, so loadUrl is posted through the activity.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mWebview != null) {
                        mWebview.loadUrl(script);
                    }
                }
            });
        }

        CrashlyticsDLog.d(RewardedVideoAdUnit.TAG, "sendCallback end");
    }
}
