/*
 * Checks that SiteManager, after TestApp.start(), stores the two sites from the services list and
 * makes ginza current with its categories, areas, category trees and images. It also checks that
 * selecting yugawara broadcasts the site-change action, saves the label as the last viewed site
 * and loads that site's areas. SiteInfo.fromJsonArray is fed entries whose area is missing, is not
 * a polygon or has no point, and must still return one site for each. The last two tests call
 * stop() while the sync thread runs, before and after it picks a current site, and expect no
 * uncaught exception and no started activity. Since SiteManager is one shared instance, they read
 * and reset its private fields by reflection.
 */
package com.torrira.ucdroid.ucapp.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.preference.PreferenceManager;

import com.torrira.ucdroid.TestApp;
import com.torrira.ucdroid.model.SiteInfo;
import com.torrira.ucdroid.ucapp.provider.ContentHelper;
import com.torrira.ucdroid.ucapp.provider.ProviderContract;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The services list becomes stored sites with a current site; a switch broadcasts, saves and downloads. */
@RunWith(RobolectricTestRunner.class)
public class SiteManagerTest {

	@Rule
	public final ExternalResource up = TestApp.up(false);

	@Test
	public void siteListLoadsAndSwitchSavesTheSite() throws Exception {
		TestApp.start();
		SiteManager sm = SiteManager.getInstance();
		try (Cursor c = ContentHelper.query(ProviderContract.SiteTable.CONTENT_URI)) {
			assertEquals(2, c.getCount());
		}
		SiteInfo ginza = sm.getCurrentSite();
		assertEquals("ginza", ginza.getSiteLabel());
		assertFalse(ginza.getCategories().isEmpty());
		assertFalse(ginza.getAreas().isEmpty());
		assertFalse(ginza.getCategoryTree().isEmpty());
		assertFalse(ginza.getFilteredCategoryTree().isEmpty());
		assertNotNull(sm.getBitmap(ginza.getLogoUrl()));
		assertNotNull(sm.getBitmap(ginza.getCategories().get(0).getIcon()));

		// Broadcasts sent during start-up are cleared so that get(0) below is the one sent by
		// selectSite.
		shadowOf(TestApp.app()).clearBroadcastIntents();
		assertEquals("yugawara", TestApp.selectSite("yugawara").getSiteLabel());
		assertEquals("com.torrira.ucdroid.ucapp.action.KOKOSIL_SITE_CHANGE",
				shadowOf(TestApp.app()).getBroadcastIntents().get(0).getAction());
		assertEquals("yugawara", PreferenceManager.getDefaultSharedPreferences(TestApp.app())
				.getString("preference_key_last_viewed_site", null));
		assertTrue(sm.getCurrentSite().getAreas().size() > 0);
	}

	@Test
	public void sitesWithNoCircleAndNoUsableAreaOrPointStillLoad() throws Exception {
		// no area and no circle; an area text that is no polygon; an area with a polygon but no point
		JSONObject[] areas = {null, new JSONObject().put("point", "POINT(139.0850 35.1460)").put("area", "nowhere"),
				new JSONObject().put("area", "POLYGON((139.08 35.14,139.09 35.14,139.09 35.15,139.08 35.14))")};
		JSONArray services = new JSONArray();
		for (JSONObject area : areas) {
			JSONObject value = new JSONObject().put("siteLabel", "plain").put("area", area);
			// Each service entry carries its site under properties[0].value; a null area makes
			// JSONObject.put drop the area key, so the first site has none.
			services.put(new JSONObject().put("properties", new JSONArray().put(new JSONObject().put("value", value))));
		}
		List<SiteInfo> sites = SiteInfo.fromJsonArray(services, false);
		assertEquals(3, sites.size());
		// The third entry has a polygon but no point, so its x coordinate is expected to be
		// exactly 0.0 with no tolerance.
		assertEquals(0.0, sites.get(2).getPointX(), 0.0);
	}

	@Test
	public void stopDuringTheSyncEndsItQuietly() throws Exception {
		SiteManager sm = SiteManager.getInstance();
		sm.start(TestApp.app());
		// start() launches syncThread; it is read by reflection so that its uncaught exceptions
		// land in crashes.
		Thread sync = ReflectionHelpers.getField(sm, "syncThread");
		List<Throwable> crashes = new CopyOnWriteArrayList<>();
		sync.setUncaughtExceptionHandler((t, e) -> crashes.add(e));
		sm.stop(); // as the service's onDestroy does, while the services list is still being fetched
		// Waits at most TestApp.TIMEOUT_MS for the thread to finish before checking that nothing
		// was thrown.
		sync.join(TestApp.TIMEOUT_MS);
		assertEquals(Collections.emptyList(), crashes);
		assertNull(shadowOf(TestApp.app()).getNextStartedActivity());
	}

	@Test
	public void stopOnceTheCurrentSiteIsChosenEndsItQuietly() throws Exception {
		SiteManager sm = SiteManager.getInstance();
		ReflectionHelpers.setField(sm, "currentSite", null); // an earlier test's sync chose one
		sm.start(TestApp.app());
		Thread sync = ReflectionHelpers.getField(sm, "syncThread");
		List<Throwable> crashes = new CopyOnWriteArrayList<>();
		sync.setUncaughtExceptionHandler((t, e) -> crashes.add(e));
		// Spins until the sync thread has set a current site or the timeout passes, so that stop()
		// lands in the later phase named below.
		for (long end = System.currentTimeMillis() + TestApp.TIMEOUT_MS; sm.getCurrentSite() == null
				&& System.currentTimeMillis() < end; ) {
			Thread.onSpinWait();
		}
		sm.stop(); // while the current site's classes, menus and categories are still being fetched
		TestApp.waitFor(() -> !sync.isAlive()); // the site images answer on the main looper
		assertEquals("ginza", sm.getCurrentSite().getSiteLabel());
		assertEquals(Collections.emptyList(), crashes);
		assertNull(shadowOf(TestApp.app()).getNextStartedActivity());
	}
}
