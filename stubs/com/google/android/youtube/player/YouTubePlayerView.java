/*
 * Stand-in for the YouTube Android Player API, which no registry serves here: the view that hosts a
 * player. initialize gives a stand-in player (or fails when the developer key is empty). The player
 * shows nothing: it keeps its state, and a loaded video "plays" for VIDEO_LENGTH_MS of main-Looper
 * time and then ends. Every listener call is posted to the main Looper.
 */
package com.google.android.youtube.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {
    /** How long a stand-in video plays before it ends. */
    public static final long VIDEO_LENGTH_MS = 10000;

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void initialize(final String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(developerKey)) {
                    listener.onInitializationFailure(YouTubePlayerView.this,
                            YouTubeInitializationResult.DEVELOPER_KEY_INVALID);
                } else {
                    listener.onInitializationSuccess(YouTubePlayerView.this, new StandInPlayer(), false);
                }
            }
        });
    }

    /**
     * A player that plays nothing but keeps what it is told and reports a video's course to its
     * PlayerStateChangeListener.
     */
    private static class StandInPlayer implements YouTubePlayer {
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final Runnable videoEnd = new Runnable() {
            @Override
            public void run() {
                playing = false;
                if (stateListener != null) {
                    stateListener.onVideoEnded();
                }
            }
        };

        private boolean fullscreen;
        private int fullscreenControlFlags;
        private PlayerStyle style;
        private OnFullscreenListener fullscreenListener;
        private PlayerStateChangeListener stateListener;
        private String videoId;
        private boolean playing;

        @Override
        public void setFullscreen(final boolean fullscreen) {
            if (this.fullscreen == fullscreen) {
                return;
            }
            this.fullscreen = fullscreen;
            final OnFullscreenListener l = fullscreenListener;
            if (l != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        l.onFullscreen(fullscreen);
                    }
                });
            }
        }

        @Override
        public void setOnFullscreenListener(OnFullscreenListener listener) {
            fullscreenListener = listener;
        }

        @Override
        public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
            stateListener = listener;
        }

        @Override
        public void setPlayerStyle(PlayerStyle style) {
            this.style = style;
        }

        /**
         * Loads the video and starts it: onLoading, onLoaded, onVideoStarted, and onVideoEnded after
         * VIDEO_LENGTH_MS. An empty id gives onError(NOT_PLAYABLE).
         */
        @Override
        public void loadVideo(final String videoId) {
            handler.removeCallbacks(videoEnd);
            playing = false;
            this.videoId = TextUtils.isEmpty(videoId) ? null : videoId;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (stateListener != null) {
                        stateListener.onLoading();
                    }
                    if (TextUtils.isEmpty(videoId)) {
                        if (stateListener != null) {
                            stateListener.onError(ErrorReason.NOT_PLAYABLE);
                        }
                        return;
                    }
                    if (stateListener != null) {
                        stateListener.onLoaded(videoId);
                    }
                    start();
                }
            });
        }

        /**
         * Plays the loaded video (again, from its start) if it is not playing.
         */
        @Override
        public void play() {
            if (videoId != null && !playing) {
                start();
            }
        }

        private void start() {
            playing = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (stateListener != null) {
                        stateListener.onVideoStarted();
                    }
                }
            });
            handler.postDelayed(videoEnd, VIDEO_LENGTH_MS);
        }

        @Override
        public boolean isPlaying() {
            return playing;
        }

        @Override
        public int getFullscreenControlFlags() {
            return fullscreenControlFlags;
        }

        @Override
        public void setFullscreenControlFlags(int flags) {
            fullscreenControlFlags = flags;
        }

        /**
         * Stops the video; no more events are reported.
         */
        @Override
        public void release() {
            handler.removeCallbacksAndMessages(null);
            playing = false;
            videoId = null;
            stateListener = null;
            fullscreenListener = null;
        }
    }
}
