/*
 * Stand-in for the YouTube Android Player API, which no registry serves here: the Activity that a
 * YouTubePlayerView lives in. The stand-in player needs nothing from it.
 */
package com.google.android.youtube.player;

import android.app.Activity;

public class YouTubeBaseActivity extends Activity {
}
