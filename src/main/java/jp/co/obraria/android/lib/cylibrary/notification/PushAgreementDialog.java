/*
 * Wraps WelteniaAgreementDialog to ask the user for push consent, and relays the library's dismiss
 * callback to the caller's DismissHooker. The owning Activity must forward onPause and onResume
 * while the dialog is in use, and showAgreement shows the dialog only when the library says it
 * should. isAgreeToTerm reads the stored consent from preferences and does not use the dialog.
 */
package jp.co.obraria.android.lib.cylibrary.notification;

import android.content.Context;
import android.content.SharedPreferences;

import com.weltenia.fcm.WelteniaAgreementDialog;
import com.weltenia.fcm.WelteniaDismissHooker;

/**
 * プッシュを送る許可を得るかを促すダイアログを表示する為のクラス.
 *
 */
public class PushAgreementDialog implements WelteniaDismissHooker {

    /** 内部的に利用するGencyライブラリの同意ダイアログクラス */
    private WelteniaAgreementDialog mDialog = null;

    /** ダイアログが閉じられた場合のアクションを定義するクラス */
    private DismissHooker mHandler = null;

    /** ダイアログが閉じられた場合のアクションを定義するクラスの定義 */
    public interface DismissHooker {
        /**
         * Called through this class's handleDismiss when the library dialog is dismissed.
         */
        void handleDismiss();
    }

    /**
     * このクラスはデフォルトコンストラクタを利用できないようにする。
     */
    @SuppressWarnings("unused")
    private PushAgreementDialog() {

    }

    /**
     * 標準コンストラクタ.
     * @param context Context
     * @param version ダイアログのバージョン。
     * @param url ダイアログに表示したいHTMLがあるURL
     * @param handler PushAgreementDialogを閉じる時のアクション
     */
    public PushAgreementDialog(
            final Context context,
            final int version,
            final String url,
            final DismissHooker handler) {

        // ライブラリのクラスを作成
        mDialog = new WelteniaAgreementDialog(context, version, url);

        // リスナの登録
        mDialog.setDismissHooker(this);

        // 自分のハンドラを格納
        mHandler = handler;
    }

    /**
     * ダイアログ表示時に必要なActivityのライフサイクルイベント#onPauseをハンドルするもの.
     */
    public void onPause() {
        // mDialog is set in the public constructor, so it is non-null for any instance created
        // that way.
        mDialog.onPause();
    }

    /**
     * ダイアログ表示時に必要なActivityのライフサイクルイベント#onResumeをハンドルするもの.
     */
    public void onResume() {
        mDialog.onResume();
    }

    /**
     * ダイアログの表示.
     * <p>
     * 表示する必要がなければ表示しない。
     * </p>
     * @return 表示した場合はtrue・しなかった場合はfalse。
     */
    public boolean showAgreement() {
        // 同意ダイアログは表示する・しないを判定した後、表示しないのであれば
        // 表示せず、表示するならば表示する。
        if (mDialog.shouldShow()) {
            // The dialog is shown only when shouldShow is true, and the return value lets the
            // caller tell whether it appeared.
            mDialog.showAgreement();
            return true;
        }
        return false;
    }

    /**
     * WelteniaDismissHookerインターフェースの実装
     *
     */
    @Override
    public void handleDismiss() {
        // The constructor stores handler without a null check, so a non-null DismissHooker must be
        // supplied.
        mHandler.handleDismiss();
    }

    /**
     * 通知の受信に同意しているかを返す.
     * @param context このメソッドが呼び出されたContext
     * @return true : 同意済み false : 未同意
     */
    public boolean isAgreeToTerm(Context context) {
        // 同意済であれば利用可能
        SharedPreferences uaPreferences =
                context.getSharedPreferences("lib_fcm",
                Context.MODE_PRIVATE);
        // This is the same key that NotificationUtilities writes as PREF_KEY_FCM_PERMISSION; an
        // absent value reads as false, meaning not agreed.
        return uaPreferences.getBoolean("lib_fcm_willSendNotification", false);
    }
}
