/*
 * Tests the sound-pack download that the page starts through the game screen's "android"
 * JavaScript bridge, and the extraction of the default asset zips at launch. setUp builds
 * se_pack.zip with a single entry in the server's resource directory and reports external storage
 * as mounted. pageDownloads opens the game screen and passes downloadSoundFile a JSON string that
 * holds the pack URL, redirect URL and error URL (each URL-encoded), plus a hash and a message. It
 * then returns the DownloadDialog that the call shows. With the zip's real SHA-1, the entry is
 * extracted and the redirect URL loads. With a wrong hash, the dialog's error layout appears, and
 * its Retry and OK buttons are exercised. tearDown clears what the downloads left behind.
 */
package jp.co.obraria.android.lib.social.file;

import static jp.co.obraria.android.lib.social.ResourceDownloadTest.await;
import static jp.co.obraria.android.lib.social.ResourceDownloadTest.zip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.MessageDigest;

import jp.co.obraria.android.lib.social.MainActivity;
import jp.co.obraria.android.lib.social.R;
import jp.co.obraria.android.lib.social.ResourceDownloadTest;
import jp.co.obraria.android.lib.social.sound.JSBridge;
import jp.co.obraria.appli.android.sgk.en.LaunchTest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import stub.server.GameServer;

/** The page's sound-file download through the game screen's "android" bridge; the default asset zips of the first start. */
@RunWith(RobolectricTestRunner.class)
public class SoundFileDownloadTest {

	private GameServer server;
	private Application app;
	/**
	 * External files directory of the app; each assertion looks for downloaded and extracted files
	 * here.
	 */
	private File ext;
	private File zip;
	private WebView webView;

	@Before
	public void setUp() throws Exception {
		server = LaunchTest.server();
		app = RuntimeEnvironment.getApplication();
		ext = app.getExternalFilesDir(null);
		// Robolectric reports external storage as mounted for the whole test.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The zip has one entry, se_pack/se/se_10.ogg, with the text "se". The tests look for it
		// as ext/se_10.ogg, without its folders.
		zip = zip(new File(server.resourceDir(), "se_pack.zip"), 1000, "se_pack/se/se_10.ogg", "se");
	}

	private DownloadDialog pageDownloads(String hash) throws Exception {
		// setup() takes the activity through create, start and resume, so the WebView and its
		// "android" interface exist before the bridge call.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
		webView = main.findViewById(R.id.lib_social_webview);
		((JSBridge) shadowOf(webView).getJavascriptInterface("android")).downloadSoundFile(new JSONObject()
				.put("url", URLEncoder.encode(server.baseUrl() + "/resource/se_pack.zip", "UTF-8")).put("hash", hash)
				.put("redirect", URLEncoder.encode(server.baseUrl() + "/page/done?se=1", "UTF-8"))
				.put("error", URLEncoder.encode(server.baseUrl() + "/page/error", "UTF-8"))
				.put("message", "Downloading sounds").toString());
		// The cast assumes that the dialog shown last is the download dialog opened by the bridge
		// call.
		DownloadDialog dialog = (DownloadDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Downloading sounds", ((TextView) dialog.findViewById(R.id.messageView1)).getText().toString());
		return dialog;
	}

	@After
	public void tearDown() {
		// Runs after every test, so files extracted in one test cannot satisfy another test's
		// existence checks.
		ResourceDownloadTest.clearResources(server);
	}

	@Test
	public void pageDownloadChecksUnzipsAndRedirects() throws Exception {
		StringBuilder sha1 = new StringBuilder();
		// Upper-case hex of the zip's SHA-1. A byte 0x0a becomes "0A", and the 20 bytes make 40
		// characters.
		for (byte b : MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(zip.toPath()))) {
			sha1.append(String.format("%02X", b));
		}
		DownloadDialog dialog = pageDownloads(sha1.toString());
		// Waits for the redirect URL, including its query, to be the WebView's last loaded URL.
		await(() -> (server.baseUrl() + "/page/done?se=1").equals(shadowOf(webView).getLastLoadedUrl()));
		assertFalse(dialog.isShowing());
		// The entry's text is compared after trim().
		assertEquals("se", new String(Files.readAllBytes(new File(ext, "se_10.ogg").toPath())).trim());
	}

	@Test
	public void badHashShowsErrorLayoutWithRetryAndOkLoadsErrorUrl() throws Exception {
		// Has the form of a SHA-1 (40 hex characters) but is not the zip's digest.
		DownloadDialog dialog = pageDownloads("0123456789abcdef0123456789abcdef01234567");
		View error = dialog.findViewById(R.id.errorDialog);
		await(() -> error.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, dialog.findViewById(R.id.downloadDialog).getVisibility());
		// After the failed hash check, neither the zip nor its entry is present in ext.
		assertFalse(new File(ext, "se_pack.zip").exists());
		assertFalse(new File(ext, "se_10.ogg").exists());

		// Retry brings back the progress layout at once. The download then runs again and fails
		// the same way, since the hash is unchanged.
		dialog.findViewById(R.id.buttonRetry).performClick();
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.downloadDialog).getVisibility());
		await(() -> error.getVisibility() == View.VISIBLE);
		// OK loads the page's error URL and closes the dialog.
		dialog.findViewById(R.id.buttonOK).performClick();
		assertEquals(server.baseUrl() + "/page/error", shadowOf(webView).getLastLoadedUrl());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void startExtractsTheDefaultAssetZips() throws Exception {
		// Runs a full launch, then waits until the default preferences contain
		// lib_social_defaultFile before reading the extracted default sound.
		LaunchTest.launch();
		await(() -> PreferenceManager.getDefaultSharedPreferences(app).contains("lib_social_defaultFile"));
		assertEquals("default se", new String(Files.readAllBytes(new File(ext, "default_se.ogg").toPath())));
	}
}
