/*
 * Collects form fields in insertion order and turns them into a UTF-8 url-encoded body that
 * AsyncHttpClient posts.
 */
package jp.co.obraria.android.lib.cylibrary.http;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * POST で送るフォームパラメータ. Sent as application/x-www-form-urlencoded in UTF-8.
 */
public class RequestParams {
    private final Map<String, String> mParams = new LinkedHashMap<String, String>();

    /**
     * パラメータを設定する. A key put again replaces its value.
     */
    public void put(String key, String value) {
        mParams.put(key, value);
    }

    /**
     * Builds a new entity on each call with the fields in insertion order; with no fields the body
     * is empty.
     */
    HttpEntity getEntity() {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        for (Map.Entry<String, String> param : mParams.entrySet()) {
            pairs.add(new BasicNameValuePair(param.getKey(), param.getValue()));
        }
        return new UrlEncodedFormEntity(pairs, StandardCharsets.UTF_8);
    }
}
