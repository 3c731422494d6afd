/*
 * Signs in, opens the settings activity and checks its rows through the preference fragment: the
 * version and account summaries, the three feedback switches, and the screens that the remaining
 * rows launch. After the switches are turned off, it confirms their effect outside the screen. It
 * plays feedback and dispatches a fetched spot, which must then arrive as a system notification.
 */
package com.torrira.ucdroid.ucapp.ui.modal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.webkit.CookieSyncManager;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.TwoStatePreference;

import com.torrira.ucdroid.R;
import com.torrira.ucdroid.TestApp;
import com.torrira.ucdroid.api.HttpClient;
import com.torrira.ucdroid.feedback.AlertFeedback;
import com.torrira.ucdroid.model.Place;
import com.torrira.ucdroid.model.SiteInfo;
import com.torrira.ucdroid.network.ApiUrls;
import com.torrira.ucdroid.ucapp.controller.NotificationDispatcher;
import com.torrira.ucdroid.ucapp.controller.SiteManager;
import com.torrira.ucdroid.ucapp.ui.noscreen.DialogActivity;
import com.torrira.ucdroid.ucapp.ui.zipdownload.ZipDownloadActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The settings screen's rows, the feedback checkboxes as AlertFeedback and NotificationDispatcher use them. */
@RunWith(RobolectricTestRunner.class)
public class UserPreferenceActivityTest {

	@Rule
	public final ExternalResource up = TestApp.up(true);

	@Before
	public void setUp() throws Exception {
		// The sign-in that this test performs needs CookieSyncManager to have an instance.
		CookieSyncManager.createInstance(TestApp.app());
	}

	private static Preference row(PreferenceFragmentCompat f, String category, int index) {
		// Looks the category up by key and returns its child at the given position, so the test
		// depends on the order of rows within each category.
		return ((PreferenceCategory) f.findPreference(category)).getPreference(index);
	}

	@Test
	public void rowsStoreTheFeedbackSettingsAndOpenTheirScreens() throws Exception {
		LoginActivityTest.signIn(new Intent(TestApp.app(), LoginActivity.class).putExtra("AFTER_LOGIN_TYPE", 3));
		SiteInfo site = SiteManager.getInstance().getCurrentSite();
		TestApp.waitFor(() -> site.getNickName());

		Activity a = Robolectric.buildActivity(UserPreferenceActivity.class).setup().get();
		PreferenceFragmentCompat f = (PreferenceFragmentCompat) ((androidx.fragment.app.FragmentActivity) a)
				.getSupportFragmentManager().findFragmentById(R.id.fragment_user_preference);
		// version and the signed-in account
		assertTrue(row(f, "kokosil_apps_version_code", 0).getSummary().toString().matches("vc\\.\\d{10}"));
		assertEquals("Ginza Guide", row(f, "kokosil_accounts", 0).getTitle().toString());
		// The account summary ends with the nickname read at sign-in.
		assertTrue(row(f, "kokosil_accounts", 0).getSummary().toString().endsWith("Hanako"));

		// sound, vibration and automatic start-up (on by default) switched off
		for (int i = 0; i < 3; i++) {
			// Each of the first three push rows must start checked, and one click turns it off.
			assertTrue(((TwoStatePreference) row(f, "kokosil_apps_push", i)).isChecked());
			row(f, "kokosil_apps_push", i).performClick();
		}
		assertFalse(RingtonePreferences.isRingtoneSoundEnabled(a));
		assertFalse(RingtonePreferences.isRingtoneVibratorEnabled(a));
		assertFalse(RingtonePreferences.isRingtoneStartupEnabled(a));
		Thread.sleep(3000); // AlertFeedback takes one call in 3 s
		// With vibration off, playing feedback must leave the vibrator idle.
		AlertFeedback.playFeedback(a);
		assertFalse(shadowOf((Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
		// without automatic start-up a spot comes as a system notification, not as the spot dialog
		Place books = new Place(HttpClient.fetchJson(ApiUrls.Spots.getSpotUri(site, "00001c0000000000000200000c010002"))
				.getJsonBody().getJSONObject("spot"));
		// The spot is fetched from the site's API and dispatched directly; the notification count
		// is awaited rather than read at once.
		NotificationDispatcher.getInstance().dispatchSpot(site, books);
		NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
		TestApp.waitFor(() -> shadowOf(nm).size() == 1);
		assertEquals("Chuo-dori Books", shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentTitle());

		row(f, "kokosil_accounts", 1).performClick();
		// The account category's second row opens the logout dialog (kind 1), the cache row opens
		// the download screen asking it to delete contents, and the other-preference row opens
		// dialog kind 3 and finishes the settings screen.
		assertEquals(1, kind(TestApp.nextActivity(), DialogActivity.class).getIntExtra("DIALOG_KIND", 0));
		row(f, "kokosil_apps_cache", 0).performClick();
		assertTrue(kind(TestApp.nextActivity(), ZipDownloadActivity.class).getBooleanExtra("DELETE_DOWNLOAD_CONTENTS", false));
		row(f, "kokosil_other_preference", 0).performClick();
		assertEquals(3, kind(TestApp.nextActivity(), DialogActivity.class).getIntExtra("DIALOG_KIND", 0));
		assertTrue(a.isFinishing());
	}

	/**
	 * Asserts the intent's target class and returns the same intent, so its extras can be read in
	 * one expression.
	 */
	private static Intent kind(Intent i, Class<?> cls) {
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return i;
	}
}
