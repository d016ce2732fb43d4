/*
 * Asks the server, with one JSON post per request, whether resource data must be downloaded, and
 * turns the answer into a call on a ResourceDownloadListener. Both public queries go through
 * requestResourceData and differ only in its isAll flag. When isAll is false, the server hash is
 * compared with the one saved in the resource_hash preferences. When it is true, that comparison
 * is skipped and the download_setting preferences are wiped first. The instance holds no state of
 * its own; the only shared data are those two preference files.
 */
package jp.co.obraria.android.lib.social.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import jp.co.obraria.android.lib.cylibrary.http.AsyncHttpResponseHandler;
import jp.co.obraria.android.lib.cylibrary.log.DLog;
import jp.co.obraria.android.lib.social.Consts;
import jp.co.obraria.android.lib.social.JsonUtils;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * リソースダウンロードの管理クラス（シングルトン）。
 *
 * サーバーに最新のリソースデータを問い合わせ、結果をメインスレッドでResourceDownloadListenerに返す。
 *
 * 要求: Consts.API_GET_URL へ JsonUtils.postJson（application/json）で JsonUtils.createTopJson を送る。
 *   {"requests":[{"action":"top","data":{"lovesocial_id":..,"lovesocial_id_v2":..,"adid_info":..}}],"header":{..}}
 *
 * 応答: 先頭のresponseのdataだけを読む。
 *   {"header":{"status":200},
 *    "response":[{"data":{"resource_url":"https://.../version.json","resource_hash":"abc123","mode":0}}]}
 *   resource_url  : バージョン管理JSON（DownloadActivityがダウンロードするversion.json）のURL
 *   resource_hash : 現在のリソースのハッシュ値（ダウンロード完了後、pref resource_hash/hash_value_key に保存される）
 *   mode          : 省略可。2 のときリセット（端末のダウンロード記録を消す）
 *
 * 結果:
 *   HTTP通信失敗、またはHTTPステータスが200以外   → onResult(RESULT_ERROR_CONNECTION, HTTPステータス)
 *   header.status が200以外                       → onResult(RESULT_ERROR_RESPONSE, header.status)
 *   応答が読めない                                → onResult(RESULT_ERROR_RESPONSE, HTTPステータス)
 *   mode が2                                      → onResult(RESULT_RESET, HTTPステータス)
 *   resource_url が空（リソースデータ無し）       → onResult(RESULT_LATEST, HTTPステータス)
 *   resource_hash が保存済みのハッシュ値と同じ    → onResult(RESULT_LATEST, HTTPステータス)（checkExistDownloadDataのみ）
 *   それ以外                                      → onJsonData(mRequestUrl = resource_url, mHashCode = resource_hash)
 *   getLatestDownloadDataでは、onJsonDataの前にダウンロード済みZipの記録（pref download_setting）を消す。
 *
 * resource_url の version.json はDownloadActivityが読む:
 *   {"sound":[{"zip_url":..,"zip_created_at":..,"zip_size":..},..],"voice":[..]}
 */
public class ResourceDownloadManager {

    /** ダウンロードするデータ無し（何もしない） */
    public static final int RESULT_NONE = 0;
    /** 最新のデータをダウンロード済み */
    public static final int RESULT_LATEST = 1;
    /** リセット（ダウンロード記録を消す） */
    public static final int RESULT_RESET = 2;
    /** 通信エラー */
    public static final int RESULT_ERROR_CONNECTION = 1001;
    /** 応答エラー */
    public static final int RESULT_ERROR_RESPONSE = 1002;

    /**
     * Created lazily by getInstance and never replaced afterwards.
     */
    private static ResourceDownloadManager sInstance = null;

    private ResourceDownloadManager() {
    }

    /**
     * Synchronized so that two threads calling at the same time cannot each create an instance.
     */
    public static synchronized ResourceDownloadManager getInstance() {
        if (sInstance == null) {
            sInstance = new ResourceDownloadManager();
        }
        return sInstance;
    }

    /**
     * リソースダウンロードを利用しているかを取得。
     *
     * @return true:利用有、false:利用無
     */
    public boolean isResourceDownload(Context context) {
        // The context is not used; the answer is the flag held by Consts, which SgkApplication
        // sets with setResourceDownload(true).
        return Consts.isResourceDownload();
    }

    /**
     * 保存済みのハッシュ値より新しいリソースデータがあるかをサーバーに問い合わせる（差分）。
     */
    public void checkExistDownloadData(Context context, ResourceDownloadListener listener) {
        requestResourceData(context, listener, false);
    }

    /**
     * 保存済みのハッシュ値とダウンロード記録に関係なく、最新のリソースデータを問い合わせる（全データ）。
     */
    public void getLatestDownloadData(Context context, ResourceDownloadListener listener) {
        requestResourceData(context, listener, true);
    }

    /**
     * Neither public method checks isResourceDownload first, so the caller must decide whether to
     * query at all.
     */
    private void requestResourceData(final Context context, final ResourceDownloadListener listener, final boolean isAll) {
        // 応答をメインスレッドで受けるため、メインスレッドから送信する（JSBridgeからはJavaScriptのスレッドで呼ばれる）
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A new anonymous handler is built for each request and captures that request's
                // context, listener and isAll, so concurrent requests keep their results apart.
                JsonUtils.postJson(context, Consts.API_GET_URL, JsonUtils.createTopJson(context), new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int status, Header[] headers, byte[] content) {
                        DLog.d(Consts.TAG, "ResourceDownloadManager#requestResourceData() onSuccess status = " + status);
                        // Any status other than 200, even another 2xx, counts as a connection
                        // failure, and the body is not read.
                        if (status != 200) {
                            listener.onResult(RESULT_ERROR_CONNECTION, status);
                            return;
                        }
                        try {
                            JSONObject jsonObj = new JSONObject(new String(content));
                            // A missing header object or status key throws JSONException and ends
                            // in the catch below. It is then reported as RESULT_ERROR_RESPONSE
                            // with the HTTP status, not the header status.
                            int headerStatus = jsonObj.getJSONObject("header").getInt("status");
                            if (headerStatus != 200) {
                                listener.onResult(RESULT_ERROR_RESPONSE, headerStatus);
                                return;
                            }
                            // Only the first element of response is read; an empty array or a
                            // missing data object also ends in the catch.
                            JSONObject data = jsonObj.getJSONArray("response").getJSONObject(0).getJSONObject("data");
                            // optString gives an empty string for a missing key, so resourceUrl
                            // and resourceHash are never null and the equals call below cannot
                            // fail on them.
                            String resourceUrl = data.optString("resource_url");
                            String resourceHash = data.optString("resource_hash");

                            // optInt returns 0 when mode is absent. Reset is checked first, so
                            // mode 2 wins even when resource_url is present.
                            if (data.optInt("mode") == RESULT_RESET) {
                                listener.onResult(RESULT_RESET, status);
                            } else if (TextUtils.isEmpty(resourceUrl)) {
                                listener.onResult(RESULT_LATEST, status);
                            } else if (!isAll && resourceHash.equals(context.getSharedPreferences("resource_hash", Context.MODE_PRIVATE)
                                    .getString("hash_value_key", null))) {
                                listener.onResult(RESULT_LATEST, status);
                            } else {
                                if (isAll) {
                                    // 全データをダウンロードさせるため、ダウンロード済みZipの記録を消す
                                    context.getSharedPreferences("download_setting", Context.MODE_PRIVATE).edit().clear().commit();
                                }
                                // The hash is only handed over here; nothing in this class writes
                                // it to the resource_hash preferences.
                                ResourceDownloadJsonData jsonData = new ResourceDownloadJsonData();
                                jsonData.mRequestUrl = resourceUrl;
                                jsonData.mHashCode = resourceHash;
                                listener.onJsonData(jsonData);
                            }
                        } catch (JSONException e) {
                            Consts.saveException(Consts.TAG, "ResourceDownloadManager#requestResourceData() JSONException", e);
                            // A parse failure reports the HTTP status, which is 200 at this point,
                            // as the error number.
                            listener.onResult(RESULT_ERROR_RESPONSE, status);
                        }
                    }

                    @Override
                    public void onFailure(int status, Header[] headers, byte[] content, Throwable error) {
                        DLog.d(Consts.TAG, "ResourceDownloadManager#requestResourceData() onFailure status = " + status);
                        listener.onResult(RESULT_ERROR_CONNECTION, status);
                    }
                });
            }
        });
    }
}
