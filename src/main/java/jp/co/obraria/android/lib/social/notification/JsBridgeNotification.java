/*
 * Exposes notification controls to WebView JavaScript. Full-recovery notifications are set or
 * cleared through MessageSender.notifyHandlers using one message id, and the presence or absence
 * of the map tells the two apart. Local notifications are stored from a JSON string and then
 * handed to a one-time WorkManager job.
 */
package jp.co.obraria.android.lib.social.notification;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.HashMap;
import java.util.Map;

import jp.co.obraria.android.lib.cylibrary.log.DLog;
import jp.co.obraria.android.lib.social.AddedLocalNotification;
import jp.co.obraria.android.lib.social.AddedLocalNotificationWorker;
import jp.co.obraria.android.lib.social.Consts;
import jp.co.obraria.android.lib.social.CrashlyticsDLog;
import jp.co.obraria.android.lib.social.MessageSender;

public class JsBridgeNotification {

	static final String TAG = "JsBridgeNotification";
	/*
	 * 連携するチャンクデータのKey
	 */
	public static final String KEY_NOTIFICATION_TIME = "key_notification_key";

	private MessageSender mMessageSender;
	private Context mContext;

	public JsBridgeNotification(Context context, MessageSender messageSender) {
		DLog.d(Consts.TAG, "JsBridgeNotification#JsBridgeNotification() messageSender = " + messageSender);

		this.mMessageSender = messageSender;
		this.mContext = context;

	}

	/**
	 * 全回復プッシュ通知の設定
	 * 
	 * @param endTime
	 *            回復終了時間
	 */
	@JavascriptInterface
	public void setFullRecoveryNotification(String endTime) {
		Map<String, String> map = new HashMap<String, String>();
		// String.valueOf turns a null endTime into the four-letter text null rather than failing.
		map.put(KEY_NOTIFICATION_TIME, String.valueOf(endTime));
		// With a map this message sets the notification. The same id with a null map clears it.
		mMessageSender.notifyHandlers(mContext, MessageSender.FULL_RECOVERY_NOTIFICATION, map);
	}

	/**
	 * 全回復プッシュ通知の破棄
	 */
	@JavascriptInterface
	public void clearFullRecoveryNotification() {
		mMessageSender.notifyHandlers(mContext, MessageSender.FULL_RECOVERY_NOTIFICATION, null);
	}

	/**
	 * JavaScript上で個人通知を作成する。
	 */
	@JavascriptInterface
	public void jsiSetLocalNotification(String jsonStr) {
		CrashlyticsDLog.d(Consts.TAG,"JsBridgeNotification#jsiSetLocalNotification() jsonStr =" + jsonStr);
		// TextUtils.isEmpty covers null as well as the empty string, and either case returns
		// without saving or scheduling anything.
		if (TextUtils.isEmpty(jsonStr)){
			CrashlyticsDLog.d(Consts.TAG,"JsBridgeNotification#jsiSetLocalNotification(): jsonStr is empty.");
			return;
		}

		// The info is saved before the work is queued. Each call enqueues a new, separate one-time
		// request.
		AddedLocalNotification.saveNotificationInfo(mContext, jsonStr);
		WorkManager.getInstance(mContext).enqueue(OneTimeWorkRequest.from(AddedLocalNotificationWorker.class));
	}
}
