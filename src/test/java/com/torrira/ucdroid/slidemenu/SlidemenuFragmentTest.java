package com.torrira.ucdroid.slidemenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.widget.ToggleButton;

import com.torrira.ucdroid.AppCommon;
import com.torrira.ucdroid.R;
import com.torrira.ucdroid.TestApp;
import com.torrira.ucdroid.model.SiteInfo;
import com.torrira.ucdroid.standin.StandInServer;
import com.torrira.ucdroid.ucapp.controller.SiteManager;
import com.torrira.ucdroid.ucapp.ui.headline.HeadlineActivity;
import com.torrira.ucdroid.ucapp.ui.magazine.MagazineActivity;
import com.torrira.ucdroid.ucapp.ui.modal.KokosilSelectActivity;
import com.torrira.ucdroid.ucapp.ui.modal.LoginActivity;
import com.torrira.ucdroid.ucapp.ui.modal.UserPreferenceActivity;
import com.torrira.ucdroid.ucapp.ui.noscreen.DialogActivity;
import com.torrira.ucdroid.ucapp.ui.noscreen.QrReaderActivity;
import com.torrira.ucdroid.ucapp.ui.others.BrowserActivity;
import com.torrira.ucdroid.ucapp.ui.others.ExtServiceActivity;
import com.torrira.ucdroid.ucapp.ui.others.SpotRelationActivity;
import com.torrira.ucdroid.ucapp.ui.search.SearchActivity;
import com.torrira.ucdroid.ucapp.ui.spot.SpotActivity;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The slide menu of a SlidingMenuActivity (the headline screen): navigation, rows, push toggle, offline, debug. */
@RunWith(RobolectricTestRunner.class)
public class SlidemenuFragmentTest {
	/**
	 * Prefix for the app's own actions; broadcast("KOKOSIL_SITE_LOGOUT") looks for
	 * "com.torrira.ucdroid.ucapp.action.KOKOSIL_SITE_LOGOUT".
	 */
	private static final String ACTION = "com.torrira.ucdroid.ucapp.action.";
	private StandInServer server;
	/**
	 * The headline screen's intent that openMenu() builds; the notification test replaces it with
	 * the intent the home button starts, so its next openMenu() builds a second screen.
	 */
	private Intent headline;

	@Before
	public void setUp() throws Exception {
		server = StandInServer.start();
		headline = TestApp.start();
		// the push service answers the started app's registration request (GcmBroadcastReceiver saves the id)
		TestApp.app().sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION")
				.addCategory(TestApp.app().getPackageName()).putExtra("registration_id", "gcm-reg-1"));
		// Blocks until SiteManager returns the id broadcast above, so no test runs before
		// registration is stored.
		TestApp.waitFor(() -> SiteManager.getInstance().getGcmRegId(TestApp.app()));
		CookieSyncManager.createInstance(TestApp.app());
	}

	@After
	public void tearDown() {
		// Stops in the reverse order of setUp: the app, then the server.
		TestApp.stop();
		StandInServer.stop();
	}

	/** A headline screen with its menu opened from the title bar; the started activities so far dropped. */
	private Activity openMenu() throws Exception {
		return openMenu(headline);
	}

	private static Activity openMenu(Intent screen) throws Exception {
		// The activity class is read from the intent's component, so one helper builds any screen;
		// setup() takes it through create, start and resume before the menu button is clicked.
		Activity a = Robolectric.buildActivity(Class.forName(screen.getComponent().getClassName()).asSubclass(Activity.class),
				screen).setup().get();
		a.findViewById(R.id.imagebutton_menu).performClick();
		// The notification toggle becoming visible marks the menu as open.
		TestApp.waitFor(() -> a.findViewById(R.id.toggle_notification).getVisibility() == View.VISIBLE);
		// Drains every queued started activity, such as those from building the screen, so the
		// next one opens() reads is the one its click starts.
		while (shadowOf(TestApp.app()).getNextStartedActivity() != null) {
			// drop
		}
		return a;
	}

	private static View row(Activity a, int tag) {
		// Rows are found by tag inside the menu container: row(a, 4) looks up
		// "SlidemenuFragment4".
		return a.findViewById(R.id.container_slidemenu).findViewWithTag("SlidemenuFragment" + tag);
	}

	private static Intent opens(View button, Class<?> cls) throws Exception {
		button.performClick();
		// Depends on the queue having been drained by openMenu or by earlier calls, or an older
		// activity would be compared.
		Intent i = TestApp.nextActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return i;
	}

	private static boolean broadcast(String action) {
		// Recorded broadcasts are not cleared here, so a match may come from any point earlier in
		// the test.
		for (Intent i : shadowOf(TestApp.app()).getBroadcastIntents()) {
			if ((ACTION + action).equals(i.getAction())) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void buttonsAndRowsOpenTheirScreensAndLoginRowsFollowTheToken() throws Exception {
		Activity a = openMenu();
		opens(a.findViewById(R.id.button_home), HeadlineActivity.class);
		opens(a.findViewById(R.id.button_search), SearchActivity.class);
		opens(a.findViewById(R.id.button_map), SpotActivity.class);
		opens(a.findViewById(R.id.button_qr), QrReaderActivity.class);
		opens(a.findViewById(R.id.button_select), KokosilSelectActivity.class);
		// the site's menu items (Events: a content class; Spot map: an activity of the app with its URL)
		assertEquals("EventInfo", opens(a.findViewById(1), MagazineActivity.class).getStringExtra("CONTENT_KIND"));
		assertEquals("https://ginza.tagservice.example/en/map", opens(a.findViewById(4), SpotActivity.class).getDataString());
		assertEquals(1, opens(row(a, 1), SpotRelationActivity.class).getIntExtra("VIEW_KIND", 0));
		assertEquals(2, opens(row(a, 2), SpotRelationActivity.class).getIntExtra("VIEW_KIND", 0));
		opens(row(a, 3), UserPreferenceActivity.class);
		// Signed out: row 4 (login) shows and row 5 (logout) is gone; row 4 opens LoginActivity
		// with AFTER_LOGIN_TYPE 3.
		assertEquals(View.VISIBLE, row(a, 4).getVisibility());
		assertEquals(View.GONE, row(a, 5).getVisibility());
		assertEquals(3, opens(row(a, 4), LoginActivity.class).getIntExtra("AFTER_LOGIN_TYPE", 0));

		// signed in, the reopened menu offers Logout, which clears the user
		SiteInfo site = SiteManager.getInstance().getCurrentSite();
		// Setting the token on the current site object signs the user in; the menu is closed and
		// reopened so the rows are shown again for the new state.
		site.setAccessToken("token");
		((SlidingMenuActivity) a).closeMenu();
		a.findViewById(R.id.imagebutton_menu).performClick();
		assertEquals(View.GONE, row(a, 4).getVisibility());
		assertEquals(View.VISIBLE, row(a, 5).getVisibility());
		row(a, 5).performClick();
		// Logout asks for confirmation first; the positive button goes ahead.
		TestApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The token is checked only after the logout broadcast, which the test takes as the end of
		// the logout.
		TestApp.waitFor(() -> broadcast("KOKOSIL_SITE_LOGOUT"));
		assertNull(site.getAccessToken());
	}

	/** Each screen holds the menu beside its own views under the same ids (the loading overlay, the title bar's spinner). */
	@Test
	public void everySlidingMenuScreenHasAWorkingMenu() throws Exception {
		// One intent per kind of screen; each must hold a menu whose row 3 opens the preferences.
		String site = "https://ginza.tagservice.example";
		Intent[] screens = {new Intent(TestApp.app(), MagazineActivity.class).putExtra("CONTENT_KIND", "EventInfo"),
				new Intent(TestApp.app(), SpotActivity.class).setData(Uri.parse(site + "/en/map")),
				new Intent(TestApp.app(), SpotActivity.class).setData(Uri.parse(site + "/en/place/00001c0000000000000200000c010001")),
				new Intent(TestApp.app(), SpotRelationActivity.class).putExtra("VIEW_KIND", 5).putExtra("UCODE", "00001c0000000000000200000c010001"),
				new Intent(TestApp.app(), BrowserActivity.class).setData(Uri.parse(site + "/en/review/entry/00001c0000000000000200000d010001")),
				new Intent(TestApp.app(), ExtServiceActivity.class).setData(Uri.parse("https://data.tagservice.example/web/tour/index.html"))};
		for (Intent screen : screens) {
			// A fresh screen is built per intent and its menu opened before row 3 is clicked.
			opens(row(openMenu(screen), 3), UserPreferenceActivity.class);
		}
	}

	@Test
	public void notificationToggleRegistersAndDeletesTheDeviceAsItShows() throws Exception {
		SiteInfo site = SiteManager.getInstance().getCurrentSite();
		// a newly selected site: the first menu switches notifications on
		Activity first = openMenu();
		ToggleButton toggle = first.findViewById(R.id.toggle_notification);
		// The first opened menu switches notifications on by itself; the wait ends once the site
		// holds a push token.
		TestApp.waitFor(() -> site.getPushNotificationToken());
		assertTrue(toggle.isChecked());
		assertTrue(broadcast("KOKOSIL_SITE_PUSHON"));
		JSONArray devices = server.getDevices("ginza.tagservice.example");
		assertEquals(1, devices.length());
		assertEquals(site.getPushNotificationToken(), devices.getJSONObject(0).getString("id"));
		assertEquals("gcm-reg-1", devices.getJSONObject(0).getString("device"));

		// a second screen's menu shows it on; switched off there, the device is deleted
		headline = opens(first.findViewById(R.id.button_home), HeadlineActivity.class);
		// The second headline screen builds its own menu, which reads the switch as on.
		Activity second = openMenu();
		ToggleButton toggle2 = second.findViewById(R.id.toggle_notification);
		assertTrue(toggle2.isChecked());
		// Switching off here clears the token and deletes the device on the server.
		toggle2.performClick();
		TestApp.waitFor(() -> broadcast("KOKOSIL_SITE_PUSHOFF"));
		assertNull(site.getPushNotificationToken());
		assertEquals(0, server.getDevices("ginza.tagservice.example").length());

		// the first screen's toggle still shows on: switched off, nothing is registered
		toggle.performClick();
		TestApp.waitFor(() -> toggle.getVisibility() == View.VISIBLE);
		assertFalse(toggle.isChecked());
		assertNull(site.getPushNotificationToken());
		assertEquals(0, server.getDevices("ginza.tagservice.example").length());
		// and on again, it registers
		toggle.performClick();
		TestApp.waitFor(() -> site.getPushNotificationToken());
		assertEquals(1, server.getDevices("ginza.tagservice.example").length());
	}

	@Test
	public void offlineModeGreysTheNetworkRowsAndDebugRowsWork() throws Exception {
		// Offline mode and the debug menu are set before openMenu so the menu is built in both
		// states.
		SiteManager.getInstance().saveOfflineMode(TestApp.app(), true);
		AppCommon.getInstance().setDebugMenuEnabled(true);
		Activity a = openMenu();
		// Network rows are disabled offline, while home, row 3 and the item with id 3 stay
		// enabled.
		assertFalse(a.findViewById(R.id.toggle_notification).isEnabled());
		assertTrue(a.findViewById(R.id.button_home).isEnabled());
		assertFalse(a.findViewById(R.id.button_search).isEnabled());
		assertFalse(row(a, 1).isEnabled());
		assertTrue(row(a, 3).isEnabled());
		assertFalse(a.findViewById(1).isEnabled());
		assertTrue(a.findViewById(3).isEnabled()); // the walking tour runs offline
		// The back-online button opens DialogActivity with DIALOG_KIND 2.
		assertEquals(2, opens(a.findViewById(R.id.button_to_online), DialogActivity.class).getIntExtra("DIALOG_KIND", 0));

		// Row 9 turns map debugging on and row 10 turns it off.
		row(a, 9).performClick();
		assertTrue(AppCommon.getInstance().isMapDebug());
		row(a, 10).performClick();
		assertFalse(AppCommon.getInstance().isMapDebug());
		// This debug row opens BrowserActivity on the site's own scheme URI.
		assertEquals("com.torrira.kokosil.site://ginza", opens(row(a, 13 + 26), com.torrira.ucdroid.ucapp.ui.others.BrowserActivity.class).getDataString());
	}
}
