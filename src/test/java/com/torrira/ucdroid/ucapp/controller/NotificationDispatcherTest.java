package com.torrira.ucdroid.ucapp.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.Vibrator;

import com.torrira.ucdroid.R;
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
import com.torrira.ucdroid.ucapp.ui.modal.RingtonePreferences;
import com.torrira.ucdroid.ucapp.ui.noscreen.DialogActivity;
import com.torrira.ucdroid.ucapp.ui.noscreen.StartupActivity;
import com.torrira.ucdroid.ucapp.ui.spot.SpotActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** J23: what the dispatcher makes of geofenced spots, scanned ucodes, new contents and page events. */
@RunWith(RobolectricTestRunner.class)
public class NotificationDispatcherTest {
	private Application app;
	private final List<Object> players = new ArrayList<>();

	@Before
	public void startApp() throws Exception {
		StandInServer.start();
		TestApp.start();
		app = TestApp.app();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/"
				+ R.raw.beep_01_stereo), new ShadowMediaPlayer.MediaInfo(300, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	@After
	public void stopApp() {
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

		// in the park by GPS: after 3 s the spot dialog, with sound and vibration (both on by default)
		LocationTrackerTest.locate(139.7630, 35.6730, 10);
		Intent dialog = TestApp.nextActivity();
		assertEquals(DialogActivity.class.getName(), dialog.getComponent().getClassName());
		assertEquals(4, dialog.getIntExtra("DIALOG_KIND", 0));
		assertEquals("Sukiyabashi Park", ((Place) dialog.getParcelableExtra("SPOT_INFO")).getTitle());
		assertEquals(1, players.size());
		assertTrue(shadowOf(vibrator).isVibrating());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the beep ends

		// a tag scanned in the café (floor 1): its dialog, and no notification for the park shown before
		LocationHub.getInstance().registerBeacon(new UCode(LocationTrackerTest.TAG), "QR");
		assertEquals("Cafe Aroma", ((Place) TestApp.nextActivity().getParcelableExtra("SPOT_INFO")).getTitle());
		Thread.sleep(3500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, shadowOf(nm).size());
		assertEquals(2, players.size());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		// without automatic start-up a system notification, which opens the spot through start-up; no sound now
		RingtonePreferences.setRingtoneStartupEnabled(app, false);
		RingtonePreferences.setRingtoneSoundEnabled(app, false);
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
}
