/*
 * Runs the game screen under Robolectric as the title screen opens it, then acts as its page
 * would. open() taps a title button, waits for the intent naming MainActivity, hooks a message
 * handler and an analytics listener, then builds the activity and keeps it and its WebView in
 * fields. Tests then call the JavaScript bridges taken from the WebView shadow, or pass URLs
 * through the screen's WebViewClient with navigate(). They check loaded URLs, started intents,
 * view states, toasts, and the messages and event names the listeners recorded. setUp must leave
 * the server's sound and voice folders empty, or the start tap opens the download screen and
 * open() fails.
 */
package jp.co.obraria.android.lib.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.obraria.android.lib.cylibrary.launcher.CyLauncherManager;
import jp.co.obraria.android.lib.social.eventTracker.JSBridgeEventTracker;
import jp.co.obraria.android.lib.social.globalmenu.JSBridgeGlobalMenu;
import jp.co.obraria.android.lib.social.inAppPurchase.GooglePlay;
import jp.co.obraria.android.lib.social.sendToSdk.JSBridgeSendToSdk;
import jp.co.obraria.android.lib.social.sound.JSBridge;
import jp.co.obraria.android.lib.social.inAppPurchase.InAppPurchaseTest;
import jp.co.obraria.appli.android.sgk.en.LaunchTest;

import com.google.android.gms.measurement.AppMeasurement;
import com.weltenia.commons.log.WelteniaDLog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stub.server.GameServer;

/**
 * The game screen, opened as the title screen opens it, and the page's calls into it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Each entry is a message's what followed by its data's text, or the what alone when data is
	 * null, so a bare ON_START is found as "" + ON_START; synchronized because listener callbacks
	 * and test reads can run on different threads.
	 */
	private final List<String> messages = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Event names added by the listener open() registers; analyticsEvent() polls this list because
	 * the events arrive from the analytics worker thread.
	 */
	private final List<String> events = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Set by open() and replaced on each call, so after a second open() these refer to the newest
	 * game screen; screen drives its lifecycle and new intents.
	 */
	private ActivityController<MainActivity> screen;
	private MainActivity main;
	private WebView web;

	@Before
	public void setUp() {
		// Granted at install on a device (normal permissions); Firebase Analytics needs them.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
				Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WAKE_LOCK);
		// No resource data on the server: the title screen goes straight to the game screen.
		for (String category : new String[]{"sound", "voice"}) {
			// listFiles gives null when the folder does not exist, which the loop guard accepts.
			File[] zips = new File(LaunchTest.server().resourceDir(), category).listFiles();
			for (int i = 0; zips != null && i < zips.length; i++) {
				zips[i].delete();
			}
		}
	}

	/** Taps a title screen button and opens the screen it starts. */
	private Intent open(int button) {
		Activity splash = LaunchTest.launch();
		splash.findViewById(button).performClick();
		// Up to 100 rounds of 100 ms of looper time, about 10 s, before the AssertionError below.
		for (int i = 0; i < 100; i++) {
			LaunchTest.idle(100);
			// Drains every intent started so far; intents with no component or naming another
			// class are dropped, and the first naming MainActivity ends the search.
			for (Intent next; (next = shadowOf(splash).getNextStartedActivity()) != null; ) {
				if (next.getComponent() != null && next.getComponent().getClassName().equals(MainActivity.class.getName())) {
					// Both listeners are hooked before the activity is built, so ON_START and any
					// events sent during setup are recorded.
					Consts.getMessageSender().registerHandler((c, what, data) -> messages.add(what + (data == null ? "" : "" + data)));
					AppMeasurement.getInstance(splash).registerOnMeasurementEventListener((origin, name, params, time) -> events.add(name));
					// setup() runs create, start and resume, so the first page load and the
					// bridges are in place when open() returns.
					screen = Robolectric.buildActivity(MainActivity.class, next).setup();
					main = screen.get();
					web = main.findViewById(R.id.lib_social_webview);
					return next;
				}
			}
		}
		throw new AssertionError("the game screen was not started");
	}

	@SuppressWarnings("unchecked")
	private <T> T bridge(String name) {
		// Unchecked cast: T comes from the caller's assignment or type argument, and a mismatch
		// fails only where the result is used.
		return (T) shadowOf(web).getJavascriptInterface(name);
	}

	/** The page navigates to url: the WebView asks the screen's client first. */
	private boolean navigate(String url) {
		// The tests read true as the screen's client taking the URL over and false as the WebView
		// loading it.
		return InAppPurchaseTest.navigate(web, url);
	}

	/** Whether Firebase Analytics logged the event (its worker thread reports it to the listener). */
	private boolean analyticsEvent(String name) {
		// Up to 40 rounds of 100 ms, about 4 s, stopping as soon as the name is seen.
		for (int i = 0; i < 40 && !events.contains(name); i++) {
			LaunchTest.idle(100);
		}
		return events.contains(name);
	}

	private Intent nextStarted() {
		// Each call consumes one intent, so successive calls return the screen's started intents
		// in order, then null.
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void startAndRecoveryTapsOpenTheGameOnTheirLinks() {
		assertFalse(open(R.id.lib_social_btn_start).getBooleanExtra(Consts.INTENT_KEY_IS_RECOVERY_BUTTON, false));
		assertEquals(Consts.INIT_LINK, shadowOf(web).getLastLoadedUrl());
		// The same instance, not just an equal map: the screen hands the shared header map itself
		// to loadUrl.
		assertSame(Consts.getExtraHeaders(), shadowOf(web).getLastAdditionalHttpHeaders());
		// The user agent is the launcher manager's agent, then the fixed suffix, then the app's
		// version name.
		assertEquals(CyLauncherManager.getInstance().getUserAgent() + Consts.UA_SUFFIX + Utilities.getVersionName(main),
				web.getSettings().getUserAgentString());
		assertTrue(bridge("android") instanceof JSBridge);
		assertTrue(messages.contains("" + MessageSender.ON_START));

		// The one game screen opened again by the download screen loads the link it is given.
		screen.newIntent(new Intent(main, MainActivity.class).putExtra(Consts.INTENT_KEY_LAUNCH_URL, Consts.PUSH_LINK + "news"));
		assertEquals(Consts.PUSH_LINK + "news", shadowOf(web).getLastLoadedUrl());

		// A second open() goes through the title screen again and builds a new game screen,
		// replacing screen, main and web.
		assertTrue(open(R.id.lib_social_btn_recovery).getBooleanExtra(Consts.INTENT_KEY_IS_RECOVERY_BUTTON, false));
		assertEquals(LaunchTest.server().baseUrl() + main.getString(jp.co.obraria.appli.android.sgk.en.R.string.recovery_link),
				shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void progressBarReloadLayoutBackKeyAndPause() {
		open(R.id.lib_social_btn_start);
		View progress = main.findViewById(R.id.lib_social_progress_bar);
		View reload = main.findViewById(R.id.lib_social_reload_layout);
		// The chrome client is called with the progress a WebView would report: 30 shows the bar,
		// 100 hides it.
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 30);
		assertEquals(View.VISIBLE, progress.getVisibility());
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
		assertEquals(View.GONE, progress.getVisibility());

		// A failed load shows the reload layout; its button reloads; a good load hides it.
		shadowOf(web).getWebViewClient().onPageStarted(web, Consts.INIT_LINK, null);
		// The error comes between start and finish, the order a WebView reports them; the layout
		// is checked after the finish.
		shadowOf(web).getWebViewClient().onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", Consts.INIT_LINK);
		shadowOf(web).getWebViewClient().onPageFinished(web, Consts.INIT_LINK);
		assertEquals(View.VISIBLE, reload.getVisibility());
		main.findViewById(R.id.lib_social_reload_button).performClick();
		// Counted since this test's WebView was created, so this is the button's single reload.
		assertEquals(1, shadowOf(web).getReloadInvocations());
		shadowOf(web).getWebViewClient().onPageStarted(web, Consts.RECOVERY_LINK, null);
		shadowOf(web).getWebViewClient().onPageFinished(web, Consts.RECOVERY_LINK);
		assertEquals(View.GONE, reload.getVisibility());

		// Back goes back in the page, does nothing while the page disables it, else closes the screen.
		shadowOf(web).setCanGoBack(true);
		main.getOnBackPressedDispatcher().onBackPressed();
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		// The flag is passed as the string the page sends, "true" or "false".
		this.<JSBridge>bridge("android").disableBackKey("true");
		main.getOnBackPressedDispatcher().onBackPressed();
		// Still one: with back disabled the press neither goes back nor finishes.
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		this.<JSBridge>bridge("android").disableBackKey("false");
		shadowOf(web).setCanGoBack(false);
		// With the flag cleared and no history, the press finishes the screen.
		main.getOnBackPressedDispatcher().onBackPressed();
		assertTrue(main.isFinishing());

		// Pause and resume: the sound bridge pauses, the app is marked inactive, the SDK messages go out.
		screen.pause();
		// The controller still pauses the finishing screen; isAppNotActive is a static field on
		// Consts, read right after each step.
		assertTrue(Consts.isAppNotActive);
		assertTrue(this.<JSBridge>bridge("android").isPaused);
		screen.resume();
		assertFalse(Consts.isAppNotActive);
		assertFalse(this.<JSBridge>bridge("android").isPaused);
		// stop only after pause, the order Android's lifecycle keeps; stop sends ON_STOP.
		screen.pause().stop();
		assertTrue(messages.contains("" + MessageSender.ON_STOP));
	}

	@Test
	public void globalMenuButtonsAndMenuBridge() {
		open(R.id.lib_social_btn_start);
		main.findViewById(R.id.lib_social_00).performClick();
		assertEquals(Consts.GLOBALMENU_00_LINK, shadowOf(web).getLastLoadedUrl());
		// A global menu tap also logs this category event to Analytics.
		assertTrue(analyticsEvent(Consts.GA_MAIN_ACTIVITY_BUTTON_CATEGORY));
		((Consts) main.getApplication()).setGlobalMenuLinkAndPlaySound(Consts.GLOBALMENU_NUMBER.GLOBALMENU_01, "javascript:openMenu()", false);
		// Button 01's link was replaced at runtime; a javascript: link is loaded like any URL.
		main.findViewById(R.id.lib_social_01).performClick();
		assertEquals("javascript:openMenu()", shadowOf(web).getLastLoadedUrl());
		((Consts) main.getApplication()).setGlobalMenuLinkAndPlaySound(Consts.GLOBALMENU_NUMBER.GLOBALMENU_04, Consts.GLOBALMENU_RELOAD_WEBVIEW, false);
		// With this value set as its link, the button reloads the page instead of loading a URL.
		main.findViewById(R.id.lib_social_04).performClick();
		assertEquals(1, shadowOf(web).getReloadInvocations());

		JSBridgeGlobalMenu menu = bridge("androidGlobalMenu");
		menu.changeAllButtonsStatus("false");
		assertFalse(main.findViewById(R.id.lib_social_03).isEnabled());
		// Only the listed indexes are enabled; 01 stays disabled from the call above.
		menu.changeEachButtonsStatus("0,3");
		assertTrue(main.findViewById(R.id.lib_social_03).isEnabled());
		assertFalse(main.findViewById(R.id.lib_social_01).isEnabled());
		// The bridge answers the page by loading javascript:Success().
		assertEquals("javascript:Success()", shadowOf(web).getLastLoadedUrl());
		menu.hideGlobalMenu();
		assertEquals(View.GONE, main.findViewById(R.id.globalmenu).getVisibility());
		menu.appearGlobalMenu();
		assertEquals(View.VISIBLE, main.findViewById(R.id.globalmenu).getVisibility());
		menu.changeGlobalMenuImage("1");
		assertEquals(R.drawable.lib_social_btn_02, shadowOf(((ImageButton) main.findViewById(R.id.lib_social_02))
				.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void pageUrlHooks() {
		open(R.id.lib_social_btn_start);
		assertTrue(navigate("track://"));
		assertTrue(messages.contains("" + MessageSender.URL_TRACK));
		navigate("mailto:support@example.com");
		assertEquals(Uri.parse("mailto:support@example.com"), nextStarted().getData());
		navigate("application://?func=mail&to=support@example.com&subject=Hello");
		Intent mail = nextStarted();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("support@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The url value is used as given, unencoded, slashes and colons included.
		navigate("application://?func=browser&url=https://example.com/news");
		assertEquals(Uri.parse("https://example.com/news"), nextStarted().getData());
		navigate("application://?func=copy&text=ABC123");
		assertEquals("ABC123", ((ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		assertEquals(main.getString(R.string.lib_social_copied_to_clipboard, "ABC123"), ShadowToast.getTextOfLatestToast());
		navigate("application://?func=push");
		assertEquals("com.weltenia.fcm.WelteniaFCMPreferenceActivity", nextStarted().getComponent().getClassName());
		// The message data prints as a map, so the check looks for "{" right after the message's
		// what and for the placement pair inside.
		navigate("application://?func=tapjoy&placement=offerwall");
		assertTrue(messages.stream().anyMatch(m -> m.startsWith(MessageSender.TAPJOY + "{") && m.contains("placement=offerwall")));
		// Returns true at once and posts message 0 to the screen's handler; only after the looper
		// runs does the purchase start and set GooglePlay.mItemId from inapp.
		assertTrue(navigate("application://?func=point&inapp=item_100&url=https://127.0.0.1/result"));
		assertTrue(main.handler.hasMessages(0));
		LaunchTest.idle(200);
		assertEquals("item_100", GooglePlay.mItemId);

		// Other links load in the page; logout=1 clears the cache; one URI cannot parse is loaded with url= encoded.
		assertFalse(navigate(Consts.INIT_LINK + "?logout=1"));
		assertTrue(shadowOf(web).wasClearCacheCalled());
		// The url value holds a "|" that URI parsing rejects, so the screen loads the link with
		// that value percent-encoded (":" to %3A, "/" to %2F, "?" to %3F, "=" to %3D, "|" to %7C)
		// and returns true.
		assertTrue(navigate(Consts.INIT_LINK + "?url=https://x.jp/a.php?b=c|d"));
		assertEquals(Consts.INIT_LINK + "?url=https%3A%2F%2Fx.jp%2Fa.php%3Fb%3Dc%7Cd", shadowOf(web).getLastLoadedUrl());

		// A mail link on a device with no mail app, as Android starts an intent that nothing handles: the page stays.
		shadowOf(main.getApplication()).checkActivities(true);
		// With activity checking on, startActivity throws ActivityNotFoundException when nothing
		// resolves the intent; the screen still takes the URL and keeps running.
		assertTrue(navigate("mailto:support@example.com"));
		assertFalse(main.isFinishing());
	}

	@Test
	public void reviewRequestRunsTheInAppFlowOrOpensTheStore() {
		open(R.id.lib_social_btn_start);
		JSBridge android = bridge("android");
		// Without the Play Store the review request fails, and the code's listener takes its error branch.
		WelteniaDLog.setDebuggable(true);
		// Debug logging is on only while the looper runs the listener, so its error line reaches
		// ShadowLog.
		android.jsiRequestAppReview("");
		LaunchTest.idle(200);
		WelteniaDLog.setDebuggable(false);
		assertTrue(analyticsEvent("request_appreview"));
		boolean ended = false;
		// Any matching entry under the tag sets ended; the order of entries is not checked.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("InAppReview")) {
			ended |= item.msg.equals("InAppReview#showInAppReview request error.");
		}
		assertTrue(ended);
		// StoreReview skips the in-app flow and opens the market page for this app's package.
		android.jsiRequestAppReview("{\"reviewType\":\"StoreReview\",\"scene\":\"clear\"}");
		assertEquals(Uri.parse("market://details?id=" + main.getPackageName()), nextStarted().getData());
	}

	@Test
	public void tutorialBridgeKeepsTheFlag() {
		open(R.id.lib_social_btn_start);
		JSBridgeSendToSdk sdk = bridge("androidSendToSdk");
		assertEquals("NO", sdk.isTutorialClear());
		sdk.setTutorialClear("YES");
		assertEquals("YES", sdk.isTutorialClear());
		// A value other than "YES" or "NO" leaves the flag as it was.
		sdk.setTutorialClear("maybe");
		assertEquals("YES", sdk.isTutorialClear());
		sdk.setTutorialClear("NO");
		// notifyTutorialClear marks the tutorial cleared whatever was set before, and sends
		// URL_TRACK.
		sdk.notifyTutorialClear();
		assertEquals("YES", sdk.isTutorialClear());
		assertTrue(messages.contains("" + MessageSender.URL_TRACK));
	}

	@Test
	public void eventTrackerSendsAnalyticsEventAndAdjustToken() {
		open(R.id.lib_social_btn_start);
		JSBridgeEventTracker tracker = bridge("androidEventTracker");
		// With both keys present, the token goes out as a SEND_EVENT_TRACKER message whose data
		// prints as a map, and event_code is logged to Analytics.
		tracker.sendEventTracker("{\"event_code\":\"stage_clear\",\"adjust_token\":\"tk42\"}");
		assertTrue(messages.contains(MessageSender.SEND_EVENT_TRACKER + "{adjust_token=tk42}"));
		assertTrue(analyticsEvent("stage_clear"));
		// Both keys are required; an empty token sends the event alone.
		tracker.sendEventTracker("{\"event_code\":\"no_token\"}");
		tracker.sendEventTracker("{\"event_code\":\"only_event\",\"adjust_token\":\"\"}");
		assertTrue(analyticsEvent("only_event"));
		// no_token is checked only after only_event, sent after it, has arrived.
		assertFalse(events.contains("no_token"));
		// One tracker message for three calls: the missing-token and empty-token calls sent none.
		assertEquals(1, messages.stream().filter(m -> m.startsWith(MessageSender.SEND_EVENT_TRACKER + "{")).count());
	}

	@Test
	public void getlogsPostsTheAppLogAndShowsToast() throws Exception {
		open(R.id.lib_social_btn_start);
		GameServer server = LaunchTest.server();
		// Cleared so the search below sees only requests made after this point.
		server.clearRequests();
		assertTrue(navigate("application://?func=getlogs"));
		// Up to 50 rounds of 100 ms for the toast that ends the post.
		for (int i = 0; i < 50 && ShadowToast.getTextOfLatestToast() == null; i++) {
			LaunchTest.idle(100);
		}
		assertEquals(main.getString(R.string.lib_social_sent_applog), ShadowToast.getTextOfLatestToast());
		GameServer.Request post = null;
		for (GameServer.Request request : server.requests()) {
			// Keeps the last request to the log path if there are several.
			post = request.path.equals("/sp/applog_output.php") ? request : post;
		}
		assertNotNull(post);
		assertEquals("POST", post.method);
		assertNotNull(post.headers.get("x-cy-identify"));
		// The body is "q=" followed by the URL-encoded Base64 of the UTF-8 log text; flag 0 is
		// Base64.DEFAULT.
		String logs = new String(Base64.decode(URLDecoder.decode(post.body.substring("q=".length()), "UTF-8"), 0), "UTF-8");
		assertTrue(logs, logs.contains("func=getlogs"));
	}
}
