/*
 * Lets page script in a WebView report and read whether the tutorial has been cleared.
 * notifyTutorialClear hands the event to the hosting MainActivity on the UI thread, then stores
 * the flag through setTutorialClear. setTutorialClear maps the strings "YES" and "NO" to a boolean
 * in the private "app_setting" preferences. isTutorialClear maps that boolean back to one of the
 * two strings.
 */
package jp.co.obraria.android.lib.social.sendToSdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import jp.co.obraria.android.lib.cylibrary.log.DLog;
import jp.co.obraria.android.lib.social.Consts;
import jp.co.obraria.android.lib.social.MainActivity;
import jp.co.obraria.android.lib.social.Utilities;

public class JSBridgeSendToSdk {
	
	/*
	 * フィールド
	 */
	private MainActivity mActivity;
    private SharedPreferences mSPref;
    
    public final String JSBRIDGE_SDK_YES = "YES";
    
    public final String JSBRIDGE_SDK_NO = "NO";
	
	/*
	 * コンストラクタ
	 */
	public JSBridgeSendToSdk(Context context) {
		// The cast requires the context to be a MainActivity; any other Context throws
		// ClassCastException here.
		this.mActivity = (MainActivity)context;
        this.mSPref = context.getSharedPreferences("app_setting", Context.MODE_PRIVATE);
	}
	
	/*
	 * チュートリアルクリア通知
	 */
	@JavascriptInterface
	public void notifyTutorialClear() {
        // ネイティブメソッド呼び出し
        mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
		        mActivity.notifyTutorialClear();
			}
        });
	    // チュートリアルクリア保存
        setTutorialClear(JSBRIDGE_SDK_YES);
	}
	
	/*
	 * チュートリアルクリア保存
	 *   In：String（"YES" or "NO"）
	 */
	@JavascriptInterface
	public void setTutorialClear(String clear) {
		boolean clearBool;
		// Null or empty input leaves the stored flag unchanged.
		if (TextUtils.isEmpty(clear)) {
			return;
		}
		else {
			// Matching is case-sensitive, so "yes" falls through to the error branch and nothing
			// is saved.
			if (clear.equals(JSBRIDGE_SDK_YES)) {
				clearBool = true;
			}
			else if (clear.equals(JSBRIDGE_SDK_NO)) {
				clearBool = false;
			}
			else {
				DLog.e(Consts.TAG, Utilities.appendStrings("JSBridgeSendToSdk#setTutorialClear() Unsupported clear flag = ", clear));
				return;
			}
		}
		// 保存
        mSPref.edit().putBoolean("tutorial_clear_key", clearBool).commit();
	}
	
	/*
	 * チュートリアルクリア取得
	 *   Out：String（"YES" or "NO"）
	 */
	@JavascriptInterface
	public String isTutorialClear(){
        // The default of false means "NO" is returned until a "YES" has been saved.
        boolean isClear = mSPref.getBoolean("tutorial_clear_key", false);
        return (isClear ? JSBRIDGE_SDK_YES : JSBRIDGE_SDK_NO);
	}
}
