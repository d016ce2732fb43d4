package jp.co.obraria.android.lib.social.youtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

import jp.co.obraria.appli.android.sgk.en.LaunchTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** J28: YouTubeActivity opened by an intent plays its video on the stand-in player and closes. */
@RunWith(RobolectricTestRunner.class)
public class YouTubeActivityTest {

	private static ActivityController<YouTubeActivity> open(String id) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), YouTubeActivity.class).putExtra("id", id);
		ActivityController<YouTubeActivity> controller = Robolectric.buildActivity(YouTubeActivity.class, intent).setup();
		LaunchTest.idle(100);
		return controller;
	}

	@Test
	public void playsTheVideoChromelessFullscreenAndClosesAtItsEnd() {
		YouTubeActivity activity = open("abc123").get();
		YouTubePlayer player = ReflectionHelpers.getField(activity, "player");
		assertEquals("abc123", ReflectionHelpers.getField(player, "videoId"));
		assertEquals(YouTubePlayer.PlayerStyle.CHROMELESS, ReflectionHelpers.getField(player, "style"));
		assertTrue((Boolean) ReflectionHelpers.getField(player, "fullscreen"));
		assertTrue(player.isPlaying());
		assertFalse(activity.isFinishing());

		LaunchTest.idle(YouTubePlayerView.VIDEO_LENGTH_MS);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void closesWhenPaused() {
		ActivityController<YouTubeActivity> controller = open("abc123");
		controller.pause();
		assertTrue(controller.get().isFinishing());
	}
}
