/*
 * Stand-in for the AppLovin MAX SDK, which no registry serves here: the error handed to
 * MaxRewardedAdListener when a load or a display fails.
 */
package com.applovin.mediation;

public interface MaxError {
    int getCode();

    String getMessage();
}
