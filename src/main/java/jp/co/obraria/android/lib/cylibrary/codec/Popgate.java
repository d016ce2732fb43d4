package jp.co.obraria.android.lib.cylibrary.codec;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * POP-GATE サーバ向けの値のエンコード.
 * <p>
 * The value is sent as URL-safe Base64 (no line breaks) of its UTF-8 bytes, so the server decodes
 * it with plain Base64.
 * </p>
 */
public class Popgate {

    /**
     * @param value エンコードする値 (e.g. "&lt;AID&gt;__yyyyMMddHHmmss")
     * @return エンコードされた値
     */
    public static String encode(String value) {
        return Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
    }
}
