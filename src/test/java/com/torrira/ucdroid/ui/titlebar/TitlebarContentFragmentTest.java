package com.torrira.ucdroid.ui.titlebar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.torrira.ucdroid.R;
import com.torrira.ucdroid.TestApp;
import com.torrira.ucdroid.model.Place;
import com.torrira.ucdroid.ucapp.controller.SiteManager;
import com.torrira.ucdroid.ucapp.provider.ContentHelper;
import com.torrira.ucdroid.ucapp.provider.DeviceContentResolver;
import com.torrira.ucdroid.ucapp.provider.ProviderContract.BookmarkTable;
import com.torrira.ucdroid.ucapp.ui.magazine.MagazineActivity;
import com.torrira.ucdroid.ucapp.ui.modal.LoginActivity;
import com.torrira.ucdroid.ucapp.ui.spot.SpotActivity;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The content title bar on the spot screen: bookmark behind the login gate, mirrored in the cache; share. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceContentResolver.class) // the magazine's cursors follow the sync
public class TitlebarContentFragmentTest {

	@Rule
	public final ExternalResource up = TestApp.up(true);

	/**
	 * Signs in through LoginActivity started with the given intent: the stand-in's OAuth page redirects to the
	 * app's callback, which the page's web view client hands to the system and which comes back to LoginActivity;
	 * the welcome dialog's OK ends it.
	 */
	public static void signIn(Intent login) throws Exception {
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class, login).setup();
		WebView page = (WebView) ((FrameLayout) c.get().findViewById(R.id.container_webview)).getChildAt(0);
		java.net.HttpURLConnection auth = (java.net.HttpURLConnection) new java.net.URL(shadowOf(page).getLastLoadedUrl())
				.openConnection();
		auth.setInstanceFollowRedirects(false);
		String callback = auth.getHeaderField("Location");
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, callback));
		TestApp.newIntent(c, TestApp.nextActivity());
		AlertDialog welcome = TestApp.waitFor(() -> (AlertDialog) ShadowDialog.getLatestDialog());
		welcome.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertNotNull(SiteManager.getInstance().getCurrentSite().getAccessToken());
	}

	/** The title on the content title bar that shows (the view inside the fragment in the title bar's container). */
	public static String title(FragmentActivity a) {
		View bar = a.getSupportFragmentManager().findFragmentById(R.id.container_titlebar).getView();
		return ((TextView) bar.findViewById(R.id.textview_title)).getText().toString();
	}

	static Cursor bookmark(Place spot) {
		return ContentHelper.query(BookmarkTable.byUcode(spot.getUcodeKey()));
	}

	@Test
	public void bookmarkAfterSignInIsCreatedAndDeletedOnTheSiteAndInTheCacheAndShareSendsText() throws Exception {
		Intent open = new Intent(TestApp.app(), SpotActivity.class)
				.setData(android.net.Uri.parse("https://ginza.tagservice.example/en/place/00001c0000000000000200000c010002"));
		SpotActivity spots = Robolectric.buildActivity(SpotActivity.class, open).setup().get();
		TestApp.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the map screen's posted delays
			return spots.getSupportFragmentManager().findFragmentById(R.id.container_titlebar) instanceof TitlebarContentFragment;
		});
		assertEquals(spots.getString(R.string.search_view_title), title(spots));
		Place spot = spots.getSpotInfo();

		// signed out, the bookmark button asks for sign-in first
		spots.findViewById(R.id.imagebutton_bookmark).performClick();
		signIn(TestApp.nextActivity());

		spots.findViewById(R.id.imagebutton_bookmark).performClick();
		TestApp.waitFor(() -> bookmark(spot).getCount() == 1);
		try (Cursor row = bookmark(spot)) {
			row.moveToFirst();
			assertEquals(2, row.getInt(row.getColumnIndex("bookmark_id")));
		}
		assertEquals(2, spot.getBookmarkId());

		// share sends the spot's name, the site's title and its page
		spots.findViewById(R.id.imagebutton_share).performClick();
		Intent chooser = shadowOf(spots).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Chuo-dori Books | Ginza Guide\nhttps://ginza.tagservice.example/en/place/00001c0000000000000200000c010002\n",
				send.getStringExtra(Intent.EXTRA_TEXT));

		// a second tap deletes it on the site and in the cache
		spots.findViewById(R.id.imagebutton_bookmark).performClick();
		TestApp.waitFor(() -> bookmark(spot).getCount() == 0);
		assertEquals(0, spot.getBookmarkId());
	}

	/** On the magazine: a content's bookmark, stored as a content; share sends its title. */
	@Test
	public void contentBookmarkAndShareOnTheMagazine() throws Exception {
		String jazz = "00001c0000000000000200000d010004";
		MagazineActivity m = Robolectric.buildActivity(MagazineActivity.class,
				new Intent(TestApp.app(), MagazineActivity.class).putExtra("CONTENT_UCODE", jazz)).setup().get();
		TestApp.waitFor(() -> m.getSupportFragmentManager().findFragmentById(R.id.container_titlebar) instanceof TitlebarContentFragment);
		assertEquals("Events", title(m));
		m.findViewById(R.id.imagebutton_bookmark).performClick();
		signIn(TestApp.nextActivity());
		m.findViewById(R.id.imagebutton_bookmark).performClick();
		TestApp.waitFor(() -> ContentHelper.query(BookmarkTable.byUcode(jazz)).getCount() == 1);
		try (Cursor row = ContentHelper.query(BookmarkTable.byUcode(jazz))) {
			row.moveToFirst();
			assertEquals("content", row.getString(row.getColumnIndex("type")));
		}
		m.findViewById(R.id.imagebutton_share).performClick();
		Intent send = shadowOf(m).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Jazz in the park | Ginza Guide\n"));
	}
}
