/*
 * Robolectric tests for BrowserActivity. A place URL on the site host is passed on to SpotActivity
 * and the browser finishes. Other URLs load in a UcdroidWebView inside the container. The test
 * then drives that web view's WebChromeClient and WebViewClient through ShadowWebView to check the
 * title, the connection error dialog and the file chooser round trip through
 * BrowserFileChooserActivity.
 */
package com.torrira.ucdroid.ucapp.ui.others;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.torrira.ucdroid.R;
import com.torrira.ucdroid.TestApp;
import com.torrira.ucdroid.ucapp.ui.noscreen.BrowserFileChooserActivity;
import com.torrira.ucdroid.ucapp.ui.noscreen.DialogActivity;
import com.torrira.ucdroid.ucapp.ui.spot.SpotActivity;
import com.torrira.ucdroid.util.widget.UcdroidWebView;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** The in-app browser hands router URLs on and shows the others itself. */
@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {
	/**
	 * A page on the data host; the browser is expected to load it itself rather than pass it on.
	 */
	private static final String PAGE = "https://data.tagservice.example/web/ginza/index.html";

	@Rule
	public final ExternalResource up = TestApp.up(true);

	/**
	 * The URL goes in as the intent's data, and setup runs the activity up to resumed.
	 */
	private static ActivityController<BrowserActivity> browse(String url) {
		Intent intent = new Intent(TestApp.app(), BrowserActivity.class).setData(Uri.parse(url));
		return Robolectric.buildActivity(BrowserActivity.class, intent).setup();
	}

	@Test
	public void routerUrlsGoOnOtherPagesLoadWithTitleErrorsAndFileInput() throws Exception {
		// A place URL carrying a ucode, which the browser passes on instead of loading.
		String place = "https://ginza.tagservice.example/en/place/00001c0000000000000200000c010001";
		BrowserActivity routed = browse(place).get();
		assertTrue(routed.isFinishing());
		Intent spot = TestApp.nextActivity();
		assertEquals(SpotActivity.class.getName(), spot.getComponent().getClassName());
		assertEquals(place, spot.getDataString());

		ActivityController<BrowserActivity> controller = browse(PAGE);
		BrowserActivity browser = controller.get();
		assertFalse(browser.isFinishing());
		FrameLayout container = browser.findViewById(R.id.container_webview);
		// The test expects the web view to be the container's first child.
		UcdroidWebView web = (UcdroidWebView) container.getChildAt(0);
		ShadowWebView shadow = shadowOf(web);
		assertEquals(PAGE, shadow.getLastLoadedUrl());
		// Besides the URL, the load carries an Accept-Language header of en.
		assertEquals("en", shadow.getLastAdditionalHttpHeaders().get("Accept-Language"));

		// the page's title, given per language
		shadow.getWebChromeClient().onReceivedTitle(web, "{\"ja\":\"銀座ガイド\",\"en\":\"Ginza Guide\"}");
		assertEquals("Ginza Guide", ((TextView) browser.findViewById(R.id.textview_title)).getText().toString());

		// no connection: the offline dialog
		shadow.getWebViewClient().onReceivedError(web, WebViewClient.ERROR_CONNECT, "refused", PAGE);
		Intent offline = TestApp.nextActivity();
		assertEquals(DialogActivity.class.getName(), offline.getComponent().getClassName());
		assertEquals(2, offline.getIntExtra("DIALOG_KIND", 0));

		// the page's file input: the chooser screen picks an image and the browser hands it to the page
		AtomicReference<Uri[]> chosen = new AtomicReference<>();
		// The callback stores whatever Uri array the page would receive; the file chooser
		// parameters are left null.
		shadow.getWebChromeClient().onShowFileChooser(web, (ValueCallback<Uri[]>) chosen::set, null);
		Intent chooserIntent = TestApp.nextActivity();
		assertEquals(BrowserFileChooserActivity.class.getName(), chooserIntent.getComponent().getClassName());
		Activity chooser = Robolectric.buildActivity(BrowserFileChooserActivity.class, chooserIntent).setup().get();
		Intent pick = TestApp.nextActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());
		Uri image = Uri.parse("content://media/external/images/media/7");
		// A picked image comes back as RESULT_OK, and the chooser forwards it to BrowserActivity
		// with CLEAR_TOP so that the existing browser receives it.
		shadowOf(chooser).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
		Intent back = TestApp.nextActivity();
		assertEquals(BrowserActivity.class.getName(), back.getComponent().getClassName());
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		// Delivered as a new intent, it reaches the page's callback as element 0, and the page is
		// not loaded again.
		TestApp.newIntent(controller, back);
		assertEquals(image, chosen.get()[0]);
		assertEquals(PAGE, shadow.getLastLoadedUrl());

		// the chooser screen recreated while its picker is open (a rotation) opens no second picker
		ActivityController<BrowserFileChooserActivity> again = Robolectric.buildActivity(BrowserFileChooserActivity.class, chooserIntent).setup();
		assertEquals(Intent.ACTION_GET_CONTENT, TestApp.nextActivity().getAction());
		again.recreate();
		assertNull(shadowOf(TestApp.app()).getNextStartedActivity());
	}
}
