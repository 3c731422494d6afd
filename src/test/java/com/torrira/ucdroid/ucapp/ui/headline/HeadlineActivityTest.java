/*
 * Tests the headline screen that TestApp.start leads to, with DeviceContentResolver as the content
 * resolver shadow. The first test records two spot visits and turns GPS off. It then clicks
 * through the first-launch dialogs and checks the header page, the article list, the notice count
 * and the screens that row taps open. The second test resolves a VIEW link through the manifest
 * and follows it through start-up to the browser.
 */
package com.torrira.ucdroid.ucapp.ui.headline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.location.LocationManager;
import android.app.AlertDialog;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.torrira.ucdroid.R;
import com.torrira.ucdroid.TestApp;
import com.torrira.ucdroid.api.HttpClient;
import com.torrira.ucdroid.model.Article;
import com.torrira.ucdroid.model.Place;
import com.torrira.ucdroid.model.SiteInfo;
import com.torrira.ucdroid.network.ApiUrls;
import com.torrira.ucdroid.ucapp.controller.NotificationDispatcher;
import com.torrira.ucdroid.ucapp.controller.SiteManager;
import com.torrira.ucdroid.ucapp.provider.DeviceContentResolver;
import com.torrira.ucdroid.ucapp.ui.magazine.MagazineActivity;
import com.torrira.ucdroid.ucapp.ui.others.BrowserActivity;
import com.torrira.ucdroid.ucapp.ui.spot.SpotActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The headline screen after start-up, and its deep links. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceContentResolver.class)
public class HeadlineActivityTest {

	@Rule
	public final ExternalResource up = TestApp.up(false);

	@Test
	public void headlineShowsSitePageRowsHistoryAndOpensTheTappedRow() throws Exception {
		// Returns the headline intent after start-up; the activity itself is started only after
		// GPS is turned off.
		Intent headline = TestApp.start();
		SiteInfo ginza = SiteManager.getInstance().getCurrentSite();
		// two spot visits as NotificationDispatcher records them
		for (String ucode : new String[] {"00001c0000000000000200000c010001", "00001c0000000000000200000c010002"}) {
			// Each visit is recorded with a Place built from the site's spot JSON for that ucode.
			NotificationDispatcher.getInstance().recordSpotVisit(ginza,
					new Place(HttpClient.fetchJson(ApiUrls.Spots.getSpotUri(ginza, ucode)).getJsonBody().getJSONObject("spot")));
			// Spaces the two visits apart in time.
			Thread.sleep(5);
		}

		// GPS off: the first launch's confirmation steps end with the location settings offer
		shadowOf((LocationManager) TestApp.app().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		Activity a = TestApp.startActivity(headline).get();
		// waitFor returns the supplier's first non-null result, here the first dialog shown.
		AlertDialog confirm = TestApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(a.getString(R.string.ub_confirm_message), shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// getLatestAlertDialog keeps returning the confirmation until the next dialog appears, so
		// the wait skips it.
		AlertDialog gps = TestApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != confirm ? ShadowAlertDialog.getLatestAlertDialog() : null);
		assertEquals(a.getString(R.string.ub_launch_gps_setup_message), shadowOf(gps).getMessage().toString());
		// The negative button declines the location settings offer, so the screen goes on to load.
		gps.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		WebView header = a.findViewById(R.id.webview);
		assertEquals(ginza.getHeadlineWebUrl(), shadowOf(header).getLastLoadedUrl());
		ListView list = a.findViewById(android.R.id.list);
		TestApp.waitFor(() -> list.getAdapter().getCount() > 3);
		TextView count = a.findViewById(R.id.textview_notice_count);
		// The count matches the two visits recorded above.
		assertEquals("2", count.getText().toString());

		// the second row, below the header (the adapter's cursor left on another row, as drawing leaves it)
		long id = list.getItemIdAtPosition(2);
		// The Article is read from the cursor before the next call moves it to row 3; the click
		// must then find its row by position and id, not by where the cursor was left.
		Article tapped = new Article((Cursor) list.getItemAtPosition(2));
		list.getItemAtPosition(3);
		list.performItemClick(null, 2, id);
		Intent open = TestApp.nextActivity();
		assertEquals(MagazineActivity.class.getName(), open.getComponent().getClassName());
		// The tap opens MagazineActivity with the row's kind and ucode key.
		assertEquals(tapped.getKind(), open.getStringExtra("CONTENT_KIND"));
		assertEquals(tapped.getUcodeKey(), open.getStringExtra("CONTENT_UCODE"));

		// the history, behind the notice button: a tap opens the spot of the row tapped
		a.findViewById(R.id.imagebutton_notice).performClick();
		ListView history = a.findViewById(R.id.listview);
		// One history row for each recorded visit.
		TestApp.waitFor(() -> history.getCount() == 2);
		id = history.getItemIdAtPosition(0);
		// Same cursor move as in the list above: read row 0, then move the cursor to row 1 before
		// the click.
		Place visited = new Place((Cursor) history.getItemAtPosition(0));
		history.getItemAtPosition(1);
		history.performItemClick(null, 0, id);
		Intent spot = TestApp.nextActivity();
		assertEquals(SpotActivity.class.getName(), spot.getComponent().getClassName());
		assertEquals(visited.getTitle(), ((Place) spot.getParcelableExtra("SPOT_INFO")).getTitle());
	}

	@Test
	public void kokosilDeepLinkGoesThroughStartupToTheBrowser() throws Exception {
		TestApp.start();
		String page = "https://ginza.tagservice.example/en/place/00001c0000000000000200000c010001";
		// The page URL travels encoded in the app_open_url parameter; setPackage keeps resolution
		// inside this app.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://ginza.kokosil.net/?app_open_url=" + Uri.encode(page)))
				.setPackage(TestApp.app().getPackageName());
		// the activity the manifest's VIEW filter gives the link to
		ResolveInfo target = TestApp.app().getPackageManager().resolveActivity(link, 0);
		TestApp.startActivity(link.setClassName(TestApp.app(), target.activityInfo.name));
		// The link's activity hands over to start-up, which starts the headline screen and then
		// the browser, in that order.
		Intent startup = TestApp.nextActivity();
		TestApp.startActivity(startup);
		assertEquals(HeadlineActivity.class.getName(), TestApp.nextActivity().getComponent().getClassName());
		Intent browser = TestApp.nextActivity();
		assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
		assertEquals(page, browser.getDataString());
	}
}
