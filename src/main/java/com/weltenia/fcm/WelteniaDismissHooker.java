package com.weltenia.fcm;

/**
 * Told when the push agreement dialog has closed, whichever button closed it.
 */
public interface WelteniaDismissHooker {
    void handleDismiss();
}
