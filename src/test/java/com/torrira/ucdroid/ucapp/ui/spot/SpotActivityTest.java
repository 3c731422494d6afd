package com.torrira.ucdroid.ucapp.ui.spot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.Gallery;

import com.google.android.gms.maps.model.Marker;
import com.torrira.ucdroid.R;
import com.torrira.ucdroid.TestApp;
import com.torrira.ucdroid.map.BaseMapFragment;
import com.torrira.ucdroid.model.Place;
import com.torrira.ucdroid.standin.StandInServer;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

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

	@SuppressWarnings("unchecked")
	static Map<Marker, Place> markers(SpotActivity spots) throws Exception {
		Field f = BaseMapFragment.class.getDeclaredField("markerMap");
		f.setAccessible(true);
		return (Map<Marker, Place>) f.get(spots.getSupportFragmentManager().findFragmentById(R.id.fragment_spot_map));
	}

	@Test
	public void mapSearchUrlPagesSpotsOntoMapGalleryAndList() throws Exception {
		Intent intent = new Intent(TestApp.app(), SpotActivity.class)
				.setData(Uri.parse("https://ginza.tagservice.example/en/map?c=1&a=101&r=500"));
		ActivityController<SpotActivity> c = Robolectric.buildActivity(SpotActivity.class, intent).setup();
		SpotActivity spots = c.get();
		TestApp.waitFor(() -> markers(spots).size() == 1);
		assertEquals("Food", spots.getTitleText());
		assertEquals("Cafe Aroma", markers(spots).values().iterator().next().getTitle());
		assertEquals(-1, spots.getPageOffset());
		Gallery gallery = spots.findViewById(R.id.gallery);
		assertEquals(1, gallery.getCount());
	}
}
