package com.torrira.ucdroid.ucapp.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;

import com.torrira.ucdroid.TestApp;
import com.torrira.ucdroid.api.HttpClient;
import com.torrira.ucdroid.core.UCode;
import com.torrira.ucdroid.core.location.LocationHub;
import com.torrira.ucdroid.model.Place;
import com.torrira.ucdroid.model.SiteInfo;
import com.torrira.ucdroid.network.ApiUrls;
import com.torrira.ucdroid.standin.StandInServer;
import com.torrira.ucdroid.ucapp.provider.ContentHelper;
import com.torrira.ucdroid.ucapp.provider.ProviderContract;
import com.torrira.ucdroid.ucapp.ui.headline.HeadlineActivity;
import com.torrira.ucdroid.ucapp.ui.magazine.MagazineActivity;
import com.torrira.ucdroid.ucapp.ui.modal.RingtonePreferences;
import com.torrira.ucdroid.ucapp.ui.noscreen.DialogActivity;
import com.torrira.ucdroid.ucapp.ui.noscreen.StartupActivity;
import com.torrira.ucdroid.ucapp.ui.others.BrowserActivity;
import com.torrira.ucdroid.ucapp.ui.spot.SpotActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** What the dispatcher makes of geofenced spots, scanned ucodes, new contents and page events. */
@RunWith(RobolectricTestRunner.class)
public class NotificationDispatcherTest {
	private Application app;
	private final List<Object> players = new ArrayList<>();

	@Before
	public void startApp() throws Exception {
		StandInServer.start();
		TestApp.start();
		app = TestApp.app();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	@After
	public void stopApp() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // a beep ends: AlertFeedback drops beeps while one plays
		TestApp.stop();
		StandInServer.stop();
	}

	private static Place spot(SiteInfo site, String ucode) throws Exception {
		return new Place(HttpClient.fetchJson(ApiUrls.Spots.getSpotUri(site, ucode)).getJsonBody().getJSONObject("spot"));
	}

	/** A fix through the location sources' test broadcast, addressed to the ucode lookup source. */
	private void lookupFix(String position) throws Exception {
		app.sendBroadcast(new Intent("ucdroid_location_test").putExtra("class", "PlaceLookupProvider").putExtra("position", position));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void geofencedSpotsAreRecordedThrottledAndShownPerTheAutoStartSetting() throws Exception {
		SiteInfo ginza = SiteManager.getInstance().getCurrentSite();
		Place park = spot(ginza, "00001c0000000000000200000c010003"), cafe = spot(ginza, "00001c0000000000000200000c010001"),
				books = spot(ginza, "00001c0000000000000200000c010002");
		for (Place p : new Place[] {park, cafe, books}) {
			LocationTracker.getInstance().registerTag(p); // as the bookmark sync does
		}
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);

		// in the park by GPS: after 3 s the spot dialog, with the beep and vibration (both on by default)
		LocationTrackerTest.locate(139.7630, 35.6730, 10);
		Intent dialog = TestApp.nextActivity();
		assertEquals(DialogActivity.class.getName(), dialog.getComponent().getClassName());
		assertEquals(4, dialog.getIntExtra("DIALOG_KIND", 0));
		assertEquals("Sukiyabashi Park", ((Place) dialog.getParcelableExtra("SPOT_INFO")).getTitle());
		assertEquals(1, players.size());
		assertTrue(shadowOf(vibrator).isVibrating());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the beep and the vibration end
		// the dialog shows and is closed (Later): tracking goes on after it
		Activity shown = TestApp.startActivity(dialog).get();
		TestApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TestApp.waitFor(() -> shown.isDestroyed());

		// a tag scanned in the café (floor 1): its dialog, and no notification for the park shown before
		LocationHub.getInstance().registerBeacon(new UCode(LocationTrackerTest.TAG), "QR");
		assertEquals("Cafe Aroma", ((Place) TestApp.nextActivity().getParcelableExtra("SPOT_INFO")).getTitle());
		Thread.sleep(3500);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(0, shadowOf(nm).size());
		assertEquals(2, players.size());

		// without automatic start-up a system notification, which opens the spot through start-up; no beep or vibration now
		RingtonePreferences.setRingtoneStartupEnabled(app, false);
		RingtonePreferences.setRingtoneSoundEnabled(app, false);
		RingtonePreferences.setRingtoneVibratorEnabled(app, false);
		lookupFix("139.7668,35.6720,2,1");
		TestApp.waitFor(() -> shadowOf(nm).size() == 1);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Chuo-dori Books", shadowOf(n).getContentTitle().toString());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(StartupActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(SpotActivity.class.toString(), open.getStringExtra("DISPATCH_CLASS_NAME"));
		assertEquals("ginza", open.getStringExtra("DISPATCH_SITE_LABEL"));
		assertEquals("Chuo-dori Books", ((Place) open.getParcelableExtra("SPOT_INFO")).getTitle());
		assertEquals(2, players.size());
		assertFalse(shadowOf(vibrator).isVibrating());

		// back in the park within 30 minutes: nothing
		lookupFix("139.7630,35.6730,0,1");
		Thread.sleep(3500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(null, shadowOf(app).getNextStartedActivity());
		assertEquals(1, shadowOf(nm).size());
		try (Cursor c = ContentHelper.query(ProviderContract.HistoryTable.bySite("ginza"))) {
			assertEquals(3, c.getCount());
		}
	}

	/** BLE ucodes (as the tracker hands them on): a place URL shows its spot (kind 5), another site page asks to open it (kind 6), once in 5 minutes; a redirected address is opened where it ends. */
	@Test
	public void bleUcodesShowTheirSpotOrPageOnceInFiveMinutes() throws Exception {
		NotificationDispatcher.getInstance().startFetch(new UCode("00001c00000000000002000000e00001"), "BLE");
		Intent spot = TestApp.nextActivity();
		assertEquals(5, spot.getIntExtra("DIALOG_KIND", 0));
		assertEquals("Cafe Aroma", ((Place) spot.getParcelableExtra("SPOT_INFO")).getTitle());

		UCode map = new UCode("00001c00000000000002000000e00002");
		NotificationDispatcher.getInstance().startFetch(map, "BLE");
		Intent dialog = TestApp.nextActivity();
		assertEquals(6, dialog.getIntExtra("DIALOG_KIND", 0));
		assertEquals("https://ginza.tagservice.example/en/map", dialog.getStringExtra("LAUNCH_URL"));
		assertFalse(dialog.hasExtra("SITE_LABEL")); // ginza is the current site
		NotificationDispatcher.getInstance().startFetch(map, "BLE");
		NotificationDispatcher.getInstance().startFetch(map, "QR"); // scans are not throttled
		assertEquals(BrowserActivity.class.getName(), TestApp.nextActivity().getComponent().getClassName());
		assertEquals(null, shadowOf(app).getNextStartedActivity());
		// a ucode's address that the server redirects: the address it ends at is opened
		NotificationDispatcher.getInstance().startFetch(new UCode("00001c00000000000002000000e00004"), "QR");
		assertEquals("https://data.tagservice.example/web/ginza/", TestApp.nextActivity().getDataString());
	}

	/** The notification's tap as the system delivers it, through the start-up, up to its screen. */
	private Intent opened(Notification n) throws Exception {
		n.contentIntent.send();
		Intent startup = TestApp.nextActivity();
		assertEquals(StartupActivity.class.getName(), startup.getComponent().getClassName());
		TestApp.startActivity(startup);
		assertEquals(HeadlineActivity.class.getName(), TestApp.nextActivity().getComponent().getClassName());
		return TestApp.nextActivity();
	}

	@Test
	public void newContentAndPushedPageNotificationsOpenTheirScreensThroughTheStartUp() throws Exception {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// a push message's content update brings a new public event
		app.getContentResolver().update(ProviderContract.ContentTable.bySiteWithQuery("ginza", "EventInfo", "push=1"), null, null, null);
		Notification n = TestApp.waitFor(() -> shadowOf(nm).getNotification(0));
		assertEquals("Jazz in the park", shadowOf(n).getContentTitle().toString());
		Intent magazine = opened(n);
		assertEquals(MagazineActivity.class.getName(), magazine.getComponent().getClassName());
		assertEquals("EventInfo", magazine.getStringExtra("CONTENT_KIND"));
		assertEquals(32, magazine.getStringExtra("CONTENT_UCODE").length());

		// a pushed page (as SiteManager.handleUri passes it on): its title is the text
		Uri page = Uri.parse("https://data.tagservice.example/web/tour/index.html");
		NotificationDispatcher.getInstance().dispatchUri(SiteManager.getInstance().getCurrentSite(), page);
		Notification tour = TestApp.waitFor(() -> shadowOf(nm).getNotification(0) != n ? shadowOf(nm).getNotification(0) : null);
		assertEquals("Walking tour", shadowOf(tour).getContentText().toString());
		Intent browser = opened(tour);
		assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
		assertEquals(page, browser.getData());
	}
}
