/*
 * Formats request and response traces into one tab-separated debug log line under the
 * "WelteniaTrack" tag. traceRequest turns the form data into text according to the send type and
 * logs "-" as the status, while traceResponse logs the response's status code and raw body. Both
 * go through buildMessage, which writes the prefix and then the pid, api, status_code, body and
 * app_sdk_ver fields in a fixed order. The API_TYPE constants are values callers can pass as api.
 */
package com.weltenia.track;

import com.weltenia.track.http.Response;
import com.weltenia.track.log.WelteniaDLog;
import com.google.gson.GsonBuilder;

import java.util.Map;

/**
 * アイテム不正検知用トレースログ出力クラス
 *
 */
final class TrackerLogger {
    /**
     * アイテム不正検知（Fraud Detection）用にアクセスログをDLogに出力する。
     *
     * @param api API種別
     *            アイテム不正検知（Fraud Detection）する時に書き込むコンテンツファイルのAPI
     *            名(track, id)を指定する
     * @param sendLogWriterType 送信リクエストタイプ(4:GET, 5:POST)
     * @param formData リクエストデータ
     * @param packageName pid として出力する値
     * @param targetSdkVersion app_sdk_ver として出力する値
     */
    static void traceRequest(String api, int sendLogWriterType, Map<String, Object> formData,
                             String packageName, int targetSdkVersion) {

        // A request has no status yet, so "-" fills the status_code field; the body field gets the
        // converted form data.
        WelteniaDLog.d("WelteniaTrack", buildMessage(packageName, api, "-", convertToString(sendLogWriterType, formData), targetSdkVersion));
    }

    /**
     * アイテム不正検知（Fraud Detection）用にアクセスログをDLogに出力する。
     *
     * @param api API種別
     *            アイテム不正検知（Fraud Detection）する時に書き込むコンテンツファイルのAPI
     *            名(track, id)を指定する
     * @param response Communication Response object
     * @param packageName pid として出力する値
     * @param targetSdkVersion app_sdk_ver として出力する値
     */
    static void traceResponse(String api, Response response,
                              String packageName, int targetSdkVersion) {

        // The status code goes through String.valueOf, and the body is logged exactly as received;
        // a null body appends as "null".
        WelteniaDLog.d("WelteniaTrack", buildMessage(packageName, api, String.valueOf(response.statusCode), response.body, targetSdkVersion));
    }

    /**
     * Every field, including the last, is followed by a tab. For example, pid "a", api "track",
     * status "200", body "{}" and sdk 30 give "[trace_log]
     * pid:a\tapi:track\tstatus_code:200\tbody:{}\tapp_sdk_ver:30\t".
     */
    private static String buildMessage(String packageName, String api, String status, String body, int targetSdkVersion) {

        StringBuilder sb = new StringBuilder();
        sb.append(PREFIX + " ");
        sb.append(KEY_PID).append(":").append(packageName).append("\t");
        sb.append(KEY_API).append(":").append(api).append("\t");
        sb.append(KEY_STATUS_CODE).append(":")
                .append(status).append("\t");
        sb.append(KEY_BODY).append(":")
                .append(body).append("\t");
        sb.append(KEY_APP_SDK_VER).append(":").append(targetSdkVersion).append("\t");
        return sb.toString();
    }

    /**
     * リクエストデータを文字列に変換する
     *
     * @param sendLogWriterType
     *            伝送形式（4:Get／5:Post）
     * @param formData
     *            リクエストデータ
     * @return リクエストデータの文字列
     */
    private static String convertToString(int sendLogWriterType, Map<String, Object> formData) {

        // Any type other than 4 or 5 still produces a log line, but with an empty body field.
        switch (sendLogWriterType) {
            case 4:
                return getQueryString(formData);
            case 5:
                return getGsonString(formData);
            default:
                return "";
        }
    }

    /**
     * リクエストデータ（Get）を文字列に変換する
     *
     * @param mapdata
     *            リクエストデータ(イベントデータ)
     * @return リクエストデータ(イベントデータ)の文字列
     */
    private static String getQueryString(final Map<String, ?> mapdata) {

        // Keys and values are appended through their toString forms without encoding, in the map's
        // iteration order.
        StringBuilder result = new StringBuilder();
        for (Map.Entry<String, ?> entry : mapdata.entrySet()) {
            result.append(entry.getKey());
            result.append("=");
            result.append(entry.getValue());
            result.append("&");
        }
        // This removes the trailing separator, so {a=1, b=2} gives "a=1&b=2&" and then "a=1&b=2";
        // an empty map stays "".
        if(result.length() > 0 && result.charAt(result.length() - 1) == '&') {
            result.deleteCharAt(result.length() - 1);
        }

        return result.toString();
    }

    /**
     * リクエストデータ（Post）を文字列に変換する
     *
     * @param mapdata
     *            リクエストデータ
     * @return リクエストデータの文字列
     */
    private static String getGsonString(final Map<String, ?> mapdata) {

        return new GsonBuilder().disableHtmlEscaping().create().toJson(mapdata);
    }

    /**
     * This prefix starts every message and is followed by one space before the pid field.
     */
    private static final String PREFIX = "[trace_log]";

    private static final String KEY_PID = "pid";
    private static final String KEY_API = "api";
    private static final String KEY_STATUS_CODE = "status_code";
    private static final String KEY_BODY = "body";
    private static final String KEY_APP_SDK_VER = "app_sdk_ver";
    private static final String KEY_WELTENIA_VER = "weltenia_ver";

    /**
     * These are the values callers pass as the api argument of the trace methods.
     */
    public static final String API_TYPE_SCHEME = "scheme";
    public static final String API_TYPE_TOKI = "TOKI";
    public static final String API_TYPE_INIT = "init";
    public static final String API_TYPE_ID = "id";
    public static final String API_TYPE_TRACK = "track";
}
