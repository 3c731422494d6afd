package com.torrira.ucdroid.ucapp.ui.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.torrira.ucdroid.AppCommon;
import com.torrira.ucdroid.R;
import com.torrira.ucdroid.TestApp;
import com.torrira.ucdroid.model.CategoryNode;
import com.torrira.ucdroid.ucapp.ui.spot.SpotActivity;
import com.torrira.ucdroid.ui.adapter.TreeAdapter.TreeNode;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The spot search form of the current site, its submit and leaf taps, and the hidden commands. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

	@Rule
	public final ExternalResource up = TestApp.up(true);

	static String name(ListView list, int row) {
		return ((CategoryNode) ((TreeNode) list.getItemAtPosition(row)).getData()).getName();
	}

	static String submit(SearchActivity search, String text) throws Exception {
		((EditText) search.findViewById(R.id.edittext_searchbox)).setText(text);
		search.findViewById(R.id.imagebutton_searchbox_search).performClick();
		Intent next = shadowOf(search).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName() + " " + next.getData();
	}

	@Test
	public void categoryTreeAndAttributesOfTheSiteOpenTheSpotSearch() throws Exception {
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		ListView categories = search.findViewById(R.id.listview_category);
		// the top level starts open; an open parent lists itself first ("all of Food"), then its children
		assertEquals(8, categories.getCount());
		assertEquals("Food", name(categories, 0));
		assertEquals("Food", name(categories, 1));
		assertEquals("Cafe", name(categories, 2));
		shadowOf(categories).performItemClick(0);
		assertEquals(5, categories.getCount());
		assertEquals("Shopping", name(categories, 1));

		// the attribute tab lists the site's attributes; a checked one goes with every search
		assertEquals(View.VISIBLE, search.findViewById(R.id.button_to_attribute).getVisibility());
		search.findViewById(R.id.button_to_attribute).performClick();
		ListView attributes = search.findViewById(R.id.listview_attribute);
		assertTrue(attributes.isShown());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // its rows are laid out
		assertEquals("Free Wi-Fi", name(attributes, 0));
		shadowOf(attributes).performItemClick(0);

		// an empty text does nothing; a text opens the spot screen with q and a
		assertNull(submit(search, ""));
		assertFalse(search.isFinishing());
		assertEquals(SpotActivity.class.getName() + " https://ginza.tagservice.example/en/map?q=cafe%20roaster&a=101",
				submit(search, "cafe roaster"));
		assertTrue(search.isFinishing());

		// a leaf tap opens it with c
		search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		categories = search.findViewById(R.id.listview_category);
		shadowOf(categories).performItemClick(2);
		assertEquals("https://ginza.tagservice.example/en/map?c=11",
				shadowOf(search).getNextStartedActivity().getData().toString());
	}

	@Test
	public void hiddenCommandsRunTheirCode() throws Exception {
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		assertNull(submit(search, "#secret...:dbg=on"));
		assertTrue(AppCommon.getInstance().isMenuDebug());
		assertNull(submit(search, "#secret...:mapdbg=on"));
		assertTrue(AppCommon.getInstance().isMapDebug());
		assertEquals("Please restart the app!", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
		ShadowDialog.getLatestDialog().dismiss();

		// apikey fetches the key file its code names (a placeholder here); its key and IV are placeholders too, so it ends in its error path
		assertNull(submit(search, "#secret...:apikey"));
		View progress = search.findViewById(R.id.progress_bar);
		assertEquals(View.VISIBLE, progress.getVisibility());
		TestApp.waitFor(() -> progress.getVisibility() == View.GONE);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(AppCommon.getInstance().hasCustomApiKey());

		// site= asks the tag service for the sites; a filter naming none of them shows an error
		assertNull(submit(search, "#secret...:site=..."));
		TestApp.waitFor(() -> progress.getVisibility() == View.GONE);
		assertEquals("Error!", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
	}
}
