package com.torrira.ucdroid.ucapp.ui.noscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;

import com.torrira.ucdroid.R;
import com.torrira.ucdroid.TestApp;
import com.torrira.ucdroid.feedback.UrlUtils;
import com.torrira.ucdroid.ucapp.controller.SiteManager;
import com.torrira.ucdroid.ucapp.ui.headline.HeadlineActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** DialogActivity kinds 2 and 3 switch between online and offline mode; the headline screen follows. */
@RunWith(RobolectricTestRunner.class)
public class DialogActivityTest {

	@Rule
	public final ExternalResource up = TestApp.up(false);

	private static Intent kind(int kind) {
		return new Intent(TestApp.app(), DialogActivity.class).putExtra("DIALOG_KIND", kind);
	}

	private static Intent headlineStarted() throws Exception {
		Intent next = TestApp.nextActivity();
		assertEquals(HeadlineActivity.class.getName(), next.getComponent().getClassName());
		return next;
	}

	@Test
	public void offlineRequestSwitchesOfflineAndBackOnline() throws Exception {
		Intent headline = TestApp.start();
		TestApp.selectSite("ginza"); // its offline contents are downloaded
		SiteManager sm = SiteManager.getInstance();
		TestApp.startActivity(headline);

		// online: the service's request for offline mode reaches the screen, which asks the user
		TestApp.app().sendBroadcast(new Intent("com.torrira.ucdroid.ucapp.action.KOKOSIL_OFFLINE_MODE_REQUEST"));
		Intent request = TestApp.nextActivity();
		assertEquals(2, request.getIntExtra("DIALOG_KIND", 0));
		Activity dialog = TestApp.startActivity(request).get();
		AlertDialog ask = TestApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(dialog.getString(R.string.to_offline_mode_message), shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Activity offline = TestApp.startActivity(headlineStarted()).get();
		assertTrue(sm.isOfflineMode(offline));
		// offline the header page comes from the local file server's copy
		WebView header = offline.findViewById(R.id.webview);
		assertEquals(UrlUtils.buildLocalDownloadUrl("/index.html"), shadowOf(header).getLastLoadedUrl());

		// offline with a network: kind 2 goes online, downloads the site and reopens the headlines
		TestApp.startActivity(kind(2));
		TestApp.startActivity(TestApp.nextActivity()); // the offline download
		headlineStarted();
		assertFalse(sm.isOfflineMode(offline));

		// kind 3 goes offline directly
		TestApp.startActivity(kind(3));
		headlineStarted();
		assertTrue(sm.isOfflineMode(offline));
	}
}
