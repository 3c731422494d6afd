/*
 * Tests MagazineActivity when it is opened by a content kind after a content sync, and when it is
 * opened by a single content's ucode. Helpers read the title bar fragment, the URL in the panel's
 * WebView, and the Places behind the map's markers, the last through BaseMapFragment's private
 * markerMap by reflection. After each test, the app and then the server are stopped.
 */
package com.torrira.ucdroid.ucapp.ui.magazine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.Marker;
import com.torrira.ucdroid.R;
import com.torrira.ucdroid.TestApp;
import com.torrira.ucdroid.map.BaseMapFragment;
import com.torrira.ucdroid.map.ItemSelectView;
import com.torrira.ucdroid.model.Place;
import com.torrira.ucdroid.standin.StandInServer;
import com.torrira.ucdroid.ucapp.provider.DeviceContentResolver;
import com.torrira.ucdroid.ucapp.provider.MoreEvents;
import com.torrira.ucdroid.ucapp.provider.ProviderContract.ContentTable;
import com.torrira.ucdroid.ui.titlebar.TitlebarContentFragment;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The magazine of one content class, opened by its kind or by one content's ucode. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceContentResolver.class)
public class MagazineActivityTest {

	@After
	public void tearDown() {
		// Runs after every test, so each one starts its own server and app.
		TestApp.stop();
		StandInServer.stop();
	}

	@Test
	public void contentKindFillsGalleryAndListWithPinsPagesAndPanel() throws Exception {
		// Started before TestApp.start, so the app's first sync already reaches it.
		MoreEvents.start(45);
		TestApp.start();
		// the headline screen's first sync has stored the 40 newest headlines
		ContentResolver resolver = TestApp.app().getContentResolver();
		resolver.update(ContentTable.bySite("ginza"), null, null, null);
		TestApp.waitFor(() -> {
			// The cursor is closed on every poll, including the ones that do not find 40 rows yet.
			try (Cursor c = resolver.query(ContentTable.bySite("ginza"), null, null, null, null)) {
				return c.getCount() == 40;
			}
		});

		Intent intent = new Intent(TestApp.app(), MagazineActivity.class).putExtra("CONTENT_KIND", "EventInfo");
		ActivityController<MagazineActivity> c = Robolectric.buildActivity(MagazineActivity.class, intent).setup();
		MagazineActivity m = c.get();
		Gallery gallery = m.findViewById(R.id.gallery);
		ListView list = m.findViewById(android.R.id.list);
		// the sync the map asked for has answered: the gallery is shown, the first event's spot pinned
		TestApp.waitFor(() -> m.findViewById(R.id.lower).getLayoutParams().height > 0);
		assertEquals(40, gallery.getCount());
		assertEquals(40, list.getCount());
		// Returns the title once exactly one spot is pinned.
		assertEquals("Cafe Aroma", TestApp.waitFor(() -> pins(m).size() == 1 ? pins(m).iterator().next().getTitle() : null));
		assertEquals("Events", ((TextView) m.findViewById(R.id.textview_title)).getText().toString());

		// the event-info search dialog with the site's areas
		m.findViewById(R.id.imagebutton_event_info_search).performClick();
		// The search dialog is a DialogFragment added under the tag "dialog".
		DialogFragment search = TestApp.waitFor(() -> (DialogFragment) m.getSupportFragmentManager().findFragmentByTag("dialog"));
		ItemSelectView areas = search.getDialog().findViewById(R.id.spinner1);
		areas.performClick();
		// The area selector opens an AlertDialog list; item 1 is chosen, then OK confirms it.
		AlertDialog choices = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		choices.getListView().performItemClick(null, 1, 1);
		choices.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the choice reach the selector's text.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Ginza 4-chome", areas.getText().toString());
		search.getDialog().findViewById(R.id.imagebutton_exit).performClick();

		// the last item brings the next (older) page; its spot is pinned
		gallery.setSelection(39);
		TestApp.waitFor(() -> gallery.getCount() == 46);
		TestApp.waitFor(() -> pins(m).size() == 1 && pins(m).iterator().next().getTitle().equals("Sukiyabashi Park"));

		// a tap on the third item opens its page in the panel under the content title bar
		gallery.performItemClick(null, 2, 2);
		// Both taps fit items ordered newest first, where position n holds MoreEvents.ucode(45 -
		// n): position 2 gives 43 and position 4 gives 41.
		assertEquals(MoreEvents.ucode(43), m.getSelectedItem().getUcodeKey());
		// Lower-cased before the check, so the URL's case does not matter.
		assertTrue(page(m).toLowerCase().endsWith("/en/event_info/entry/" + MoreEvents.ucode(43)));
		TestApp.waitFor(() -> titlebar(m) instanceof TitlebarContentFragment);
		// Back closes the panel and brings the magazine's own title bar back, without finishing.
		c.get().onBackPressed();
		TestApp.waitFor(() -> titlebar(m) instanceof MagazineTitleFragment);

		// the list, and a tap there opens the row tapped, on the map
		m.findViewById(R.id.imagebutton_to_list).performClick();
		TestApp.waitFor(() -> m.findViewById(R.id.fragment_magazine_list).getVisibility() == View.VISIBLE);
		list.performItemClick(null, 4, 4);
		// A list tap switches to the map and selects the tapped item there.
		TestApp.waitFor(() -> m.findViewById(R.id.fragment_magazine_map).getVisibility() == View.VISIBLE);
		TestApp.waitFor(() -> m.getSelectedItem() != null && m.getSelectedItem().getUcodeKey().equals(MoreEvents.ucode(41)));
		assertTrue(page(m).toLowerCase().endsWith(MoreEvents.ucode(41)));
		// its spot pinned in place of the last item's
		TestApp.waitFor(() -> pins(m).size() == 1 && pins(m).iterator().next().getTitle().equals("Cafe Aroma"));
	}

	@Test
	public void contentUcodeAloneFetchesItsKindAndOpensIt() throws Exception {
		// The server must be running before the app starts.
		StandInServer.start();
		TestApp.start();
		String jazz = "00001c0000000000000200000d010004";
		Intent intent = new Intent(TestApp.app(), MagazineActivity.class).putExtra("CONTENT_UCODE", jazz);
		MagazineActivity m = Robolectric.buildActivity(MagazineActivity.class, intent).setup().get();
		// The selected item appears only once the content for the ucode has been fetched.
		TestApp.waitFor(() -> m.getSelectedItem());
		// The kind is taken from the fetched content, since the intent carries only the ucode.
		assertEquals("EventInfo", m.getContentKind());
		assertEquals(jazz, m.getSelectedItem().getUcodeKey());
		assertTrue(page(m).toLowerCase().endsWith(jazz));
		TestApp.waitFor(() -> titlebar(m) instanceof TitlebarContentFragment);
		assertEquals("Sukiyabashi Park", TestApp.waitFor(() -> pins(m).size() == 1 ? pins(m).iterator().next().getTitle() : null));
		m.onBackPressed();
		// Opened on one content alone, back finishes the activity instead of only closing the
		// panel.
		assertTrue(m.isFinishing());
	}

	private static Fragment titlebar(MagazineActivity m) {
		return m.getSupportFragmentManager().findFragmentById(R.id.container_titlebar);
	}

	/** The URL loaded in the sliding panel's web view. */
	private static String page(MagazineActivity m) {
		// The panel's WebView is the first child of its container.
		return shadowOf((WebView) ((ViewGroup) m.findViewById(R.id.container_webview)).getChildAt(0)).getLastLoadedUrl();
	}

	@SuppressWarnings("unchecked")
	private static Collection<Place> pins(MagazineActivity m) throws Exception {
		// markerMap maps each map marker to its Place; its values are the spots pinned at the
		// moment of the call.
		Field f = BaseMapFragment.class.getDeclaredField("markerMap");
		f.setAccessible(true);
		return ((Map<Marker, Place>) f.get(m.getSupportFragmentManager().findFragmentById(R.id.fragment_magazine_map)))
				.values();
	}
}
