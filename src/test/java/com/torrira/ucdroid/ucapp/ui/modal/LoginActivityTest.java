/*
 * Exercises the sign-in activity. The login page's web view is simulated by fetching its last
 * loaded URL and passing the redirect to the view's client, and the callback that the client
 * starts is delivered back to the same activity as a new intent. The tests cover a full sign-in
 * with its follow-up URL, a forged callback state, a certificate warning, the static login gate
 * and session-expiry check, and logout from the dialog activity. The package-level helpers signIn,
 * savedSite and broadcast are reused by the other screen tests.
 */
package com.torrira.ucdroid.ucapp.ui.modal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.webkit.SslErrorHandler;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import com.android.volley.NoConnectionError;
import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.torrira.ucdroid.R;
import com.torrira.ucdroid.TestApp;
import com.torrira.ucdroid.model.SiteInfo;
import com.torrira.ucdroid.ucapp.controller.SiteManager;
import com.torrira.ucdroid.ucapp.provider.ContentHelper;
import com.torrira.ucdroid.ucapp.provider.ProviderContract;
import com.torrira.ucdroid.ucapp.ui.noscreen.DialogActivity;
import com.torrira.ucdroid.ucapp.ui.others.BrowserActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** OAuth sign-in through the site's authorization page, the login gates, the session check, logout. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	/**
	 * Actions of the broadcasts sent after a sign-in and after a logout, matched by broadcast().
	 */
	private static final String LOGIN = "com.torrira.ucdroid.ucapp.action.KOKOSIL_SITE_LOGIN";
	private static final String LOGOUT = "com.torrira.ucdroid.ucapp.action.KOKOSIL_SITE_LOGOUT";

	@Rule
	public final ExternalResource up = TestApp.up(true);

	@Before
	public void setUp() throws Exception {
		// a device allows CookieSyncManager.getInstance() once a web view was made (the headline screen's)
		CookieSyncManager.createInstance(TestApp.app());
	}

	/** What the login page's web view does: loads the page and hands the redirect it gets to its client. */
	static void followLoginPage(ActivityController<LoginActivity> login) throws Exception {
		// The web view is the first child of its container, and its last loaded URL is the
		// authorization page.
		WebView web = (WebView) ((android.view.ViewGroup) login.get().findViewById(R.id.container_webview)).getChildAt(0);
		String page = shadowOf(web).getLastLoadedUrl();
		HttpURLConnection c = (HttpURLConnection) new URL(page).openConnection();
		// Redirects are not followed, so the 302 and its Location header can be read and handed to
		// the web view's client, which must claim the URL by returning true.
		c.setInstanceFollowRedirects(false);
		assertEquals(302, c.getResponseCode());
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, c.getHeaderField("Location")));
	}

	/** Starts LoginActivity and passes the page's redirect back to it as the system does (VIEW, singleTop). */
	static ActivityController<LoginActivity> signIn(Intent start) throws Exception {
		ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, start).setup();
		followLoginPage(login);
		// The client answers the redirect by starting an activity; resolving that intent through
		// the package manager checks that it reaches LoginActivity by its intent filter, not by an
		// explicit component.
		Intent callback = TestApp.nextActivity();
		assertEquals(LoginActivity.class.getName(),
				TestApp.app().getPackageManager().resolveActivity(callback, 0).activityInfo.name);
		// Delivered through onNewIntent to the existing activity, as a singleTop activity receives
		// it.
		TestApp.newIntent(login, callback);
		return login;
	}

	@Test
	public void signInStoresTokenReadsUserSavesSiteAndOpensTheUrl() throws Exception {
		Intent start = new Intent(TestApp.app(), LoginActivity.class).putExtra("AFTER_LOGIN_TYPE", 1)
				.putExtra("AFTER_LOGIN_LAUNCH_URL", "https://ginza.tagservice.example/en/place/00001c00000000000002000000c00001");
		ActivityController<LoginActivity> login = signIn(start);
		SiteInfo site = SiteManager.getInstance().getCurrentSite();
		// Waits until the user's nickname has been read, then takes the latest alert dialog as the
		// welcome dialog.
		AlertDialog welcome = TestApp.waitFor(() -> site.getNickName() != null ? ShadowAlertDialog.getLatestAlertDialog() : null);

		assertNotNull(site.getAccessToken());
		assertEquals("hanako@mail.example", site.getMail());
		// The stored site row must carry the same token and the nickname read from the server.
		SiteInfo saved = savedSite("ginza");
		assertEquals(site.getAccessToken(), saved.getAccessToken());
		assertEquals("Hanako", saved.getNickName());
		assertTrue(broadcast(LOGIN));
		// Confirming the welcome dialog opens the browser on the launch URL given with type 1, and
		// the login activity finishes.
		welcome.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent next = TestApp.nextActivity();
		assertEquals(BrowserActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(start.getStringExtra("AFTER_LOGIN_LAUNCH_URL"), next.getDataString());
		assertTrue(login.get().isFinishing());
	}

	@Test
	public void aWrongStateStoresNothingAndABadCertificateStopsThePage() throws Exception {
		ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class,
				new Intent(TestApp.app(), LoginActivity.class).putExtra("AFTER_LOGIN_TYPE", 3)).setup();
		// The callback carries a state value that this activity never issued, so the token must be
		// refused; the alert dialog that follows is awaited before anything is checked.
		TestApp.newIntent(login, new Intent(Intent.ACTION_VIEW,
				android.net.Uri.parse("com.torrira.ucdroid.login://callback#access_token=abc&state=forged")));
		TestApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog());
		assertNull(SiteManager.getInstance().getCurrentSite().getAccessToken());
		assertFalse(broadcast(LOGIN));

		// the login page's certificate is not trusted: whatever the user taps in the warning, the load is cancelled
		WebView web = (WebView) ((android.view.ViewGroup) login.get().findViewById(R.id.container_webview)).getChildAt(0);
		List<String> answers = new ArrayList<>();
		// The handler records each call it receives; the error itself is passed as null.
		shadowOf(web).getWebViewClient().onReceivedSslError(web, new SslErrorHandler() {
			@Override
			public void proceed() {
				answers.add("proceed");
			}

			@Override
			public void cancel() {
				answers.add("cancel");
			}
		}, null);
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		// Both buttons are pressed in turn; afterwards the list must hold one cancel and no
		// proceed.
		warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		warning.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Collections.singletonList("cancel"), answers);
	}

	@Test
	public void gatesSendTheUserToSignIn() throws Exception {
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		// With no token the gate returns true and starts sign-in with after-login type 3; once a
		// token is set it returns false.
		assertTrue(LoginActivity.requireLogin(caller));
		assertEquals(3, TestApp.nextActivity().getIntExtra("AFTER_LOGIN_TYPE", 0));
		SiteManager.getInstance().getCurrentSite().setAccessToken("token");
		assertFalse(LoginActivity.requireLogin(caller));

		// the site API's answers to a missing or expired token send the user to sign in; other errors do not
		assertTrue(LoginActivity.checkSessionExpired(caller, apiError(401, "token expire")));
		// Each true result also starts LoginActivity; the second such intent is only drained, so
		// the final null check sees no leftover start.
		assertEquals(LoginActivity.class.getName(), TestApp.nextActivity().getComponent().getClassName());
		assertTrue(LoginActivity.checkSessionExpired(caller, apiError(401, "access token not found")));
		TestApp.nextActivity();
		assertFalse(LoginActivity.checkSessionExpired(caller, apiError(404, "content not found")));
		// A NoConnectionError carries no response, so there is no status or body to match.
		assertFalse(LoginActivity.checkSessionExpired(caller, new NoConnectionError()));
		// Neither false case may start an activity.
		assertNull(shadowOf(TestApp.app()).getNextStartedActivity());
	}

	@Test
	public void logoutAllFromTheDialogClearsTheUser() throws Exception {
		signIn(new Intent(TestApp.app(), LoginActivity.class).putExtra("AFTER_LOGIN_TYPE", 3));
		SiteInfo site = SiteManager.getInstance().getCurrentSite();
		TestApp.waitFor(() -> site.getNickName());

		// Kind 1 shows the logout dialog; its positive button starts the logout, whose broadcast
		// is awaited.
		Robolectric.buildActivity(DialogActivity.class,
				new Intent(TestApp.app(), DialogActivity.class).putExtra("DIALOG_KIND", 1)).setup();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestApp.waitFor(() -> broadcast(LOGOUT));
		assertNull(site.getAccessToken());
		assertNull(site.getNickName());
		// The cleared token must also be written back to the provider.
		assertNull(savedSite("ginza").getAccessToken());
	}

	/** The site's row in the provider. */
	static SiteInfo savedSite(String label) {
		// The cursor is closed by try-with-resources, and null is returned when no row has the
		// label.
		try (Cursor rows = ContentHelper.query(ProviderContract.SiteTable.CONTENT_URI)) {
			for (SiteInfo s : SiteInfo.fromCursor(rows)) {
				if (s.getSiteLabel().equals(label)) {
					return s;
				}
			}
		}
		return null;
	}

	static boolean broadcast(String action) {
		// Scans every broadcast the application has sent so far and returns true on the first one
		// with a matching action.
		for (Intent i : shadowOf(TestApp.app()).getBroadcastIntents()) {
			if (action.equals(i.getAction())) {
				return true;
			}
		}
		return false;
	}

	private static VolleyError apiError(int status, String error) {
		// For example, apiError(401, "token expire") gives a 401 response whose body is
		// {"error":"token expire"}, with not-modified false, 0 ms network time and no headers.
		byte[] body = ("{\"error\":\"" + error + "\"}").getBytes(StandardCharsets.UTF_8);
		return new VolleyError(new NetworkResponse(status, body, false, 0, Collections.emptyList()));
	}
}
