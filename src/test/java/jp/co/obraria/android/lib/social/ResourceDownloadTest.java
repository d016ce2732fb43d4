/*
 * Tests the download screen that fetches the resource zips listed by the server's version file,
 * the opening video shown before it, and the page bridge that asks for a download again, all
 * against GameServer. Helpers build zips in the server's resource folders with a chosen
 * modification second, run the main looper with await until a condition holds, and catch the next
 * started activity or shown alert dialog. Each test places zips, opens DownloadActivity by the
 * start tap or directly, answers the dialogs, then checks the extracted files, the
 * download_setting and resource_hash preferences, and which screen opens next. setUp and tearDown
 * empty the resource folders, and tearDown also resets routes and flags.
 */
package jp.co.obraria.android.lib.social;

import static jp.co.obraria.appli.android.sgk.en.LaunchTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.SurfaceHolder;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jp.co.obraria.appli.android.sgk.en.LaunchTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowSurfaceView;

import stub.server.GameServer;

/** The resource download, the opening video, the page's re-download, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ResourceDownloadTest {

	private GameServer server;
	private Application app;
	/**
	 * External files folder where the download screen extracts resources; the tests read their
	 * results here.
	 */
	private File ext;

	@Before
	public void setUp() throws Exception {
		server = LaunchTest.server();
		app = RuntimeEnvironment.getApplication();
		ext = app.getExternalFilesDir(null);
		clearResources(server);
	}

	@After
	public void tearDown() {
		// The video flag and the activity-context property some tests set are put back here, so
		// the next test starts from defaults.
		Consts.setPlayingVideo(false);
		System.clearProperty("robolectric.createActivityContexts");
		// null drops the answer a test set for the path.
		server.route("/api/get/data", null);
		server.route("/resource/version.json", null);
		clearResources(server);
	}

	/** Removes the stand-in's resource files, so that the start tap goes straight to the game again. */
	public static void clearResources(GameServer server) {
		// The "" entry is the resource folder itself, where a test parks v1.away; File::isFile
		// keeps subfolders, so only files are deleted.
		for (String dir : new String[]{"sound", "voice", ""}) {
			File[] files = new File(server.resourceDir(), dir).listFiles(File::isFile);
			for (int i = 0; files != null && i < files.length; i++) {
				files[i].delete();
			}
		}
	}

	/** Writes a zip of (name, content) pairs, each content padded to 600 bytes, created at the given second. */
	public static File zip(File file, long createdAt, String... entries) throws Exception {
		// entries alternate name and content; an odd count throws at entries[i + 1].
		file.getParentFile().mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			// Level 0 keeps each zip close to its padded content, so one entry gives a zip under 1
			// KB.
			out.setLevel(0);
			for (int i = 0; i < entries.length; i += 2) {
				out.putNextEntry(new ZipEntry(entries[i]));
				// %-600s pads on the right to 600 characters and never cuts longer text; readers
				// trim to get the content back.
				out.write(String.format("%-600s", entries[i + 1]).getBytes());
			}
		}
		// Seconds to milliseconds; the tests expect this second back as the version kept in
		// download_setting, e.g. 2000 for s2.zip.
		file.setLastModified(createdAt * 1000);
		return file;
	}

	/** Runs the main looper until the condition holds (at most about 20 s), letting background work go on. */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		// The condition is checked before each round, so one already true returns at once; the
		// 800th failing check fails the test.
		for (int i = 0; !condition.getAsBoolean(); i++) {
			assertTrue("timed out", i < 800);
			idle(50);
			// The real sleep gives background download threads wall time besides the looper time.
			Thread.sleep(20);
		}
	}

	/** The next activity of the app started anywhere in it (not the system's, as the permission request), waiting for it. */
	public static Intent nextStarted() throws InterruptedException {
		// A one-element array, since a lambda cannot assign a local; intents with no component are
		// consumed and skipped.
		Intent[] next = new Intent[1];
		await(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
				&& next[0].getComponent() != null);
		return next[0];
	}

	static AlertDialog shownDialog() throws InterruptedException {
		await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** The title screen's start tap, up to the download screen that it opens. */
	private ActivityController<DownloadActivity> startTap() throws Exception {
		Activity splash = LaunchTest.launch();
		splash.findViewById(R.id.lib_social_btn_start).performClick();
		Intent intent = nextStarted();
		assertEquals(DownloadActivity.class.getName(), intent.getComponent().getClassName());
		// The start tap passes the version file's URL as resourceUrl.
		assertEquals(server.baseUrl() + "/resource/version.json", intent.getStringExtra("resourceUrl"));
		return Robolectric.buildActivity(DownloadActivity.class, intent).setup();
	}

	/**
	 * Skips the title screen; the fixed hash h1 shows whether the hash is stored after the
	 * download.
	 */
	private DownloadActivity direct() {
		return Robolectric.buildActivity(DownloadActivity.class, new Intent(app, DownloadActivity.class)
				.putExtra("resourceUrl", server.baseUrl() + "/resource/version.json").putExtra("resource_hash", "h1"))
				.setup().get();
	}

	private SharedPreferences prefs(String name) {
		return app.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	private void assertGameOpened() throws InterruptedException {
		assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void startTapDownloadsTheNewZipsAndOpensTheGame() throws Exception {
		// s1's second, 1000, equals the sound version recorded below, so only s2 and v1 are new;
		// voice has no record yet.
		File res = server.resourceDir();
		zip(new File(res, "sound/s1.zip"), 1000, "bgm_01.ogg", "old");
		File s2 = zip(new File(res, "sound/s2.zip"), 2000, "sound/se/se_01.ogg", "se", "sound/bgm_02.ogg", "bgm");
		File v1 = zip(new File(res, "voice/v1.zip"), 1000, "voice/v_01.ogg", "voice");
		prefs("download_setting").edit().putString("download_key_sound", "1000").commit();

		DownloadActivity download = startTap().get();
		AlertDialog confirm = shownDialog();
		// The size is shown in KB to one decimal, truncated: bytes / 100 floored, then / 10; e.g.
		// 2650 bytes gives floor(26.5) = 26, shown as "2.6".
		String size = String.format("%.1f", Math.floor((s2.length() + v1.length()) / 100.0) / 10);
		assertEquals(String.format(app.getString(R.string.agreed_resource_download_dialog_message), size, "KB"),
				((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertGameOpened();

		// Entries land flat in ext with their folders dropped; trim removes the padding.
		assertEquals("se", new String(java.nio.file.Files.readAllBytes(new File(ext, "se_01.ogg").toPath())).trim());
		assertTrue(new File(ext, "bgm_02.ogg").isFile());
		assertTrue(new File(ext, "v_01.ogg").isFile());
		// Nothing from s1 is fetched.
		assertFalse(new File(ext, "bgm_01.ogg").exists());
		// The counter reads done zips / all zips.
		assertEquals("2 / 2", ((TextView) download.findViewById(R.id.download_zip_count_text)).getText().toString());
		assertEquals(100, ((android.widget.ProgressBar) download.findViewById(R.id.progressBar)).getProgress());
		// Sound moves to s2's second and voice gets v1's.
		assertEquals("2000", prefs("download_setting").getString("download_key_sound", null));
		assertEquals("1000", prefs("download_setting").getString("download_key_voice", null));
		// The hash from the start intent is stored once the download completes.
		assertEquals(download.getIntent().getStringExtra("resource_hash"), prefs("resource_hash").getString("hash_value_key", null));
	}

	@Test
	public void declineSendsDisablevoiceAndOpensTheGame() throws Exception {
		zip(new File(server.resourceDir(), "voice/v1.zip"), 1000, "v_01.ogg", "voice");
		zip(new File(server.resourceDir(), "sound/s1.zip"), 1000, "se_01.ogg", "se");
		direct();
		AlertDialog confirm = shownDialog();
		server.clearRequests();
		// Declining posts a request with action disablevoice and skips both the download and
		// storing the hash.
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertGameOpened();
		assertTrue(server.requests().stream().anyMatch(r -> r.body.contains("\"action\":\"disablevoice\"")));
		assertFalse(new File(ext, "v_01.ogg").exists());
		assertNull(prefs("resource_hash").getString("hash_value_key", null));
	}

	@Test
	public void failedDownloadOffersRetryWhichFetchesTheRest() throws Exception {
		zip(new File(server.resourceDir(), "sound/s1.zip"), 1000, "se_01.ogg", "se");
		File v1 = zip(new File(server.resourceDir(), "voice/v1.zip"), 1000, "v_01.ogg", "voice");
		File away = new File(server.resourceDir(), "v1.away");
		direct();
		AlertDialog confirm = shownDialog();
		// The version file has already listed v1, so moving it away now makes only its fetch fail.
		assertTrue(v1.renameTo(away));
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(() -> ShadowDialog.getLatestDialog() != confirm && ShadowDialog.getLatestDialog().isShowing());
		AlertDialog failed = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.failed_resource_download_dialog_message),
				((TextView) failed.findViewById(android.R.id.message)).getText().toString());
		// s1 finished before the failure, so its version is kept while the hash stays unset.
		assertEquals("1000", prefs("download_setting").getString("download_key_sound", null));
		assertNull(prefs("resource_hash").getString("hash_value_key", null));

		assertTrue(away.renameTo(v1));
		// On this dialog the negative button retries; with v1 back in place the retry completes.
		failed.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertGameOpened();
		assertTrue(new File(ext, "v_01.ogg").isFile());
		assertEquals("h1", prefs("resource_hash").getString("hash_value_key", null));
	}

	/** An empty voice list is skipped; a download under 1 KB is announced in bytes. */
	@Test
	public void anEmptyListIsSkippedAndASmallSizeIsAnnouncedInBytes() throws Exception {
		File s1 = zip(new File(server.resourceDir(), "sound/s1.zip"), 1000, "se_02.ogg", "se");
		// Padding makes one entry about 600 bytes, so the zip stays under 1024 and its size is
		// shown as the byte count with "B".
		assertTrue(s1.length() < 1024);
		direct();
		AlertDialog confirm = shownDialog();
		assertEquals(String.format(app.getString(R.string.agreed_resource_download_dialog_message), String.valueOf(s1.length()), "B"),
				((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertGameOpened();
		assertTrue(new File(ext, "se_02.ogg").isFile());
	}

	/** A version file that cannot be fetched, or read, offers the retry dialog: retry fetches it again, the other button opens the game. */
	@Test
	public void failedVersionFileOffersRetry() throws Exception {
		zip(new File(server.resourceDir(), "sound/s1.zip"), 1000, "se_01.ogg", "se");
		// A handler answering null makes the version file fetch fail.
		server.route("/resource/version.json", request -> null);
		direct();
		AlertDialog notFound = shownDialog();
		assertEquals(app.getString(R.string.failed_resource_download_dialog_message),
				((TextView) notFound.findViewById(android.R.id.message)).getText().toString());
		// Cut-off JSON: the fetch succeeds but the file cannot be read.
		server.route("/resource/version.json", request -> "{\"sound\":");
		// On these dialogs too the negative button retries and the positive one opens the game.
		notFound.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		await(() -> ShadowDialog.getLatestDialog() != notFound && ShadowDialog.getLatestDialog().isShowing());
		AlertDialog unreadable = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.failed_resource_download_dialog_message),
				((TextView) unreadable.findViewById(android.R.id.message)).getText().toString());
		unreadable.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertGameOpened();
	}

	@Test
	public void openingVideoPlaysFirstWhenConfigured() throws Exception {
		zip(new File(server.resourceDir(), "sound/s1.zip"), 1000, "se_01.ogg", "se");
		Consts.setPlayingVideo(true);
		// Every source reports a length of 1000 ms, so the 1100 ms idle below runs past its end.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
		ActivityController<DownloadActivity> controller = startTap();
		DownloadActivity download = controller.get();
		org.robolectric.shadows.ShadowActivity.IntentForResult video = shadowOf(download).getNextStartedActivityForResult();
		assertEquals("opening.mp4", video.intent.getStringExtra("videofilepath"));
		// Paused as Android pauses it when the player covers it.
		controller.pause();
		VideoPlayerActivity player = videoPlayer(video.intent);
		// Then Android delivers the player's prepared event.
		shadowOf(VideoPlayerActivity.mMediaPlayer).invokePreparedListener();
		assertTrue(VideoPlayerActivity.mMediaPlayer.isPlaying());
		idle(1100);
		assertTrue(player.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
		assertEquals("complete", shadowOf(player).getResultIntent().getStringExtra("result"));

		// Robolectric does not pass results back by itself, so the player's code and data are
		// handed to the download screen here.
		shadowOf(download).receiveResult(video.intent, shadowOf(player).getResultCode(), shadowOf(player).getResultIntent());
		controller.resume();
		assertTrue(prefs("app_setting").getBoolean("played_movie_key", false));
		// After the video the confirm dialog appears.
		assertNotNull(shownDialog().getButton(DialogInterface.BUTTON_POSITIVE));
	}

	/** A video that the player cannot read (no media info) closes with its failure, and the download goes on. */
	@Test
	public void openingVideoThatCannotPlayClosesAndTheDownloadGoesOn() throws Exception {
		zip(new File(server.resourceDir(), "sound/s1.zip"), 1000, "se_01.ogg", "se");
		Consts.setPlayingVideo(true);
		// Built directly, without resource_hash.
		ActivityController<DownloadActivity> controller = Robolectric.buildActivity(DownloadActivity.class,
				new Intent(app, DownloadActivity.class).putExtra("resourceUrl", server.baseUrl() + "/resource/version.json")).setup();
		Intent video = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
		controller.pause();
		VideoPlayerActivity player = videoPlayer(video);
		assertTrue(player.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(player).getResultCode());
		assertEquals(VideoPlayerActivity.VALUE_FAILED_VIDEO_UNSUPPORTED, shadowOf(player).getResultIntent().getStringExtra("result"));

		shadowOf(controller.get()).receiveResult(video, shadowOf(player).getResultCode(), shadowOf(player).getResultIntent());
		controller.resume();
		// The failed video is not started again.
		assertNull(shadowOf(controller.get()).getNextStartedActivityForResult());
		assertNotNull(shownDialog().getButton(DialogInterface.BUTTON_POSITIVE));
	}

	/** Opens the video screen and creates its surface, as Android does. */
	private static VideoPlayerActivity videoPlayer(Intent intent) {
		// An activity context with its display, as Android gives (the player reads the activity's display).
		System.setProperty("robolectric.createActivityContexts", "true");
		VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
		// The fake holder creates no surface itself, so each registered callback gets
		// surfaceCreated, as Android would call it.
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(VideoPlayerActivity.mSurfaceView)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		return player;
	}

	@Test
	public void pageAsksForLatestDataAllDataOrAReset() throws Exception {
		zip(new File(server.resourceDir(), "sound/s1.zip"), 1000, "se_01.ogg", "se");
		// Built directly; its "android" bridge makes the page's requests.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
		jp.co.obraria.android.lib.social.sound.JSBridge bridge = (jp.co.obraria.android.lib.social.sound.JSBridge)
				shadowOf((android.webkit.WebView) main.findViewById(R.id.lib_social_webview)).getJavascriptInterface("android");
		// Drops the intents the screen started during setup, so nextStarted sees only the
		// bridge's.
		shadowOf(app).clearNextStartedActivities();

		// "all": the download record is cleared and the download screen opens with the server's data.
		prefs("download_setting").edit().putString("download_key_sound", "1000").commit();
		// "all" clears the download record and asks the server before opening the download screen.
		bridge.downloadResourceFiles("all");
		Intent intent = nextStarted();
		assertEquals(DownloadActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(server.baseUrl() + "/resource/version.json", intent.getStringExtra("resourceUrl"));
		assertTrue(prefs("download_setting").getAll().isEmpty());

		// "diff" with that hash kept: the latest-data dialog.
		prefs("resource_hash").edit().putString("hash_value_key", intent.getStringExtra("resource_hash")).commit();
		bridge.downloadResourceFiles("diff");
		assertEquals(app.getString(R.string.latest_download_data_dialog_message),
				((TextView) shownDialog().findViewById(android.R.id.message)).getText().toString());

		// The server's reset: the kept hash and record are cleared.
		server.route("/api/get/data", request -> "{\"header\":{\"status\":200},\"response\":[{\"action\":\"top\","
				+ "\"data\":{\"resource_url\":\"u\",\"resource_hash\":\"h2\",\"mode\":2}}]}");
		prefs("download_setting").edit().putString("download_key_sound", "1000").commit();
		// With this answer from the server, the screen clears both stores and opens nothing.
		bridge.downloadResourceFiles("diff");
		// The clearing follows a server round trip, so the test waits for it.
		await(() -> prefs("resource_hash").getAll().isEmpty() && prefs("download_setting").getAll().isEmpty());
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
