/*
 * Shows the inquiry web page in a full-screen WebView, loading the test or production URL
 * according to Settings.DEBUG. JSBridgeTransition is exposed to page scripts as
 * "androidTransition". InquiryWebViewClient reports every finished load to showErrorIfHappened,
 * which on failure loads a local error page and also exposes the bridge as "android".
 * deleteActivity removes all cookies, flushes them and closes the screen.
 */
package jp.co.obraria.android.lib.social;

import android.graphics.Color;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import jp.co.obraria.android.lib.social.transition.JSBridgeTransition;
import jp.co.obraria.android.ls.round.Settings;

/**
 * Activity showing the inquiry page.
 */
public class InquiryActivity extends AppCompatActivity {

    private WebView mWebView;
    private WebSettings mWebSettings;
    private JSBridgeTransition mJSBridgeTransition;
    private CookieManager mCookieManager;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Called before super.onCreate and setContentView so the window draws behind the system
        // bars.
        EdgeToEdge.enable(this);

        super.onCreate(savedInstanceState);

        mCookieManager = CookieManager.getInstance();
        setContentView(R.layout.lib_social_activity_inquiry);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.lib_social_activity_inquiry), (v, windowInsets) -> {
            // Uses the system-gesture insets, which are at least as large as the bar insets.
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemGestures());
            v.setPadding(insets.left, insets.top, insets.right, insets.bottom);

            // Replaces the previous padding, so only top and bottom insets pad the root view and
            // the sides stay at zero.
            v.setPadding(0, insets.top, 0, insets.bottom);

            // Return CONSUMED if you don't want the window insets to keep being
            // passed down to descendant views.
            return WindowInsetsCompat.CONSUMED;
        });


        mWebView = findViewById(R.id.lib_social_webview_inquiry);
        // The client casts its argument, so it must be given this InquiryActivity.
        mWebView.setWebViewClient(new InquiryWebViewClient(this));
        
        mWebSettings = mWebView.getSettings();
        if(Settings.DEBUG) {
            // Remote inspection of page contents is switched on only in debug builds.
            WebView.setWebContentsDebuggingEnabled(true);
        }

        mWebView.setBackgroundColor(Color.TRANSPARENT);
        mWebSettings.setJavaScriptEnabled(true);
        mWebSettings.setUseWideViewPort(true);
        mWebSettings.setLoadWithOverviewMode(true);
        mWebSettings.setBuiltInZoomControls(false);
        mWebSettings.setDisplayZoomControls(false);
        mWebSettings.setTextZoom(100);
        mWebSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Both branches enable DOM storage; billing v2 also enables database storage.
        if(!Consts.isUseBillingV2()) {
            mWebSettings.setDomStorageEnabled(true);
        } else {
            mWebSettings.setDomStorageEnabled(true);
            mWebSettings.setDatabaseEnabled(true);
        }
        // This later call sets the final cache mode, so pages load with LOAD_DEFAULT.
        mWebSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        if(Consts.DOSE_USE_WEBVIEW_CACHE) {
            mWebSettings.setDomStorageEnabled(true);
            mWebView.getSettings().setAllowFileAccess(true);
            mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        }

        mJSBridgeTransition = new JSBridgeTransition(this, InquiryActivity.this);
        // The name "androidTransition" is what page scripts must use to reach the bridge.
        mWebView.addJavascriptInterface(mJSBridgeTransition, "androidTransition");

        if(Settings.DEBUG) {
            CrashlyticsDLog.d(Consts.TAG, "open test inquiry page.");
            mWebView.loadUrl(getString(R.string.test_inquiry_url));
        } else {
            CrashlyticsDLog.d(Consts.TAG, "open inquiry pege.");
            mWebView.loadUrl(getString(R.string.inquiry_url));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void deleteActivity() {
        CrashlyticsDLog.d(Consts.TAG, "start delete InquiryActivity.");
        // The null argument means no callback. flush then writes the removal to storage before the
        // activity finishes.
        mCookieManager.removeAllCookies(null);
        mCookieManager.flush();
        finish();
        CrashlyticsDLog.d(Consts.TAG, "finish delete InquiryActivity.");
    }

    public void showErrorIfHappened(boolean hasError)
    {
        if (hasError) {
            CrashlyticsDLog.d(Consts.TAG, "open error　html");
            String errorHtmlUrl = getString(R.string.error_html_url);
            // Registered before loadUrl so the error page can reach the bridge under the name
            // "android".
            mWebView.addJavascriptInterface(mJSBridgeTransition, "android");
            mWebView.loadUrl(errorHtmlUrl);
            CrashlyticsDLog.d(Consts.TAG, "open error　html");
        }
    }
}
