package com.torrira.ucdroid.ucapp.ui.noscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.torrira.ucdroid.R;
import com.torrira.ucdroid.TestApp;
import com.torrira.ucdroid.standin.StandInServer;
import com.torrira.ucdroid.ucapp.controller.SiteManager;
import com.torrira.ucdroid.ucapp.ui.headline.HeadlineActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** J01: the launcher activity's checks, the service, the agreement screen once, the dispatch. */
@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest {

	@Before
	public void setUp() throws Exception {
		StandInServer.start();
	}

	@After
	public void tearDown() {
		TestApp.stop();
		StandInServer.stop();
	}

	@Test
	public void launcherRunsChecksStartsServiceAndShowsAgreementOnce() throws Exception {
		TestApp.prepareDevice();
		ActivityController<Activity> startup = TestApp.launch();
		assertTrue(startup.get() instanceof StartupActivity);
		TestApp.awaitService();
		TestApp.newIntent(startup, TestApp.nextActivity());
		TestApp.waitFor(() -> startup.get().findViewById(R.id.btn_ok));

		// the agreement screen shows the terms page in the language of the current site
		assertEquals("ginza", SiteManager.getInstance().getCurrentSiteLabel());
		WebView web = startup.get().findViewById(R.id.webview);
		assertEquals("https://guide.example/terms.en.html", shadowOf(web).getLastLoadedUrl());
		startup.get().findViewById(R.id.btn_ok).performClick();
		assertTrue(PreferenceManager.getDefaultSharedPreferences(startup.get()).getBoolean("preference_key_agree", false));
		Intent next = TestApp.nextActivity();
		assertEquals(HeadlineActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(startup.get().isFinishing());
	}
}
