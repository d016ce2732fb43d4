/*
 * Stand-in for the Tapjoy SDK, which no registry serves here: the listener that Tapjoy.setUserID
 * reports to.
 */
package com.tapjoy;

public interface TJSetUserIDListener {
    void onSetUserIDSuccess();

    void onSetUserIDFailure(String error);
}
