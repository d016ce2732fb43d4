/*
 * Checks that the Weltenia tracker's requests reach the GameServer by starting the launcher
 * activity under Robolectric and reading what TrackerHandler recorded. await() polls
 * TrackerHandler's shared record list while draining the main looper. stored() lists the files the
 * tracker keeps on disk until the server acknowledges them. setUp empties the record list before
 * each test, so records never carry over between tests. Tests that reroute "/tracker/track" to
 * reply differently clear that route in a finally block.
 */
package com.weltenia.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import jp.co.obraria.android.lib.cylibrary.id.UserId;
import jp.co.obraria.android.lib.cylibrary.tracker.TrackerWrapper;
import jp.co.obraria.android.lib.social.AIdConst;
import jp.co.obraria.android.lib.social.SplashActivity;
import jp.co.obraria.appli.android.sgk.en.LaunchTest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stub.server.GameServer;
import stub.server.TrackerHandler;

/** The tracker: the app's start, activity starts and stops and custom tracks reach the tracker stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TrackerTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// The server is obtained first and TrackerHandler's records are emptied after it, so
		// await() in a test sees only requests sent during that test.
		LaunchTest.server();
		TrackerHandler.clearRecords();
	}

	/** The launcher's activity, created and started as Android starts it. */
	private ActivityController<SplashActivity> start() {
		// setup() drives create, start and resume. The package's launch intent gives the activity
		// the same intent a home-screen launch would.
		return Robolectric.buildActivity(SplashActivity.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
	}

	/** Waits (in real time, the clock standing) for the first tracker record that matches. */
	static JSONObject await(Predicate<TrackerHandler.Record> match) throws Exception {
		// 400 rounds of a 50 ms sleep allow about 20 seconds. Each round rescans the records from
		// the start, so the earliest matching record wins, not the newest.
		for (int i = 0; i < 400; i++) {
			for (TrackerHandler.Record record : TrackerHandler.records()) {
				if (match.test(record)) {
					return record.data;
				}
			}
			// Runs what the app has posted to the main looper between scans; the sleep then gives
			// background threads real time to reach the server.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		throw new AssertionError("no such tracker request");
	}

	/**
	 * A null type matches any record of that api. Otherwise optString gives "" for a missing
	 * "type", so such a record never matches a non-empty type; await("track", "end") needs api
	 * "track" and type "end".
	 */
	static JSONObject await(String api, String type) throws Exception {
		return await(r -> r.api.equals(api) && (type == null || type.equals(r.data.optString("type"))));
	}

	/**
	 * The tests count these names: one is expected while an unacknowledged record waits, none once
	 * it is acknowledged.
	 */
	private String[] stored() {
		return app.getDir("tD2uq", Context.MODE_PRIVATE).list();
	}

	@Test
	public void appStartSendsInitWithTheCommonAidForTheNullAppId() throws Exception {
		// The category is set before the start so that the init request already carries it.
		WelteniaTracker.sharedInstance().setCategory("event");
		start();
		JSONObject init = await("init", null);
		assertEquals("event", init.getString("category"));
		// With no app id under AIdConst, init's auuid must be the id from the one-argument
		// getAppId.
		assertNull(UserId.getAppId(app, AIdConst.getInstance()));
		assertEquals(app.getPackageName(), init.getString("pid"));
		assertEquals(UserId.getAppId(app), init.getString("auuid"));
		assertEquals(UserId.getDeviceID(app), init.getString("duuid"));
	}

	/** Custom values take only the ten custom keys, each checked as it is set. */
	@Test
	public void customValueKeysAreCheckedAsTheyAreSet() {
		WelteniaTrackerBuilders.CustomTrackBuilder builder = new WelteniaTrackerBuilders.CustomTrackBuilder();
		// "price" is not one of the custom keys, so it is rejected when set rather than when sent;
		// the two calls below succeed.
		assertThrows(IllegalStateException.class, () -> builder.setCustomValue("price", "1"));
		builder.setCustomValue("custom01", "a").setCustomValue("custom02", "b");
	}

	@Test
	public void activityStartAndStopAreOneTrackerSession() throws Exception {
		ActivityController<SplashActivity> activity = start();
		// The version-4 "scheme" request carries the session id, and the same id must come back as
		// "endsession" once the activity stops.
		String session = await(r -> r.api.equals("scheme") && r.version == 4).getString("startsession");
		activity.pause().stop();
		assertEquals(session, await("track", "end").getString("endsession"));
	}

	@Test
	public void launcherButtonSendsCustomTrackAndTheAckedRecordIsDeleted() throws Exception {
		start().get().openLauncher(null);
		JSONObject custom = await("track", "custom");
		assertEquals("showCyLauncher", custom.getJSONArray("custom02").getJSONObject(0).getString("value"));
		// Deletion follows the acknowledgement on another thread, so the file count is polled for
		// up to 100 × 50 ms = 5 s.
		for (int i = 0; i < 100 && stored().length > 0; i++) {
			Thread.sleep(50);
		}
		assertEquals(0, stored().length);
	}

	@Test
	public void unackedRecordIsKeptAndSentWithTheNextStart() throws Exception {
		GameServer server = LaunchTest.server();
		TrackerHandler tracker = new TrackerHandler();
		// The route still records the request but answers status "ng", so the record is not
		// acknowledged and stays on disk.
		server.route("/tracker/track", request -> {
			tracker.handle(request);
			return "{\"status\":\"ng\"}";
		});
		ActivityController<SplashActivity> activity = start();
		String id;
		try {
			TrackerWrapper.sendTransaction("GPA.1", 1.2, "In-App Store", 0, 0, "gem_100", "", 1, "課金", "USD");
			id = await("track", "In-app Billing").getString("requestid");
			// Exactly one file is expected: the transaction's record.
			assertEquals(1, stored().length);
		} finally {
			// Clearing the route before the restart lets the resend below be acknowledged
			// normally.
			server.route("/tracker/track", null);
		}
		activity.pause().stop();
		start();
		LaunchTest.idle(8100);
		JSONObject multi = await("track", "multi");
		// The first entry of the "multi" track's values must be the kept transaction, matched by
		// its requestid and orderId.
		JSONObject stored = multi.getJSONArray("values").getJSONObject(0);
		assertEquals(id, stored.getString("requestid"));
		assertEquals("GPA.1", stored.getJSONObject("purchase").getString("orderId"));
		for (int i = 0; i < 100 && stored().length > 0; i++) {
			Thread.sleep(50);
		}
		assertEquals(0, stored().length);
	}

	@Test
	public void nonJsonReplyToTheEndRecordDoesNotKillTheWorker() throws Exception {
		GameServer server = LaunchTest.server();
		AtomicReference<Throwable> uncaught = new AtomicReference<>();
		// The default handler is swapped so that an exception dying on a worker thread is captured
		// rather than lost; the previous handler is put back in finally.
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.set(e));
		// An HTML body cannot be parsed as JSON, which is the reply the end record must survive.
		server.route("/tracker/track", request -> "<html>busy</html>");
		try {
			ActivityController<SplashActivity> activity = start();
			// Waiting for "scheme" ensures the start has been sent. The cleared request list then
			// lets the loop below see only the end record's post.
			await("scheme", null);
			server.clearRequests();
			activity.pause().stop();
			// Polls for up to 200 × 50 ms = 10 s for the end record to reach "/tracker/track".
			for (int i = 0; i < 200 && server.requests().stream().noneMatch(r -> r.path.equals("/tracker/track")); i++) {
				Thread.sleep(50);
			}
			// Gives the reply time to be handled, so any uncaught exception has surfaced before
			// the check.
			Thread.sleep(500);
			assertNull(uncaught.get());
		} finally {
			server.route("/tracker/track", null);
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}
}
