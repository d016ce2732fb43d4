/*
 * Tests the inquiry screen started from the title screen. openInquiry sets a cookie, clicks the
 * inquiry button, checks the cookies were cleared and builds InquiryActivity from the intent that
 * was started. The first test closes the screen through the "androidTransition" bridge. The second
 * calls the WebViewClient callbacks by hand to check that only a main-frame error loads the error
 * page. It also checks that the error page's "android" bridge is the same object and that its
 * openInitLink finishes the screen.
 */
package jp.co.obraria.android.lib.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Collections;
import java.util.Map;

import jp.co.obraria.android.lib.social.transition.JSBridgeTransition;
import jp.co.obraria.appli.android.sgk.en.LaunchTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The title screen's inquiry button opens the inquiry page; its page calls close it. */
@RunWith(RobolectricTestRunner.class)
public class InquiryTest {

	/** Taps the title screen's inquiry button and opens the screen it starts. */
	private static InquiryActivity openInquiry() {
		Activity splash = LaunchTest.launch();
		// A cookie set before the click lets the assert below show that opening the inquiry clears
		// cookies.
		CookieManager.getInstance().setCookie("https://127.0.0.1/", "sid=1");
		splash.findViewById(R.id.lib_social_btn_inquiry).performClick();
		assertFalse("cookies cleared before the inquiry screen", CookieManager.getInstance().hasCookies());
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(InquiryActivity.class.getName(), next.getComponent().getClassName());
		// Built from the started intent, as Android would start it.
		return Robolectric.buildActivity(InquiryActivity.class, next).setup().get();
	}

	@Test
	public void inquiryButtonShowsInquiryPageAndBackToAppliTopClosesIt() {
		InquiryActivity inquiry = openInquiry();
		WebView webView = inquiry.findViewById(R.id.lib_social_webview_inquiry);
		assertEquals(inquiry.getString(R.string.inquiry_url), shadowOf(webView).getLastLoadedUrl());

		// A fresh cookie so that clearing by backToAppliTop can be seen.
		CookieManager.getInstance().setCookie("https://127.0.0.1/", "sid=2");
		((JSBridgeTransition) shadowOf(webView).getJavascriptInterface("androidTransition")).backToAppliTop();
		assertTrue(inquiry.isFinishing());
		assertFalse(CookieManager.getInstance().hasCookies());
	}

	@Test
	public void failedLoadShowsErrorPageWhoseOpenInitLinkClosesTheScreen() throws Exception {
		InquiryActivity inquiry = openInquiry();
		WebView webView = inquiry.findViewById(R.id.lib_social_webview_inquiry);
		// Robolectric loads no pages, so the page callbacks below are made by hand on the screen's
		// client.
		WebViewClient client = shadowOf(webView).getWebViewClient();
		String url = inquiry.getString(R.string.inquiry_url);
		String errorUrl = inquiry.getString(R.string.error_html_url);

		WebResourceError error = new WebResourceError() {
			public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
			public CharSequence getDescription() { return "net::ERR_CONNECTION_REFUSED"; }
		};

		// A load that succeeds shows no error page, even when one of its images fails.
		client.onPageStarted(webView, url, null);
		// isForMainFrame false: an image failing must not replace the page.
		client.onReceivedError(webView, request(url + "banner.png", false), error);
		client.onPageFinished(webView, url);
		assertEquals(url, shadowOf(webView).getLastLoadedUrl());
		// The "android" interface appears only together with the error page.
		assertEquals(null, shadowOf(webView).getJavascriptInterface("android"));

		// A failed load, as WebView reports it, loads the error page once.
		client.onPageStarted(webView, url, null);
		// A main-frame failure, once its page finishes, must load the error page.
		client.onReceivedError(webView, request(url, true), error);
		client.onPageFinished(webView, url);
		assertEquals(errorUrl, shadowOf(webView).getLastLoadedUrl());
		// The error page is a bundled asset named by the URL's last path segment.
		assertNotNull(inquiry.getAssets().open(Uri.parse(errorUrl).getLastPathSegment()));
		Object android = shadowOf(webView).getJavascriptInterface("android");
		// The error page's "android" bridge is the same object as "androidTransition".
		assertSame(shadowOf(webView).getJavascriptInterface("androidTransition"), android);
		// Finishing the error page itself must not load it again, so it is loaded once.
		client.onPageStarted(webView, errorUrl, null);
		client.onPageFinished(webView, errorUrl);
		assertEquals(errorUrl, shadowOf(webView).getLastLoadedUrl());

		((JSBridgeTransition) android).openInitLink();
		assertTrue(inquiry.isFinishing());
	}

	/**
	 * Only getUrl and isForMainFrame vary; the rest answer as a plain GET without headers.
	 */
	private static WebResourceRequest request(final String url, final boolean mainFrame) {
		return new WebResourceRequest() {
			public Uri getUrl() { return Uri.parse(url); }
			public boolean isForMainFrame() { return mainFrame; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return false; }
			public String getMethod() { return "GET"; }
			public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
		};
	}
}
