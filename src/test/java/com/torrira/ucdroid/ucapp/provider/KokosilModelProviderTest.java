package com.torrira.ucdroid.ucapp.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import com.torrira.ucdroid.TestApp;
import com.torrira.ucdroid.model.Article;
import com.torrira.ucdroid.model.Place;
import com.torrira.ucdroid.model.SiteInfo;
import com.torrira.ucdroid.ucapp.controller.SiteManager;
import com.torrira.ucdroid.ucapp.provider.ProviderContract.BookmarkTable;
import com.torrira.ucdroid.ucapp.provider.ProviderContract.ContentTable;
import com.torrira.ucdroid.ucapp.provider.ProviderContract.SiteTable;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

/** Updates on the provider's list URIs fetch pages from the site API and store them for the screens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceContentResolver.class)
public class KokosilModelProviderTest {
	private ContentResolver resolver;

	@Rule
	public final ExternalResource up = TestApp.up(false);

	@Before
	public void setUp() throws Exception {
		resolver = TestApp.app().getContentResolver();
	}

	@Test
	public void updatesSyncContentsHeadlinesAndBookmarksIntoTheCache() throws Exception {
		TestApp.start();
		Uri events = ContentTable.bySiteWithQuery("ginza", "EventInfo", "status=public");
		AtomicInteger changes = new AtomicInteger();
		resolver.registerContentObserver(events, true, new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange) {
				changes.incrementAndGet();
			}
		});

		// one content class, as a push message asks for it: stored, the list notified, the new item notified
		resolver.update(ContentTable.bySiteWithQuery("ginza", "EventInfo", "push=1"), null, null, null);
		Cursor c = rows(events, 1);
		TestApp.waitFor(() -> changes.get() > 0);
		Article event = new Article(c);
		assertEquals("Jazz in the park", event.getTitle());
		Place park = event.getSpots().get(0);
		assertEquals("Sukiyabashi Park", park.getTitle());
		assertEquals(35.6730, park.getLocation().latitude, 1e-6);
		NotificationManager nm = (NotificationManager) TestApp.app().getSystemService(Context.NOTIFICATION_SERVICE);
		TestApp.waitFor(() -> shadowOf(nm).getAllNotifications().size() > 0);

		// the headlines: the site's headline classes, newest first, keyed as every lookup asks
		resolver.update(ContentTable.bySite("ginza"), null, null, null);
		c = rows(ContentTable.bySite("ginza"), 3);
		assertEquals("Welcome to Ginza", new Article(c).getTitle());
		assertEquals(1, resolver.query(ContentTable.byUcode("00001c0000000000000200000d010003"), null, null, null, null)
				.getCount());

		// signed in (the token the site's OAuth page hands back), the user's bookmarks and the site row
		SiteInfo site = SiteManager.getInstance().getCurrentSite();
		site.setAccessToken(signIn(site));
		site.setUcodeFromString("00001c000000000000020000000b0001");
		resolver.update(SiteTable.forSite("ginza"), SiteTable.toContentValues(site), null, null);
		resolver.update(BookmarkTable.bySite("ginza"), null, null, null);
		c = rows(BookmarkTable.bySite("ginza"), 1);
		Place aroma = new Place(c);
		assertEquals("Cafe Aroma", aroma.getTitle());
		assertEquals(1, aroma.getBookmarkId());
		for (SiteInfo stored : SiteInfo.fromCursor(resolver.query(SiteTable.CONTENT_URI, null, null, null, null))) {
			if (stored.getSiteLabel().equals("ginza")) {
				assertEquals(site.getAccessToken(), stored.getAccessToken());
				assertEquals("Ginza Guide", stored.getTitle());
				return;
			}
		}
		fail("ginza not stored");
	}

	@Test
	public void fullPagesBringTheNextAndOlderPagesStartAtTheBottom() throws Exception {
		// the site holds 45 more events than the sample, one a day from July on
		MoreEvents.start(45);
		TestApp.start();
		SiteManager sm = SiteManager.getInstance();
		SiteInfo current = sm.getCurrentSite();

		// newer contents of a class: a full page of 40 brings the next one
		resolver.update(ContentTable.bySiteAndKind("ginza", "EventInfo"), null, null, null);
		rows(ContentTable.bySiteAndKind("ginza", "EventInfo"), 46);

		// the first headline page: the 40 newest; its last item marks where older pages start
		resolver.update(ContentTable.bySite("ginza"), null, null, null);
		TestApp.waitFor(() -> sm.getHeadlineTopTime(TestApp.app(), current) > 0);
		long bottom = TestApp.waitFor(() -> sm.getHeadlineBottomTime(TestApp.app(), current) < Long.MAX_VALUE
				? sm.getHeadlineBottomTime(TestApp.app(), current) : null);
		Cursor sixth = resolver.query(ContentTable.byUcode(MoreEvents.ucode(6)), null, null, null, null);
		sixth.moveToFirst();
		assertEquals(new Article(sixth).getCreatedAt(), bottom);

		// older=1: the rest from that mark down (the spot news and the article); a short page ends the paging
		resolver.update(ContentTable.bySiteWithQuery("ginza", null, "older=1"), null, null, null);
		rows(ContentTable.bySite("ginza"), 48);
		TestApp.waitFor(() -> sm.getHeadlineBottomTime(TestApp.app(), current) == -1);
	}

	@Test
	public void urisMatchTheirRows() throws Exception {
		String[][] items = {{"ginza", "d010001", "Review", "public", "It's a \"good\" cafe"},
				{"ginza", "d010004", "EventInfo", "public", "Jazz"}, {"ginza", "d010005", "Article", "private", "Draft"},
				{"yugawara", "d020001", "Article", "public", "Fireflies"}};
		for (String[] item : items) {
			Article a = new Article(new JSONObject().put("ucode", "00001c0000000000000200000" + item[1])
					.put("class", new JSONObject().put("id", item[2])).put("status", item[3]).put("title", item[4])
					.put("author", new JSONObject().put("nickname", "Hanako"))
					.put("created_at", "2024-05-1" + item[1].charAt(6) + "T09:00:00+0900"));
			resolver.update(ContentTable.byUcode(a.getUcodeKey()), ContentTable.toContentValues(item[0], a), null, null);
		}
		assertEquals(3, count(ContentTable.bySite("ginza")));
		assertEquals(2, count(ContentTable.bySiteWithQuery("ginza", null, "status=public")));
		assertEquals(2, count(ContentTable.bySiteWithQuery("ginza", null, "labels=EventInfo,Article")));
		assertEquals(1, count(ContentTable.bySiteAndKind("ginza", "Article")));
		assertEquals(0, count(ContentTable.bySiteWithQuery("ginza", "Article", "status=public")));
		Cursor c = resolver.query(ContentTable.bySite("ginza"), null, null, null, null);
		c.moveToLast();
		assertEquals("It's a \"good\" cafe", new Article(c).getTitle());
		assertEquals("vnd.android.cursor.item/vnd.kokosil.content",
				resolver.getType(ContentTable.byUcode("00001c0000000000000200000d010001")));
		assertEquals("vnd.android.cursor.dir/vnd.kokosil.content", resolver.getType(ContentTable.bySiteAndKind("ginza", "Review")));

		// a content with no class is built and stored without a kind
		Article plain = new Article(new JSONObject().put("ucode", "00001c0000000000000200000d020002").put("title", "Notice"));
		resolver.update(ContentTable.byUcode(plain.getUcodeKey()), ContentTable.toContentValues("yugawara", plain), null, null);
		assertEquals(2, count(ContentTable.bySite("yugawara")));
	}

	private int count(Uri list) {
		try (Cursor c = resolver.query(list, null, null, null, null)) {
			return c.getCount();
		}
	}

	/** Waits for the list to hold n rows; returns it on its first row. */
	private Cursor rows(Uri list, int n) throws Exception {
		Cursor c = TestApp.waitFor(() -> {
			Cursor q = resolver.query(list, null, null, null, null);
			return q.getCount() >= n ? q : null;
		});
		assertEquals(n, c.getCount());
		c.moveToFirst();
		return c;
	}

	/** The token the site's OAuth page redirects to the app with (the browser's part of the OAuth sign-in). */
	private static String signIn(SiteInfo site) throws Exception {
		Uri auth = site.buildAuthorizationUri().buildUpon().appendQueryParameter("client_id", "YOUR_CLIENT_ID")
				.appendQueryParameter("response_type", "token")
				.appendQueryParameter("redirect_uri", "com.torrira.ucdroid.login://callback").build();
		HttpURLConnection conn = (HttpURLConnection) new URL(auth.toString()).openConnection();
		conn.setInstanceFollowRedirects(false);
		String location = conn.getHeaderField("Location");
		return Uri.parse(location.replace('#', '?')).getQueryParameter("access_token");
	}
}
