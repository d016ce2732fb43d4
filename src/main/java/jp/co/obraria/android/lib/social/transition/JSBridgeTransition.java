/*
 * Gives page script in a WebView two calls that each end the InquiryActivity passed in at
 * construction, logging a start line before and an end line after. backToAppliTop and openInitLink
 * differ only in their log text.
 */
package jp.co.obraria.android.lib.social.transition;

import android.content.Context;
import android.webkit.JavascriptInterface;

import jp.co.obraria.android.lib.social.Consts;
import jp.co.obraria.android.lib.social.CrashlyticsDLog;
import jp.co.obraria.android.lib.social.InquiryActivity;

public class JSBridgeTransition {

		private Context mContext;
		private InquiryActivity mInquiryActivity;

		/**
		 * Both references are stored as given; the bridge methods call deleteActivity directly on
		 * the bridge thread without posting to the UI thread.
		 */
		public JSBridgeTransition(Context context, InquiryActivity inquiryActivity) {
			this.mContext = context;
			this.mInquiryActivity = inquiryActivity;
		}

		/**
		   * アプリトップに戻る
		   */
		@JavascriptInterface
		public void backToAppliTop() {

			CrashlyticsDLog.d(Consts.TAG, "backToAppliTop start.");
			//inquiryActivityのactivity削除
			mInquiryActivity.deleteActivity();
			CrashlyticsDLog.d(Consts.TAG, "backToAppliTop end.");
		}

		/**
		   * 初期リンクを開く（inquiryActivityを閉じる）
		   */
		@JavascriptInterface
		public void openInitLink() {

			CrashlyticsDLog.d(Consts.TAG, "openInitLink start.");
			//inquiryActivityのactivity削除
			mInquiryActivity.deleteActivity();
			CrashlyticsDLog.d(Consts.TAG, "openInitLink end.");

		}

}
