/*
 * Runs an OAuth implicit-grant login in a WebView for SiteManager's current site, then loads the
 * user's profile. handleIntent picks the path: with no data URI, it either checks an existing
 * token through fetchUserInfo or opens the authorization page; with a data URI, it parses the
 * redirect's fragment in handleCallbackUrl. The static oauthState carries the random state from
 * page load to callback. The static sessionExpired flag, set by checkSessionExpired, decides
 * whether a failed profile request keeps the token. On success, profile fields are stored,
 * provider tables updated, a broadcast sent, and a welcome dialog may pass on to a browser or
 * external-service screen.
 */
package com.torrira.ucdroid.ucapp.ui.modal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.torrira.ucdroid.AppCommon;
import com.torrira.ucdroid.R;
import com.torrira.ucdroid.model.SiteInfo;
import com.torrira.ucdroid.network.ApiUrls;
import com.torrira.ucdroid.network.JsonApiRequest;
import com.torrira.ucdroid.map.OfflineAwareActivity;
import com.torrira.ucdroid.feedback.ImageCache;
import com.torrira.ucdroid.feedback.UrlUtils;
import com.torrira.ucdroid.api.JsonOptReader;
import com.torrira.ucdroid.ucapp.controller.SiteManager;
import com.torrira.ucdroid.ucapp.provider.ContentHelper;
import com.torrira.ucdroid.ucapp.provider.ProviderContract;
import com.torrira.ucdroid.ucapp.ui.others.BrowserActivity;
import com.torrira.ucdroid.ucapp.ui.others.ExtServiceActivity;
import com.torrira.ucdroid.util.widget.ProgressWebViewClient;
import com.torrira.ucdroid.util.widget.UcdroidWebView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * ログインWebViewの入れ物。
 *
 */
public class LoginActivity extends OfflineAwareActivity {
	private static final SiteManager appController = SiteManager.getInstance();

	/**
	 * Static, so it outlives any single instance; handleIntent only ever raises it, and
	 * loginErrorListener clears it.
	 */
	private static boolean sessionExpired = false;

	/**
	 * Static, so the state issued before the page load is still there when the callback arrives in
	 * a later call or instance; handleCallbackUrl consumes it.
	 */
	private static String oauthState = null;

	private RequestQueue requestQueue;
	private LinearLayout progressBar;

	private SiteInfo user;
	/**
	 * 1 opens BrowserActivity and 2 opens ExtServiceActivity with afterLoginUrl; other values,
	 * such as the 3 used by the static helpers, just finish.
	 */
	private int afterLoginType;
	private String afterLoginUrl;

	private UcdroidWebView webView = null;

	private AlertDialog dialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_login);

		requestQueue = ImageCache.getInstance().getRequestQueue();

		// initialize
		setupTitlebar();
		// The window stays hidden while an existing token is checked; only startOAuthLogin makes
		// it visible.
		setVisible(false);

		webView = new UcdroidWebView(this);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setDisplayZoomControls(false);
		webView.setWebViewClientWithBar(webViewClient, (ProgressBar) findViewById(R.id.progressbar));

		FrameLayout container = (FrameLayout) findViewById(R.id.container_webview);
		container.addView(webView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

		progressBar = (LinearLayout) findViewById(R.id.progress_bar);
		// An empty listener so taps on the overlay don't reach the views beneath it.
		progressBar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// captures click event
			}
		});

		handleIntent(getIntent());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		dismissDialog();

		if (webView != null) {
			webView.reset();
		}
	}

	@Override
	protected String getPageName() {
		return "LoginActivity";
	}

	@Override
	public void onNewIntent(Intent request) {
		super.onNewIntent(request);
		handleIntent(request);
	}

	@Override
	public void onPause() {
		super.onPause();
		pauseWork();
	}

	@Override
	public void onResume() {
		super.onResume();
		resumeWork();
	}

	// private

	private void fetchUserInfo() {
		progressBar.setVisibility(View.VISIBLE);

		Uri selfUser = ApiUrls.SelfUser.getSelfUserUri();
		// The result goes to loginSuccessListener, or on failure to loginErrorListener.
		JsonApiRequest request = new JsonApiRequest(user, Request.Method.GET, selfUser.toString(), null, loginSuccessListener, loginErrorListener);
		requestQueue.add(request);
	}

	private void startOAuthLogin() {
		// response_type=token returns the token in the URL fragment, which handleCallbackUrl
		// parses. The redirect URI uses a custom scheme that shouldOverrideUrlLoading intercepts.
		// The 40-character random state is saved for comparison.
		Uri.Builder builder = user.buildAuthorizationUri().buildUpon();
		AppCommon.getInstance().hasCustomApiKey();
		builder.appendQueryParameter("client_id", "YOUR_CLIENT_ID");
		builder.appendQueryParameter("response_type", "token");
		oauthState = UrlUtils.randomAlphanumeric(40);
		builder.appendQueryParameter("state", oauthState);
		builder.appendQueryParameter("redirect_uri", "com.torrira.ucdroid.login://callback");

		setVisible(true);
		webView.clearHistory();
		webView.loadSite(user.getSiteLabel(), user);
		webView.loadUrl(builder.toString());
		webView.requestFocus();
	}

	private void resumeWork() {
		// nop
	}

	private void pauseWork() {
		// nop
	}

	private void dismissDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	private void handleCallbackUrl(String callbackUrl) {
		String accessToken = null;
		String state = null;
		try {
			// Decodes the whole URL, takes the part after '#', and splits it into key=value pairs.
			// For example, "…callback#access_token=abc&state=xyz" yields the token abc and the
			// state xyz. Pairs without a value are skipped.
			String[] queries = URLDecoder.decode(callbackUrl, "UTF-8").split("#", -1)[1].split("&");
			for (String query : queries) {
				String[] pair = query.split("=");
				if (pair.length < 2) {
					continue;
				}
				if (pair[0].equals("access_token")) {
					accessToken = pair[1];
				} else if (pair[0].equals("state")) {
					state = pair[1];
				}
			}
		} catch (UnsupportedEncodingException e) {
			// nop
		}

		// Reads and clears the expected state, so each issued state can match only one callback; a
		// repeated callback then fails.
		String expectedState = oauthState;
		oauthState = null;

		// All three must hold: a token arrived, a state was issued, and the returned state equals
		// it. Otherwise the error dialog appears.
		if (accessToken != null && expectedState != null && expectedState.equals(state)) {
			user.setAccessToken(accessToken);
			fetchUserInfo();
		} else {
			// failed to oauth login.
			showLoginError();
		}
	}

	private void handleIntent(Intent request) {
		// The site is re-read on every intent, so a login always targets the site that is current
		// now.
		user = appController.getCurrentSite();

		String callbackUrl = null;
		if (request != null) {
			Bundle extras = request.getExtras();
			if (extras != null) {
				afterLoginType = extras.getInt("AFTER_LOGIN_TYPE");
				afterLoginUrl = extras.getString("AFTER_LOGIN_LAUNCH_URL");
				// Once true, an intent without the extra cannot clear it, because the flag is
				// overwritten only while false.
				if (!sessionExpired) {
					sessionExpired = extras.getBoolean("CAUSE_SESSION_EXPIRED");
				}
			}
			callbackUrl = request.getDataString();
		}

		// A missing data URI means a fresh launch rather than a redirect back.
		if (callbackUrl == null) {
			// launch for the first time.

			if (user.getAccessToken() != null) {
				fetchUserInfo();
			} else {
				startOAuthLogin();
			}
		} else {
			// resume after login.

			handleCallbackUrl(callbackUrl);
		}
	}

	private void setupTitlebar() {
		ModalTitlebarFragment titlebar = (ModalTitlebarFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_titlebar_login);
		titlebar.setTitlebar(R.drawable.bg_style_titlebar_close_btn, R.string.login);
	}

	private void showLoginError() {
		dismissDialog();

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.ub_login_dialog_msg_err_login));
		builder.setCancelable(false);

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Positive restarts the OAuth flow and negative finishes; the dialog reference is
				// dropped after either.
				switch (which) {
				case AlertDialog.BUTTON_POSITIVE:
					// Retry
					startOAuthLogin();
					break;
				case AlertDialog.BUTTON_NEGATIVE:
					// Finish
					finish();
					break;
				}
				LoginActivity.this.dialog = null;
			}
		};

		builder.setPositiveButton(getString(R.string.ub_retry), listener);
		builder.setNegativeButton(getString(R.string.ub_app_finish), listener);

		dialog = builder.show();
	}

	private void showWelcomeDialog(final String nickName) {
		dismissDialog();

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setTitle(String.format(getString(R.string.ub_login_dialog_msg_welcome), nickName));
		builder.setCancelable(false);

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent request = null;
				// Follow-up screens need both a matching type and a non-null URL; in every case
				// the activity finishes afterwards.
				if (afterLoginType == 1 && afterLoginUrl != null) {
					request = new Intent(LoginActivity.this, BrowserActivity.class);
					request.setData(Uri.parse(afterLoginUrl));
				}
				if (afterLoginType == 2 && afterLoginUrl != null) {
					request = new Intent(LoginActivity.this, ExtServiceActivity.class);
					request.setData(Uri.parse(afterLoginUrl));
				}
				if (request != null) {
					startActivity(request);
				}

				finish();
				LoginActivity.this.dialog = null;
			}
		};

		builder.setPositiveButton(getString(R.string.ok), listener);

		dialog = builder.show();
	}

	// listeners

	private final ProgressWebViewClient webViewClient = new ProgressWebViewClient() {
		@Override
		public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
			AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
			builder.setTitle("Security warning");
			builder.setMessage("There are problems with the security certificate for this site.");
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					handler.cancel();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// The redirect is not loaded in the WebView. It is re-sent as a VIEW/BROWSABLE intent,
			// and returning true stops the WebView from loading it. handleIntent reads such a URL
			// through getDataString.
			if (url.startsWith("com.torrira.ucdroid.login://callback")) {
				Intent callback = new Intent(Intent.ACTION_VIEW);
				callback.addCategory(Intent.CATEGORY_BROWSABLE);
				callback.setData(Uri.parse(url));
				startActivity(callback);
				return true;
			}
			return false;
		}
	};

	private final Response.Listener<JSONObject> loginSuccessListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			// Stores the profile fields on the site, writes the site row and bookmark rows through
			// ContentHelper, sends the login broadcast, and then greets the user.
			progressBar.setVisibility(View.GONE);

			JSONObject userObject = JsonOptReader.optJSONObject(response, "user");
			String nickName = JsonOptReader.optString(userObject, "nickname");
			String mail = JsonOptReader.optString(userObject, "email");
			String ucode = JsonOptReader.optString(userObject, "ucode");

			user.setNickName(nickName);
			user.setMail(mail);
			user.setUcodeFromString(ucode);

			// update content provider
			ContentHelper.update(ProviderContract.SiteTable.forSite(user.getSiteLabel()), ProviderContract.SiteTable.toContentValues(user));
			ContentHelper.update(ProviderContract.BookmarkTable.bySite(user.getSiteLabel()), null);

			// send broadcast
			Intent broadcast = new Intent("com.torrira.ucdroid.ucapp.action.KOKOSIL_SITE_LOGIN");
			sendBroadcast(broadcast);

			showWelcomeDialog(nickName);
		}
	};

	private final Response.ErrorListener loginErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			progressBar.setVisibility(View.GONE);
			// After an expired session, the token is kept and the flag reset; otherwise the token
			// is discarded. In both cases the OAuth page is opened again.
			if (sessionExpired) {
				sessionExpired = false;
			} else {
				user.setAccessToken(null);
			}
			startOAuthLogin();
		}
	};

	// static utility

	public static boolean requireLogin(Activity caller) {
		// Returns true after toasting and starting the login with type 3 when the current site has
		// no token; returns false otherwise.
		SiteInfo user = appController.getCurrentSite();
		if (user.getAccessToken() == null) {
			Toast toast = Toast.makeText(caller, caller.getString(R.string.non_login_message), Toast.LENGTH_LONG);
			toast.show();

			Intent request = new Intent(caller, LoginActivity.class);
			request.putExtra("AFTER_LOGIN_TYPE", 3);
			caller.startActivity(request);

			return true;
		}
		return false;
	}

	public static boolean checkSessionExpired(Activity caller, VolleyError volleyError) {
		// Reads the "error" field of the error body. Only "access token not found" or "token
		// expire" set the flag and start the login. No response, an unparsable body, a missing
		// field or any other message return false.
		if (volleyError.networkResponse == null) {
			return false;
		}
		try {
			JSONObject json = new JSONObject(new String(volleyError.networkResponse.data, "UTF-8"));
			String message = json.getString("error");
			if (message.equals("access token not found") || message.equals("token expire")) {
				sessionExpired = true;

				Toast toast = Toast.makeText(caller, caller.getString(R.string.session_expired_message), Toast.LENGTH_LONG);
				toast.show();

				Intent request = new Intent(caller, LoginActivity.class);
				request.putExtra("AFTER_LOGIN_TYPE", 3);
				caller.startActivity(request);

				return true;
			}
		} catch (JSONException e) {
			// nop
		} catch (UnsupportedEncodingException e) {
			// nop
		}
		return false;
	}
}
