/*
 * Stand-in for the YouTube Android Player API, which no registry serves here: the player and its
 * listener interfaces, with the members YouTubeActivity uses. YouTubePlayerView gives the stand-in
 * implementation.
 */
package com.google.android.youtube.player;

public interface YouTubePlayer {

    void setFullscreen(boolean fullscreen);

    void setOnFullscreenListener(OnFullscreenListener listener);

    void setPlayerStateChangeListener(PlayerStateChangeListener listener);

    void setPlayerStyle(PlayerStyle style);

    void loadVideo(String videoId);

    void play();

    boolean isPlaying();

    int getFullscreenControlFlags();

    void setFullscreenControlFlags(int flags);

    void release();

    /** What gives players: YouTubePlayerView. */
    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult errorReason);
    }

    interface OnFullscreenListener {
        void onFullscreen(boolean isFullscreen);
    }

    interface PlaybackEventListener {
        void onPlaying();

        void onPaused();

        void onStopped();

        void onBuffering(boolean isBuffering);

        void onSeekTo(int newPositionMillis);
    }

    interface PlayerStateChangeListener {
        void onLoading();

        void onLoaded(String videoId);

        void onAdStarted();

        void onVideoStarted();

        void onVideoEnded();

        void onError(ErrorReason reason);
    }

    enum PlayerStyle {
        CHROMELESS
    }

    enum ErrorReason {
        /** No video id was given to load. */
        NOT_PLAYABLE
    }
}
