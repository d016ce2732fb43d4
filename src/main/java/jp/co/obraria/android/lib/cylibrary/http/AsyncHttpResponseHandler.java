package jp.co.obraria.android.lib.cylibrary.http;

import org.apache.http.Header;

/**
 * AsyncHttpClient の結果を受け取るハンドラ. Both methods are called on the main thread.
 */
public abstract class AsyncHttpResponseHandler {

    /**
     * The server answered, whatever the status code.
     * @param statusCode HTTPステータスコード
     * @param headers レスポンスヘッダ
     * @param responseBody レスポンスボディ (empty, never null, when the response has no body)
     */
    public abstract void onSuccess(int statusCode, Header[] headers, byte[] responseBody);

    /**
     * The request could not be sent or the response could not be read.
     * @param statusCode always 0
     * @param headers always null
     * @param responseBody always null
     * @param error 原因
     */
    public abstract void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error);
}
