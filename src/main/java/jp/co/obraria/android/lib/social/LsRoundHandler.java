/*
 * Starts a one-time identity generation when the ad-creation message arrives. It builds a content
 * descriptor from locale, platform and content codes derived from the app's package name. It
 * passes that descriptor to Generator with an encoder keyed from Consts, and registers itself as
 * the callback. The LsidHandler callbacks show a blocking spinner at start, then dismiss it and
 * notify the listener at the end.
 */
package jp.co.obraria.android.lib.social;

import android.app.ProgressDialog;
import android.content.Context;

import java.util.Map;

import jp.co.obraria.android.ls.round.Content;
import jp.co.obraria.android.ls.round.id.Encoder;
import jp.co.obraria.android.ls.round.id.Generator;
import jp.co.obraria.android.ls.round.id.LsidHandler;

public class LsRoundHandler implements MessageHandler, LsidHandler {

    /**
     * Never cleared in this class, so each instance starts generation at most once.
     */
    private boolean duplicateGuard = false; /* 生成ユーザ再送防止フラグ */
    private LsGenerateListener mListener = null;
    public interface LsGenerateListener {
        void onFinishGenerate();
    }

    private ProgressDialog mProgressDialog;

    public LsRoundHandler(LsGenerateListener listener) {
        mListener = listener;
    }

    @SuppressWarnings("deprecation")
	@Override
    public void handleMessage(Context context, int what, Map<String, String> data) {
        if(what == MessageSender.AD_ON_CREATE){
            if(duplicateGuard){
                return;
            }
            // Set before generation starts, so a repeated AD_ON_CREATE that arrives while
            // generation is running is also dropped.
            duplicateGuard = true;

            Encoder secret = new Encoder(Consts.getSecretKeyForLsRound());
            Content content = new Content(getLocaleCode(context), getPlatformCode(context), getContentCode(context));

            Generator.generate(context, secret, content, this);
        }
    }

    /******************
     *
     * LsidHandler
     *
     *****************/
    /**
     *
     * ユーザ生成開始時の処理
     *
     */
    @Override
    public void onStartGenerateIdentify(Context context) {
        mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setTitle(context.getString(R.string.lib_social_ls_round_dialog_title));
        mProgressDialog.setMessage(context.getString(R.string.lib_social_ls_round_dialog_messsage));
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Not cancelable, so the spinner stays up until onEndGenerateIdentify dismisses it.
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    /*******
     * @brief ユーザ生成終了時の処理
     * @param result  成否
     * @return void
     */
    @Override
    public void onEndGenerateIdentify(int result) {
        // Null if generation ends without onStartGenerateIdentify having run.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }

        // result is not inspected, so the listener fires on failure as well as on success.
        if (mListener != null) {
            mListener.onFinishGenerate();
        }
    }


    /**
     * アプリのパッケージ名から、コンテンツコードを返す
     * @param context
     * @return content code
     */
    private String getContentCode(Context context){
        String contentCode;
        // split takes a regular expression, so the dot matches any character and everything from
        // such a match onward is dropped. For example, a.b.abc.test becomes a.b.abc.
        String contentPackage = context.getPackageName().split(".test")[0];

        //パッケージ名 .en対応のため、ここでハンドリング
        contentCode = contentPackage.substring(contentPackage.length() - 3,contentPackage.length());

        // For a trailing .en the code comes from the three characters before it, so x.y.abc.en
        // gives abc. This branch needs at least six characters, or substring throws.
        if(contentCode.equals(".en")){
            contentCode = contentPackage.substring(contentPackage.length() - 6,contentPackage.length() - 3);
        }

        if(contentCode.equals("ooq")){
            contentCode = "oqs";
        }

        return contentCode;
    }


    /**
     * アプリのパッケージ名から、ロケールコードを返す
     * @param context
     * @return locale code
     */
    private String getLocaleCode(Context context){
        String contentPackage = context.getPackageName().split(".test")[0];

        //.jpがない場合は、.en周りのやつ
        if(contentPackage.substring(contentPackage.length() - 3,contentPackage.length()).equals(".en")){
            return "us"; //.en
        } else {
            return "jp"; //.jp and その他
        }
    }

    /**
     * アプリのパッケージ名から、プラットフォームコードを返す
     * @param context
     * @return platform code
     */
    private String getPlatformCode(Context context){
        String contentPackage = context.getPackageName().split(".test")[0];

        // Needs at least six characters, or substring throws. For example, x.y.abcamazon gives amz
        // and x.y.abc.en gives gl.
        if(contentPackage.substring(contentPackage.length() - 6,contentPackage.length()).equals("amazon")){
            return "amz"; //amazon
        } else {
            return "gl"; //google and その他
        }
    }

}
