/*
 * Routes URLs through UrlUtils.openUrl on an app the rule has started, and sums up each started
 * intent as one line: short class name or action, data string, then the extras sorted by key. Each
 * table row pairs a URL with that line, so a new URL type needs only a new row; getUrlType's int
 * codes are checked the same way.
 */
package com.torrira.ucdroid.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.torrira.ucdroid.TestApp;
import com.torrira.ucdroid.model.Place;
import com.torrira.ucdroid.ucapp.controller.SiteManager;
import com.torrira.ucdroid.ucapp.opaasio.WifiConnOpaasioService;
import com.torrira.ucdroid.ucapp.ui.spot.SpotActivity;

import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Every URL type the router knows opens its screen or service. */
@RunWith(RobolectricTestRunner.class)
public class UrlUtilsTest {
	private static final String U = "00001c0000000000000200000c010001";
	private static final String SITE = "https://ginza.tagservice.example/en/";
	private static final String TOUR = "https://data.tagservice.example/web/tour.zip";
	private static final String PAGE = "https://data.tagservice.example/web/tour/index.html";

	/**
	 * up(true) runs the whole start-up before each test, so SiteManager has a current site when
	 * URLs are routed.
	 */
	@Rule
	public final ExternalResource up = TestApp.up(true);

	/** Opens the URL from the activity and returns "Screen|data|extras" of what it started. */
	private static String open(Activity from, String url) {
		// The newest started activity is read first and a service only when no activity was
		// started.
		assertTrue(url, UrlUtils.openUrl(from, url));
		Intent i = shadowOf(TestApp.app()).getNextStartedActivity();
		if (i == null) {
			i = shadowOf(TestApp.app()).getNextStartedService();
		}
		// The class name is cut after its last dot; intents with no component, such as the dial
		// and mail ones, show their action.
		StringBuilder sb = new StringBuilder(i.getComponent() != null
				? i.getComponent().getShortClassName().replaceFirst(".*\\.", "") : i.getAction());
		sb.append('|').append(i.getDataString() == null ? "" : i.getDataString());
		Bundle b = i.getExtras() == null ? new Bundle() : i.getExtras();
		// Sorting the keys keeps the line stable whatever order the Bundle holds them in, e.g.
		// ZIP_TYPE before ZIP_URL.
		for (String k : new TreeSet<>(b.keySet())) {
			sb.append('|').append(k).append('=').append(b.get(k));
		}
		return sb.toString();
	}

	@Test
	public void everyUrlTypeOpensItsScreenOrService() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		shadowOf(TestApp.app()).clearStartedServices(); // the start-up's (the push registration request)
		// The login3 row expects no launch URL extra and flogin2 adds CAUSE_SESSION_EXPIRED; the
		// DISPATCH_CLASS_NAME value starts with "class ", the form a Class object's toString
		// gives.
		String[][] cases = {
				{"tel:0312345678", "android.intent.action.DIAL|tel:0312345678"},
				{"mailto:info@mail.example", "android.intent.action.SENDTO|mailto:info@mail.example"},
				{"kokosil://com.torrira.apps.kokosil/magazine_view/show/EventInfo", "MagazineActivity||CONTENT_KIND=EventInfo"},
				{"kokosil://com.torrira.apps.kokosil/slidemenu/Walking%20tour", "BrowserActivity|" + TOUR},
				{SITE + "qr", "QrReaderActivity|"},
				{TOUR, "ZipDownloadActivity||ZIP_TYPE=28|ZIP_URL=" + TOUR},
				{SITE + "map", "SpotActivity|"},
				{SITE + "map?q=cafe", "SpotActivity|" + SITE + "map?q=cafe"},
				{SITE + "place/" + U, "SpotActivity|" + SITE + "place/" + U},
				{SITE + "place/" + U + "/reviews", "SpotRelationActivity||UCODE=" + U + "|VIEW_KIND=5"},
				{SITE + "place/" + U + "/news", "SpotRelationActivity||UCODE=" + U + "|VIEW_KIND=6"},
				{SITE + "user/" + U + "/reviews", "SpotRelationActivity||UCODE=" + U + "|VIEW_KIND=3"},
				{"https://www.example.com/", "android.intent.action.VIEW|https://www.example.com/"},
				{"com.torrira.kokosil.login1." + PAGE, "LoginActivity||AFTER_LOGIN_LAUNCH_URL=" + PAGE + "|AFTER_LOGIN_TYPE=1"},
				{"com.torrira.kokosil.login3." + PAGE, "LoginActivity||AFTER_LOGIN_TYPE=3"},
				{"com.torrira.kokosil.flogin2." + PAGE,
						"LoginActivity||AFTER_LOGIN_LAUNCH_URL=" + PAGE + "|AFTER_LOGIN_TYPE=2|CAUSE_SESSION_EXPIRED=true"},
				{"com.torrira.kokosil.wificon.https://data.tagservice.example/web/ginza/json/wificon_config.json",
						"WifiConnectionActivity|https://data.tagservice.example/web/ginza/json/wificon_config.json"},
				{"com.torrira.kokosil.wificon-opaasio://setup", "WifiConnOpaasioActivity|"},
				{"com.torrira.kokosil.wificon-opaasio://on", "WifiConnOpaasioService|"},
				{"com.torrira.kokosil.ar." + PAGE, "EvvivoActivity||ARCHITECT_WORLD_PATH=" + PAGE},
				{"com.torrira.kokosil.ar." + TOUR, "ZipDownloadActivity||ZIP_TYPE=30|ZIP_URL=" + TOUR},
				{"com.torrira.kokosil.extweb." + PAGE, "ExtServiceActivity|" + PAGE},
				{"com.torrira.kokosil.extweb." + TOUR, "ZipDownloadActivity||ZIP_TYPE=32|ZIP_URL=" + TOUR},
				{"com.torrira.kokosil.browser." + PAGE, "BrowserActivity|" + PAGE},
				{"com.torrira.kokosil.site://yugawara", "StartupActivity||DISPATCH_CLASS_NAME=class "
						+ "com.torrira.ucdroid.ucapp.ui.headline.HeadlineActivity|DISPATCH_SITE_LABEL=yugawara"},
		};
		for (String[] c : cases) {
			assertEquals(c[0], c[1], open(a, c[0]));
		}
		// The off form stops the service instead of starting it, so the next stopped service is
		// read.
		assertTrue(UrlUtils.openUrl(a, "com.torrira.kokosil.wificon-opaasio://off"));
		assertEquals(WifiConnOpaasioService.class.getName(),
				shadowOf(TestApp.app()).getNextStoppedService().getComponent().getClassName());

		// posts and entries open only from a spot screen, with its spot
		assertFalse(UrlUtils.openUrl(a, "kokosil://com.torrira.apps.kokosil/post/review/" + U));
		assertFalse(UrlUtils.openUrl(a, SITE + "review/entry/1"));
		// The spot goes to SpotActivity as the SPOT_INFO extra, with a ucode, a name and an area
		// holding a WKT point and a floor.
		JSONObject spot = new JSONObject().put("ucode", U).put("name", "Cafe Aroma")
				.put("area", new JSONObject().put("point", "POINT(139.7652 35.6712)").put("floor", 1));
		Intent si = new Intent(a, SpotActivity.class).putExtra("SPOT_INFO", new Place(spot));
		Activity s = Robolectric.buildActivity(SpotActivity.class, si).setup().get();
		// Activities started while SpotActivity was set up are cleared, so open reads only what
		// the post URL starts.
		shadowOf(TestApp.app()).clearNextStartedActivities();
		// Only the part up to SPOT_INFO= is fixed; the Place's printed form is matched by any
		// text.
		assertTrue(open(s, "kokosil://com.torrira.apps.kokosil/post/spot_news/" + U)
				.matches("EditReviewActivity\\|\\|IS_SPOTNEWS=true\\|SPOT_INFO=.*"));
		assertEquals("BrowserActivity|" + SITE + "spot_news/entry/2", open(s, SITE + "spot_news/entry/2"));

		// signed in, the login schemes open their page at once
		SiteManager.getInstance().getCurrentSite().setAccessToken("token");
		// With a token set, login1 skips LoginActivity and goes straight to the browser.
		assertEquals("BrowserActivity|" + PAGE, open(a, "com.torrira.kokosil.login1." + PAGE));
		assertEquals("ExtServiceActivity|" + PAGE, open(a, "com.torrira.kokosil.login2." + PAGE));
	}

	/** The type rules: local server and allowed hosts are the app's, PDFs and denied URLs are not, zip kinds. */
	@Test
	public void urlClassification() throws Exception {
		String[][] cases = {
				{"http://127.0.0.1:8080/download/1/index.html", "0"},
				{"https://www.kokosil.net/en/place/" + U, "9"},
				{"https://data.tagservice.example/web/guide.pdf", "15"},
				{"https://data.tagservice.example/web/ginza/index.html.zip", "29"},
				{"https://www.example.com/files/map.zip", "28"},
				{"https://www.example.com/en/place/" + U, "15"},
				{"kokosil://com.torrira.apps.kokosil/unknown/1", "0"},
				{"com.torrira.kokosil.ar." + "https://data.tagservice.example/w/world.html.zip", "31"},
				{"com.torrira.kokosil.extweb." + "https://data.tagservice.example/w/page.html.zip", "33"},
				{"com.torrira.kokosil.wificon-opaasio.x://on", "0"},
		};
		for (String[] c : cases) {
			assertEquals(c[0], Integer.parseInt(c[1]), UrlUtils.getUrlType(c[0]));
		}
	}
}
