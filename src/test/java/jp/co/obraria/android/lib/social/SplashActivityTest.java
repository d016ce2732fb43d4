/*
 * Tests the title screen against GameServer: the identifier request at launch, the start tap that
 * moves old resources and then opens the download screen or the game, the recovery tap, a refused
 * storage permission, and the app launcher dialog. The helpers run the main looper in 50 ms steps,
 * for up to 20 s of wall time, until an activity is started or a dialog of the wanted class is the
 * latest. They find the launcher button by its drawable because it has no id. Tests that change
 * server routes or place resource files restore them in finally blocks.
 */
package jp.co.obraria.android.lib.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.nio.file.Files;

import jp.co.obraria.android.lib.cylibrary.file.FileUtil;
import jp.co.obraria.android.ls.round.id.Encoder;
import jp.co.obraria.android.ls.round.storage.Reader;
import jp.co.obraria.appli.android.sgk.en.LaunchTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stub.server.GameServer;

/** The title screen: start, start and recovery taps, permission answers, the app launcher. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	/** The next activity the screen started, past the permission request. */
	private static Intent started(Activity activity) {
		// Skips intents with no component, such as the permission request, and returns null once
		// none are left.
		Intent intent;
		do {
			intent = shadowOf(activity).getNextStartedActivity();
		} while (intent != null && intent.getComponent() == null);
		return intent;
	}

	/** Runs the main looper until the screen starts another activity (at most 20 s). */
	private static Intent nextStarted(Activity activity) {
		Intent intent;
		long end = System.currentTimeMillis() + 20000;
		// Ends on an intent or after 20 s; on timeout null comes back and the caller fails at
		// getComponent.
		while ((intent = started(activity)) == null && System.currentTimeMillis() < end) {
			LaunchTest.idle(50);
		}
		return intent;
	}

	/** Runs the main looper until a dialog of the given class is the latest shown (at most 20 s). */
	private static <T extends Dialog> T latestDialog(Class<T> type) {
		long end = System.currentTimeMillis() + 20000;
		// Same deadline; if the latest dialog is still of another class the cast throws
		// ClassCastException, and with no dialog it returns null.
		while (!type.isInstance(ShadowDialog.getLatestDialog()) && System.currentTimeMillis() < end) {
			LaunchTest.idle(50);
		}
		return type.cast(ShadowDialog.getLatestDialog());
	}

	private static String message(Dialog dialog) {
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	/** The title screen's launcher button (it has no id): the button drawn with lib_social_btn_launcher. */
	private static View launcherButton(Activity activity) {
		// Only the start button's siblings are searched.
		ViewGroup root = (ViewGroup) activity.findViewById(R.id.lib_social_btn_start).getParent();
		for (int i = 0; i < root.getChildCount(); i++) {
			View child = root.getChildAt(i);
			if (child instanceof ImageButton
					&& shadowOf(((ImageButton) child).getDrawable()).getCreatedFromResId() == R.drawable.lib_social_btn_launcher) {
				return child;
			}
		}
		throw new AssertionError("no launcher button");
	}

	/** The old resource folder that the start tap moves from (API 29+). */
	private static File oldResources(Activity activity) {
		// The folder named after the package under the external data folder.
		return new File(FileUtil.getExternalStorageDataDirPath(), activity.getPackageName());
	}

	@Test
	public void launchGeneratesLsRoundIdBehindDialogThenButtonsWork() throws Exception {
		GameServer server = LaunchTest.server();
		server.clearRequests();
		Activity activity = LaunchTest.launch();

		// The progress dialog shown during the identifier request, already dismissed by now.
		Dialog dialog = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).findFirst().get();
		assertEquals(activity.getString(R.string.lib_social_ls_round_dialog_title), shadowOf((ProgressDialog) dialog).getTitle());
		assertFalse(dialog.isShowing());
		assertTrue(server.requests().stream().anyMatch(r -> r.path.startsWith("/api/v2/user/find/us/gl/sgk/")));
		// The id the stand-in answered, stored as it came (encrypted with the LS-round secret key).
		String uuid = new Encoder(activity.getString(jp.co.obraria.appli.android.sgk.en.R.string.ls_round_secret_key))
				.decrypt(Reader.getLsIdentifyV2(activity).toString());
		// The stored value, decrypted with the app's secret key string, gives the identifier the
		// server answered: 36 characters of hex digits and dashes.
		assertTrue(uuid, uuid.matches("[0-9a-f-]{36}"));
		// Each title button is clickable and has a listener once the launch is done.
		for (int id : new int[]{R.id.lib_social_btn_start, R.id.lib_social_btn_recovery, R.id.lib_social_btn_inquiry}) {
			assertTrue(activity.findViewById(id).isClickable() && activity.findViewById(id).hasOnClickListeners());
		}
	}

	@Test
	public void startTapMovesOldResourcesThenOpensDownloadForNewData() throws Exception {
		GameServer server = LaunchTest.server();
		// One byte is enough: the file only has to exist for the server to report new sound data.
		File zip = new File(server.resourceDir(), "sound/splash-test.zip");
		zip.getParentFile().mkdirs();
		Files.write(zip.toPath(), new byte[]{1});
		try {
			Activity activity = LaunchTest.launch();
			File old = new File(oldResources(activity), "sound/a.ogg");
			old.getParentFile().mkdirs();
			Files.write(old.toPath(), new byte[]{2});

			activity.findViewById(R.id.lib_social_btn_start).performClick();
			// The progress dialog appears at once on the tap, before the move.
			Dialog progress = ShadowDialog.getLatestDialog();
			assertEquals("Preparing audio data", shadowOf((ProgressDialog) progress).getTitle());
			Intent intent = nextStarted(activity);

			assertFalse(progress.isShowing());
			assertFalse(old.exists());
			// The file keeps its path under sound, now in the app's external files folder.
			assertTrue(new File(activity.getExternalFilesDir(null), "sound/a.ogg").isFile());
			assertEquals(DownloadActivity.class.getName(), intent.getComponent().getClassName());
			assertEquals(server.baseUrl() + "/resource/version.json", intent.getStringExtra("resourceUrl"));
			// The server's hash comes with it, not empty.
			assertFalse(intent.getStringExtra("resource_hash").isEmpty());
			assertTrue(activity.isFinishing());
		} finally {
			zip.delete();
		}
	}

	@Test
	public void startTapWithNothingToMoveOrDownloadOpensGame() {
		Activity activity = LaunchTest.launch();
		// Counted before the tap; an equal count afterwards shows no dialog was added.
		int dialogs = ShadowDialog.getShownDialogs().size();

		activity.findViewById(R.id.lib_social_btn_start).performClick();
		Intent intent = nextStarted(activity);

		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		assertFalse(intent.hasExtra("isRecoveryButton"));
	}

	@Test
	public void startTapShowsFailureDialogAndStaysWhenServerFails() {
		GameServer server = LaunchTest.server();
		Activity activity = LaunchTest.launch();
		// A throwing handler makes the data request fail.
		server.route("/api/get/data", request -> {
			throw new IllegalStateException("down");
		});
		try {
			activity.findViewById(R.id.lib_social_btn_start).performClick();
			assertEquals(activity.getString(R.string.resource_download_failed_message_for_top),
					message(latestDialog(AlertDialog.class)));
		} finally {
			// Restored in finally, so a failing assert does not leave the route in place.
			server.route("/api/get/data", null);
		}
		assertNull(started(activity));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void failedMoveShowsErrorDialogThenFinishes() throws Exception {
		Activity activity = LaunchTest.launch();
		File old = new File(oldResources(activity), "sound/a.ogg");
		old.getParentFile().mkdirs();
		Files.write(old.toPath(), new byte[]{2});
		// A folder of the same name that is not empty: renaming the old one onto it fails.
		File taken = new File(activity.getExternalFilesDir(null), "sound/b.ogg");
		taken.getParentFile().mkdirs();
		Files.write(taken.toPath(), new byte[]{3});

		activity.findViewById(R.id.lib_social_btn_start).performClick();

		AlertDialog dialog = latestDialog(AlertDialog.class);
		assertTrue(message(dialog).startsWith("Please check your storage availability"));
		// The old file stays where it was.
		assertTrue(old.exists());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The finish after the click runs on the looper.
		LaunchTest.idle(50);
		assertTrue(activity.isFinishing());
		assertNull(started(activity));
	}

	@Test
	public void recoveryTapOpensGameOnRecoveryLink() {
		Activity activity = LaunchTest.launch();

		activity.findViewById(R.id.lib_social_btn_recovery).performClick();
		Intent intent = nextStarted(activity);

		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		assertTrue(intent.getBooleanExtra("isRecoveryButton", false));
	}

	@Test
	public void storageDeniedShowsDeclineDialogThenFinishes() {
		Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();

		// The answer is delivered by calling onRequestPermissionsResult with request code 1 and a
		// denied result.
		activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[]{PackageManager.PERMISSION_DENIED});

		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.run_time_permission_decline_dialog_message), message(dialog));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		LaunchTest.idle(50);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void launcherButtonTapShowsLauncherDrawer() {
		SplashActivity activity = (SplashActivity) LaunchTest.launch();
		// Puzzle is installed, with a launcher activity; Quest is not.
		ComponentName puzzle = new ComponentName("jp.co.obraria.appli.android.puzzle", "jp.co.obraria.appli.android.puzzle.Main");
		// Registers the package and a launcher filter, so the list shows Puzzle as installed.
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(puzzle);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(puzzle, filter);

		launcherButton(activity).performClick();

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		SlidingDrawer drawer = dialog.findViewById(com.weltenia.applauncher.R.id.lib_launcher_slidingdrawer);
		assertTrue(drawer.isOpened());
		TextView blank = dialog.findViewById(com.weltenia.applauncher.R.id.lib_launcher_blank);
		// The loading icon shows while the list loads.
		assertEquals(com.weltenia.applauncher.R.drawable.lib_launcher_loading, shadowOf(blank.getCompoundDrawables()[1]).getCreatedFromResId());
		ListView list = dialog.findViewById(com.weltenia.applauncher.R.id.lib_launcher_listview);
		// Waits for the two rows the server lists.
		for (long end = System.currentTimeMillis() + 20000; list.getChildCount() < 2 && System.currentTimeMillis() < end; ) {
			LaunchTest.idle(50);
		}
		// The stand-in lists the other apps than this one.
		assertEquals(2, list.getChildCount());
		TextView run = (TextView) list.getChildAt(0);
		TextView download = (TextView) list.getChildAt(1);
		assertEquals("Puzzle", run.getText().toString());
		assertEquals(com.weltenia.applauncher.R.drawable.lib_launcher_button_run, shadowOf(run.getBackground()).getCreatedFromResId());
		assertEquals("Quest", download.getText().toString());
		assertEquals(com.weltenia.applauncher.R.drawable.lib_launcher_button_download, shadowOf(download.getBackground()).getCreatedFromResId());
		// Drains the intents started so far, so the reads below see only the taps'.
		while (shadowOf(activity).getNextStartedActivity() != null) {
		}
		run.performClick();
		// Run starts the installed app's launcher activity.
		assertEquals(puzzle, shadowOf(activity).getNextStartedActivity().getComponent());
		download.performClick();
		// Download opens the app's store page.
		assertEquals("https://play.google.com/store/apps/details?id=jp.co.obraria.appli.android.quest",
				shadowOf(activity).getNextStartedActivity().getDataString());
		dialog.findViewById(com.weltenia.applauncher.R.id.lib_launcher_close_button).performClick();
		// Gives the close its time on the looper.
		LaunchTest.idle(1000);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void launcherShowsBlankMessageWhenListFails() {
		GameServer server = LaunchTest.server();
		SplashActivity activity = (SplashActivity) LaunchTest.launch();
		// A handler answering null makes the list fetch fail.
		server.route("/launcher/apps", request -> null);
		try {
			launcherButton(activity).performClick();
			TextView blank = ShadowDialog.getLatestDialog().findViewById(com.weltenia.applauncher.R.id.lib_launcher_blank);
			// Waits until the blank text is filled.
			for (long end = System.currentTimeMillis() + 20000; blank.length() == 0 && System.currentTimeMillis() < end; ) {
				LaunchTest.idle(50);
			}
			assertEquals(activity.getString(com.weltenia.applauncher.R.string.lib_launcher_blank_message), blank.getText().toString());
			// The loading icon is gone once the message shows.
			assertNull(blank.getCompoundDrawables()[1]);
			assertEquals(View.VISIBLE, blank.getVisibility());
		} finally {
			server.route("/launcher/apps", null);
		}
	}
}
