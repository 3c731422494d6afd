/*
 * Tests EditReviewActivity posting a review or spot news for one spot, and editing an existing
 * content. Tests that post sign in first through LoginActivityTest.signIn. The activity is opened
 * with SPOT_INFO to write new content or with CONTENT_INFO to edit, and the test reads back what
 * the site stored through the spot's content list. Another test shows that a signed-out user and
 * an expired token both lead to LoginActivity.
 */
package com.torrira.ucdroid.ucapp.ui.modal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.widget.EditText;
import android.widget.RatingBar;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.VolleyError;
import com.torrira.ucdroid.R;
import com.torrira.ucdroid.TestApp;
import com.torrira.ucdroid.api.HttpClient;
import com.torrira.ucdroid.feedback.ImageCache;
import com.torrira.ucdroid.model.Article;
import com.torrira.ucdroid.model.Place;
import com.torrira.ucdroid.model.SiteInfo;
import com.torrira.ucdroid.network.ApiUrls;
import com.torrira.ucdroid.ucapp.controller.SiteManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A review or spot news posted (multipart POST) or edited (PUT) on the site API, behind the login gate. */
@RunWith(RobolectricTestRunner.class)
public class EditReviewActivityTest {
	/**
	 * The spot every post in these tests is made on.
	 */
	private static final String CAFE = "00001c0000000000000200000c010001";

	@Rule
	public final ExternalResource up = TestApp.up(true);

	@Before
	public void setUp() throws Exception {
		// A CookieSyncManager instance is created before each test builds an activity.
		CookieSyncManager.createInstance(TestApp.app());
	}

	private static Activity open(String extra, android.os.Parcelable value, boolean spotNews) {
		// IS_SPOTNEWS picks spot news over a review.
		return Robolectric.buildActivity(EditReviewActivity.class, new Intent(TestApp.app(), EditReviewActivity.class)
				.putExtra(extra, value).putExtra("IS_SPOTNEWS", spotNews)).setup().get();
	}

	private static Place cafe() throws Exception {
		SiteInfo site = SiteManager.getInstance().getCurrentSite();
		// The spot, fetched fresh from the current site's API for each call.
		return new Place(HttpClient.fetchJson(ApiUrls.Spots.getSpotUri(site, CAFE)).getJsonBody().getJSONObject("spot"));
	}

	private static JSONObject newest(String kind) throws Exception {
		Uri list = ApiUrls.SpotContents.getSpotContentsUri(CAFE, kind, 0, 1);
		// The first element of the spot's contents list for the kind, read as the one just
		// written.
		return HttpClient.fetchJson(list).getJsonBody().getJSONArray("contents").getJSONObject(0);
	}

	@Test
	public void newReviewWithPhotoIsPostedThenEditedWithItsCachedThumbnail() throws Exception {
		LoginActivityTest.signIn(new Intent(TestApp.app(), LoginActivity.class).putExtra("AFTER_LOGIN_TYPE", 3));
		SiteInfo site = SiteManager.getInstance().getCurrentSite();
		// Waits until the sign-in has stored a nickname on the site.
		TestApp.waitFor(() -> site.getNickName());

		Activity a = open("SPOT_INFO", cafe(), false);
		View save = a.findViewById(R.id.container_save);
		((EditText) a.findViewById(R.id.edittext_title)).setText("Fine beans");
		((EditText) a.findViewById(R.id.edittext_body)).setText("  ");
		// The title is set, but a body of spaces alone still keeps Save hidden.
		assertEquals(View.GONE, save.getVisibility());
		((EditText) a.findViewById(R.id.edittext_body)).setText("Roasted on site.");
		// Any real body text shows Save.
		assertEquals(View.VISIBLE, save.getVisibility());
		((RatingBar) a.findViewById(R.id.rating_bar)).setRating(4);

		// the photo comes from the picker as a content URI; 800x600 is scaled down before upload
		a.findViewById(R.id.imagebutton_photo_add).performClick();
		// The photo button starts the picker for a result.
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		Uri photo = Uri.parse("content://media/external/images/media/7");
		byte[] jpeg = jpeg(800, 600);
		// Reading the content URI now yields an 800x600 JPEG.
		shadowOf(a.getContentResolver()).registerInputStreamSupplier(photo, () -> new ByteArrayInputStream(jpeg));
		// The picker's result carries the photo URI as its data.
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
		assertEquals(View.VISIBLE, a.findViewById(R.id.container_photo).getVisibility());
		a.findViewById(R.id.imagebutton_save).performClick();
		// The activity finishes after a successful post, then shows the success toast.
		TestApp.waitFor(a::isFinishing);
		assertEquals(a.getString(R.string.msg_post_review_success), ShadowToast.getTextOfLatestToast());

		JSONObject posted = newest("Review");
		assertEquals("Fine beans", posted.getString("title"));
		assertEquals(4, posted.getInt("rate"));
		// The author is the signed-in account's nickname.
		assertEquals("Hanako", posted.getJSONObject("author").getString("nickname"));
		String thumbnail = posted.getString("thumbnail");
		// The uploaded thumbnail can be fetched and is not empty.
		assertTrue(read(thumbnail).length > 0);

		// the list loaded the thumbnail through Volley, whose disk cache the edit screen reads it from
		VolleyError[] failed = {null};
		// One-element arrays let the anonymous listener hand results back to the test.
		ImageLoader.ImageContainer[] loaded = {null};
		ImageCache.getInstance().getImageLoader().get(thumbnail, new ImageLoader.ImageListener() {
			@Override
			public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
				// ImageLoader can answer at once with an empty container before the image arrives,
				// so only a response that has a bitmap counts.
				loaded[0] = response.getBitmap() != null ? response : null;
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				failed[0] = error;
			}
		});
		// ImageLoader hands its batched answers over 100 ms later
		TestApp.waitFor(() -> {
			// Each poll moves the main looper's clock forward 100 ms, so the batched response is
			// delivered.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return loaded[0] != null || failed[0] != null;
		});
		assertEquals(null, failed[0]);
		// The edit screen is built from the posted JSON.
		Activity edit = open("CONTENT_INFO", new Article(posted), false);
		assertEquals("Fine beans", ((EditText) edit.findViewById(R.id.edittext_title)).getText().toString());
		assertEquals(View.VISIBLE, edit.findViewById(R.id.container_photo).getVisibility());
		((EditText) edit.findViewById(R.id.edittext_title)).setText("Fine beans, fair prices");
		edit.findViewById(R.id.imagebutton_save).performClick();
		TestApp.waitFor(edit::isFinishing);
		JSONObject edited = newest("Review");
		// The same ucode shows the save edited the post instead of adding another.
		assertEquals(posted.getString("ucode"), edited.getString("ucode"));
		assertEquals("Fine beans, fair prices", edited.getString("title"));
		// The rating, untouched in the edit, is kept at 4.
		assertEquals(4, edited.getInt("rate"));
	}

	@Test
	public void newSpotNewsIsPostedWithoutRatingOrPhoto() throws Exception {
		LoginActivityTest.signIn(new Intent(TestApp.app(), LoginActivity.class).putExtra("AFTER_LOGIN_TYPE", 3));
		SiteInfo site = SiteManager.getInstance().getCurrentSite();
		TestApp.waitFor(() -> site.getNickName());

		Activity a = open("SPOT_INFO", cafe(), true);
		// Spot news has no rating.
		assertEquals(View.GONE, a.findViewById(R.id.container_rating).getVisibility());
		((EditText) a.findViewById(R.id.edittext_title)).setText("New blend");
		((EditText) a.findViewById(R.id.edittext_body)).setText("From today.");
		a.findViewById(R.id.imagebutton_save).performClick();
		TestApp.waitFor(a::isFinishing);
		JSONObject posted = newest("SpotNews");
		assertEquals("New blend", posted.getString("title"));
		// With no photo chosen, the posted content has no thumbnail key.
		assertFalse(posted.has("thumbnail"));
	}

	@Test
	public void gateAndExpiredSessionSendTheUserToSignIn() throws Exception {
		Activity a = open("SPOT_INFO", cafe(), false);
		// When signed out, the activity finishes at once and starts LoginActivity.
		assertTrue(a.isFinishing());
		assertEquals(LoginActivity.class.getName(), TestApp.nextActivity().getComponent().getClassName());

		// a token the site no longer knows; the content's thumbnail was never cached (the preview stays off)
		SiteManager.getInstance().getCurrentSite().setAccessToken("expired");
		JSONObject news = HttpClient.fetchJson(ApiUrls.Contents.getContentUri("00001c0000000000000200000d010003"))
				.getJsonBody().getJSONObject("content");
		Activity edit = open("CONTENT_INFO", new Article(news), true);
		// The thumbnail was never cached, so no photo preview is shown.
		assertEquals(View.GONE, edit.findViewById(R.id.container_photo).getVisibility());
		edit.findViewById(R.id.imagebutton_save).performClick();
		assertEquals(LoginActivity.class.getName(), TestApp.nextActivity().getComponent().getClassName());
		assertEquals(edit.getString(R.string.session_expired_message), ShadowToast.getTextOfLatestToast());
		// The save is refused with the expired-session toast, the user is sent to sign in, and the
		// edit screen stays open.
		assertFalse(edit.isFinishing());
	}

	private static byte[] jpeg(int w, int h) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A blank RGB image of w by h pixels, encoded by ImageIO as JPEG.
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", out);
		return out.toByteArray();
	}

	private static byte[] read(String url) throws Exception {
		// Reads the whole response body over a plain URL connection.
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}
}
