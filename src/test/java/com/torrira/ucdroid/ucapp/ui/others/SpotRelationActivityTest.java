package com.torrira.ucdroid.ucapp.ui.others;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.torrira.ucdroid.R;
import com.torrira.ucdroid.TestApp;
import com.torrira.ucdroid.model.Article;
import com.torrira.ucdroid.model.ContentItem;
import com.torrira.ucdroid.model.Place;
import com.torrira.ucdroid.standin.StandInServer;
import com.torrira.ucdroid.ucapp.controller.SiteManager;
import com.torrira.ucdroid.ucapp.provider.ContentHelper;
import com.torrira.ucdroid.ucapp.provider.MoreEvents;
import com.torrira.ucdroid.ucapp.provider.ProviderContract.BookmarkTable;
import com.torrira.ucdroid.ucapp.provider.ProviderContract.ContentTable;
import com.torrira.ucdroid.ucapp.ui.magazine.MagazineActivity;
import com.torrira.ucdroid.ucapp.ui.modal.EditReviewActivity;
import com.torrira.ucdroid.ucapp.ui.modal.LoginActivity;
import com.torrira.ucdroid.ucapp.ui.spot.SpotActivity;
import com.torrira.ucdroid.ui.titlebar.TitlebarContentFragmentTest;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The spot and user relation lists, paged from the site API or read from the bookmark cache. */
@RunWith(RobolectricTestRunner.class)
public class SpotRelationActivityTest {
	static final String HANAKO = "00001c000000000000020000000b0001";
	static final String AROMA = "00001c0000000000000200000c010001";
	static final String BOOKS = "00001c0000000000000200000c010002";

	@Rule
	public final ExternalResource up = TestApp.up(true);

	static Activity open(int kind, String ucode) {
		Intent intent = new Intent(TestApp.app(), SpotRelationActivity.class).putExtra("VIEW_KIND", kind)
				.putExtra("UCODE", ucode);
		return Robolectric.buildActivity(SpotRelationActivity.class, intent).setup().get();
	}

	/** The list's items once its page has come (the footer spinner gone), laid out for taps. */
	static ListView loaded(Activity screen) throws Exception {
		ListView list = screen.findViewById(R.id.listview);
		TestApp.waitFor(() -> list.getFooterViewsCount() == 0 && list.getAdapter() != null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return list;
	}

	static String title(Activity screen) {
		return ((TextView) screen.findViewById(R.id.textview_title)).getText().toString();
	}

	static Intent tap(Activity screen, ListView list, int row) {
		shadowOf(list).performItemClick(row);
		return shadowOf(screen).getNextStartedActivity();
	}

	@Test
	public void listsOfASpotAndAUserAndMineOpenTheRightScreen() throws Exception {
		// a spot's reviews and news, signed out: a tap opens the entry page in the browser
		Activity reviews = open(5, AROMA);
		ListView list = loaded(reviews);
		assertEquals(1, list.getAdapter().getCount());
		assertTrue(title(reviews).startsWith("Cafe Aroma"));
		Intent next = tap(reviews, list, 0);
		assertEquals(BrowserActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("https://ginza.tagservice.example/en/review/entry/00001c0000000000000200000d010001",
				next.getDataString().toLowerCase());
		Activity news = open(6, BOOKS);
		assertEquals("Summer book fair", ((ContentItem) loaded(news).getItemAtPosition(0)).getTitle());
		assertTrue(title(news).startsWith("Chuo-dori Books"));

		// a user's reviews: the private one is not for others
		Activity hers = open(3, HANAKO);
		assertEquals(1, loaded(hers).getAdapter().getCount());
		assertEquals("Review by Hanako", title(hers));

		// bookmarks need sign-in; the sign-in syncs the bookmark cache
		Activity marks = open(1, null);
		assertTrue(marks.isFinishing());
		TitlebarContentFragmentTest.signIn(TestApp.nextActivity());

		// my reviews hold my private one too; a tap on my own opens it for editing
		Activity mine = open(2, null);
		list = loaded(mine);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Note to self", ((Article) list.getItemAtPosition(0)).getTitle());
		next = tap(mine, list, 0);
		assertEquals(EditReviewActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("Note to self", ((Article) next.getParcelableExtra("CONTENT_INFO")).getTitle());

		// bookmarks from the cache: a spot opens the spot screen, a content the magazine with its ucode (a content
		// bookmarked on the magazine screen, so in the content cache after the headline sync)
		TestApp.app().getContentResolver().update(ContentTable.bySite("ginza"), null, null, null);
		TestApp.waitFor(() -> ContentHelper.query(ContentTable.byUcode("00001c0000000000000200000d010004")).getCount() == 1);
		ContentHelper.insert(BookmarkTable.byUcode("00001c0000000000000200000d010004"), BookmarkTable.toContentValues("ginza",
				new Article(new JSONObject("{\"ucode\": \"00001c0000000000000200000d010004\", \"title\": \"Jazz in the park\","
						+ " \"class\": {\"id\": \"EventInfo\"}}"))));
		Activity bookmarks = open(1, null);
		list = bookmarks.findViewById(R.id.listview);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(2, list.getCount());
		assertEquals("Bookmarks", title(bookmarks));
		for (int row = 0; row < 2; row++) {
			next = tap(bookmarks, list, row);
			if (list.getItemAtPosition(row) instanceof Place) {
				assertEquals(SpotActivity.class.getName(), next.getComponent().getClassName());
				assertEquals("Cafe Aroma", ((Place) next.getParcelableExtra("SPOT_INFO")).getTitle());
			} else {
				assertEquals(MagazineActivity.class.getName(), next.getComponent().getClassName());
				assertEquals("00001c0000000000000200000d010004", next.getStringExtra("CONTENT_UCODE").toLowerCase());
			}
		}

		// an expired session sends the user to sign in again
		SiteManager.getInstance().getCurrentSite().setAccessToken("expired");
		Activity again = open(2, null);
		loaded(again);
		assertEquals(LoginActivity.class.getName(), TestApp.nextActivity().getComponent().getClassName());
	}

	/** A full page of 40 asks for the next when the list's end shows; a short page ends the paging. */
	@Test
	public void fullPagesBringTheNextAtTheListsEndAndAShortPageEndsIt() throws Exception {
		StandInServer.stop();
		MoreEvents.start(90, "SpotNews"); // 45 news of Cafe Aroma
		Activity news = open(6, MoreEvents.AROMA);
		ListView list = loaded(news);
		assertEquals(40, list.getAdapter().getCount());
		AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
		scroll.onScroll(list, 0, 40, 40);
		assertEquals(1, list.getFooterViewsCount());
		// a tap on the loading footer opens nothing
		assertEquals(null, tap(news, list, 40));
		assertEquals(45, loaded(news).getAdapter().getCount());
		scroll.onScroll(list, 5, 40, 45);
		assertEquals(0, list.getFooterViewsCount());
	}
}
