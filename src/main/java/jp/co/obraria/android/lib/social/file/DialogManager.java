/*
 * Drives a non-dismissable download dialog and the AsyncDownloadTask behind it, ending by loading
 * one of two URLs into the WebView. startDownloadDialog must run first, because it creates the
 * dialog and task that the other methods use. The Cancel button cancels the running task, whose
 * onCancelled loads the error URL. OK loads the error URL directly. Retry switches back to the
 * download layout and starts a new task with the same URL and hash.
 */
package jp.co.obraria.android.lib.social.file;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;

import jp.co.obraria.android.lib.social.R;

public class DialogManager implements View.OnClickListener {
    private Context context;
    private WebView webView;
    private DownloadDialog downloadDialog;
    private AsyncDownloadTask downloadTask;
    private String downloadMessage;
    private String zipUrl;
    // ダウンロード成功時に利用するurl
    private String succeededUrl;
    // ダウンロード失敗時に利用するurl
    private String errorUrl;

    private String hashNum;

    public DialogManager(Context context, WebView webView, String downloadMessage, String zipUrl, String succeededUrl, String errorUrl, String hashNum) {
        this.context = context;
        this.webView = webView;
        this.downloadMessage = downloadMessage;
        this.zipUrl = zipUrl;
        this.succeededUrl = succeededUrl;
        this.errorUrl = errorUrl;
        this.hashNum = hashNum;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.buttonCnacel) {
            // cancel(true) also interrupts the task thread. The result then arrives through the
            // task's onCancelled.
            downloadTask.cancel(true);
        } else if (view.getId() == R.id.buttonOK) {
            setResult(false);
        } else if (view.getId() == R.id.buttonRetry) {
            retryDownload();
        }
    }

    /**
     * 新しくダウンロドする場合には、表示されるダイアログを作成する
     */
    private void makeNewDialog() {
        // Dismisses any earlier dialog so only one is on screen.
        if (downloadDialog != null) {
            downloadDialog.dismiss();
        }
        downloadDialog = new DownloadDialog(context, downloadMessage);
        downloadDialog.setCanceledOnTouchOutside(false);
        downloadDialog.setCancelable(false);
        downloadDialog.show();
        downloadDialog.findViewById(R.id.buttonCnacel).setOnClickListener(this);
        downloadDialog.findViewById(R.id.buttonOK).setOnClickListener(this);
        downloadDialog.findViewById(R.id.buttonRetry).setOnClickListener(this);
    }

    /**
     * zipのダウンロードディレクト開始する
     */
    public void startDownloadDialog() {
        makeNewDialog();
        downloadTask = new AsyncDownloadTask(this.context, this);
        // The order matches doInBackground: params[0] is the URL and params[1] is the hash.
        downloadTask.execute(zipUrl, hashNum);
    }

    /**
     * 異常時時に表示を切り替える
     */
    public void showErrorDialog() {
        downloadDialog.changeToErrorLayout();
    }

    /**
     * WebViewにresultの値に応じたURLを渡す
     *
     * @param result
     */
    public void setResult(Boolean result) {
        String url;
        // Unboxing means a null result would throw NullPointerException.
        if (result == true) {
            url = this.succeededUrl;
        } else {
            url = this.errorUrl;
        }
        // Requires a dialog from startDownloadDialog. The dialog is closed before the page
        // navigates away.
        downloadDialog.dismiss();
        webView.loadUrl(url);
    }


    /**
     * retry時の個所で利用
     */
    public void retryDownload() {
        downloadDialog.changeToDownloadLayout();
        // An AsyncTask can execute only once, so each retry needs a new instance.
        downloadTask = new AsyncDownloadTask(this.context, this);
        downloadTask.execute(zipUrl, hashNum);
    }
}
