/*
 * Stand-in for the AppLovin MAX SDK, which no registry serves here: the ad handed to
 * MaxRewardedAdListener.
 */
package com.applovin.mediation;

public interface MaxAd {
    String getNetworkName();

    String getCreativeId();
}
