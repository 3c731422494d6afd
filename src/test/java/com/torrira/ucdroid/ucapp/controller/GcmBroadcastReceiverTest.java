package com.torrira.ucdroid.ucapp.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.torrira.ucdroid.R;
import com.torrira.ucdroid.TestApp;
import com.torrira.ucdroid.core.UCode;
import com.torrira.ucdroid.model.SiteInfo;
import com.torrira.ucdroid.ucapp.provider.ContentHelper;
import com.torrira.ucdroid.ucapp.provider.ProviderContract;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The messaging host's classic GCM intents reach the app's receiver (the test sends them as the host would). */
@RunWith(RobolectricTestRunner.class)
public class GcmBroadcastReceiverTest {

	@Rule
	public final ExternalResource up = TestApp.up(false);

	private static Intent gcm(String action) {
		return new Intent("com.google.android.c2dm.intent." + action).addCategory(TestApp.app().getPackageName());
	}

	private static int stored(String kind) {
		try (Cursor c = ContentHelper.query(ProviderContract.ContentTable.bySiteAndKind("ginza", kind))) {
			return c.getCount();
		}
	}

	/** The registration requests the app sent to the push service since the last call. */
	private static List<Intent> registerRequests() {
		List<Intent> requests = new ArrayList<>();
		for (Intent i; (i = shadowOf(TestApp.app()).getNextStartedService()) != null; ) {
			if ("com.google.android.c2dm.intent.REGISTER".equals(i.getAction())) {
				requests.add(i);
			}
		}
		return requests;
	}

	@Test
	public void registrationIdIsSavedAndMessagesUpdateContentsOrNotifyAPage() throws Exception {
		Application app = TestApp.app();
		SiteManager sm = SiteManager.getInstance();
		// a message that comes before any sync stored a site (the receiver's thread hands it on so) is dropped
		sm.handlePushMessage(app, new UCode("00001c00000000000002000000e00001"), "Article");
		TestApp.start();
		// with no id saved the started app asks the push service for one
		List<Intent> requests = registerRequests();
		assertEquals(1, requests.size());
		assertEquals("com.google.android.gms", requests.get(0).getPackage());
		assertEquals(app.getPackageName(), ((PendingIntent) requests.get(0).getParcelableExtra("app")).getCreatorPackage());
		assertEquals(app.getString(R.string.gcm_sender_id), requests.get(0).getStringExtra("sender"));
		app.sendBroadcast(gcm("REGISTRATION").putExtra("registration_id", "reg-42"));
		TestApp.waitFor(() -> "reg-42".equals(sm.getGcmRegId(app)));

		// the site's notifications are on (the device id the slide menu's toggle stores)
		SiteInfo ginza = sm.getCurrentSite();
		ginza.setPushNotificationToken("device-1");
		app.sendBroadcast(gcm("RECEIVE").putExtra("site", ginza.getSiteUcodeText()).putExtra("message", "Article"));
		TestApp.waitFor(() -> stored("Article") > 0);
		// the stored content's own notification: the notifier keeps only the last item of its 3-second window
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		TestApp.waitFor(() -> shadowOf(nm).getAllNotifications().stream().anyMatch(x ->
				"Article".equals(shadowOf(x.contentIntent).getSavedIntent().getStringExtra("CONTENT_KIND"))));

		String page = "https://data.tagservice.example/web/ginza/index.html";
		app.sendBroadcast(gcm("RECEIVE").putExtra("site", ginza.getSiteUcodeText()).putExtra("uri", page));
		Notification n = TestApp.waitFor(() -> shadowOf(nm).getAllNotifications().stream()
				.filter(x -> "Ginza Guide".equals(String.valueOf(x.extras.getCharSequence(Notification.EXTRA_TEXT)))).findFirst().orElse(null));
		assertEquals(page, shadowOf(n.contentIntent).getSavedIntent().getDataString());
		// started again with the id saved, it asks for none
		TestApp.stop();
		TestApp.service = Robolectric.buildService(KokosilBaseService.class).create();
		assertTrue(registerRequests().isEmpty());
	}
}
