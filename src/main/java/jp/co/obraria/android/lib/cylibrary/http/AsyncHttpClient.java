/*
 * Sends HTTP POST requests in the background and reports the results on the main thread. Headers
 * and the user agent set on an instance are copied into each request when post is called, so later
 * changes do not reach requests already started. The form overloads turn RequestParams into a
 * UTF-8 url-encoded entity and pass its Content-Type on. The entity overload opens an
 * HttpURLConnection on a new thread, writes the body, reads status, headers and body, and posts
 * onSuccess or onFailure to the main looper.
 */
package jp.co.obraria.android.lib.cylibrary.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.message.BasicHeader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 非同期HTTPクライアント.
 * <p>
 * Each post runs on a thread of its own over HttpURLConnection; the handler is called on the main
 * thread: onSuccess for any HTTP response, onFailure when no response could be read.
 * </p>
 */
public class AsyncHttpClient {
    /**
     * Milliseconds, applied separately to connecting and to reading, so 30000 gives each of them
     * 30 seconds.
     */
    private static final int TIMEOUT = 30000;
    /**
     * One handler on the main looper, shared by all instances, so callbacks run on the UI thread
     * whichever thread called post.
     */
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Insertion-ordered, so headers go out in the order they were added; adding a name again
     * replaces its value in place.
     */
    private final Map<String, String> mHeaders = new LinkedHashMap<String, String>();
    private String mUserAgent;

    public void setUserAgent(String userAgent) {
        mUserAgent = userAgent;
    }

    /**
     * 全リクエストに付けるヘッダを追加する. A header whose value is null is not sent.
     */
    public void addHeader(String name, String value) {
        mHeaders.put(name, value);
    }

    /**
     * entity をボディにして POST する.
     * @param context 未使用
     * @param url 送信先
     * @param entity ボディ (null: empty body)
     * @param contentType Content-Type (null: none)
     * @param responseHandler 結果を受け取るハンドラ
     */
    public void post(Context context, final String url, final HttpEntity entity, final String contentType,
            final AsyncHttpResponseHandler responseHandler) {
        // Snapshot taken on the caller's thread; User-Agent and Content-Type are put last and
        // override any header of the same name added with addHeader.
        final Map<String, String> headers = new LinkedHashMap<String, String>(mHeaders);
        if (mUserAgent != null) {
            headers.put("User-Agent", mUserAgent);
        }
        if (contentType != null) {
            headers.put("Content-Type", contentType);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(TIMEOUT);
                    connection.setReadTimeout(TIMEOUT);
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    for (Map.Entry<String, String> header : headers.entrySet()) {
                        if (header.getValue() != null) {
                            connection.setRequestProperty(header.getKey(), header.getValue());
                        }
                    }
                    // Opening the output stream commits the request; with a null entity the body
                    // is empty but the POST is still sent.
                    OutputStream out = connection.getOutputStream();
                    if (entity != null) {
                        entity.writeTo(out);
                    }
                    out.close();

                    final int statusCode = connection.getResponseCode();
                    // For status 400 and above getInputStream would throw, so the error stream is
                    // read instead; it may be null, which readAll turns into an empty body, and
                    // such responses still reach onSuccess.
                    InputStream in = (statusCode >= 400) ? connection.getErrorStream() : connection.getInputStream();
                    final byte[] body = readAll(in);
                    final Header[] responseHeaders = toHeaders(connection.getHeaderFields());
                    sMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            responseHandler.onSuccess(statusCode, responseHeaders, body);
                        }
                    });
                } catch (final IOException e) {
                    // Any IOException, such as a timeout, a refused connection or a broken read,
                    // is reported with status 0 and no headers or body.
                    sMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            responseHandler.onFailure(0, null, null, e);
                        }
                    });
                } finally {
                    // Runs once the callback is posted, not once it has run; the body and headers
                    // were already copied into arrays, so the handler does not need the
                    // connection.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }).start();
    }

    /**
     * params をフォーム (application/x-www-form-urlencoded) で POST する.
     */
    public void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        post(null, url, params, responseHandler);
    }

    /**
     * params をフォーム (application/x-www-form-urlencoded) で POST する. params may be null: empty body.
     */
    public void post(Context context, String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        HttpEntity entity = (params == null) ? null : params.getEntity();
        // UrlEncodedFormEntity carries its own Content-Type, application/x-www-form-urlencoded
        // with charset UTF-8, which becomes the request's Content-Type; null params send no
        // Content-Type.
        post(context, url, entity, (entity == null) ? null : entity.getContentType().getValue(), responseHandler);
    }

    /**
     * Reads the stream to its end in 4 KB chunks and closes it; a null stream gives an empty
     * array, never null.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buffer = new byte[4096];
            int length;
            while ((length = in.read(buffer)) != -1) {
                body.write(buffer, 0, length);
            }
            in.close();
        }
        return body.toByteArray();
    }

    /**
     * Flattens the header map into one Header per value, so a header received twice, such as
     * Set-Cookie, appears twice.
     */
    private static Header[] toHeaders(Map<String, List<String>> fields) {
        List<Header> headers = new ArrayList<Header>();
        for (Map.Entry<String, List<String>> field : fields.entrySet()) {
            // The status line comes with a null name.
            if (field.getKey() != null) {
                for (String value : field.getValue()) {
                    headers.add(new BasicHeader(field.getKey(), value));
                }
            }
        }
        return headers.toArray(new Header[headers.size()]);
    }
}
