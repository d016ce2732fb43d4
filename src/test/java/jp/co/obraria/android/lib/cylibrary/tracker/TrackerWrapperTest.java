/*
 * Checks that app start and TrackerWrapper calls produce Firebase Analytics events. An
 * AppMeasurement listener puts each logged event's params into a map keyed by event name. setUp
 * grants permissions and idles before registering the listener, and tearDown unregisters it so
 * listeners don't pile up across tests. event() polls the map because Firebase logs on its own
 * thread.
 */
package jp.co.obraria.android.lib.cylibrary.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.measurement.AppMeasurement;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jp.co.obraria.android.lib.social.SplashActivity;
import jp.co.obraria.appli.android.sgk.en.LaunchTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The analytics calls reach Firebase Analytics, the real library, which reports each logged event. */
@RunWith(RobolectricTestRunner.class)
public class TrackerWrapperTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * A concurrent map because the listener runs on Firebase's thread while the test thread reads;
	 * a later event of the same name replaces the earlier params.
	 */
	private final Map<String, Bundle> events = new ConcurrentHashMap<>();
	private final AppMeasurement.OnEventListener listener = (origin, name, params, time) -> events.put(name, params);

	@Before
	public void setUp() {
		// Normal permissions, granted at install on a device; Firebase Analytics logs only with them, and checks
		// them again once a second has passed since its check at the app's start.
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
		// Idling 1100 ms moves past the one second after which Firebase checks the permissions
		// again.
		LaunchTest.idle(1100);
		AppMeasurement.getInstance(app).registerOnMeasurementEventListener(listener);
	}

	@After
	public void tearDown() {
		AppMeasurement.getInstance(app).unregisterOnMeasurementEventListener(listener);
	}

	/** The event as Firebase Analytics logged it (on its worker thread). */
	private Bundle event(String name) throws Exception {
		// Polls for up to 200 × 50 ms = 10 s; the assert names the missing event.
		for (int i = 0; i < 200 && !events.containsKey(name); i++) {
			Thread.sleep(50);
		}
		assertTrue(name, events.containsKey(name));
		return events.get(name);
	}

	@Test
	public void appStartLogsTheLaunchEvent() throws Exception {
		LaunchTest.launch();
		event("launch");
	}

	@Test
	public void campaignOfTheLaunchIsLogged() throws Exception {
		// The utm parameters in the launch URI are what the campaign event must report: utm_source
		// "mail" becomes SOURCE, utm_campaign "spring" becomes CAMPAIGN.
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
				.setData(Uri.parse("sgk://open?utm_source=mail&utm_medium=email&utm_campaign=spring"));
		Robolectric.buildActivity(SplashActivity.class, intent).setup();
		Bundle campaign = event(FirebaseAnalytics.Event.CAMPAIGN_DETAILS);
		assertEquals("mail", campaign.getString(FirebaseAnalytics.Param.SOURCE));
		assertEquals("spring", campaign.getString(FirebaseAnalytics.Param.CAMPAIGN));
	}

	@Test
	public void transactionIsLoggedAsPaymentInfo() throws Exception {
		LaunchTest.launch();
		// The order id and the item "gem_100" must reappear as the payment event's transaction id
		// and item name.
		TrackerWrapper.sendTransaction("GPA.2", 1.5, "In-App Store", 0.1, 0, "gem_100", "", 1, "課金", "USD");
		Bundle payment = event(FirebaseAnalytics.Event.ADD_PAYMENT_INFO);
		assertEquals("GPA.2", payment.getString(FirebaseAnalytics.Param.TRANSACTION_ID));
		assertEquals("gem_100", payment.getString(FirebaseAnalytics.Param.ITEM_NAME));
	}
}
