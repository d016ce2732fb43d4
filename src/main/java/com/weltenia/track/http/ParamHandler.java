/*
 * Serialises event data and writes it, encrypted, as request parameters. writeMap turns the map
 * into a query string for type 4 or JSON for type 5. createParams then encrypts that text with a
 * freshly generated random AES key and IV, encrypts the key and IV with the RSA public key, and
 * Base64-encodes all three into the parameter string. writeMap writes that string to the given
 * writer, flushes it and returns it, while any other send type writes nothing and returns null.
 */
package com.weltenia.track.http;

import android.content.Context;

import com.weltenia.track.log.WelteniaDLog;
import com.weltenia.track.rsa.RSA;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedWriter;
import java.io.IOException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Random;

/**
 * WelteniaCloudへ送信するパラメータを生成し、書き込む。
 *
 */
public class ParamHandler {

    /**
     * logタグ名
     */
    private final String TAG = "ParamHandler";

    /**
     * リクエストデータ(イベントデータ)を変換・暗号化して Bufferに書き込む。
     *
     * @param writer 書き込み先のBuffer
     * @param sendLogWriterType Get/Post判定
     * @param data 送信データ
     * @param publicKey 暗号化のためのpublic-key
     * @return 書き込んだパラメータ文字列。送信形式が不正な場合は null
     * @throws IOException ボディの読あるいは書込中にエラーが発生した時
     */
    public String writeMap(Context context, BufferedWriter writer, int sendLogWriterType,
                         Map<String, ?> data, String publicKey) throws IOException {
        // HTML escaping is off, so characters such as < > & = stay literal in the JSON.
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();

        String sendData = null;
        // There is no default branch, so any other type leaves sendData null and skips both the
        // write and the key check.
        switch (sendLogWriterType) {
            case 4:
                sendData = getQueryString(data);
                break;
            case 5:
                sendData = gson.toJson(data);
                break;
        }

        String urlEncoded = null;
        if (sendData != null) {
            //Bufferへの書き込み
            WelteniaDLog.d("WelteniaTrack", "send data = " + sendData);
            // The key is checked only when there is data, and the exception is thrown before
            // anything reaches the writer.
            if (publicKey == null) {
                throw new IllegalArgumentException("public key is empty.");
            }
            urlEncoded = createParams(context, sendLogWriterType, sendData, publicKey);
            writer.write(urlEncoded);
            // Flushing pushes the buffered parameters into the underlying stream before the method
            // returns.
            writer.flush();
        }

        return urlEncoded;
    }

    /**
     * リクエストデータ（Get）を文字列に変換する
     *
     * @param mapdata リクエストデータ
     * @return リクエストデータの文字列
     */
    public static String getQueryString(final Map<String, ?> mapdata) {

        // Example: {a=1, b=2} gives "a=1&b=2" once the trailing '&' is removed, and an empty map
        // gives "". Values are not URL-encoded.
        StringBuilder result = new StringBuilder();
        for (Map.Entry<String, ?> entry : mapdata.entrySet()) {
            result.append(entry.getKey());
            result.append("=");
            result.append(entry.getValue());
            result.append("&");
        }
        if(result.length() > 0 && result.charAt(result.length() - 1) == '&') {
            result.deleteCharAt(result.length() - 1);
        }

        return result.toString();
    }

    /**
     * サーバへ送信するパラメータを取得する。
     * @param sendLogWriterType
     *                          送信形式
     * @param data 送信するデータ
     * @param publicKey
     *             公開鍵
     * @return 送信するパラメータ
     */
    public String createParams(Context context, int sendLogWriterType, String data, String publicKey) {
        StringBuilder paramsBuilder = new StringBuilder();

        // Only types 4 and 5 build anything; any other type returns an empty string.
        switch(sendLogWriterType){
            case 4:
            case 5:
                // For type 5, the text starts as "v=5&q=", and the encrypted data follows.
                paramsBuilder.append("v=").append(sendLogWriterType).append("&").append("q=");

                // Both strings use only ASCII letters and digits, so getBytes yields 32 key bytes
                // and 16 IV bytes.
                String sessionKey = generateSessionKey(32);
                String vectKey = generateSessionKey(16);
                byte[] aesKeyBytes = sessionKey.getBytes();
                byte[] aesIvBytes = vectKey.getBytes();

                // 暗号化処理：送信データをAES＋BASE64処理する
                byte[] encryptData = new byte[0];
                // If encryption throws, the error is logged and encryptData keeps its empty
                // initial array.
                try {
                    encryptData = com.weltenia.track.aes.AES.encrypt(data.getBytes(), sessionKey, vectKey);
                }
                catch (Exception e) {
                    WelteniaDLog.e(TAG, e.toString());
                }
                String classBase64 = com.weltenia.track.aes.AESUtility.encodeToStringByBase64(encryptData);

                // AES暗号鍵とVectをRSA暗号化処理する
                PublicKey pubKey = null;
                try {
                    // If loading the key throws, the error is logged and pubKey stays null.
                    pubKey = RSA.getPublicKey(context, publicKey);
                }
                catch (Exception e) {
                    WelteniaDLog.e(TAG, e.toString());
                }
                // The same public key encrypts the AES key and the IV separately, and each result
                // is Base64-encoded.
                byte[] AesKeyEncrypt = com.weltenia.track.rsa.RSA.encryptData(aesKeyBytes, pubKey);
                String AesClassKey = com.weltenia.track.aes.AESUtility.encodeToStringByBase64(AesKeyEncrypt);
                byte[] AesVectEncrypt = com.weltenia.track.rsa.RSA.encryptData(aesIvBytes, pubKey);
                String AesVectKey = com.weltenia.track.aes.AESUtility.encodeToStringByBase64(AesVectEncrypt);
                // RSA & AES
                paramsBuilder.append("\"" + classBase64 + "\"");
                // Each Base64 value is wrapped in double quotes, giving v=5&q="…"&nin="…"&ja="…".
                paramsBuilder.append("&nin=").append("\"" +AesClassKey +"\"");
                paramsBuilder.append("&ja=").append("\"" +AesVectKey +"\"");

                break;
        }

        return paramsBuilder.toString();
    }

    /**
     * 英数字からなるランダムなkeyとivの文字列を生成する。
     *
     * @param keyLength (16,32),必要なkeyとivのサイズ
     * @return keyLength 桁のsession key
     */
    private static String generateSessionKey(int keyLength) {

        // The alphabet has 62 characters, so RANDMAX_NUM is 62.
        String dic = new String("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz");
        final int RANDMAX_NUM = dic.length();
        String keystring = new String();
        keystring = "";

        Random random = new SecureRandom();

        // Each character is picked with nextInt(62), an index from 0 to 61, so keyLength 16 yields
        // 16 characters.
        for (int l = 0; l < keyLength; ++l)
            keystring += dic.charAt(random.nextInt(RANDMAX_NUM));

        return keystring;
    }
}
