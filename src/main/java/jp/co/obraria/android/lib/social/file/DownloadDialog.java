/*
 * Shows a dialog without a title whose layout holds a download panel and an error panel, and
 * switches between them by toggling their visibility. The message text is given at construction
 * and placed into the layout in onCreate.
 */
package jp.co.obraria.android.lib.social.file;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import jp.co.obraria.android.lib.social.R;

/**
 * ダウンロード中の表示（メッセージ、プログレス、キャンセルボタン）と、
 * 失敗時の表示（エラーメッセージ、OK・リトライボタン）を切り替えるダイアログ。
 * ボタンの処理はDialogManagerが設定する。
 */
public class DownloadDialog extends Dialog {

    private String mMessage;

    public DownloadDialog(Context context, String message) {
        super(context);
        mMessage = message;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window feature requests once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog);
        ((TextView) findViewById(R.id.messageView1)).setText(mMessage);
    }

    /**
     * ダウンロード失敗時の表示に切り替える。
     */
    public void changeToErrorLayout() {
        // Relies on the views loaded in onCreate, so call it only after the dialog has been
        // created, for example by show().
        findViewById(R.id.downloadDialog).setVisibility(View.GONE);
        findViewById(R.id.errorDialog).setVisibility(View.VISIBLE);
    }

    /**
     * ダウンロード中の表示に切り替える。
     */
    public void changeToDownloadLayout() {
        findViewById(R.id.errorDialog).setVisibility(View.GONE);
        findViewById(R.id.downloadDialog).setVisibility(View.VISIBLE);
    }
}
