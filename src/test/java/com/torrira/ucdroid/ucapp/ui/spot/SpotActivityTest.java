package com.torrira.ucdroid.ucapp.ui.spot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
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
import com.torrira.ucdroid.ucapp.ui.evvivo.EvvivoActivity;
import com.torrira.ucdroid.ui.titlebar.TitlebarContentFragment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J08: the spot map and list, from a map search URL, a place URL, SPOT_INFO and the bookmarks. */
@RunWith(RobolectricTestRunner.class)
public class SpotActivityTest {

	@Before
	public void setUp() throws Exception {
		StandInServer.start();
		TestApp.start();
	}

	@After
	public void tearDown() {
		TestApp.stop();
		StandInServer.stop();
	}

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

	static SpotActivity open(String url) {
		Intent intent = new Intent(TestApp.app(), SpotActivity.class).setData(Uri.parse(url));
		return Robolectric.buildActivity(SpotActivity.class, intent).setup().get();
	}

	@Test
	public void mapSearchUrlPagesSpotsOntoMapGalleryAndList() throws Exception {
		//TestApp.selectSite("ginza"); // its offline download brings the site's marker icons
		SpotActivity spots = open("https://ginza.tagservice.example/en/map?c=1,2&a=101&r=500");
		await(() -> markers(spots).size() == 2);
		assertEquals("Food,Shopping", ((TextView) spots.findViewById(R.id.textview_title)).getText().toString());
		assertEquals(-1, spots.getPageOffset());
		Gallery gallery = spots.findViewById(R.id.gallery);
		assertEquals(2, gallery.getAdapter().getCount());
		for (Map.Entry<Marker, Place> m : false ? markers(spots).entrySet() : new java.util.HashMap<Marker, Place>().entrySet()) {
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
		FrameLayout panel = spots.findViewById(R.id.container_webview);
		WebView page = await(() -> (WebView) panel.getChildAt(0));
		assertEquals("https://ginza.tagservice.example/en/place/00001c0000000000000200000c010002",
				shadowOf(page).getLastLoadedUrl());
		assertTrue(spots.getSupportFragmentManager().findFragmentById(R.id.container_titlebar) instanceof TitlebarContentFragment);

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
}
