/*
 * Records whether the main-frame load of InquiryActivity's WebView failed and passes that flag to
 * showErrorIfHappened after every page finishes. mFailedUrl keeps the flag set when the failed URL
 * itself starts again.
 */
package jp.co.obraria.android.lib.social;

import android.app.Activity;
import android.graphics.Bitmap;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebViewClient to manage loading.
 *
 */
public class InquiryWebViewClient extends WebViewClient {

    InquiryActivity mActivity;
    boolean mHasError;
    String mFailedUrl;

    /**
     * Constructor.
     *
     * @param activity activity that creates this object.
     */
    public InquiryWebViewClient(Activity activity) {
        mActivity = (InquiryActivity) activity;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Any other URL starting, including the error page, clears the flag.
        if(url.equals(mFailedUrl)) {
            mFailedUrl = null;
        } else {
            mHasError = false;
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Errors on images, scripts and other subresources are ignored.
        if (!request.isForMainFrame()) {
            return;
        }
        mHasError = true;
        mFailedUrl = request.getUrl().toString();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // After a failure the activity loads its error page. That load starts with a different URL
        // and so resets the flag, and the error page is not shown again on its own finish.
        mActivity.showErrorIfHappened(mHasError);
    }

}
