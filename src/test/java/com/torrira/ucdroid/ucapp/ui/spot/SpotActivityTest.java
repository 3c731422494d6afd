package com.torrira.ucdroid.ucapp.ui.spot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import com.google.android.gms.maps.model.Marker;
import com.torrira.ucdroid.R;
import com.torrira.ucdroid.TestApp;
import com.torrira.ucdroid.map.BaseMapFragment;
import com.torrira.ucdroid.model.Place;
import com.torrira.ucdroid.standin.StandInServer;
import com.torrira.ucdroid.ucapp.controller.LocationTracker;
import com.torrira.ucdroid.ucapp.controller.SiteManager;
import com.torrira.ucdroid.ucapp.provider.ContentHelper;
import com.torrira.ucdroid.ucapp.provider.MoreEvents;
import com.torrira.ucdroid.ucapp.provider.ProviderContract.BookmarkTable;
import com.torrira.ucdroid.ucapp.provider.ProviderContract.HistoryTable;
import com.torrira.ucdroid.ucapp.ui.modal.LoginActivity;
import com.torrira.ucdroid.ucapp.ui.noscreen.StartupActivity;
import com.torrira.ucdroid.ucapp.ui.zipdownload.ZipDownloadActivity;
import com.torrira.ucdroid.ui.titlebar.TitlebarContentFragmentTest;
import com.torrira.ucdroid.ucapp.ui.evvivo.EvvivoActivity;
import com.torrira.ucdroid.ui.titlebar.TitlebarContentFragment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The spot map and list, from a map search URL, a place URL, SPOT_INFO and the bookmarks. */
@RunWith(RobolectricTestRunner.class)
public class SpotActivityTest {

	@Rule
	public final ExternalResource up = TestApp.up(true);

	static Object field(Object o, String name) throws Exception {
		Field f = BaseMapFragment.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@SuppressWarnings("unchecked")
	static Map<Marker, Place> markers(SpotActivity spots) throws Exception {
		return (Map<Marker, Place>) field(spots.getSupportFragmentManager().findFragmentById(R.id.fragment_spot_map), "markerMap");
	}

	/** Waits as TestApp.waitFor does, letting the main looper's clock run (posted delays, animations). */
	static <T> T await(Callable<T> condition) throws Exception {
		return TestApp.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return condition.call();
		});
	}

	/** The picture a marker shows (the stand-in keeps it in its BitmapDescriptor). */
	static Bitmap icon(Marker marker) throws Exception {
		Field f = Marker.class.getDeclaredField("icon");
		f.setAccessible(true);
		Object descriptor = f.get(marker);
		f = descriptor.getClass().getDeclaredField("bitmap");
		f.setAccessible(true);
		return (Bitmap) f.get(descriptor);
	}

	static ActivityController<SpotActivity> start(String url) {
		Intent intent = new Intent(TestApp.app(), SpotActivity.class).setData(Uri.parse(url));
		return Robolectric.buildActivity(SpotActivity.class, intent).setup();
	}

	static SpotActivity open(String url) {
		return start(url).get();
	}

	static String pageUrl(SpotActivity spots) throws Exception {
		FrameLayout panel = spots.findViewById(R.id.container_webview);
		return shadowOf(await(() -> (WebView) panel.getChildAt(0))).getLastLoadedUrl();
	}

	@Test
	public void mapSearchUrlPagesSpotsOntoMapGalleryAndList() throws Exception {
		TestApp.selectSite("ginza"); // its offline download brings the site's marker icons
		SpotActivity spots = open("https://ginza.tagservice.example/en/map?c=1,2&a=101&r=500");
		await(() -> markers(spots).size() == 2);
		assertEquals("Food,Shopping", ((TextView) spots.findViewById(R.id.textview_title)).getText().toString());
		assertEquals(-1, spots.getPageOffset());
		Gallery gallery = spots.findViewById(R.id.gallery);
		assertEquals(2, gallery.getAdapter().getCount());
		for (Map.Entry<Marker, Place> m : markers(spots).entrySet()) {
			// the cafe has its category's square icon, the book shop the site's tall default icon
			Bitmap icon = icon(m.getKey());
			assertEquals(m.getValue().getTitle(), m.getValue().getTitle().equals("Cafe Aroma") ? 1 : 2,
					icon.getHeight() / icon.getWidth());
		}

		// the list button flips to the list; a tap on its row flips back and opens the spot page in the panel
		spots.findViewById(R.id.imagebutton_to_list).performClick();
		ListView list = spots.findViewById(android.R.id.list);
		await(() -> list.isShown());
		shadowOf(list).performItemClick(1);
		await(() -> spots.findViewById(R.id.fragment_spot_map).isShown());
		assertEquals("https://ginza.tagservice.example/en/place/00001c0000000000000200000c010002", pageUrl(spots));
		assertTrue(spots.getSupportFragmentManager().findFragmentById(R.id.container_titlebar) instanceof TitlebarContentFragment);
		assertEquals(spots.getString(R.string.search_view_title), TitlebarContentFragmentTest.title(spots));

		// the AR button opens the AR view with the spots
		spots.findViewById(R.id.button_ar).performClick();
		Intent ar = shadowOf(spots).getNextStartedActivity();
		assertEquals(EvvivoActivity.class.getName(), ar.getComponent().getClassName());
		assertEquals(2, ar.getParcelableArrayListExtra("SPOT_INFO_LIST").size());

		// back closes the panel; moving the camera out of the first area searches there: no spots, an empty gallery item
		spots.onBackPressed();
		Thread.sleep(1200); // the gallery's delayed selection settles
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		GoogleMap map = (GoogleMap) field(spots.getSupportFragmentManager().findFragmentById(R.id.fragment_spot_map), "googleMap");
		map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(35.1460, 139.0850)));
		await(() -> gallery.getAdapter().getCount() == 1 && gallery.getAdapter().getItem(0) == null);
	}

	/** A keyword search around the last position: a full page of 100 brings the next at the list's end, a short one ends it. */
	@Test
	public void keywordSearchAroundTheLastPositionPagesBy100() throws Exception {
		StandInServer.stop();
		MoreEvents.startWithStalls(105);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(MoreEvents.STALLS[0]);
		here.setLongitude(MoreEvents.STALLS[1]);
		here.setAccuracy(10);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) TestApp.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		TestApp.waitFor(() -> LocationTracker.getInstance().getPosition());

		SpotActivity spots = open("https://ginza.tagservice.example/en/map?q=stall&r=300");
		await(() -> markers(spots).size() == 100);
		assertEquals("stall", ((TextView) spots.findViewById(R.id.textview_title)).getText().toString());
		assertEquals(100, spots.getPageOffset());
		spots.findViewById(R.id.imagebutton_to_list).performClick();
		ListView list = spots.findViewById(android.R.id.list);
		AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
		scroll.onScroll(list, 90, 10, 100);
		await(() -> markers(spots).size() == 105);
		assertEquals(-1, spots.getPageOffset());
	}

	/** An AR search (ar=1) whose page fails ends its loading: the failed page is not asked for again and again. */
	@Test
	public void arSearchWhosePageFailsStopsLoading() throws Exception {
		StandInServer.stop();
		SpotActivity spots = open("https://ginza.tagservice.example/en/map?c=1&ar=1");
		// the screen's own loading overlay (the slide menu has one too)
		View screen = (View) spots.findViewById(R.id.container_body).getParent().getParent();
		await(() -> screen.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
	}

	@Test
	public void placeUrlOfTheCurrentSiteFetchesTheSpotAndSpotInfoMarksItsHistoryRead() throws Exception {
		String park = "https://ginza.tagservice.example/en/place/00001c0000000000000200000c010003";
		ActivityController<SpotActivity> c = start(park);
		SpotActivity spots = c.get();
		await(() -> markers(spots).size() == 1);
		Place spot = spots.getSpotInfo();
		assertEquals("Sukiyabashi Park", spot.getTitle());
		assertEquals(park, pageUrl(spots));

		// an unread visit (as a geofence notice records it) is marked read when SPOT_INFO brings the spot again
		ContentHelper.insert(HistoryTable.byUcode(spot.getUcodeKey()), HistoryTable.toContentValues("ginza", spot));
		assertEquals(1, unread());
		TestApp.newIntent(c, new Intent(TestApp.app(), SpotActivity.class).putExtra("SPOT_INFO", spot));
		await(() -> unread() == 0);
		spots.onBackPressed();
		assertTrue(spots.isFinishing());
	}

	static int unread() {
		try (Cursor cursor = ContentHelper.query(HistoryTable.bySite("ginza"))) {
			assertTrue(cursor.moveToFirst());
			return cursor.getInt(cursor.getColumnIndex("unread"));
		}
	}

	@Test
	public void withNothingTheSignedInUsersBookmarkedSpotsAreShown() throws Exception {
		// the sign-in syncs the user's bookmarks (the stand-in's user has bookmarked Cafe Aroma) into the cache
		TitlebarContentFragmentTest.signIn(new Intent(TestApp.app(), LoginActivity.class).putExtra("AFTER_LOGIN_TYPE", 3));
		TestApp.waitFor(() -> ContentHelper.query(BookmarkTable.bySite("ginza")).getCount() == 1);
		SpotActivity spots = Robolectric.buildActivity(SpotActivity.class, new Intent(TestApp.app(), SpotActivity.class)).setup().get();
		await(() -> markers(spots).size() == 1);
		assertEquals("Cafe Aroma", markers(spots).values().iterator().next().getTitle());
	}

	@Test
	public void placeUrlOfAnotherSiteSwitchesSiteThroughStartupAndComesBack() throws Exception {
		open("https://yugawara.tagservice.example/en/place/00001c0000000000000200000c020001");
		Intent next = TestApp.nextActivity();
		assertEquals(StartupActivity.class.getName(), next.getComponent().getClassName());
		Robolectric.buildActivity(StartupActivity.class, next).setup();
		// start-up switches to the site (its offline download runs) and dispatches back to the spot screen
		while (!(next = TestApp.nextActivity()).getComponent().getClassName().equals(SpotActivity.class.getName())) {
			if (next.getComponent().getClassName().equals(ZipDownloadActivity.class.getName())) {
				Robolectric.buildActivity(ZipDownloadActivity.class, next).setup();
			}
		}
		assertEquals("yugawara", SiteManager.getInstance().getCurrentSiteLabel());
		SpotActivity spots = Robolectric.buildActivity(SpotActivity.class, next).setup().get();
		await(() -> markers(spots).size() == 1);
		assertEquals("Manyo Park", spots.getSpotInfo().getTitle());
	}
}
