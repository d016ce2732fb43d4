/*
 * Exposes methods that page JavaScript in a WebView can call to enable or disable the global menu
 * buttons listed in Consts.mGLOBALMenuModelArray, and to hide, show or restyle the menu through
 * MainActivity. Bridge methods run on a WebView background thread, so each one re-posts its work
 * to the activity's UI thread before touching views. The per-button call reports its outcome to
 * the page by loading javascript:Error(...) or javascript:Success() URLs through wrapLoadUrl.
 */
package jp.co.obraria.android.lib.social.globalmenu;

import android.app.Activity;
import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.obraria.android.lib.social.Consts;
import jp.co.obraria.android.lib.social.MainActivity;

public class JSBridgeGlobalMenu {
    private MainActivity mActivity;
    private WebView mWebview;

    private Context mContext;

    /**
     * The context must be a MainActivity, because the cast throws otherwise.
     */
    public JSBridgeGlobalMenu(Context context, WebView webView) {
        mContext = context;
        mActivity = (MainActivity) context;
        mWebview = webView;
    }

    @JavascriptInterface
    public void changeAllButtonsStatus(final String isEnabledString) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boolean isEnabled = true;
                // Only the exact string "false" disables the buttons; null, "FALSE" or any other
                // text enables them all.
                if (isEnabledString != null && isEnabledString.equals("false")) {
                    isEnabled = false;
                }
                for (GlobalMenuModel model : Consts.mGLOBALMenuModelArray)
                    mActivity.findViewById(model.getResourceId()).setEnabled(isEnabled); // ボタンの活性／非活性を制御する
            }
        });
    }

    @JavascriptInterface
    public void changeEachButtonsStatus(final String isEnabledArrayString) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isEnabledArrayString == null) {
                    wrapLoadUrl("javascript:Error('{code:0,message:NullParameter}')");
                    return;
                }
                // The anchored pattern accepts only digits separated by single commas, so "",
                // "1,", " 1" or "a" are rejected with code 1 before any button changes.
                final Pattern pattern = Pattern.compile("^[0-9]+(,[0-9]+)*$");
                Matcher matcher = pattern.matcher(isEnabledArrayString);
                boolean result = matcher.find();
                if (!result) {
                    wrapLoadUrl("javascript:Error('{code:1,message:InvalidParameter}')");
                    return;
                }

                List<String> enabledArray = new ArrayList<String>(Arrays.asList(isEnabledArrayString.split(",", 0)));
                // A button is enabled only if its array index appears in the list. For "0,2" with
                // four buttons, 0 and 2 are enabled and 1 and 3 disabled. Matching compares
                // strings, so "02" does not select index 2, and indices past the array end are
                // ignored.
                for (int index = 0; index < Consts.mGLOBALMenuModelArray.length; index++) {
                    boolean isEnabled = enabledArray.indexOf(String.valueOf(index)) == -1 ? false : true;
                    mActivity.findViewById(Consts.mGLOBALMenuModelArray[index].getResourceId()).setEnabled(isEnabled); // ボタンの活性／非活性を制御する
                }
                wrapLoadUrl("javascript:Success()");
            }
        });
    }

    /**
     * When called on the UI thread, runOnUiThread runs the Runnable at once, so the result URL is
     * loaded before the enclosing run returns.
     */
    private void wrapLoadUrl(final String url) {
        if (mContext != null)
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (url != null && mWebview != null) mWebview.loadUrl(url);
                }
            });
    }

    @JavascriptInterface
    public void hideGlobalMenu() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActivity.hideGlobalMenu();
            }
        });
    }

    @JavascriptInterface
    public void appearGlobalMenu() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActivity.appearGlobalMenu();
            }
        });
    }

    @JavascriptInterface
    public void changeGlobalMenuImage(final String characterInfoArgs) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActivity.changeGlobalMenuImage(characterInfoArgs);
            }
        });
    }

}
