/*
 * Asks about push notifications once per agreement version. The caller checks shouldShow, then
 * calls showAgreement, and forwards the Activity's onPause and onResume to the WebView. The answer
 * is written to preferences before the dialog closes, and the optional hooker hears of the close
 * afterwards.
 */
package com.weltenia.fcm;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The push agreement dialog: the agreement page of the given url in a WebView, with agree and
 * decline buttons. Either answer stores the dialog version in "lib_fcm", so the dialog is shown
 * again only for a newer version, and sets whether notifications are sent.
 */
public class WelteniaAgreementDialog {
    private static final String PREF_FILE_NAME = "lib_fcm";
    private static final String PREF_KEY_AGREEMENT_VERSION = "lib_fcm_agreement_version";
    private static final String PREF_KEY_WILL_SEND_NOTIFICATION = "lib_fcm_willSendNotification";

    private final Context mContext;
    private final int mVersion;
    private final String mUrl;
    private WelteniaDismissHooker mDismissHooker = null;
    private Dialog mDialog = null;
    private WebView mWebView = null;

    public WelteniaAgreementDialog(Context context, int version, String url) {
        mContext = context;
        mVersion = version;
        mUrl = url;
    }

    public void setDismissHooker(WelteniaDismissHooker dismissHooker) {
        mDismissHooker = dismissHooker;
    }

    /**
     * @return true while the agreed version is older than this dialog's version
     */
    public boolean shouldShow() {
        // The default 0 means a device that never answered sees any version of 1 or more; a stored
        // 2 with mVersion 3 gives 2 < 3, so the dialog shows again, while a stored 3 does not.
        return mContext.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE).getInt(PREF_KEY_AGREEMENT_VERSION, 0) < mVersion;
    }

    public void showAgreement() {
        mDialog = new Dialog(mContext);
        mDialog.setTitle(R.string.LIB_FCM_DIALOG_TITLE);
        mDialog.setContentView(R.layout.lib_fcm_agreement_dialog);
        // Not cancelable, so back or an outside tap cannot close it without an answer being
        // stored.
        mDialog.setCancelable(false);

        final View progress = mDialog.findViewById(R.id.lib_fcm_agreement_progress);
        mWebView = (WebView) mDialog.findViewById(R.id.lib_fcm_agreement_webview_agreement);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                progress.setVisibility(View.GONE);
            }
        });
        // Loading starts before show; onPageFinished hides the progress view whenever the page
        // completes.
        mWebView.loadUrl(mUrl);

        mDialog.findViewById(R.id.lib_fcm_agreement_agree_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answer(true);
            }
        });
        mDialog.findViewById(R.id.lib_fcm_agreement_decline_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answer(false);
            }
        });
        // This runs after answer has committed the preferences, so a hooker that reads them sees
        // the new answer.
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (mDismissHooker != null) {
                    mDismissHooker.handleDismiss();
                }
            }
        });
        mDialog.show();
    }

    /**
     * Both forward to the WebView and do nothing before showAgreement has created it.
     */
    public void onPause() {
        if (mWebView != null) {
            mWebView.onPause();
        }
    }

    public void onResume() {
        if (mWebView != null) {
            mWebView.onResume();
        }
    }

    private void answer(boolean agreed) {
        // commit writes synchronously, so both values are stored before dismiss runs the hooker.
        mContext.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE).edit()
                .putInt(PREF_KEY_AGREEMENT_VERSION, mVersion)
                .putBoolean(PREF_KEY_WILL_SEND_NOTIFICATION, agreed)
                .commit();
        mDialog.dismiss();
    }
}
