/*
 * Stand-in for the AppLovin MAX SDK, which no registry serves here: the reward handed to
 * MaxRewardedAdListener.onUserRewarded. The callers only name the type.
 */
package com.applovin.mediation;

public interface MaxReward {
}
