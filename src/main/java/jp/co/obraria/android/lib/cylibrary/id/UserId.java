/*
 * Gives callers string identifiers for the app install and for the device, taken from the Weltenia
 * libraries and optionally wrapped before they are returned. The two getAppId overloads differ
 * only in where the AID settings come from: either a new ObrariaCommonUserIdConst on each call, or
 * the constructor's cached WelteniaAIDConst. The PopGate and AES variants call the one-argument
 * overload. They then either append a timestamp and Popgate-encode the result, or AES-encrypt it
 * to Base64. Listed crypto and encoding failures are logged and become a null result, which every
 * wrapper passes through unchanged.
 */
package jp.co.obraria.android.lib.cylibrary.id;

import android.content.Context;

import com.weltenia.aid.WelteniaAID;
import com.weltenia.did.WelteniaDID;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import jp.co.obraria.android.lib.cylibrary.codec.Aes;
import jp.co.obraria.android.lib.cylibrary.codec.Popgate;
import jp.co.obraria.android.lib.cylibrary.log.DLog;

/**
 * ユーザ固有のIDを提供する
 */
public class UserId {
    private static final String TAG = "CYLibrary.UserId";

    /**
     * return AID.
     * returns null if the AID could not be obtained.
     * 
     * @param context
     *            アプリケーションコンテキスト
     * @return AID
     */
    public static String getAppId(Context context) {
        // The value stays null when any of the listed exceptions is caught, so callers must check
        // for null. Exceptions outside this list are not caught and reach the caller.
        String aid = null;
        try {
            // A new settings object is created on every call rather than kept in this class.
            aid = WelteniaAID.getWelteniaAID(context, new ObrariaCommonUserIdConst());
        } catch (NoSuchPaddingException e) {
            DLog.e(TAG, "fail getUuid by NoSuchPaddingException.", e);
        } catch (InvalidAlgorithmParameterException e) {
            DLog.e(TAG, "fail getUuid by InvalidAlgorithmParameterException.", e);
        } catch (NoSuchAlgorithmException e) {
            DLog.e(TAG, "fail getUuid by NoSuchAlgorithmException.", e);
        } catch (IllegalBlockSizeException e) {
            DLog.e(TAG, "fail getUuid by IllegalBlockSizeException.", e);
        } catch (BadPaddingException e) {
            DLog.e(TAG, "fail getUuid by BadPaddingException.", e);
        } catch (InvalidKeyException e) {
            DLog.e(TAG, "fail getUuid by InvalidKeyException.", e);
        } catch (UnsupportedEncodingException e) {
            DLog.e(TAG, "fail getUuid by UnsupportedEncodingException.", e);
        }
        return aid;
    }

    /**
     * return AID.
     * returns null if the AID could not be obtained.
     * 
     * @param context
     *            アプリケーションコンテキスト
     * @param constructor
     *            AIDParameter
     * @return
     *            AID
     */
    public static String getAppId(Context context, ApplicationIDConstructor constructor) {
        String aid = null;
        try {
            // Reuses the constructor's lazily built WelteniaAIDConst, so its four abstract getters
            // are read only on the first call for that instance. A null constructor throws
            // NullPointerException here, which is not one of the caught types.
            aid = WelteniaAID.getWelteniaAID(context, constructor.getWelteniaAID());
        } catch (NoSuchPaddingException e) {
            DLog.e(TAG, "fail getAppId by NoSuchPaddingException.", e);
        } catch (InvalidAlgorithmParameterException e) {
            DLog.e(TAG, "fail getAppId by InvalidAlgorithmParameterException.", e);
        } catch (NoSuchAlgorithmException e) {
            DLog.e(TAG, "fail getAppId by NoSuchAlgorithmException.", e);
        } catch (IllegalBlockSizeException e) {
            DLog.e(TAG, "fail getAppId by IllegalBlockSizeException.", e);
        } catch (BadPaddingException e) {
            DLog.e(TAG, "fail getAppId by BadPaddingException.", e);
        } catch (InvalidKeyException e) {
            DLog.e(TAG, "fail getAppId by InvalidKeyException.", e);
        } catch (UnsupportedEncodingException e) {
            DLog.e(TAG, "fail getAppId by UnsupportedEncodingException.", e);
        }
        return aid;
    }

    /**
     * return ポプギャコードされたアプリ毎のID
     * 
     * @param context
     *            アプリケーションコンテキスト
     * @return ポプギャコードされたAID
     */
    public static String getAppIdWithPopGate(Context context) {
        String appid = getAppId(context);
        // Only a non-null AID is formatted; otherwise null is returned, so a timestamp is never
        // appended to a missing value.
        if (appid != null) {
            return formatCyIdentify(appid);
        }
        return null;
    }

    /**
     * AES暗号化してBase64にしたアプリ毎のIDを提供する
     * 
     * @param context
     *            アプリケーションコンテキスト
     * @return AES暗号化されたID
     */
    public static String getAppIdWithAes(Context context, String key, String iv) {
       String appid = getAppId(context);
       if(appid != null) {
           // The AID's bytes are encrypted with the caller's key and iv and returned as Base64. A
           // null AID skips encryption and yields null.
           return Aes.encryptToBase64String(appid.getBytes(), key, iv);
       }
       return null;
   }

    /**
     * ユーザ固有のIDを提供する（現在は常に null を返す）
     * 
     * @param context
     *            アプリケーションコンテキスト
     * @return UUID
     */
    public static String getUuid(Context context) {
        String uuid = null;

        return uuid;
    }

    /**
     * ポプギャコードされたUUIDを提供する
     * 
     * @param context
     *            アプリケーションコンテキスト
     * @return ポプギャコードされたUUID
     */
    public static String getUuidWithPopGate(Context context) {
        // Applies the same wrapping as getAppIdWithPopGate to the result of getUuid, including the
        // null pass-through.
        String uuid = getUuid(context);
        if (uuid != null) {
            return formatCyIdentify(uuid);
        }
        return null;
    }

    /**
     * AES暗号化してBase64にしたUUIDを提供する
     * 
     * @param context
     *            アプリケーションコンテキスト
     * @return AES暗号化されたUUID
     */
    public static String getUuidWithAes(Context context, String key, String iv) {
       String uuid = getUuid(context);
       if(uuid != null) {
           return Aes.encryptToBase64String(uuid.getBytes(), key, iv);
       }
       return null;
   }

    /**
     * Builds the plain value as the id, two underscores and the current time, then Popgate-encodes
     * that string. For example, the id "abc" becomes "abc__" followed by 14 digits. Because the
     * time is part of the value, the input to Popgate changes from second to second even for the
     * same id.
     */
    private static String formatCyIdentify(String cyId) {
        // The Timestamp holds milliseconds, but the pattern keeps only whole seconds, formatted in
        // the device's default time zone.
        String timestampStr = new SimpleDateFormat("yyyyMMddHHmmss").format(new Timestamp(new Date().getTime()));

        /*
         * 値の後に "__" と日付を付けて、 Popgate 暗号化した形式をとります。
         */
        String resultAccessKey = null;
        String valueAccessKey = cyId + "__" + timestampStr;
        resultAccessKey = Popgate.encode(valueAccessKey);
        return resultAccessKey;
    }

    /**
     * 端末固有のIDを提供する。
     * 
     * @param context
     * @return DID
     */
    public static String getDeviceID(Context context) {
        // Unlike getAppId, no exception is caught here, so anything WelteniaDID.get throws reaches
        // the caller.
        return WelteniaDID.get(context);
    }

}
