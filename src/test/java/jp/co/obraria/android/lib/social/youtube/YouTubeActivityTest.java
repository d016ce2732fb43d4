/*
 * Opens YouTubeActivity from an intent carrying an "id" extra, runs the main looper through
 * LaunchTest.idle, and reads the activity's private player and that player's fields by reflection.
 * The tests check that the activity finishes when the video length has elapsed, when the player
 * view is tapped (whether or not the player is ready), and when the screen pauses.
 */
package jp.co.obraria.android.lib.social.youtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

import jp.co.obraria.android.lib.social.R;
import jp.co.obraria.appli.android.sgk.en.LaunchTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** YouTubeActivity opened by an intent plays its video on the stand-in player and closes. */
@RunWith(RobolectricTestRunner.class)
public class YouTubeActivityTest {

	private static ActivityController<YouTubeActivity> open(String id) {
		return open(new Intent(RuntimeEnvironment.getApplication(), YouTubeActivity.class).putExtra("id", id));
	}

	private static ActivityController<YouTubeActivity> open(Intent intent) {
		// setup() runs the whole lifecycle to resumed, and the 100 ms idle lets posted player
		// initialization run before the test reads the player.
		ActivityController<YouTubeActivity> controller = Robolectric.buildActivity(YouTubeActivity.class, intent).setup();
		LaunchTest.idle(100);
		return controller;
	}

	@Test
	public void playsTheVideoChromelessFullscreenAndClosesAtItsEnd() {
		YouTubeActivity activity = open("abc123").get();
		// Field names "player", "videoId", "style" and "fullscreen" are looked up by reflection;
		// renaming any of them breaks this test.
		YouTubePlayer player = ReflectionHelpers.getField(activity, "player");
		assertEquals("abc123", ReflectionHelpers.getField(player, "videoId"));
		assertEquals(YouTubePlayer.PlayerStyle.CHROMELESS, ReflectionHelpers.getField(player, "style"));
		assertTrue((Boolean) ReflectionHelpers.getField(player, "fullscreen"));
		assertTrue(player.isPlaying());
		assertFalse(activity.isFinishing());

		// Running the looper for the full video length should deliver the end of the video, which
		// finishes the screen.
		LaunchTest.idle(YouTubePlayerView.VIDEO_LENGTH_MS);
		assertTrue(activity.isFinishing());
	}

	/** A skip tap closes the screen, before the player is ready too (the demo app's screen is absent, as in this app). */
	@Test
	public void skipTapClosesTheScreen() {
		// With activity checking on, starting an activity that no manifest entry resolves throws,
		// so the tap must finish the screen without launching one.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), YouTubeActivity.class).putExtra("id", "abc123")
				.putExtra("skipflag", true);
		// Only create() runs here, so the tap arrives before the player has been initialized.
		YouTubeActivity early = Robolectric.buildActivity(YouTubeActivity.class, intent).create().get();
		early.findViewById(R.id.player).performClick();
		assertTrue(early.isFinishing());
		YouTubeActivity ready = open(intent).get();
		ready.findViewById(R.id.player).performClick();
		assertTrue(ready.isFinishing());
	}

	@Test
	public void closesWhenPaused() {
		ActivityController<YouTubeActivity> controller = open("abc123");
		controller.pause();
		assertTrue(controller.get().isFinishing());
	}
}
