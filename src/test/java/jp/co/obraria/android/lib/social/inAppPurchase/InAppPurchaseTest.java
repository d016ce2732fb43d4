package jp.co.obraria.android.lib.social.inAppPurchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import jp.co.obraria.android.lib.social.MainActivity;
import jp.co.obraria.android.lib.social.R;
import jp.co.obraria.appli.android.sgk.en.LaunchTest;
import jp.co.obraria.googlebilling_android.ItemDetails;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import stub.server.GameServer;

/**
 * The page's point purchase on the game screen. Play Billing is the real library; with no Play Store here it
 * answers BILLING_UNAVAILABLE. Only these tests make a purchase paid, by handing the billing client's listener a
 * Purchase built here, as the store would.
 */
@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseTest {

	private GameServer server;
	private ActivityController<MainActivity> game;
	private WebView webView;

	@Before
	public void openGameScreen() {
		// A game screen left open by another test keeps the billing statics.
		IapManager.getInstance().dispose();
		server = LaunchTest.server();
		game = Robolectric.buildActivity(MainActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
		webView = game.get().findViewById(R.id.lib_social_webview);
	}

	@After
	public void closeGameScreen() {
		if (!game.get().isDestroyed()) {
			game.pause().stop().destroy();
		}
	}

	/** The page navigates to url, then the main looper runs. */
	public static void page(WebView webView, final String url) {
		navigate(webView, url);
		LaunchTest.idle(200);
	}

	/** The page navigates to url: WebView asks the game screen's client, as it does for application:// links. */
	public static boolean navigate(WebView webView, final String url) {
		return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, new WebResourceRequest() {
			public Uri getUrl() { return Uri.parse(url); }
			public boolean isForMainFrame() { return true; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return true; }
			public String getMethod() { return "GET"; }
			public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
		});
	}

	private static void waitFor(BooleanSupplier done) {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			LaunchTest.idle(50);
		}
		assertTrue(done.getAsBoolean());
	}

	private static int logs(String message) {
		int n = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			n += item.msg.startsWith(message) ? 1 : 0;
		}
		return n;
	}

	/** The buyPoint data that reached the server with this receipt. */
	private JSONObject buyPoint(String receipt) throws Exception {
		JSONObject found = null;
		for (GameServer.Request request : server.requests()) {
			if (request.path.startsWith("/api/get/data")) {
				JSONArray items = new JSONObject(request.body).getJSONArray("requests");
				for (int i = 0; i < items.length(); i++) {
					JSONObject data = items.getJSONObject(i).getJSONObject("data");
					if (items.getJSONObject(i).getString("action").equals("buyPoint")
							&& data.getString("receipt").equals(receipt)) {
						found = data;
					}
				}
			}
		}
		return found;
	}

	/** The store's side, played by the test: Google Play answers the purchase sheet with this purchase. */
	private void storeSells(String token, int jsonState) throws Exception {
		List<Purchase> purchases = new ArrayList<>();
		purchases.add(new Purchase("{\"orderId\":\"GPA.1\",\"packageName\":\"jp.co.obraria.appli.android.sgk.en\","
				+ "\"productId\":\"gem_100\",\"purchaseTime\":1,\"purchaseState\":" + jsonState
				+ ",\"purchaseToken\":\"" + token + "\"}", "signature"));
		GooglePlay.mBillingImp.onPurchasesUpdated(ok(), purchases);
	}

	private static BillingResult ok() {
		return BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
	}

	private String buyFromPage(String resultUrl) {
		page(webView, "application://?func=point&inapp=gem_100&url=" + Uri.encode(resultUrl));
		return resultUrl;
	}

	@Test
	public void pointPurchaseFromPageEndsUnpaidWithFailureDialog() {
		assertTrue(IapManager.getInstance().isInitialized());
		int requests = server.requests().size();
		page(webView, "application://?func=point&inapp=gem_100&url=" + Uri.encode(server.baseUrl() + "/result"));

		// The real client finds no Play Store: BILLING_UNAVAILABLE, and the code shows its failure dialog.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(game.get().getString(R.string.failed_payment_dialog_message), shadowOf(dialog).getMessage());
		assertEquals(0, logs("consumePurchase start"));
		for (GameServer.Request request : server.requests().subList(requests, server.requests().size())) {
			assertFalse(request.body.contains("buyPoint"));
		}

		// A client that was closed and then refreshed connects again as a new one does: no Play Store.
		ShadowLog.clear();
		GooglePlay.mBillingImp.closeConnect();
		GooglePlay.mBillingImp.refreshAcknowledgePurchase();
		GooglePlay.mBillingImp.startConnect();
		LaunchTest.idle(200);
		assertEquals(1, logs("succes Connect.resCode : " + BillingClient.BillingResponseCode.BILLING_UNAVAILABLE));

		// The page's recovery runs the unfinished-purchase query, which finds no store either.
		ShadowLog.clear();
		((JsBridgeInAppPurchase) shadowOf(webView).getJavascriptInterface("androidInAppPurchase")).recoveryIap();
		LaunchTest.idle(200);
		assertEquals(1, logs("recoveryPurchase : connection is not ready"));

		game.pause().stop().destroy();
		assertFalse(IapManager.getInstance().isInitialized());
	}

	@Test
	public void paidPurchaseIsConfirmedByServerConsumedAndTracked() throws Exception {
		String resultUrl = buyFromPage(server.baseUrl() + "/sp/point_result.php");
		String token = "token-" + UUID.randomUUID();
		ShadowLog.clear();
		storeSells(token, 0);
		waitFor(() -> resultUrl.equals(shadowOf(webView).getLastLoadedUrl()));

		JSONObject sent = buyPoint(token);
		assertEquals(0, sent.getInt("result")); // the purchase's own state: purchased
		assertEquals("signature", sent.getString("signature"));
		assertEquals("GPA.1", sent.getString("receipt_order_id"));
		assertTrue(logs("consumePurchase start") > 0);
		assertEquals(1, logs("requestItemInfo() skuIdList is [gem_100]"));

		// The store's answer to that price query: the transaction goes out as message 3, which Tapjoy tracks.
		List<ItemDetails> details = new ArrayList<>();
		details.add(new ItemDetails(new SkuDetails("{\"productId\":\"gem_100\",\"type\":\"inapp\",\"title\":\"Gems\","
				+ "\"price\":\"¥1,200\",\"price_amount_micros\":1200000000,\"price_currency_code\":\"JPY\"}")));
		GooglePlay.mBillingImp.getMBillingCallback().getItemDetailInfo(ok(), details);
		LaunchTest.idle(200);
		assertEquals(1, logs("trackPurchase() productId = gem_100 currencyCode = JPY price = 1200.0"));
	}

	@Test
	public void serverResultsDecideConsumeAndTracking() throws Exception {
		String token = "token-" + UUID.randomUUID();
		String first = buyFromPage(server.baseUrl() + "/sp/first");
		storeSells(token, 0);
		waitFor(() -> first.equals(shadowOf(webView).getLastLoadedUrl()));

		// 2: the server had already granted this receipt: consumed again, but no new price query.
		String again = buyFromPage(server.baseUrl() + "/sp/again");
		ShadowLog.clear();
		storeSells(token, 0);
		waitFor(() -> again.equals(shadowOf(webView).getLastLoadedUrl()));
		assertTrue(logs("consumePurchase start") > 0);
		assertEquals(0, logs("requestItemInfo()"));

		// 0: the server refuses a purchase that is not a purchased one: not consumed, the page still told.
		String refused = buyFromPage(server.baseUrl() + "/sp/refused");
		ShadowLog.clear();
		String other = "token-" + UUID.randomUUID();
		storeSells(other, 1);
		waitFor(() -> refused.equals(shadowOf(webView).getLastLoadedUrl()));
		assertEquals(1, buyPoint(other).getInt("result")); // the purchase's own state: not purchased
		assertEquals(0, logs("consumePurchase start"));
	}
}
