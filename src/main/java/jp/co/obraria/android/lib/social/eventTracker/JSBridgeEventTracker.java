/*
 * Receives tracking requests from page JavaScript in a WebView as a JSON string and forwards them
 * on two paths: a non-empty "adjust_token" goes through the shared message sender to the
 * activity's handlers, and a non-empty "event_code" goes to TrackerWrapper. The constructor casts
 * the context to MainActivity, so it must be built with that activity. Malformed JSON or a missing
 * key is recorded and logged instead of being thrown back to the page.
 */
package jp.co.obraria.android.lib.social.eventTracker;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

import jp.co.obraria.android.lib.cylibrary.tracker.TrackerWrapper;
import jp.co.obraria.android.lib.social.Consts;
import jp.co.obraria.android.lib.social.CrashlyticsDLog;
import jp.co.obraria.android.lib.social.MainActivity;
import jp.co.obraria.android.lib.social.MessageSender;

import org.json.JSONException;
import org.json.JSONObject;

public class JSBridgeEventTracker {
    private static final String TAG = "JSBridgeEventTracker";
    private static final String EVENT_CODE_KEY = "event_code";
    private static final String ADJUST_TOKEN_KEY = "adjust_token";

    private MessageSender mMessageSender;
    private Context mContext;
    private WebView mWebview;
    private MainActivity mActivity;

    public JSBridgeEventTracker(Context context, WebView webView) {
        mContext = context;
        mWebview = webView;
        // The cast throws ClassCastException if the context is not a MainActivity.
        mActivity = (MainActivity) mContext;
    }

    /**
     * Exposed to the page's script. WebView invokes such methods on a background thread, not the
     * UI thread.
     */
    @JavascriptInterface
    public void sendEventTracker(String argsStr) {
        CrashlyticsDLog.d(TAG, "sendEventTracker start. argsStr: " + argsStr);
        JSONObject json;
        try {
            json = new JSONObject(argsStr);
            // getString throws JSONException when a key is absent, so both keys must be present
            // even if one is empty; {"event_code":"x"} alone sends nothing.
            String eventCode = json.getString(EVENT_CODE_KEY);
            String adjustToken = json.getString(ADJUST_TOKEN_KEY);

            // With both values empty it returns early, and the "end" log line is skipped.
            if (eventCode.isEmpty() && adjustToken.isEmpty()) {
                return;
            }

            if (!adjustToken.isEmpty()) {
                Map<String, String> map = new HashMap<>();
                map.put(ADJUST_TOKEN_KEY, adjustToken);
                CrashlyticsDLog.d(TAG, "sendEventTracker send to adjust:" + argsStr);
                Consts.getMessageSender().notifyHandlers(mActivity, MessageSender.SEND_EVENT_TRACKER, map);
            }

            if (!eventCode.isEmpty()) {
                CrashlyticsDLog.d(TAG, "sendEventTracker send to firebase:" + argsStr);
                // Sends the event with no extra parameters and a count of 1.
                TrackerWrapper.sendEvent(eventCode, null, null, 1L);
            }

        } catch (JSONException e) {
            Consts.saveException(e);
            CrashlyticsDLog.e(TAG, e.toString(), e);
        }
        CrashlyticsDLog.d(TAG, "sendEventTracker end");
    }
}
