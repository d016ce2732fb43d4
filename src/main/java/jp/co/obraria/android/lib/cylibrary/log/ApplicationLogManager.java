package jp.co.obraria.android.lib.cylibrary.log;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * アプリケーションログを端末に保存する.
 * <p>
 * Each entry is {"date", "tag", "message"}, kept as a JSON array in SharedPreferences so it outlives
 * the process. Only the newest MAX_LOGS entries are kept.
 * </p>
 */
public class ApplicationLogManager {
    private static final String TAG = "CYLibrary.ApplicationLogManager";
    private static final String PREF_NAME = "lib_cylibrary_applog";
    private static final String PREF_KEY_LOGS = "logs";
    private static final int MAX_LOGS = 100;

    /**
     * ログを1件追加する.
     * @param context Context
     * @param tag タグ
     * @param message メッセージ
     */
    public static synchronized void addLog(Context context, String tag, String message) {
        JSONArray logs = readLogs(context);
        try {
            JSONObject log = new JSONObject();
            log.put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
            log.put("tag", tag);
            log.put("message", message);
            logs.put(log);
        } catch (JSONException e) {
            DLog.e(TAG, "fail addLog", e);
            return;
        }
        while (logs.length() > MAX_LOGS) {
            logs.remove(0);
        }
        getPreferences(context).edit().putString(PREF_KEY_LOGS, logs.toString()).apply();
    }

    /**
     * 保存された全ログをJSON配列にし、Base64エンコードして返す.
     * @param context Context
     * @return Base64 (NO_WRAP) of the JSON array text, "W10=" ("[]") when nothing is kept
     */
    public static synchronized String getAllLogsJsonStringBase64Encoded(Context context) {
        String json = readLogs(context).toString();
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    private static JSONArray readLogs(Context context) {
        try {
            return new JSONArray(getPreferences(context).getString(PREF_KEY_LOGS, "[]"));
        } catch (JSONException e) {
            DLog.e(TAG, "fail readLogs", e);
            return new JSONArray();
        }
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }
}
