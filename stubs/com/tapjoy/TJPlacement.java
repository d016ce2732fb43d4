/*
 * Stand-in for the Tapjoy SDK, which no registry serves here: a placement that has no content to
 * offer. requestContent answers on the main thread: a request success with no content available
 * when Tapjoy is connected, a request failure when it is not.
 */
package com.tapjoy;

import android.content.Context;
import android.util.Log;

public class TJPlacement {
    /** Code given to onRequestFailure when Tapjoy is not connected. */
    static final int REQUEST_FAILURE_NOT_CONNECTED = 1;

    private final String name;
    private final TJPlacementListener listener;

    public TJPlacement(Context context, String name, TJPlacementListener listener) {
        this.name = name;
        this.listener = listener;
    }

    /**
     * Asks for the placement's content; the answer goes to the listener on the main thread.
     */
    public void requestContent() {
        Log.d(Tapjoy.TAG, "requestContent() placement = " + name);
        Tapjoy.post(new Runnable() {
            @Override
            public void run() {
                if (Tapjoy.isConnected()) {
                    listener.onRequestSuccess(TJPlacement.this);
                } else {
                    listener.onRequestFailure(TJPlacement.this,
                            new TJError(REQUEST_FAILURE_NOT_CONNECTED, "Tapjoy is not connected."));
                }
            }
        });
    }

    /**
     * There is never content here.
     */
    public boolean isContentAvailable() {
        return false;
    }

    public boolean isContentReady() {
        return false;
    }

    /**
     * With no content there is nothing to show: only logged.
     */
    public void showContent() {
        Log.d(Tapjoy.TAG, "showContent() placement = " + name + ": no content");
    }
}
