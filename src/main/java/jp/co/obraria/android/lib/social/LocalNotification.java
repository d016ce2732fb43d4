/*
 * Schedules local notifications with AlarmManager from a JSON config and keeps its state in the
 * private SharedPreferences file "LocalNotification". getLocalNotificationInfo fetches the config
 * through JsonUtils and stores it; registerLoaclNotification takes the config passed in, the
 * stored one or a bundled default, and sets one alarm per "login" entry, using the entry's index
 * as request code and skipping indexes on the notified list. The stored alarm count bounds
 * cancelAllLocalNotification, which cancels codes 0 to count-1 and then resets the count and the
 * notified list. Alarms fire CustomAlarmReceiver with KEY_ACTION and the code and message as
 * extras.
 */
package jp.co.obraria.android.lib.social;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.co.obraria.android.lib.cylibrary.http.AsyncHttpResponseHandler;
import jp.co.obraria.android.lib.cylibrary.log.DLog;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalNotification {

	// constants
	static final String TAG = "localNotification";

	/**
	 * Preference key for the user's consent flag.
	 */
	static final String AGREEMENT_PUSH_DIALOG = "agreementPushDialog";
	
	/**
	 * Preference key for the stored notification config JSON.
	 */
	static final String NOTIFICATION_INFO = "notificationInfo";
	
	/**
	 * Intent extra carrying the entry index, which is also the PendingIntent request code.
	 */
	public static String KEY_REQUEST_CODE = "RequestCode";
	
	public static String KEY_PUSH_MESSAGE = "PushMessage";
	
	/**
	 * Register and cancel must build intents with this same action, or PendingIntent lookups will
	 * not match.
	 */
	public static String KEY_ACTION = "LocalNotification";
	
	/**
	 * Preference key for the notified request codes, stored as a Gson JSON array.
	 */
	static final String NOTIFIED_REQUEST_CODE_LIST = "notifiedRequestCodeList";
	
	/**
	 * Only a repeatFlg equal to 1 makes a repeating alarm; any other value gives a one-shot alarm.
	 */
	static final int REPEAT_REGISTER_YES = 1;
	
	static final int REPEAT_REGISTER_NO = 0;

	/**
	 * Preference key for the cancel bound saved by saveRegisteredAlarmCount.
	 */
	static final String REGISTERED_ALARM_COUNT = "registeredAlarmCount";

	// Local notification channel id
	private static String localNotificationChannelId = "";

	// preference file name
	static final String PREFERENCES_FILE_NAME = "LocalNotification";

	private static boolean isAgreeToTerm = false;

	/**
	 * apply() writes asynchronously, so a read straight after may race with a separate process.
	 */
	public static void setAgreeToTerm(Context context, boolean isAgree) {

		DLog.d(Consts.TAG, "localNotification#setAgreeToTerm() context = " + context + " isAgree = " + isAgree);

		SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE).edit();
		editor.putBoolean(AGREEMENT_PUSH_DIALOG, isAgree);
		editor.apply();
	}

	/**
	 * Returns false until setAgreeToTerm has stored a value.
	 */
	public static boolean getAgreeToTerm(Context context) {

		DLog.d(Consts.TAG, "localNotification#getAgreeToTerm() context = " + context);

		return context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE).getBoolean(AGREEMENT_PUSH_DIALOG, false);
	}

	/**
	 * Returns without scheduling when context is null or notifications are disabled for the app.
	 * Expects {"login":[{"pushTime":seconds,"pushMessage":text,"repeatFlg":int}]}. Example: entry
	 * index 2 with pushTime 3600 and repeatFlg 1 first fires one hour from now, then every
	 * 3,600,000 ms, under request code 2. A JSONException stops the loop, and alarms set for
	 * earlier entries stay scheduled.
	 */
	public static void registerLoaclNotification(Context context, String jsonStr) {

		DLog.d(Consts.TAG, "localNotification#registerLoaclNotification() context = " + context + " localNotificationJson = " + jsonStr);

		if (context == null) {
			DLog.d(Consts.TAG, "localNotification#registerLoaclNotification() context is null");
			return;
		}

		if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
			DLog.d(Consts.TAG, "localNotification#onReceive() Permission to notify PUSH is denied.");
			return;
		}
		
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		
		if (alarmManager !=  null) {
			
			// A null or empty argument falls back to the stored config, or to the bundled default
			// string when nothing is stored.
			if (TextUtils.isEmpty(jsonStr)) {
				jsonStr = getNotificationInfo(context);
			}
			
			DLog.d(Consts.TAG, "localNotification#registerLoaclNotification() jsonStr = " + jsonStr);
			try {
				JSONObject jsonObj = new JSONObject(jsonStr);

				JSONArray jsonArray = jsonObj.getJSONArray("login");

				for (int i = 0; i < jsonArray.length(); i++) {

					JSONObject subjectsItem = jsonArray.getJSONObject(i);

					int pushTime = subjectsItem.getInt("pushTime");

					String pushMessage = subjectsItem.getString("pushMessage");

					int repeatFlg = subjectsItem.getInt("repeatFlg");

					DLog.d(Consts.TAG, "localNotification#registerLoaclNotification() pushTime = " + pushTime + " pushMessage = " + pushMessage + " repeatFlg = " + repeatFlg);

					// Entries with pushTime of zero or less, or an empty message, are skipped, yet
					// they still use up their index as a request code.
					if (pushTime > 0 && !TextUtils.isEmpty(pushMessage)) {

						boolean shouldRegist = true;
						
						// Gson reads numbers in a raw List as Double, hence the cast before
						// comparing with the index.
						List notifiedRequestCodeList = getNotifiedRequestCodeList(context);

						for (int k = 0; k < notifiedRequestCodeList.size(); k++) {
							if (i == ((Double)notifiedRequestCodeList.get(k)).intValue()) {
								DLog.d(Consts.TAG, "localNotification#registerLoaclNotification() Notified request code. k = " + k);
								shouldRegist = false;
								break;
							}
						}
						
						if (shouldRegist) {
							Calendar calendar = Calendar.getInstance();
							calendar.setTimeInMillis(System.currentTimeMillis());
							// pushTime counts seconds from now, not a time of day.
							calendar.add(Calendar.SECOND, pushTime);

							Intent intent = new Intent(context.getApplicationContext(), CustomAlarmReceiver.class);
							intent.setAction(KEY_ACTION);
							intent.putExtra(KEY_REQUEST_CODE, i);
							intent.putExtra(KEY_PUSH_MESSAGE, pushMessage);

							// FLAG_NO_CREATE returns null when no matching PendingIntent exists.
							// Matching ignores extras, so an existing alarm for this index is kept
							// even if its message has changed.
							PendingIntent pending = PendingIntent.getBroadcast(context.getApplicationContext(), i, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);

							if (pending == null) {
								pending = PendingIntent.getBroadcast(context.getApplicationContext(), i, intent, PendingIntent.FLAG_IMMUTABLE);
								if (repeatFlg == REPEAT_REGISTER_YES) {
									// 1000L makes the product a long; with int math, a pushTime of
									// 3,000,000 s would overflow to a negative interval.
									alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), 1000L * pushTime, pending);
								} else {
									alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pending);
								}

								// The count reaches past the highest request code set so far, since
								// skipped entries leave gaps. cancelAllLocalNotification uses it as
								// the bound of request codes to cancel.
								saveRegisteredAlarmCount(context, Math.max(getRegisteredAlarmCount(context), i + 1));
							} else {
								DLog.d(Consts.TAG, "localNotification#registerLoaclNotification() Skip since it is already registered. requestCode = " + i);
							}
						} else {
							DLog.d(Consts.TAG, "localNotification#registerLoaclNotification() Skip alarm registration. requestCode = " + i);
						}

					} else {
						DLog.d(Consts.TAG, "localNotification#registerLoaclNotification() Skipping due to insufficient parameters. requestCode = " + i);
					}
				}
			} catch (JSONException e) {

				Consts.saveException(e);
			}
		}
	}
	
	/**
	 * Uses the stored count as the loop bound, read from preferences again on each pass. With the
	 * default of 0, nothing is cancelled, though the reset steps below still run.
	 */
	public static void cancelAllLocalNotification(Context context) {

		DLog.d(Consts.TAG, "localNotification#cancelAllLocalNotification() context = " + context);

		if (context == null) {
			return;
		}

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		if (alarmManager != null) {

			// Release all previous local notifications
			for (int i = 0; i < getRegisteredAlarmCount(context); i++) {

				Intent intent = new Intent(context.getApplicationContext(), CustomAlarmReceiver.class);
				intent.setAction(KEY_ACTION);
				// Without FLAG_NO_CREATE this returns the existing PendingIntent or a new one. Its
				// intent matches the registered one by component, action and request code, so
				// cancelling it also removes the alarm.
				PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), i, intent, PendingIntent.FLAG_IMMUTABLE);
				if (pendingIntent != null) {
					pendingIntent.cancel();
					alarmManager.cancel(pendingIntent);
					DLog.d(Consts.TAG, "localNotification#cancelAllLocalNotification() Successful release of local notification. i = " + i);
				} else {
					DLog.d(Consts.TAG, "localNotification#cancelAllLocalNotification() pending is null. requestCode = " + i);
				}
			}
			
			// Resetting the notified list lets every index be scheduled again by the next
			// registerLoaclNotification.
			saveRegisteredAlarmCount(context, 0);

			saveNotifiedRequestCodeList(context, new ArrayList());
		} else {

			DLog.d(Consts.TAG, "localNotification#cancelAllLocalNotification() Failed to release local notification.");
		}
	}

	/**
	 * Only stores the config; nothing is scheduled until registerLoaclNotification runs.
	 */
	public static void saveLocalNotificationInfo(Context context, String jsonStr) {

		DLog.d(Consts.TAG, "localNotification#saveLocalNotificationInfo() context = " + context + " localNotificationJson = " + jsonStr);

		if (context == null || TextUtils.isEmpty(jsonStr)) {
			return;
		}

		saveNotificationInfo(context, jsonStr);
	}

	/**
	 * Fires an asynchronous request and returns at once, ignoring postJson's result. It does not
	 * schedule alarms itself.
	 */
	public static void getLocalNotificationInfo(Context context, int apiType) {

		DLog.d(Consts.TAG, "localNotification#getLocalNotificationInfo() context = " + context + " apiType = " + apiType);

		if (context == null) {
			return;
		}

		JSONObject localNotificationInfoJsonObj = JsonUtils.createLocalNotificationInfoJson(context, apiType);

		JsonUtils.postJson(context, Consts.API_SET_URL, localNotificationInfoJsonObj, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int status, Header[] headers, byte[] content) {

				DLog.d(Consts.TAG, "localNotification#getLocalNotificationInfo() Successful acquisition of latest local notification information.");
				try {
					JSONObject jsonObj = new JSONObject(new String(content));
					DLog.d(Consts.TAG, "localNotification#getLocalNotificationInfo() status = "+ status + ", jsonObj = " + jsonObj);
					
					JSONObject headerJsonObj = jsonObj.getJSONObject("header");
					int headerStatus = headerJsonObj.getInt("status");
					
					// This is the status inside the response body's header, not the HTTP status
					// passed to onSuccess; only 200 stores the data of response[0].
					if (headerStatus == 200) {
						JSONArray responeArray = jsonObj.getJSONArray("response");
						JSONObject responseItem = responeArray.getJSONObject(0);
						JSONObject dataJsonObj = responseItem.getJSONObject("data");
						String jsonStr = dataJsonObj.toString();
						
						DLog.d(Consts.TAG, "localNotification#getLocalNotificationInfo() Save notification Info. jsonStr = " + jsonStr);
						
						if (!TextUtils.isEmpty(jsonStr)) {
							saveNotificationInfo(context, jsonStr);
						}
					}
				} catch (Exception e) {

					Consts.saveException(e);
				}
			}

			@Override
			public void onFailure(int status, Header[] headers, byte[] content, Throwable error) {

				DLog.d(Consts.TAG, "localNotification#getLocalNotificationInfo() Failed to get the latest local notification information.");
			}
		});
	}

	/**
	 * Replaces the whole stored list. apply() writes asynchronously.
	 */
	public static void saveNotifiedRequestCodeList(Context context, List notifiedRequestCodeList) {

		DLog.d(Consts.TAG, "localNotification#saveNotifiedRequestCodeList() context = " + context + " notifiedRequestCodeList = " + notifiedRequestCodeList);
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE).edit();
		editor.putString(NOTIFIED_REQUEST_CODE_LIST, new Gson().toJson(notifiedRequestCodeList));
		editor.apply();
	}

	/**
	 * Returns a new empty list when nothing is stored; otherwise its elements are Doubles, as
	 * decoded by Gson.
	 */
	public static List getNotifiedRequestCodeList(Context context) {

		DLog.d(Consts.TAG, "localNotification#getNotifiedRequestCodeList() context = " + context);
		String jsonString = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE).getString(NOTIFIED_REQUEST_CODE_LIST, null);
		List arrayList;
		if(!TextUtils.isEmpty(jsonString)) {
			arrayList = new Gson().fromJson(jsonString, new TypeToken<List>(){}.getType());
		} else {
			arrayList = new ArrayList();
		}
		return arrayList;
	}

	/**
	 * Kept only in a static field, so it is not persisted and is lost when the process restarts.
	 */
	public static void setLocalNotificationChannelId(String channelId) {
		localNotificationChannelId = channelId;
	}

	public static String getLocalNotificationChannelId() {
		return localNotificationChannelId;
	}

	/**
	 * The value is one more than the highest request code registered, the bound of the cancel loop.
	 */
	private static void saveRegisteredAlarmCount(Context context, int maxRequestCode) {

		DLog.d(Consts.TAG, "localNotification#saveRegisteredAlarmCount() context = " + context + " maxRequestCode = " + maxRequestCode);
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE).edit();
		editor.putInt(REGISTERED_ALARM_COUNT, maxRequestCode);
		editor.apply();
	}

	/**
	 * Defaults to 0, which makes the cancel loop do nothing.
	 */
	private static int getRegisteredAlarmCount(Context context) {

		DLog.d(Consts.TAG, "localNotification#getRegisteredAlarmCount() context = " + context);

		return context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE).getInt(REGISTERED_ALARM_COUNT, 0);
	}
	
	private static void saveNotificationInfo(Context context, String notificationInfo) {
		
		DLog.d(Consts.TAG, "localNotification#saveNotificationInfo() context = " + context + " notificationInfo = " + notificationInfo);
		
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE).edit();
		editor.putString(NOTIFICATION_INFO, notificationInfo);
		editor.apply();
	}
	
	/**
	 * Falls back to the bundled R.string.default_local_notifycation_info when no config has been
	 * saved.
	 */
	private static String getNotificationInfo(Context context) {
		
		DLog.d(Consts.TAG, "localNotification#getNotificationInfo() context = " + context);

		return context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE).getString(NOTIFICATION_INFO, context.getResources().getString(R.string.default_local_notifycation_info));
	}
}
