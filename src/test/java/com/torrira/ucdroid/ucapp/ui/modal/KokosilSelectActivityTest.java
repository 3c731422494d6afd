/*
 * Drives the site chooser under Robolectric with a device position simulated near the ginza site,
 * so each tab's grid can be checked for distance order. The first test walks the tabs, the area
 * spinner and a cell's badge colour. It then taps the second site, follows the activities that
 * start, and reopens the chooser to check that the latest-selection sort order is applied and
 * persisted. The second test stores a new-site deadline in the shared preferences before opening
 * the chooser. The helpers grid and tap reach each tab's grid through the pager adapter's
 * fragments.
 */
package com.torrira.ucdroid.ucapp.ui.modal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.torrira.ucdroid.R;
import com.torrira.ucdroid.TestApp;
import com.torrira.ucdroid.model.SiteInfo;
import com.torrira.ucdroid.ucapp.controller.LocationTracker;
import com.torrira.ucdroid.ucapp.controller.SiteManager;
import com.torrira.ucdroid.ucapp.ui.headline.HeadlineActivity;
import com.torrira.ucdroid.ucapp.ui.zipdownload.ZipDownloadActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The site chooser's tabs, area filter, sort orders and new-site banner; a tap switches the site. */
@RunWith(RobolectricTestRunner.class)
public class KokosilSelectActivityTest {

	@Rule
	public final ExternalResource up = TestApp.up(true);

	@Before
	public void setUp() throws Exception {
		// the user stands in Ginza
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(35.6717);
		here.setLongitude(139.7649);
		here.setAccuracy(10);
		shadowOf((LocationManager) TestApp.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		// Blocks until the tracker reports a position, so the chooser opened in each test can
		// already sort by distance from it.
		TestApp.waitFor(() -> LocationTracker.getInstance().getPosition());
	}

	/**
	 * Runs the full create-start-resume lifecycle; each call builds a new activity instance, which
	 * is how the test checks what is kept across openings.
	 */
	private static KokosilSelectActivity open() {
		return Robolectric.buildActivity(KokosilSelectActivity.class).setup().get();
	}

	/** The cells of a tab's grid, by site label. */
	private static List<String> grid(KokosilSelectActivity a, int tab) {
		ViewPager pager = a.findViewById(R.id.pager);
		View page = ((KokosilPagerAdapter) pager.getAdapter()).getItem(tab).getView();
		List<String> labels = new ArrayList<>();
		GridView grid = page.findViewById(R.id.gridview);
		ListAdapter cells = grid.getAdapter();
		// The visibility check is part of the loop condition, so a hidden grid yields an empty
		// list rather than its adapter's items.
		for (int i = 0; grid.getVisibility() == View.VISIBLE && i < cells.getCount(); i++) {
			labels.add(((SiteInfo) cells.getItem(i)).getSiteLabel());
		}
		return labels;
	}

	private static void tap(KokosilSelectActivity a, int tab, int cell) {
		GridView grid = ((KokosilPagerAdapter) ((ViewPager) a.findViewById(R.id.pager)).getAdapter()).getItem(tab)
				.getView().findViewById(R.id.gridview);
		// Builds a fresh view for the cell through the adapter and clicks its container, instead
		// of reading the grid's own laid-out children.
		grid.getAdapter().getView(cell, null, grid).findViewById(R.id.container_grid_item).performClick();
	}

	@Test
	public void tabsAreasAndSortOrdersThenATapSwitchesTheSite() throws Exception {
		KokosilSelectActivity a = open();
		ViewGroup tabs = a.findViewById(R.id.track);
		assertEquals("City", ((TextView) tabs.getChildAt(0)).getText().toString());
		assertEquals("Hot springs", ((TextView) tabs.getChildAt(1)).getText().toString());
		assertEquals(View.GONE, a.findViewById(R.id.container_new_kokosil).getVisibility());
		// nearest first
		assertEquals(List.of("ginza", "yugawara"), grid(a, 0));
		// The second tab holds only the sites that belong to it, so ginza is absent there.
		assertEquals(List.of("yugawara"), grid(a, 1));
		// a cell's corner badge takes its site's colour from the site list
		GridView cells = ((KokosilPagerAdapter) ((ViewPager) a.findViewById(R.id.pager)).getAdapter()).getItem(0)
				.getView().findViewById(R.id.gridview);
		ImageView badge = cells.getAdapter().getView(0, null, cells).findViewById(R.id.imageview_triangle);
		// PorterDuffColorFilter compares by colour and mode, so equality shows the badge was
		// tinted with that colour in MULTIPLY mode.
		assertEquals(new PorterDuffColorFilter(Color.parseColor("#c0392b"), PorterDuff.Mode.MULTIPLY), badge.getColorFilter());

		Spinner areas = a.findViewById(R.id.spinner);
		// Spinner selections reach their listener through the main looper, hence the idle after
		// each one; index 2 keeps only yugawara, index 1 only ginza, and index 0 restores the
		// unfiltered list before the tap.
		areas.setSelection(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("yugawara"), grid(a, 0));
		areas.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("ginza"), grid(a, 0));
		areas.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();

		// another site: the switch, its offline download (started as the system would), then the headlines
		tap(a, 0, 1);
		// Tapping cell 1, yugawara in the nearest-first order, may first launch the offline
		// download; when it does, that activity is run so it can go on to start the headlines.
		Intent next = TestApp.nextActivity();
		if (next.getComponent().getClassName().equals(ZipDownloadActivity.class.getName())) {
			Robolectric.buildActivity(ZipDownloadActivity.class, next).setup();
			next = TestApp.nextActivity();
		}
		assertEquals(HeadlineActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(a.isFinishing());
		assertEquals("yugawara", SiteManager.getInstance().getCurrentSiteLabel());
		// The site-change broadcast is looked for among every broadcast the application has sent
		// so far.
		assertTrue(LoginActivityTest.broadcast("com.torrira.ucdroid.ucapp.action.KOKOSIL_SITE_CHANGE"));

		// sorted by last selection, which the switch saved; the sort order is kept
		KokosilSelectActivity again = open();
		// The right-hand button opens the sort dialog as a fragment tagged dialog; the idle lets
		// the fragment transaction complete before the fragment is looked up.
		again.findViewById(R.id.imagebutton_right).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog sort = ((DialogFragment) again.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
		((RadioGroup) sort.findViewById(R.id.radiogroup)).check(R.id.radiobutton_sort_by_latest);
		sort.findViewById(R.id.imagebutton_exit).performClick();
		// The looper is advanced by 500 ms of simulated time so delayed work from closing the
		// dialog has run before the grid is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(List.of("yugawara", "ginza"), grid(again, 0));
		// The stored sort type for latest-first is 1, and the third chooser, opened fresh, must
		// read it back.
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(again).getInt("preference_key_sort_type", 0));
		assertEquals(List.of("yugawara", "ginza"), grid(open(), 0));
	}

	@Test
	public void aNewSiteComesFirstUnderItsBanner() throws Exception {
		// yugawara's new-site period (SiteManager.isNewSite) runs until tomorrow
		PreferenceManager.getDefaultSharedPreferences(TestApp.app()).edit()
				.putLong("preference_key_new_site_time_yugawara", System.currentTimeMillis() + 86400000L).commit();
		// With the deadline one day (86,400,000 ms) ahead, yugawara counts as new, so it is placed
		// before the nearer ginza and the banner shows.
		KokosilSelectActivity a = open();
		assertEquals(View.VISIBLE, a.findViewById(R.id.container_new_kokosil).getVisibility());
		assertEquals(List.of("yugawara", "ginza"), grid(a, 0));
	}
}
