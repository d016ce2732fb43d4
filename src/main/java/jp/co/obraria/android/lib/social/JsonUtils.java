/*
 * Builds JSON request bodies for one server API and posts them asynchronously. Each create method
 * wraps a single action object, shaped {"action": name, "data": {...}}, in a one-element
 * "requests" array and adds a "header" object built by createJsonHeader, which holds fixed fields
 * and AES-encrypted ids under a fresh random IV. The builders return the finished object, or null
 * or a partial object when building fails. postJson and postJsonToIRIS send such an object as an
 * application/json body through a new AsyncHttpClient; the outcome is delivered only to the
 * response handler.
 */
package jp.co.obraria.android.lib.social;

import android.content.Context;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;

import jp.co.obraria.android.lib.cylibrary.http.AsyncHttpClient;
import jp.co.obraria.android.lib.cylibrary.http.AsyncHttpResponseHandler;
import jp.co.obraria.android.lib.cylibrary.id.UserId;
import jp.co.obraria.android.lib.cylibrary.launcher.CyLauncherManager;
import jp.co.obraria.android.lib.cylibrary.log.DLog;
import jp.co.obraria.android.ls.round.id.Encoder;
import jp.co.obraria.android.ls.round.storage.Reader;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

	/**
	 * Never assigned in this class, so it reads 0 until written from outside.
	 */
	public static int API_TYPE_START_GAME;

	/**
	 * Returns null when id lookup, random-string creation or encryption throws. When one of the
	 * first plain puts throws, it returns the header filled so far. Callers put the result
	 * straight under "header"; Android's JSONObject.put with a null value removes the key, so a
	 * null header leaves the request without one.
	 */
	private static JSONObject createJsonHeader(Context context) {
		JSONObject headerJson = null;
		try {
			headerJson = new JSONObject();
			headerJson.put("token", "");
			headerJson.put("platform", "gl");
			headerJson.put("agent", "");
			headerJson.put("app_version", Consts.getAppVersionName());
			headerJson.put("request_encrypt_type", 2);
			headerJson.put("time_stamp", "");

			// One IV is used for both uuid and old_uuid and is sent in the clear under "iv".
			String iv;
			try {
				iv = Utilities.createRandomString(16);
				headerJson.put("uuid", Utilities.encryptToBase64StringByAES(UserId.getAppId(context).getBytes(), Consts.getParamEncryptKey(), iv));
				headerJson.put("iv", iv);

				// Without a stored uuid, old_uuid is the literal string "null", not a JSON null,
				// so the key is always present.
				if (TextUtils.isEmpty(UserId.getUuid(context))) {
					headerJson.put("old_uuid", "null");
				} else {
					headerJson.put("old_uuid", Utilities.encryptToBase64StringByAES(UserId.getUuid(context).getBytes(), Consts.getParamEncryptKey(), iv));
				}
			} catch (Exception e) {
				Consts.saveException(Consts.TAG, "JsonUtils#createJsonHeader() Exception", e);
				return null;
			}
		} catch (JSONException e) {
			Consts.saveException(Consts.TAG, "JsonUtils#createJsonHeader() JSONException", e);
		}

		return headerJson;
	}

	public static JSONObject createTopJson(Context context) {

		JSONObject topJson = null;
		try {
			JSONObject topUpper = new JSONObject();
			topUpper.put("action", "top");

			JSONObject dataJson = new JSONObject();
			// Only JSONException is caught around these reads, so any other exception from Reader
			// or Encoder here propagates to the caller.
			dataJson.put("lovesocial_id", Reader.getLsIdentify(context, new Encoder(Consts.getSecretKeyForLsRound())).toString());
			dataJson.put("lovesocial_id_v2", Reader.getLsIdentifyV2(context).toString());

			String encryptedAdidInfo;
			try {
				String jsonStr = Reader.getAdIdInfo(context).toString();
				Encoder encoder = new Encoder(Consts.getSecretKeyForLsRound());
				encryptedAdidInfo = encoder.encrypt(jsonStr);
			} catch (Exception e) {
				Consts.saveException(Consts.TAG, "JsonUtils#createTopJson() Exception", e);
				return null;
			}

			dataJson.put("adid_info", encryptedAdidInfo);
			topUpper.put("data", dataJson);

			// Result shape:
			// {"requests":[{"action":"top","data":{"lovesocial_id":…,"lovesocial_id_v2":…,"adid_info":…}}],"header":{…}}.
			JSONArray requestsJson = new JSONArray();
			requestsJson.put(topUpper);

			topJson = new JSONObject();
			topJson.put("requests", requestsJson);
			topJson.put("header", createJsonHeader(context));

			DLog.d(Consts.TAG, "JsonUtils#createTopJson() topJson = " + topJson.toString());
		} catch (JSONException e) {
			Consts.saveException(Consts.TAG, "JsonUtils#createTopJson() JSONException", e);
		}

		return topJson;
	}

	/**
	 * Sends id as serial_code under the appEntry action. A null id is dropped by put, leaving data
	 * as {}.
	 */
	public static JSONObject createPreRegistrationJson(Context context, String id) {
		
		JSONObject preRegistrationJson = null;
		try {
			JSONObject dataJson = new JSONObject();
			dataJson.put("serial_code", id);

			JSONObject upperJson = new JSONObject();
			upperJson.put("action", "appEntry");
			upperJson.put("data", dataJson);

			JSONArray requestsJson = new JSONArray();
			requestsJson.put(upperJson);

			preRegistrationJson = new JSONObject();
			preRegistrationJson.put("requests", requestsJson);
			preRegistrationJson.put("header", createJsonHeader(context));

			DLog.d(Consts.TAG, "JsonUtils#createPreRegistrationJson() preRegJson = " + preRegistrationJson.toString());
		} catch (JSONException e) {
			Consts.saveException(Consts.TAG, "JsonUtils#createPreRegistrationJson() JSONException", e);
		}

		return preRegistrationJson;
	}

	/**
	 * The data object stays empty but is still sent, so the entry keeps the same action/data shape
	 * as every other request.
	 */
	public static JSONObject createDisableVoiceJson(Context context){

		JSONObject disableVoiceJson = null;
		try{
			JSONObject dataJson = new JSONObject();

			JSONObject upperJson = new JSONObject();
			upperJson.put("action", "disablevoice");
			upperJson.put("data", dataJson);

			JSONArray requestsJson = new JSONArray();
			requestsJson.put(upperJson);

			disableVoiceJson = new JSONObject();
			disableVoiceJson.put("requests", requestsJson);
			disableVoiceJson.put("header", createJsonHeader(context));

			DLog.d(Consts.TAG, "JsonUtils#createDisableVoiceJson() disableVoiceJson = " + disableVoiceJson.toString());
		}catch (JSONException e){
			Consts.saveException(Consts.TAG, "JsonUtils#createDisableVoiceJson() JSONException", e);
		}

		return disableVoiceJson;
	}

	/**
	 * point_id goes into data as a JSON number under the preBuyPoint action.
	 */
	public static JSONObject createPaymentTokenJson(Context context, int point_id) {
		
		JSONObject paymentTokenJson = null;
		try {
			JSONObject getPaymentTokenDataJson = new JSONObject();
			getPaymentTokenDataJson.put("point_id", point_id);

			JSONObject getPaymentTokenUpperJson = new JSONObject();
			getPaymentTokenUpperJson.put("action", "preBuyPoint");
			getPaymentTokenUpperJson.put("data", getPaymentTokenDataJson);

			JSONArray getPaymentTokenRequestsJson = new JSONArray();
			getPaymentTokenRequestsJson.put(getPaymentTokenUpperJson);

			paymentTokenJson = new JSONObject();
			paymentTokenJson.put("requests", getPaymentTokenRequestsJson);
			paymentTokenJson.put("header", createJsonHeader(context));

			DLog.d(Consts.TAG, "JsonUtils#createPaymentTokenJson() paymentTokenJson = " + paymentTokenJson.toString());
		} catch (JSONException e) {
			Consts.saveException(Consts.TAG, "JsonUtils#createPaymentTokenJson() JSONException", e);
		}
		
		return paymentTokenJson;
	}

	/**
	 * This overload differs from the next only by adding payment_token; both send the buyPoint
	 * action. Any null string argument is dropped from data by put, not sent as null.
	 */
	public static JSONObject createConfirmPaymentJson(Context context, String receipt, int result, String paymentToken, String originalJson, String signature, String orderId) {
		
		DLog.d(Consts.TAG, "JsonUtils#createConfirmPaymentJson() receipt = " + receipt);
		DLog.d(Consts.TAG, "JsonUtils#createConfirmPaymentJson() result = " + result);
		DLog.d(Consts.TAG, "JsonUtils#createConfirmPaymentJson() paymentToken = " + paymentToken);
		DLog.d(Consts.TAG, "JsonUtils#createConfirmPaymentJson() originalJson = " + originalJson);
		DLog.d(Consts.TAG, "JsonUtils#createConfirmPaymentJson() signature = " + signature);
		DLog.d(Consts.TAG, "JsonUtils#createConfirmPaymentJson() orderId = " + orderId);

		JSONObject confirmPaymentJson = null;
		try {
			JSONObject dataJson = new JSONObject();
			dataJson.put("receipt", receipt);
			dataJson.put("result", result);
			dataJson.put("payment_token", paymentToken);
			dataJson.put("purchase_data", originalJson);
			dataJson.put("signature", signature);
			dataJson.put("receipt_order_id", orderId);

			JSONObject upperJson = new JSONObject();
			upperJson.put("action", "buyPoint");
			upperJson.put("data", dataJson);

			JSONArray requestsJson = new JSONArray();
			requestsJson.put(upperJson);

			confirmPaymentJson = new JSONObject();
			confirmPaymentJson.put("requests", requestsJson);
			confirmPaymentJson.put("header", createJsonHeader(context));

			DLog.d(Consts.TAG, "JsonUtils#createConfirmPaymentJson() confirmPaymentJson = " + confirmPaymentJson.toString());
		} catch (JSONException e) {
			Consts.saveException(Consts.TAG, "JsonUtils#createConfirmPaymentJson() JSONException", e);
		}
		
		return confirmPaymentJson;
	}

	/**
	 * Same buyPoint request as the overload above, without a payment_token key.
	 */
	public static JSONObject createConfirmPaymentJson(Context context, String receipt, int result, String originalJson, String signature, String orderId) {

		DLog.d(Consts.TAG, "JsonUtils#createConfirmPaymentJson() receipt = " + receipt);
		DLog.d(Consts.TAG, "JsonUtils#createConfirmPaymentJson() result = " + result);
		DLog.d(Consts.TAG, "JsonUtils#createConfirmPaymentJson() originalJson = " + originalJson);
		DLog.d(Consts.TAG, "JsonUtils#createConfirmPaymentJson() signature = " + signature);
		DLog.d(Consts.TAG, "JsonUtils#createConfirmPaymentJson() orderId = " + orderId);

		JSONObject confirmPaymentJson = null;
		try {
			JSONObject dataJson = new JSONObject();
			dataJson.put("receipt", receipt);
			dataJson.put("result", result);
			dataJson.put("purchase_data", originalJson);
			dataJson.put("signature", signature);
			dataJson.put("receipt_order_id", orderId);

			JSONObject upperJson = new JSONObject();
			upperJson.put("action", "buyPoint");
			upperJson.put("data", dataJson);

			JSONArray requestsJson = new JSONArray();
			requestsJson.put(upperJson);

			confirmPaymentJson = new JSONObject();
			confirmPaymentJson.put("requests", requestsJson);
			confirmPaymentJson.put("header", createJsonHeader(context));

			DLog.d(Consts.TAG, "JsonUtils#createConfirmPaymentJson() confirmPaymentJson = " + confirmPaymentJson.toString());
		} catch (JSONException e) {
			Consts.saveException(Consts.TAG, "JsonUtils#createConfirmPaymentJson() JSONException", e);
		}

		return confirmPaymentJson;
	}

	/**
	 * Passes apiType through unchanged under the localpush action;
	 * LocalNotification.getLocalNotificationInfo posts the result.
	 */
	public static JSONObject createLocalNotificationInfoJson(Context context, int apiType) {
		
		JSONObject localNotificationInfoJson = null;
		try {
			JSONObject dataJson = new JSONObject();
			dataJson.put("api_type", apiType);

			JSONObject upperJson = new JSONObject();
			upperJson.put("action", "localpush");
			upperJson.put("data", dataJson);

			JSONArray requestsJson = new JSONArray();
			requestsJson.put(upperJson);

			localNotificationInfoJson = new JSONObject();
			localNotificationInfoJson.put("requests", requestsJson);
			localNotificationInfoJson.put("header", createJsonHeader(context));

			DLog.d(Consts.TAG, "JsonUtils#createLocalNotificationInfoJson() localNotificationInfoJson = " + localNotificationInfoJson.toString());
		} catch (JSONException e) {
			Consts.saveException(Consts.TAG, "JsonUtils#createLocalNotificationInfoJson() JSONException", e);
		}
		
		return localNotificationInfoJson;
	}

	/**
	 * Returns false only when the body entity cannot be built; true means the request was handed
	 * to the client, not that it succeeded. json must be non-null, since its toString() is called
	 * without a check.
	 */
	public static boolean postJson(Context context, String url, JSONObject json, AsyncHttpResponseHandler responseHandler) {
		
		AsyncHttpClient client = new AsyncHttpClient();
		// The user agent joins the launcher's agent, Consts.UA_SUFFIX and the app version name, in
		// that order.
		client.setUserAgent(CyLauncherManager.getInstance().getUserAgent() + Consts.UA_SUFFIX + Utilities.getVersionName(context));

		try {
			String userId = UserId.getAppIdWithPopGate(context);
			client.addHeader("X-CY-IDENTIFY", userId);
			client.post(context, url, new StringEntity(json.toString()), "application/json", responseHandler);
		} catch (UnsupportedEncodingException e) {
			Consts.saveException(Consts.TAG, "JsonUtils#postJson() UnsupportedEncodingException", e);
			return false;
		}

		return true;
	}

	/**
	 * Unlike postJson, sends no custom user agent and no X-CY-IDENTIFY header, only
	 * iris_access_key. The app id is read only to refuse the post with false when it is empty.
	 */
	public static boolean postJsonToIRIS(Context context, String url, String irisAccessKey, JSONObject json, AsyncHttpResponseHandler responseHandler) {

		AsyncHttpClient client = new AsyncHttpClient();

		try {
			if (TextUtils.isEmpty(UserId.getAppIdWithPopGate(context))) {
				return false;
			}
			client.addHeader("iris_access_key", irisAccessKey);
			client.post(context, url, new StringEntity(json.toString()), "application/json", responseHandler);
		} catch (UnsupportedEncodingException e) {
			Consts.saveException(Consts.TAG, "JsonUtils#postJson() UnsupportedEncodingException", e);
			return false;
		}

		return true;
	}
}
