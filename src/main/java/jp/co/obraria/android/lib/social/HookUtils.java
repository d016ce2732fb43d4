package jp.co.obraria.android.lib.social;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Message;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.safedk.android.utils.Logger;

import java.net.URI;
import java.util.HashMap;
import java.util.List;

import jp.co.obraria.android.lib.cylibrary.log.ApplicationLogManager;
import jp.co.obraria.android.lib.cylibrary.log.DLog;
import jp.co.obraria.android.lib.cylibrary.notification.NotificationUtilities;
import jp.co.obraria.android.lib.cylibrary.tracker.TrackerWrapper;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * Utilities for hook.
 *
 */
public class HookUtils {

    /**
     * Hook application.
     *
     * @param activity Activity which calls this method.
     * @param url URL which webView tries to load.
     */
    static void hookApplication(FragmentActivity activity, String url) {
        DLog.d(Consts.TAG, "HookUtils#hookApplication() url = " + url);
        // getParams drops parameters with empty values, so each containsKey check below also means
        // the value is non-empty.
        HashMap<String, String> _data = getParams(url);
        DLog.d(Consts.TAG, "HookUtils#hookApplication() data = " + _data);

        if(_data.containsKey("func")) {
            String _func = _data.get("func");

            DLog.d(Consts.TAG, "HookUtils#hookApplication() func = " + _func);

            // The tracker is initialised before any branch sends its event.
            TrackerWrapper.init(activity);

            if(_func.equalsIgnoreCase("point")) {
                TrackerWrapper.sendEvent(Consts.GA_WEBVIEW_BUTTON_CATEGORY, Consts.GA_BUTTON_ACTION,
                        _data.get("inapp"), 1l);

                ApplicationLogManager.addLog(activity, Consts.TAG_IAB, url);
                // Requires the activity to be a MainActivity, because sendMessage casts it.
                sendMessage(activity, _data);
            } else if(_func.equalsIgnoreCase("mail")) {
                TrackerWrapper.sendEvent(Consts.GA_WEBVIEW_BUTTON_CATEGORY, Consts.GA_BUTTON_ACTION,
                        Consts.GA_MAIL_LABEL, 1l);
                Intent _intent = new Intent(Intent.ACTION_SEND);
                _intent.setType("text/plain");
                // FLAG_ACTIVITY_NEW_TASK is set on the send intent before it is started.
                _intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // Each address field carries one recipient: the whole parameter value becomes a
                // single array element.
                if(_data.containsKey("to")) {
                    _intent.putExtra(Intent.EXTRA_EMAIL, new String[]{_data.get(
                        "to").toString() });
                }

                if(_data.containsKey("cc")) {
                    _intent.putExtra(Intent.EXTRA_CC, new String[]{_data.get(
                        "cc").toString() });
                }

                if(_data.containsKey("bcc")) {
                    _intent.putExtra(Intent.EXTRA_BCC, new String[]{_data.get(
                        "bcc").toString() });
                }

                if(_data.containsKey("subject")) {
                    _intent.putExtra(Intent.EXTRA_SUBJECT, _data.get(
                        "subject").toString());
                }

                if(_data.containsKey("body")) {
                    _intent.putExtra(Intent.EXTRA_TEXT, _data.get("body")
                        .toString());
                }

                safedk_FragmentActivity_startActivity_d3edafe57f96ad3eaceffb43aee7b6ff(activity,_intent);
            } else if(_func.equalsIgnoreCase("browser")) {
                TrackerWrapper.sendEvent(Consts.GA_WEBVIEW_BUTTON_CATEGORY, Consts.GA_BUTTON_ACTION,
                        Consts.GA_BROWSER_LABEL, 1l);

                // Without a url parameter, only the tracking event is sent.
                if(_data.containsKey("url")) {
                    Intent _intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(_data.get("url").toString()));
                    safedk_FragmentActivity_startActivity_d3edafe57f96ad3eaceffb43aee7b6ff(activity,_intent);
                }
            } else if(_func.equalsIgnoreCase("copy")) {
                TrackerWrapper.sendEvent(Consts.GA_WEBVIEW_BUTTON_CATEGORY, Consts.GA_BUTTON_ACTION,
                        Consts.GA_COPY_LABEL, 1l);

                if(_data.containsKey("text")) {
                    ClipboardManager clipboard = (ClipboardManager)
                        activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setText(_data.get("text").toString());

                    // The copied text is also inserted into the toast's format string.
                    Toast.makeText(activity, activity.getString(R.string.lib_social_copied_to_clipboard, _data.get("text").toString()),
                        Toast.LENGTH_SHORT).show();
                }
            } else if(_func.equalsIgnoreCase("push")) {
                TrackerWrapper.sendEvent(Consts.GA_WEBVIEW_BUTTON_CATEGORY, Consts.GA_BUTTON_ACTION,
                        Consts.GA_PUSH_LABEL, 1l);

                NotificationUtilities.launchPerfActivity(activity);
            } else if(_func.equalsIgnoreCase("getlogs")) {
                // This branch sends no tracking event.
                Utilities.sendAppLog(activity);
            } else if(_func.equalsIgnoreCase("asyncInapp")) {
                Message m = new Message();
                m.obj = "asyncInapp";
            } else if(_func.equalsIgnoreCase("tapjoy")) {
                // Passes the whole parameter map, not just func, to the registered handlers.
                Consts.mMessageSender.notifyHandlers(activity, MessageSender.TAPJOY, _data);
            }
        }
    }

    /**
     * Get parameters from url.
     *
     * @param url URL which webView tries to load.
     * @return parameters hashmap.
     */
    private static HashMap<String, String> getParams(String url) {
        CrashlyticsDLog.d(Consts.TAG, "HookUtils#getParams start. url =" + url);

        // A malformed URL throws IllegalArgumentException here, and it is not caught in this
        // method.
        URI uri = URI.create(url);

        List<NameValuePair> _data =  URLEncodedUtils.parse(uri, "UTF-8");

        DLog.d(Consts.TAG, "HookUtils#getParams() data = " + _data);

        HashMap<String, String> _hmData = new HashMap<String, String>();

        for(int i = 0; i < _data.size(); i++){
            // The pair's text form is split at its first "=", so values containing "=" survive.
            // Example: "func=point" gives func→point. "x=" and a bare "flag" are dropped. A later
            // duplicate name overwrites an earlier one.
            String _s[] = _data.get(i).toString().split("=", 2);
            DLog.d(Consts.TAG, "HookUtils#getParams() data = " + _data.get(i).toString());

            if(_s.length == 2 && _s[1].length() > 0) {
                _hmData.put(_s[0], _s[1]);
                DLog.d(Consts.TAG, "HookUtils#getParams() data2 = " + _data.get(i).toString());
            }
        }

        return _hmData;
    }

    /**
     * Check if the intent can be handled with implicit intent.
     *
     * @param context context
     * @param intent intent to check
     * @return true if the intent can be handled.
     */
    public static boolean checkImplicitIntent(Context context, Intent intent) {
        PackageManager _packageManager = context.getPackageManager();
        List<ResolveInfo> _ResolveInfoList =
                _packageManager.queryIntentActivities(intent, 0);
        // True when at least one activity resolves the intent.
        if(_ResolveInfoList.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Send parameters to handler to let it process.
     *
     * @param activity activity instance.
     * @param data parameters.
     */
    private static void sendMessage(FragmentActivity activity, HashMap<String, String> data) {
        // Only obj is set, so the handler must recognise the message by its map payload. The cast
        // below requires a MainActivity.
        Message m = new Message();
        m.obj = data;
        ((MainActivity) activity).handler.sendMessage(m);
    }

    /**
     * Logs the call through the imported Logger, then starts the activity. A null intent is
     * ignored.
     */
    static public void safedk_FragmentActivity_startActivity_d3edafe57f96ad3eaceffb43aee7b6ff(FragmentActivity fragmentActivity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/FragmentActivity;->startActivity(Landroid/content/Intent;)V");
        if(intent == null) return;
        fragmentActivity.startActivity(intent);
    }
}
