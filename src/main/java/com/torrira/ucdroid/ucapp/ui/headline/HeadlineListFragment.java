/*
 * Shows the current site's public articles as a list read from a content provider through loader
 * 0, with a header view above the list that holds a WebView. onActivityCreated sets up the adapter
 * and header, then starts the loader at once when there is no access token. With a token, onResume
 * fetches the user's labels, and both the success and the error callback call restartLoader, which
 * uses the joined label ids as a query filter. The first cursor delivered after onPause asks
 * ContentHelper to update the same site or label content. Later empty deliveries move the header
 * next to the empty view. A tapped row opens MagazineActivity when online; offline, it writes an
 * HTML page from a template and the cached thumbnail, then opens it in BrowserActivity.
 */
package com.torrira.ucdroid.ucapp.ui.headline;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.ImageLoader;

import com.torrira.ucdroid.R;
import com.torrira.ucdroid.feedback.ImageCache;
import com.torrira.ucdroid.feedback.UrlUtils;
import com.torrira.ucdroid.model.Article;
import com.torrira.ucdroid.model.SiteInfo;
import com.torrira.ucdroid.network.ApiUrls;
import com.torrira.ucdroid.network.JsonApiRequest;
import com.torrira.ucdroid.api.JsonOptReader;
import com.torrira.ucdroid.ucapp.controller.DeviceSyncRequest;
import com.torrira.ucdroid.ucapp.controller.SiteManager;
import com.torrira.ucdroid.ucapp.provider.ContentHelper;
import com.torrira.ucdroid.ucapp.provider.ProviderContract;
import com.torrira.ucdroid.ucapp.ui.magazine.MagazineActivity;
import com.torrira.ucdroid.ucapp.ui.noscreen.DialogActivity;
import com.torrira.ucdroid.ucapp.ui.others.BrowserActivity;
import com.torrira.ucdroid.util.widget.ProgressWebViewClient;
import com.torrira.ucdroid.util.widget.UcdroidWebView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONObject;

public class HeadlineListFragment extends ListFragment {
	private static final SiteManager controller = SiteManager.getInstance();
	/**
	 * Only saved to and restored from the instance state under the key "data"; nothing else in
	 * this class reads it.
	 */
	private int savedPosition;
	/**
	 * Set in onCreateView, which runs before onActivityCreated, so every later callback can use
	 * it.
	 */
	private HeadlineActivity activity;
	private SiteInfo appSettings;
	private HeadlineRowAdapter adapter;
	private ImageLoader imageLoader;
	/**
	 * Stays null until onResume finds a URL to load; once set, later resumes reload it instead of
	 * setting it up again.
	 */
	private UcdroidWebView webView;
	/**
	 * Non-null exactly while headerView sits in the empty view's parent instead of the list;
	 * onLoadFinished uses it as that marker.
	 */
	private ViewGroup emptyContainer;
	private View headerView;
	/**
	 * Counts cursor deliveries since the last onPause. The first delivery triggers a content update
	 * instead of the empty-state handling.
	 */
	private int loadCount = 0;
	/**
	 * Joined label ids that loader 0 was last created with; null means the query carries no
	 * "labels=" part.
	 */
	private String labelFilter;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (savedInstanceState != null) {
			// the fragment is being created with saved state, restore it
			savedPosition = savedInstanceState.getInt("data");
		}
		// Read once here, so the adapter, the listeners and onResume all use this SiteInfo object.
		appSettings = controller.getCurrentSite();
		imageLoader = ImageCache.getInstance().getImageLoader();
		// Starts with no cursor; onLoadFinished supplies one through swapCursor.
		adapter = new HeadlineRowAdapter(activity, null, true);
		// The header is added before setListAdapter, an order that older ListView versions require
		// for header views.
		addHeaderView();
		setListAdapter(adapter);
		// With an account, the first load waits for the labels request issued from onResume: both
		// labelsListener and errorListener end in restartLoader.
		if (appSettings.getAccessToken() == null) {
			restartLoader();
		}
	}

	/**
	 * Sends a GET for the user's labels on the queue that ImageCache also uses; labelsListener or
	 * errorListener handles the reply, and both then call restartLoader.
	 */
	private void requestLabels() {
		Uri labelsUri = ApiUrls.SelfLabels.getSelfLabelsUri();
		JsonApiRequest apiRequest = new JsonApiRequest(appSettings,
				Request.Method.GET, labelsUri.toString(), null, labelsListener,
				errorListener);
		ImageCache.getInstance().getRequestQueue().add(apiRequest);
	}

	/**
	 * Each inflated row contains two alternative line layouts, and bindView shows one of them
	 * based on whether the cursor position is even or odd.
	 */
	private class HeadlineRowAdapter extends androidx.cursoradapter.widget.CursorAdapter {
		private class RowViewHolder {
			/**
			 * Each array holds the even-row views at index 0 and the odd-row views at index 1.
			 */
			FrameLayout[] frameLayouts = new FrameLayout[2];
			ImageView[] bodyImages = new ImageView[2];
			ImageView[] kindImages = new ImageView[2];
			TextView[] titleViews = new TextView[2];
			TextView[] bodyViews = new TextView[2];
			TextView[] dateViews = new TextView[2];
		}

		public HeadlineRowAdapter(Context context, Cursor cursor, boolean auto) {
			super(context, cursor, auto);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = LayoutInflater.from(context).inflate(
					R.layout.headline_list_row, parent, false);

			RowViewHolder holder = new RowViewHolder();

			holder.frameLayouts[0] = (FrameLayout) view
					.findViewById(R.id.container_list_row_line0);
			holder.frameLayouts[1] = (FrameLayout) view
					.findViewById(R.id.container_list_row_line1);

			holder.bodyImages[0] = (ImageView) view
					.findViewById(R.id.imageview_body0);
			holder.kindImages[0] = (ImageView) view
					.findViewById(R.id.imageview_kind0);
			holder.titleViews[0] = (TextView) view
					.findViewById(R.id.textview_title0);
			holder.bodyViews[0] = (TextView) view
					.findViewById(R.id.textview_body0);
			holder.dateViews[0] = (TextView) view
					.findViewById(R.id.textview_date0);

			holder.bodyImages[1] = (ImageView) view
					.findViewById(R.id.imageview_body1);
			holder.kindImages[1] = (ImageView) view
					.findViewById(R.id.imageview_kind1);
			holder.titleViews[1] = (TextView) view
					.findViewById(R.id.textview_title1);
			holder.bodyViews[1] = (TextView) view
					.findViewById(R.id.textview_body1);
			holder.dateViews[1] = (TextView) view
					.findViewById(R.id.textview_date1);

			// The holder lets bindView reach the ten views without calling findViewById again.
			view.setTag(holder);

			return view;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			RowViewHolder holder = (RowViewHolder) view.getTag();

			Article article = new Article(cursor);
			int pos = cursor.getPosition();
			// rows alternate between two line layouts
			int idx = pos % 2;

			// For example, position 5 gives idx 1, so the second layout is shown and the first is
			// hidden; only the views at idx are filled below.
			if (idx == 0) {
				holder.frameLayouts[0].setVisibility(View.VISIBLE);
				holder.frameLayouts[1].setVisibility(View.GONE);
			} else {
				holder.frameLayouts[0].setVisibility(View.GONE);
				holder.frameLayouts[1].setVisibility(View.VISIBLE);
			}

			holder.titleViews[idx].setText(article.getTitle());
			holder.bodyViews[idx].setText(article.getSummary());
			holder.dateViews[idx].setText(article.getCreatedAtText());
			// The kind icon comes from the category that SiteInfo matches to the article's kind
			// code.
			Bitmap bitmap = appSettings.findCategoryByCode(
					article.getKind()).loadIcon();
			holder.kindImages[idx].setImageBitmap(bitmap);

			// Each image view's tag holds what imageLoader.get returned for its last bind. That
			// value goes to cancelRequest() before the tag is replaced, and the tag becomes null when the
			// article has no image.
			Object tag = holder.bodyImages[idx].getTag();
			if (tag != null) {
				((ImageLoader.ImageContainer) tag).cancelRequest();
			}
			String imageUrl = article.getThumbnail();
			// A null or empty thumbnail URL hides the image; the tag then becomes null, so the
			// next bind has no request to cancel.
			if (imageUrl == null || imageUrl.length() <= 0) {
				holder.bodyImages[idx].setVisibility(View.GONE);
				tag = null;
			} else {
				ImageLoader.ImageListener listener = ImageLoader.getImageListener(holder.bodyImages[idx],
						R.drawable.volley_default_image,
						R.drawable.volley_error_image);
				holder.bodyImages[idx].setVisibility(View.VISIBLE);
				// The listener from ImageLoader.getImageListener shows the default drawable while
				// loading and the error drawable if loading fails; the returned container is kept
				// as the tag.
				tag = imageLoader.get(imageUrl, listener);
			}
			holder.bodyImages[idx].setTag(tag);
		}
	}

	/**
	 * Collects the "name" of each entry in the "labels" array and stores the list as the selected
	 * area ids. A reply without that array leaves the stored ids unchanged. Either way
	 * restartLoader runs, and it only rebuilds the loader if the joined ids differ from
	 * labelFilter.
	 */
	private final Response.Listener<JSONObject> labelsListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			JSONArray json = JsonOptReader.optJSONArray(response, "labels");
			if (json != null) {
				List<String> list = new ArrayList<String>();
				int length = json.length();
				for (int i = 0; i < length; i++) {
					JSONObject label = JsonOptReader.optJSONObject(json, i);
					list.add(JsonOptReader.optString(label, "name"));
				}
				appSettings.setSelectedAreaIds(list);
			}
			restartLoader();
		}
	};

	/**
	 * A failed label request still starts the list, using whatever ids SiteInfo already holds.
	 */
	private final Response.ErrorListener errorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			restartLoader();
		}
	};

	/**
	 * Copies the template at fromPath to toPath line by line. On each line containing "%@", num
	 * picks what goes into the placeholder. Cases 3 and 5 fill two placeholders and step num once
	 * more, so lines fill slots 1, 2, 3, 5, 7, 8, 9 and 10: eight placeholder lines in all. Any
	 * later "%@" line is copied unchanged.
	 */
	private void writeContentPage(Article article, String fromPath,
			String toPath) {
		String title = article.getTitle();
		String typeKey = article.getKind();
		String creatorNickname = article.getAuthorNickname();

		try {
			FileInputStream is = new FileInputStream(fromPath);

			BufferedReader reader = null;
			BufferedWriter writer = null;
			try {
				reader = new BufferedReader(new InputStreamReader(is));
				writer = new BufferedWriter(new FileWriter(new File(toPath)));
				String line;
				// each template line holding "%@" is filled according to its position
				for (int num = 0; (line = reader.readLine()) != null;) {
					if (line.indexOf("%@") != -1) {
						num++;
						String text = "";
						switch (num) {
						case 1:
						case 7:
							// The text is HTML-encoded, and quoteReplacement stops replaceFirst
							// from reading "$" or "\" in it as group references.
							line = line.replaceFirst("%@", Matcher.quoteReplacement(TextUtils.htmlEncode(title)));
							break;
						case 2:
							// Without a nickname, the element is hidden through an inline style
							// attribute.
							if (creatorNickname == null)
								text = "style=\"display:none\"";
							line = line.replaceFirst("%@", text);
							break;
						case 3:
							line = line.replaceFirst("%@", "");
							if (creatorNickname != null)
								line = line.replaceFirst("%@", Matcher.quoteReplacement(TextUtils.htmlEncode(creatorNickname)));
							num++;
							break;
						case 5:
							// Maps the kind to a fixed word: SpotNews gives "news", News gives
							// "report", Review gives "communication", and any other kind gives
							// "spot". The second placeholder gets the category name.
							text = typeKey.equals("SpotNews") ? "news"
									: typeKey.equals("News") ? "report"
											: typeKey.equals("Review") ? "communication"
													: "spot";
							line = line.replaceFirst("%@", text);
							text = appSettings.findCategoryByCode(typeKey).getName();
							line = line.replaceFirst("%@", Matcher.quoteReplacement(TextUtils.htmlEncode(text)));
							num++;
							break;
						case 8:
							text = article.getCreatedAtText();
							line = line.replaceFirst("%@", Matcher.quoteReplacement(TextUtils.htmlEncode(text)));
							break;
						case 9:
							// "thumbnail_work" is the file name that onListItemClick copies the
							// thumbnail to, in the same folder as the page written here.
							text = article.getThumbnail() != null ? "<img src=\"thumbnail_work\" width=\"300\">"
									: "";
							line = line.replaceFirst("%@", text);
							break;
						case 10:
							text = article.getSummary();
							line = line.replaceFirst("%@", Matcher.quoteReplacement(TextUtils.htmlEncode(text)));
							break;
						}
					}

					writer.write(line);
					writer.newLine();
				}
			} finally {
				if (reader != null)
					reader.close();
				if (writer != null)
					writer.close();
				is.close();
			}
		} catch (Exception e) {
			// Any failure is only printed; onListItemClick still opens the browser on whatever
			// content.html exists.
			e.printStackTrace();
		}
	}

	/**
	 * Copies the image file for the article's URL to toPath, skipping the cache entry header in front
	 * of the body. Does nothing when the article has no image URL or when Volley's disk cache holds
	 * no file for it.
	 */
	private void copyThumbnail(Article article, String toPath) {
		String url = article.getThumbnail();
		if (url == null) {
			return;
		}
		// The file is located through Volley's disk cache, which maps the URL key to a file name.
		File thumbnail = ((DiskBasedCache) ImageCache.getInstance().getRequestQueue().getCache()).getFileForKey(url);
		if (!thumbnail.exists()) {
			return;
		}

		BufferedInputStream in = null;
		BufferedOutputStream out = null;
		try {
			in = new BufferedInputStream(new FileInputStream(thumbnail));
			out = new BufferedOutputStream(new FileOutputStream(toPath));

			// The header length is the file length minus the cached body length. For example, a
			// 10,240-byte file with a 10,000-byte body gives 240 bytes to skip.
			long headerSize = thumbnail.length() - ImageCache.getInstance().getRequestQueue().getCache().get(url).data.length;
			in.skip(headerSize);

			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			out.flush();
			out.close();
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Inflated with no parent; onResume later finds the webview and progressbar inside this
	 * header.
	 */
	private void addHeaderView() {
		headerView = activity.getLayoutInflater().inflate(
				R.layout.headline_list_header, null);

		getListView().addHeaderView(headerView);
	}

	/**
	 * Starts loader 0 with the label filter stored in SiteInfo. When loaderManager.getLoader(0) returns a
	 * loader, nothing happens unless the filter changed. A change between null and a value counts
	 * as a change; in that case loader 0 is passed to destroyLoader() before initLoader() runs.
	 */
	private void restartLoader() {
		String savedLabelFilter = appSettings.getSelectedAreaIdsJoined();
		LoaderManager loaderManager = getLoaderManager();
		Loader loader = loaderManager.getLoader(0);
		// With no loader yet, the filter is only recorded, and initLoader below creates the
		// loader.
		if (loader == null) {
			labelFilter = savedLabelFilter;
		} else {
			if (labelFilter == null && savedLabelFilter == null) {
				return;
			}
			if (labelFilter != null && savedLabelFilter != null) {
				if (labelFilter.equals(savedLabelFilter)) {
					return;
				}
			}
			labelFilter = savedLabelFilter;
			// The old loader is destroyed because initLoader reuses an existing loader with the
			// same id; that would leave onCreateLoader unused and the new filter unapplied.
			loaderManager.destroyLoader(0);
		}
		loaderManager.initLoader(0, null, cursorLoaderCallbacks);
	}

	/**
	 * onCreateLoader reads labelFilter when the loader is created, so restartLoader must assign it
	 * before it calls initLoader.
	 */
	private LoaderManager.LoaderCallbacks<Cursor> cursorLoaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			Uri uri;
			if (labelFilter == null) {
				uri = ProviderContract.ContentTable.bySiteWithQuery(controller.getCurrentSiteLabel(),
						null, "status=public");
			} else {
				uri = ProviderContract.ContentTable.bySiteWithQuery(controller.getCurrentSiteLabel(),
						null, "status=public", "labels=" + labelFilter);
			}
			return ContentHelper.createLoader(activity, uri);
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			// The adapter drops its cursor once the loader is reset, for example after
			// destroyLoader.
			adapter.swapCursor(null);
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			adapter.swapCursor(data);
			adapter.notifyDataSetChanged();

			// Only the first delivery after onPause requests an update. The update URI omits
			// status=public, so it covers all content of the site or label.
			if (loadCount++ == 0) {
				// first load only: ask for the content of the current filter to be updated
				Uri uri;
				if (labelFilter == null) {
					uri = ProviderContract.ContentTable.bySite(controller.getCurrentSiteLabel());
				} else {
					uri = ProviderContract.ContentTable.bySiteWithQuery(controller.getCurrentSiteLabel(),
							null, "labels=" + labelFilter);
				}
				ContentHelper.update(uri, null);
			} else {
				// The empty-state check runs only on deliveries after the first. For example,
				// after a resume the first cursor triggers the update, and a second cursor with 0
				// rows moves the header.
				if (data.getCount() == 0) {
					if (emptyContainer == null) {
						// move the header from the list to the parent of the empty view
						TextView emptyTextView = (TextView) activity
								.findViewById(android.R.id.empty);
						emptyTextView.setText("No data");
						// ListView hides itself while its empty view is shown, and a header inside
						// the list would be hidden with it, so the header moves out of the list.
						getListView().removeHeaderView(headerView);

						emptyContainer = (ViewGroup) emptyTextView.getParent();
						// Index 0 puts the header above the empty text inside that parent.
						emptyContainer.addView(headerView, 0);
					}
				} else {
					// Rows are back, so the header returns to the list and the marker is cleared.
					if (emptyContainer != null) {
						emptyContainer.removeView(headerView);
						emptyContainer = null;

						getListView().addHeaderView(headerView);
					}
				}
			}
		}
	};

	@Override
	public Animation onCreateAnimation(int transit, boolean enter,
			int nextAnim) {
		// Every transition of this fragment, entering or leaving, uses the no_animation resource.
		return AnimationUtils.loadAnimation(activity, R.anim.no_animation);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		activity = (HeadlineActivity) getActivity();
		return inflater.inflate(R.layout.fragment_headline_list, container,
				false);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		LoaderManager loaderManager = getLoaderManager();
		// With loader 0 gone, the next restartLoader takes the branch for a missing loader and
		// creates a new one with the current filter.
		loaderManager.destroyLoader(0);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Resetting the count makes the first cursor after the next resume request an update
		// again.
		loadCount = 0;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// List positions include header rows. For example, with one header, a tap at position 1
		// reads cursor row 0.
		Article article = new Article((Cursor) adapter.getItem(position - l.getHeaderViewsCount()));
		Intent intent;
		if (!controller.isOfflineMode(activity)) {
			intent = new Intent(activity, MagazineActivity.class);
			intent.putExtra("CONTENT_KIND", article.getKind());
			intent.putExtra("CONTENT_UCODE", article.getUcodeKey());
		} else {
			// The thumbnail, the template and the generated page all live in offline_template
			// under the app's external files folder. The thumbnail is copied first, because the
			// page refers to it by its file name.
			String dirPath = activity.getExternalFilesDir(null).getAbsolutePath();
			String thumbnailPath = dirPath + "/offline_template/" + "thumbnail_work";
			String templatePath = dirPath + "/offline_template/"
					+ "content_template.html";
			String newFilePath = dirPath + "/offline_template/" + "content.html";
			copyThumbnail(article, thumbnailPath);
			writeContentPage(article, templatePath, newFilePath);
			intent = new Intent(activity, BrowserActivity.class);
			intent.setData(Uri.parse("http://127.0.0.1:8080/offline_template/content.html"));
			// The browser gets a loopback URL for the generated page, along with the CLEAR_CACHE
			// extra.
			intent.putExtra("CLEAR_CACHE", true);
		}
		startActivity(intent);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Labels are fetched on every resume while an access token is present; the loader is
		// rebuilt only if the returned ids change the filter.
		if (appSettings.getAccessToken() != null) {
			requestLabels();
		}

		// Once the header WebView is set up, a resume only reloads it, except for the site label
		// "katsushika", which is never reloaded here.
		if (webView != null) {
			String siteId = appSettings.getSiteLabel();
			if (!siteId.equals("katsushika")) {
				webView.reload();
			}
		} else {
			String url = appSettings.getHeadlineWebUrl();
			// Offline, the header shows the stored index.html. If that file is missing, nothing is
			// set up and webView stays null, so the next onResume tries again.
			if (controller.isOfflineMode(activity)) {
				String filePath = UrlUtils.buildDownloadUrl(activity, "/index.html");
				File startPage = new File(filePath);
				if (startPage.exists()) {
					String fileUrl = UrlUtils.buildLocalDownloadUrl("/index.html");
					url = fileUrl;
				} else {
					url = null;
				}
			}
			if (url != null) {
				webView = (UcdroidWebView) headerView
						.findViewById(R.id.webview);
				// Passing true clears the WebView's disk cache as well as its memory cache.
				webView.clearCache(true);
				webView.getSettings().setSupportZoom(true);
				webView.getSettings().setDisplayZoomControls(false);
				ProgressBar progressBar = (ProgressBar) headerView.findViewById(R.id.progressbar);
				webView.setWebViewClientWithBar(webViewClient, progressBar);

				webView.setOnReceivedErrorListener(new UcdroidWebView.OnReceivedErrorListener() {
					@Override
					public boolean onReceivedError(int errorCode, String description,
							String failingUrl) {
						// ERROR_CONNECT opens DialogActivity with DIALOG_KIND 2 and returns true;
						// every other error code returns false.
						switch (errorCode) {
						case WebViewClient.ERROR_CONNECT:
							Intent intent = new Intent(
									activity,
									DialogActivity.class);
							intent.putExtra("DIALOG_KIND", 2);
							startActivity(intent);
							return true;
						}
						return false;
					}
				});
				String siteId = appSettings.getSiteLabel();
				// loadSite receives the site label and settings before the first URL is loaded.
				webView.loadSite(siteId,
						appSettings);
				webView.loadUrl(url);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt("data", savedPosition);
	}

	/**
	 * Intercepts every navigation in the header WebView. UrlUtils.openUrl gets the URL first; if
	 * it returns false, BrowserActivity opens it. Returning true keeps the header page from
	 * navigating itself.
	 */
	private final ProgressWebViewClient webViewClient = new ProgressWebViewClient() {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (!UrlUtils.openUrl(activity, url)) {
				Intent intent = new Intent(activity, BrowserActivity.class);
				intent.setData(Uri.parse(url));
				activity.startActivity(intent);
			}
			return true;
		}
	};

	/**
	 * Does nothing until onResume has set up the WebView.
	 */
	public void refreshWebView(SiteInfo info) {
		if (webView != null) {
			webView.pushUserInfo(info);
		}
	}

	/**
	 * The device sync PUT is sent whenever a push notification token exists, whether or not the
	 * WebView has been set up.
	 */
	public void notifyWebViewChanged(SiteInfo info, boolean loggedIn) {
		if (webView != null) {
			webView.pushUserInfoAndNotify(info, loggedIn);
		}
		if (appSettings.hasPushNotificationToken()) {
			new DeviceSyncRequest(activity, appSettings, null)
					.sendRequest(Request.Method.PUT);
		}
	}

}
