package com.weltenia.commons.tracker;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import com.weltenia.commons.log.WelteniaDLog;
import com.weltenia.track.WelteniaTracker;
import com.weltenia.track.WelteniaTrackerBuilders;

/**
 * Analytics calls of the app, forwarded to the shared WelteniaTracker where it has a
 * counterpart: transactions become purchase tracks, and opt-out is the tracker's opt-out.
 * Views and campaigns have none (WelteniaTracker takes only custom01..custom10 records) and go to
 * Firebase Analytics, as the app's events do (TrackerWrapper logs those itself). Every call does nothing more than log when the tracker was not
 * initialised (see CyTracker.initialize).
 */
public class WelteniaTrackerWrapper {

    private static final String TAG = "WelteniaTrackerWrapper";

    /**
     * The screen name set by setView, sent by sendView().
     */
    private static String sView = null;

    private static Context sContext = null;

    /**
     * Called with activity and application contexts, any number of times. The tracker itself is
     * initialised by CyTracker.initialize, so there is nothing to set up here.
     */
    public static void init(Context context) {
        sContext = context.getApplicationContext();
        WelteniaDLog.d(TAG, "init: tracker " + (WelteniaTracker.sharedInstance() != null ? "ready" : "not initialized"));
    }

    /**
     * action, label may be null.
     */
    public static void sendEvent(String category, String action, String label, long value) {
        WelteniaDLog.d(TAG, "sendEvent: " + category + ", " + action + ", " + label + ", " + value);
    }

    public static void setView(String view) {
        sView = view;
    }

    public static void sendView() {
        sendView(sView);
    }

    public static void sendView(String view) {
        WelteniaDLog.d(TAG, "sendView: " + view);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, view);
        FirebaseAnalytics.getInstance(sContext).logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    /**
     * WelteniaTracker's lifecycle listener (registered when it is initialised with the
     * application context, as CyTracker does) already starts a session on every activity start,
     * so starting one here too would count each session twice.
     */
    public static void autoActivityStart(Activity activity) {
        WelteniaDLog.d(TAG, "autoActivityStart: " + activity.getLocalClassName());
    }

    /**
     * The lifecycle listener also ends the session on every activity stop; see autoActivityStart.
     */
    public static void autoActivityStop(Activity activity) {
        WelteniaDLog.d(TAG, "autoActivityStop: " + activity.getLocalClassName());
    }

    /**
     * appUrl may be null (a launch without data).
     */
    public static void setCampaign(Uri appUrl) {
        WelteniaDLog.d(TAG, "setCampaign: " + appUrl);
        if (appUrl == null || appUrl.getQueryParameter("utm_source") == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SOURCE, appUrl.getQueryParameter("utm_source"));
        bundle.putString(FirebaseAnalytics.Param.MEDIUM, appUrl.getQueryParameter("utm_medium"));
        bundle.putString(FirebaseAnalytics.Param.CAMPAIGN, appUrl.getQueryParameter("utm_campaign"));
        FirebaseAnalytics.getInstance(sContext).logEvent(FirebaseAnalytics.Event.CAMPAIGN_DETAILS, bundle);
    }

    /**
     * Sends a purchase track: id as orderId, location (the SKU) as productId, category as
     * producttype, price, tax and currency. item (affiliation), shipping, name and quantity have no
     * field in the purchase record.
     */
    public static void sendTransaction(String id, double price, String item, double tax,
                                       double shipping, String location, String name,
                                       long quantity, String category, String currency) {
        WelteniaTracker tracker = WelteniaTracker.sharedInstance();
        if (tracker == null) {
            WelteniaDLog.d(TAG, "sendTransaction: tracker not initialized");
            return;
        }
        tracker.sendPurchaseTrack(new WelteniaTrackerBuilders.ProductBuilder()
                .addOrderId(id)
                .addProductId(location)
                .addProductType(category)
                .addPrice(String.valueOf(price))
                .addTax(String.valueOf(tax))
                .addPriceCurrencyCode(currency)
                .build());
    }

    /**
     * @return the tracker's opt-out; false when the tracker was not initialised
     */
    public static boolean isAppOptOut() {
        WelteniaTracker tracker = WelteniaTracker.sharedInstance();
        return tracker != null && tracker.isOptout();
    }

    public static void setAppOptOut(boolean appOptOut) {
        WelteniaTracker tracker = WelteniaTracker.sharedInstance();
        if (tracker != null) {
            tracker.setOptout(appOptOut);
        }
    }
}
