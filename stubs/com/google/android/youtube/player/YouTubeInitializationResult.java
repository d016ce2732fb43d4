/*
 * Stand-in for the YouTube Android Player API, which no registry serves here: why a player could not
 * be initialized. The stand-in fails only for a missing developer key.
 */
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    DEVELOPER_KEY_INVALID(false);

    private final boolean userRecoverable;

    YouTubeInitializationResult(boolean userRecoverable) {
        this.userRecoverable = userRecoverable;
    }

    /**
     * Whether the user could fix this (for example by installing the YouTube app).
     */
    public boolean isUserRecoverableError() {
        return userRecoverable;
    }
}
