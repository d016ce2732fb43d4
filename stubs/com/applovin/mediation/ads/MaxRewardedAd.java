/*
 * Stand-in for the AppLovin MAX SDK, which no registry serves here: a rewarded ad with no real ad
 * behind it. loadAd loads a stand-in ad (it fails for an empty ad unit id); showAd, once loaded,
 * displays it, rewards the user and hides it; showAd before a load has finished fails to display.
 * Every listener call is posted to the main Looper.
 */
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

public class MaxRewardedAd {
    private static final String TAG = "MaxRewardedAd";
    private static final String NETWORK_NAME = "StandIn";
    /** MAX's code for a load with an invalid ad unit id. */
    private static final int ERROR_INVALID_AD_UNIT_ID = -5603;
    /** MAX's code for a show before the ad has loaded. */
    private static final int ERROR_FULLSCREEN_AD_NOT_READY = -24;

    private final String adUnitId;
    private MaxRewardedAdListener listener;
    /** The loaded ad, or null when none is ready to show. */
    private MaxAd loadedAd;
    private int loadCount = 0;

    private MaxRewardedAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public static MaxRewardedAd getInstance(String adUnitId, Activity activity) {
        return new MaxRewardedAd(adUnitId);
    }

    public void setListener(MaxRewardedAdListener listener) {
        this.listener = listener;
    }

    /**
     * Loads a stand-in ad; the listener hears onAdLoaded, or onAdLoadFailed for an empty ad unit id.
     */
    public void loadAd() {
        Log.d(TAG, "loadAd() adUnitId = " + adUnitId);
        post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(adUnitId)) {
                    listener.onAdLoadFailed(adUnitId, error(ERROR_INVALID_AD_UNIT_ID, "Invalid ad unit id."));
                    return;
                }
                loadCount++;
                loadedAd = ad(adUnitId + "-" + loadCount);
                listener.onAdLoaded(loadedAd);
            }
        });
    }

    public boolean isReady() {
        return loadedAd != null;
    }

    /**
     * Shows the loaded ad: displayed, user rewarded, hidden. Without a loaded ad the display fails.
     * An ad is shown once; the next show needs a new load.
     */
    public void showAd() {
        Log.d(TAG, "showAd() adUnitId = " + adUnitId + " ready = " + isReady());
        final MaxAd ad = loadedAd;
        loadedAd = null;
        post(new Runnable() {
            @Override
            public void run() {
                if (ad == null) {
                    listener.onAdDisplayFailed(null,
                            error(ERROR_FULLSCREEN_AD_NOT_READY, "The ad is not ready to show."));
                    return;
                }
                listener.onAdDisplayed(ad);
                listener.onUserRewarded(ad, new MaxReward() {
                });
                listener.onAdHidden(ad);
            }
        });
    }

    private static MaxAd ad(final String creativeId) {
        return new MaxAd() {
            @Override
            public String getNetworkName() {
                return NETWORK_NAME;
            }

            @Override
            public String getCreativeId() {
                return creativeId;
            }
        };
    }

    private static MaxError error(final int code, final String message) {
        return new MaxError() {
            @Override
            public int getCode() {
                return code;
            }

            @Override
            public String getMessage() {
                return message;
            }
        };
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
