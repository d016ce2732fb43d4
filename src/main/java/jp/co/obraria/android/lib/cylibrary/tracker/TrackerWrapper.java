package jp.co.obraria.android.lib.cylibrary.tracker;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.weltenia.commons.tracker.WelteniaTrackerWrapper;
import com.google.firebase.analytics.FirebaseAnalytics;

import jp.co.obraria.android.lib.cylibrary.log.DLog;

/**
 * TrackerWrapperクラス
 *
 */
public class TrackerWrapper {

    /**
     * Set only by init(). Every Firebase call below passes it to FirebaseAnalytics.getInstance, so
     * init() must run before any of them.
     */
    static Context mContext;
    static String TAG = TrackerWrapper.class.getSimpleName();

    public static void init(Context context) {
        WelteniaTrackerWrapper.init(context);
         mContext = context;
    };

    /**
     * Sends to the Weltenia tracker, then logs a Firebase event named by category. action and label
     * go in as one string parameter only when both are non-empty; otherwise the event has an empty
     * bundle. Example: ("menu", "tap", "help", 5) logs event "menu" with {tap: "help"}, and value
     * goes only to Weltenia.
     */
    public static void sendEvent(String category, String action, String label, long value) {
        WelteniaTrackerWrapper.sendEvent(category, action, label, value);

        Bundle bundle = new Bundle();
        if(!TextUtils.isEmpty(action) && !TextUtils.isEmpty(label))
        {
            bundle.putString(action,label);
        }
        FirebaseAnalytics.getInstance(mContext).logEvent(category,bundle);
    }

    /**
     *  EventBundleの送信
     */
    public static void sendEventBundle(String name,Bundle bundle)
    {
        // Only this method catches Firebase exceptions here. A failure is logged and the caller
        // never sees it.
        try {
            FirebaseAnalytics.getInstance(mContext).logEvent(name,bundle);
        }
        catch (Exception e)
        {
            DLog.e(TAG,"TrackerWrapper.sendEventBundle() is exception.");
        }
    }

    public static void setView(String view) {
        WelteniaTrackerWrapper.setView(view);
    }

    public static void sendView() {
        WelteniaTrackerWrapper.sendView();
    }

    public static void sendView(String view) {
        WelteniaTrackerWrapper.sendView(view);
    }

    public static void autoActivityStart(Activity activity) {
        WelteniaTrackerWrapper.autoActivityStart(activity);
    }

    public static void autoActivityStop(Activity activity) {
        WelteniaTrackerWrapper.autoActivityStop(activity);
    }

    public static void setCampaign(Uri appUrl) {
        WelteniaTrackerWrapper.setCampaign(appUrl);
    }

    /**
     * ユーザー識別子を設定します。
     *
     */
    public static void setUserId(String id)
    {
        FirebaseAnalytics.getInstance(mContext).setUserId(id);
    }

    /**
     * The same transaction goes to the Weltenia tracker and is also logged to Firebase as
     * ADD_PAYMENT_INFO with the bundle built below.
     */
    public static void sendTransaction(String id, double price, String item, double tax,
                                       double shipping, String location, String name,
                                       long quantity, String category, String currency) {

        WelteniaTrackerWrapper.sendTransaction(id, price, item, tax, shipping, location, name,
                quantity, category, currency);

        Bundle bundle = new Bundle();

        bundle.putString(FirebaseAnalytics.Param.TRANSACTION_ID,id);
        bundle.putDouble(FirebaseAnalytics.Param.PRICE,price);
        bundle.putString(FirebaseAnalytics.Param.AFFILIATION,item);
        bundle.putDouble(FirebaseAnalytics.Param.TAX,tax);
        bundle.putDouble(FirebaseAnalytics.Param.SHIPPING,shipping);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME,location);
        bundle.putLong(FirebaseAnalytics.Param.QUANTITY,quantity);
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY,category);
        bundle.putString(FirebaseAnalytics.Param.CURRENCY,currency);

        FirebaseAnalytics.getInstance(mContext).logEvent(FirebaseAnalytics.Event.ADD_PAYMENT_INFO,bundle);

    }

    /**
     * Opt-out is read and written only through the Weltenia tracker. The Firebase calls in this class
     * do not consult it.
     */
    public static boolean isAppOptOut() {
        return WelteniaTrackerWrapper.isAppOptOut();
    }

    public static void setAppOptOut(boolean appOptOut) {
        WelteniaTrackerWrapper.setAppOptOut(appOptOut);
    }

}
