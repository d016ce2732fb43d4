/*
 * Stand-in for the Tapjoy SDK, which no registry serves here: the listener that Tapjoy.connect
 * reports to.
 */
package com.tapjoy;

public interface TJConnectListener {
    void onConnectSuccess();

    void onConnectFailure(int code, String message);
}
