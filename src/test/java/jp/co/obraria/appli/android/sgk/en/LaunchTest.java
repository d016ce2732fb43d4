/*
 * Launches the app the way a launcher does. launch() starts the game server, resolves the
 * package's launch intent, builds and sets up that activity, grants POST_NOTIFICATIONS and reports
 * the result, then steps the main looper until the start button becomes clickable or 20 s of wall
 * time pass, followed by 3.5 s more. idle() advances the looper in 50 ms slices with short real
 * sleeps, so results posted from background threads get run; other tests reuse launch(), idle()
 * and server(). The test prints the view tree, renders the decor view at 720x1280 into
 * target/screenshot.png, and checks the title screen's image, buttons and version text.
 */
package jp.co.obraria.appli.android.sgk.en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import jp.co.obraria.android.lib.social.R;

import org.junit.Test;
import stub.server.GameServer;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android's launcher does (the manifest's Application and MAIN/LAUNCHER activity), answers the
 * permission request, runs the main looper until the title screen's buttons work, prints the views on screen and
 * saves a screenshot to target/screenshot.png. The README's start command runs this class.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest {

	/** The game's server stand-in, on the host that the app's setting names (started once per JVM). */
	public static GameServer server() {
		Application app = RuntimeEnvironment.getApplication();
		try {
			// Host and secret key come from the app's string resources, so the server answers
			// where the app connects.
			return GameServer.start(app.getString(jp.co.obraria.appli.android.sgk.en.R.string.server_host),
					app.getString(jp.co.obraria.appli.android.sgk.en.R.string.ls_round_secret_key));
		} catch (Exception e) {
			// A failed start becomes an AssertionError, so the calling test fails rather than
			// passing the checked exception on.
			throw new AssertionError(e);
		}
	}

	/** Launches the app from its launcher intent and returns the title screen with the buttons enabled. */
	public static Activity launch() {
		// Started before the activity so the title screen's requests have a server to reach.
		server();
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof SgkApplication);
		// Resolves the MAIN/LAUNCHER activity from the manifest; null means none is declared.
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertNotNull(intent);
		Activity activity;
		try {
			// Class.forName(...).asSubclass throws ClassCastException if the launcher component is
			// not an Activity.
			activity = Robolectric.buildActivity(
					Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		// Granting through the shadow alone does not call the activity back, so the result is
		// delivered directly with request code 2.
		activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.POST_NOTIFICATIONS},
				new int[]{PackageManager.PERMISSION_GRANTED});
		View start = activity.findViewById(R.id.lib_social_btn_start);
		// The loop is bounded by wall time, not looper time; if the button never becomes
		// clickable, the loop ends after 20 s and the later assertions fail.
		for (long end = System.currentTimeMillis() + 20000; !start.isClickable() && System.currentTimeMillis() < end; ) {
			idle(50);
		}
		idle(3500);
		return activity;
	}

	/** Runs the main looper for the given time, letting background threads post their results. */
	public static void idle(long millis) {
		// Rounds up to whole 50 ms slices: idle(100) advances 100 ms and idle(120) advances 150
		// ms, while idle(0) does nothing.
		for (long t = 0; t < millis; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			try {
				// The short real sleep gives background threads time to post their results before
				// the next slice.
				Thread.sleep(5);
			} catch (InterruptedException e) {
				// Restores the interrupt flag that catching the exception cleared.
				Thread.currentThread().interrupt();
			}
		}
	}

	static void printViews(View view, String indent) {
		// Views without an id print an empty name instead of failing the resource lookup.
		String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		System.out.println(indent + view.getClass().getSimpleName() + " " + id + text
				+ (view.getVisibility() == View.VISIBLE ? "" : " (hidden)") + (view.isClickable() ? " [clickable]" : ""));
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printViews(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}

	@Test
	public void launcherShowsTitleScreen() throws Exception {
		Activity activity = launch();
		View root = activity.getWindow().getDecorView();
		printViews(root, "");
		// The decor view is measured and laid out to an exact 720x1280 so that draw has a size to
		// render at.
		root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 720, 1280);
		Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The relative path resolves against the working directory; if target/ is missing, opening
		// the stream throws.
		try (FileOutputStream out = new FileOutputStream(new File("target/screenshot.png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		assertNotNull(((ImageView) activity.findViewById(R.id.lib_social_imageview)).getDrawable());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.lib_social_btn_start).getVisibility());
		assertTrue(activity.findViewById(R.id.lib_social_btn_start).isClickable());
		assertTrue(activity.findViewById(R.id.lib_social_btn_recovery).isClickable());
		assertTrue(activity.findViewById(R.id.lib_social_btn_inquiry).isClickable());
		assertTrue(((TextView) activity.findViewById(R.id.lib_social_version)).getText().length() > 0);
	}
}
