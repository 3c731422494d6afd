/*
 * Shows spots in a map view and a list view that flip between each other, driven by the intent the
 * activity was started or resumed with. handleIntent runs on each resume and consumes the pending
 * intent once. A "place" path loads a single spot, a "map" path loads pages of 100 spots by query,
 * categories, areas and range around the current location, and links for another known site are
 * sent through StartupActivity. Volley listeners feed SpotMapFragment and SpotListFragment and
 * update pageOffset. The "ar" query parameter selects a mode that opens the AR view when paging
 * ends or a request fails; mode 2 then finishes the activity.
 */
package com.torrira.ucdroid.ucapp.ui.spot;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;

import com.google.android.gms.maps.model.LatLng;
import com.torrira.ucdroid.AppCommon;
import com.torrira.ucdroid.R;
import com.torrira.ucdroid.feedback.ImageCache;
import com.torrira.ucdroid.model.CategoryNode;
import com.torrira.ucdroid.model.ContentItem;
import com.torrira.ucdroid.model.Place;
import com.torrira.ucdroid.model.SiteInfo;
import com.torrira.ucdroid.network.ApiUrls;
import com.torrira.ucdroid.map.FlipViewSwitcher;
import com.torrira.ucdroid.slidemenu.SlidingMenuActivity;
import com.torrira.ucdroid.ui.titlebar.TitlebarContentFragment;
import com.torrira.ucdroid.api.ApiUris;
import com.torrira.ucdroid.api.JsonOptReader;
import com.torrira.ucdroid.ucapp.controller.LocationTracker;
import com.torrira.ucdroid.ucapp.controller.SiteManager;
import com.torrira.ucdroid.ucapp.provider.ContentHelper;
import com.torrira.ucdroid.ucapp.provider.ProviderContract;
import com.torrira.ucdroid.ucapp.ui.noscreen.StartupActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SpotActivity extends SlidingMenuActivity {
	private static final SiteManager appController = SiteManager.getInstance();

	private final Object lock = new Object();
	private RequestQueue requestQueue;
	private ImageLoader imageLoader;
	/**
	 * True only when the pending intent arrived through onNewIntent; only then can the SPOTS_RENEW
	 * extra keep earlier results.
	 */
	private boolean isNewIntent;
	private FlipViewSwitcher mapHelper;
	private FlipViewSwitcher layoutSwitcher;
	private LinearLayout progressBar;
	private SpotMapFragment mapFragment;
	private SpotListFragment listFragment;

	/**
	 * Pending intent, set to null once handleIntent reads it, so a later resume without a new
	 * intent changes nothing.
	 */
	private Intent intent;
	private boolean spotShown;
	private boolean hasSpots;
	/**
	 * Parsed from the "ar" query parameter; 0 when it is absent. A value above 0 turns on AR
	 * handling, and 2 also hides the title bar and finishes after opening AR.
	 */
	private int arMode;
	private Place spotInfo;
	/**
	 * Offset of the next page to request: 0 starts a new search, each full page adds 100, and -1
	 * means no further page.
	 */
	private int pageOffset;
	private String titleText;
	private String query;
	private List<Integer> categoryIds;
	private List<Integer> areaIds;
	private int range;
	private LatLng location;

	@Override
	protected String getPageName() {
		return "SpotActivity";
	}

	/**
	 * Called after every spot and spots response or error; pageLoaded is true only for a
	 * successful spots page. Outside AR mode it only hides the progress overlay.
	 */
	private void updateListState(boolean pageLoaded) {
		if (arMode > 0) {
			// AR mode keeps fetching pages until paging ends, then opens the AR view. Mode 2
			// finishes the activity right away, skipping the overlay change.
			if (pageLoaded && pageOffset != -1) {
				loadSpots(true);
				return;
			} else {
				mapFragment.openArView();
				if (arMode == 2) {
					finish();
					return;
				}
			}
		}
		progressBar.setVisibility(View.GONE);
	}

	private void loadSpot(String spotId) {
		progressBar.setVisibility(View.VISIBLE);
		Uri uri = ApiUrls.Spots.getSpotsUri(spotId);
		JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, uri.toString(), null, spotResponseListener, spotErrorListener);

		requestQueue.add(req);
	}

	private int parseArMode(Uri uri) {
		String arText = uri.getQueryParameter("ar");
		// An absent parameter gives 0; a non-numeric value makes Integer.parseInt throw
		// NumberFormatException.
		int mode = (arText != null) ? Integer.parseInt(arText) : 0;
		if (mode == 2) {
			findViewById(R.id.container_titlebar).setVisibility(View.GONE);
		}
		// AR modes get an opaque white overlay; otherwise the overlay is half-transparent black.
		progressBar.setBackgroundColor(mode > 0 ? 0xffffffff : 0x80000000);
		return mode;
	}

	/**
	 * Each parameter value may hold comma-separated ids, so c=1,2&c=3 gives [1, 2, 3]. A null
	 * input returns null, and a non-numeric part throws NumberFormatException.
	 */
	private List<Integer> parseIntList(List<String> stringList) {
		if (stringList == null) {
			return null;
		}
		List<Integer> intList = new ArrayList<>();

		for (String item : stringList) {
			String[] values = item.split(",");
			for (String value : values) {
				intList.add(Integer.parseInt(value));
			}
		}
		return intList;
	}

	private boolean isMapMode() {
		return layoutSwitcher.getCurrentIndex() == 2;
	}

	private void handleIntent() {
		if (intent == null) {
			return;
		}

		// Map mode is left without animation before a new intent is applied.
		if (isMapMode()) {
			switchView(false);
		}

		Bundle extras = intent.getExtras();
		Uri data = intent.getData();
		intent = null;

		// Only a new intent that carries extras can keep previous results, by setting SPOTS_RENEW
		// to false; the first intent, or one without extras, always resets.
		boolean forceRenew = (extras != null && isNewIntent) ? extras.getBoolean("SPOTS_RENEW", true) : true;
		if (forceRenew) {
			spotShown = false;
			spotInfo = null;
			titleText = null;
			pageOffset = -1;
			hasSpots = false;
		}

		if (extras != null) {
			spotInfo = extras.getParcelable("SPOT_INFO");
		}

		if (data == null) {
			showSpot(forceRenew);
			return;
		}

		Uri uri;
		try {
			// The whole data URI is URL-decoded before parsing, so encoded separators become real
			// path and query separators.
			uri = Uri.parse(URLDecoder.decode(data.toString(), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support, so this branch is not expected
			// to run.
			return;
		}

		// The path starts with "/", so split gives an empty first element: "/a/place/123" yields
		// ["", "a", "place", "123"], with the kind at index 2 and the spot id at index 3.
		String[] pathSegments = uri.getPath().split("/");
		if (pathSegments[2].equals("place")) {
			// The first dot-separated part of the host is the site label, which is compared with
			// the current site's.
			String[] hostSegments = uri.getHost().split("\\.");
			String label = hostSegments[0];

			if (appController.getCurrentSiteLabel().equals(label)) {
				arMode = parseArMode(uri);
				loadSpot(pathSegments[3]);
			} else if (appController.findSiteByLabel(label) != null) {
				Intent activityIntent = new Intent(this, StartupActivity.class);
				activityIntent.putExtra("DISPATCH_CLASS_NAME", SpotActivity.class.toString());
				activityIntent.putExtra("DISPATCH_SITE_LABEL", label);
				activityIntent.setData(data);
				startActivity(activityIntent);
			}
		} else if (pathSegments[2].equals("map")) {
			query = uri.getQueryParameter("q");
			categoryIds = parseIntList(uri.getQueryParameters("c"));
			areaIds = parseIntList(uri.getQueryParameters("a"));
			String rangeStr = uri.getQueryParameter("r");
			// A missing "r" parameter gives range 0.
			range = (rangeStr != null) ? Integer.parseInt(rangeStr) : 0;

			arMode = parseArMode(uri);
			// A non-empty query wins as the title. Otherwise the title is built from the names of
			// the category ids that resolve.
			if (query != null && query.length() > 0) {
				titleText = query;
			} else if (categoryIds != null) {
				StringBuilder sb = new StringBuilder();
				for (int categoryId : categoryIds) {
					CategoryNode category = appController.getCurrentSite().findCategory(categoryId);
					if (category != null) {
						sb.append(category.getName());
						sb.append(",");
					}
				}
				// Drops the trailing comma, so names A and B build "A,B," and give "A,B". No
				// matching category leaves titleText null.
				titleText = sb.length() > 0 ? sb.substring(0, sb.length() - 1) : null;
			}
			pageOffset = 0;

			LocationTracker tracker = LocationTracker.getInstance();
			// Uses the live position inside the zone, otherwise the last known one.
			location = tracker.isInsideZone() ? tracker.getLatLng() : tracker.getLastLatLng();

			loadSpots(true);
		}
	}

	private final Response.Listener<JSONObject> spotResponseListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			// The spot object sits under the "spot" key of the response.
			response = JsonOptReader.optJSONObject(response, "spot");
			spotInfo = new Place(response);

			showSpot(true);
			// pageLoaded is false here, so in AR mode this goes straight to the AR view.
			updateListState(false);
		}
	};

	private final Response.ErrorListener spotErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			updateListState(false);
		}
	};

	private final Response.Listener<JSONObject> spotsResponseListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			boolean renew = false;

			// parse the spots
			List<Place> spots = Place.fromJsonArray(JsonOptReader.optJSONArray(response, "spots"));
			int size = spots.size();

			// first page: an empty result means there is nothing more to load
			if (pageOffset == 0) {
				if (size == 0) {
					pageOffset = -1;
				} else {
					// hasSpots gates the animated switchView.
					hasSpots = true;
				}
				// Any first page replaces the existing results on both map and list.
				renew = true;
			}

			if (pageOffset != -1) {
				// A full page of 100 means more may follow, so offset 0 becomes 100. A shorter
				// page ends paging with -1, and so does an empty first page, set above.
				pageOffset = (size == 100) ? pageOffset + 100 : -1;
			}

			// update map
			mapFragment.setSpots(spots, renew);
			// update list
			listFragment.updateSpots(spots, renew);

			updateListState(true);
		}
	};

	private final Response.ErrorListener spotsErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			updateListState(false);
		}
	};

	@Override
	protected void onSiteLoginChanged(boolean isLoggedIn) {
	}

	@Override
	protected void onPushChanged(boolean isEnabled) {
	}

	@Override
	protected void onMenuStateChanged(int fragmentIndex) {
	}

	/**
	 * Starts a fresh search, from offset 0, around the given location.
	 */
	public void searchNearby(LatLng location) {
		this.location = location;
		pageOffset = 0;
		loadSpots(true);
	}

	public void loadSpots(boolean showProgress) {
		if (showProgress) {
			progressBar.setVisibility(View.VISIBLE);
		}

		// location must already be set by handleIntent or searchNearby. The page size of 100 must
		// match the full-page check in spotsResponseListener.
		Uri uri = ApiUrls.Spots.searchSpotsUri(query, categoryIds, areaIds, location.latitude, location.longitude, range, pageOffset,
				100);
		JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, uri.toString(), null, spotsResponseListener, spotsErrorListener);

		requestQueue.add(req);
	}

	public void switchView(boolean animate) {
		// The animated flip is refused until a non-empty first page has arrived; the non-animated
		// path always toggles.
		if (!hasSpots && animate) {
			return;
		}
		if (animate) {
			mapHelper.flip();
			layoutSwitcher.flip();
		} else {
			mapHelper.toggleView();
			layoutSwitcher.toggleView();
		}
	}

	public void onSpotSelected(int position, Place spotInfo) {
		// Flips the view, then hands the list position and the spot to the map fragment.
		switchView(true);
		mapFragment.jumpToPosition(position);
		mapFragment.showSpotOnLayout(spotInfo, false);
	}

	public int getPageOffset() {
		return pageOffset;
	}

	public String getTitleText() {
		return titleText;
	}

	public Place getSpotInfo() {
		return spotInfo;
	}

	public ImageLoader getImageLoader() {
		return imageLoader;
	}

	public RequestQueue getRequestQueue() {
		return requestQueue;
	}

	public boolean isSpotShown() {
		return spotShown;
	}

	public void showSpotInfo(Place spotInfo) {
		// Shares lock with setupTitlebar, so the two title-bar fragment replacements never run at
		// the same time.
		synchronized (lock) {
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.replace(R.id.container_titlebar, TitlebarContentFragment.newInstance());
			fragmentTransaction.addToBackStack(null);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				fragmentTransaction.commit();
			} else {
				fragmentTransaction.commitAllowingStateLoss();
			}
			this.spotInfo = spotInfo;

			SiteInfo site = appController.getCurrentSite();
			// Logs the viewed spot as a place URL built from the site label, the language and the
			// spot's ucode key.
			String eventDetail = String.format(ApiUris.placeUrlFormat, site.getSiteLabel(), site.getLang(),
					this.spotInfo.getUcodeKey());
			AppCommon.getInstance().logEvent("Viewer", "SPOT", eventDetail);
		}
	}

	private void setupTitlebar() {
		synchronized (lock) {
			FragmentTransaction transaction = attachMenuFragment();
			SpotTitleBarFragment titlebarFragment = SpotTitleBarFragment.newInstance();
			transaction.replace(R.id.container_titlebar, titlebarFragment);

			transaction.commit();
		}
	}

	private void showSpot(boolean renew) {
		ContentItem item = spotInfo;
		if (item != null) {
			spotShown = true;
			// Viewing a spot updates the history entry selected by its ucode key.
			ContentHelper.update(ProviderContract.HistoryTable.byUcode(item.getUcodeKey()), null);
		}

		// Called even when spotInfo is null, passing renew through to the map fragment.
		mapFragment.selectSpotWhenReady(spotInfo, renew);
	}

	public void setMapHelper(FlipViewSwitcher helper) {
		mapHelper = helper;
		// Both switchers are set to view 1 together, so their later flips and toggles stay in
		// step.
		mapHelper.showView(1);
		layoutSwitcher.showView(1);
	}

	@Override
	public void onBackPressed() {
		// Back first closes the sliding menu, then lets the map fragment consume it, and only then
		// leaves the activity.
		if (closeMenu()) {
			return;
		}

		// pass back event to map
		if (mapFragment.handleBack()) {
			return;
		}

		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initSlidingMenu(R.layout.activity_spot, 2);

		// Requests and images share the queue and loader held by ImageCache.
		requestQueue = ImageCache.getInstance().getRequestQueue();
		imageLoader = ImageCache.getInstance().getImageLoader();

		setupTitlebar();

		View bodyContainer = findViewById(R.id.container_body);
		View mapView = findViewById(R.id.fragment_spot_map);
		View listView = findViewById(R.id.fragment_spot_list);

		layoutSwitcher = new FlipViewSwitcher(bodyContainer, mapView, listView);

		FragmentManager fm = getSupportFragmentManager();
		mapFragment = (SpotMapFragment) fm.findFragmentById(R.id.fragment_spot_map);
		listFragment = (SpotListFragment) fm.findFragmentById(R.id.fragment_spot_list);

		progressBar = (LinearLayout) findViewById(R.id.progress_bar);
		// An empty click listener makes the overlay take taps, so views beneath it get none while
		// it is visible.
		progressBar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		// The intent is only stored here and is processed in onResume, after the fragments and
		// views above exist.
		intent = getIntent();
		isNewIntent = false;
	}

	@Override
	public void onNewIntent(Intent newIntent) {
		super.onNewIntent(newIntent);
		// Replaces any unprocessed intent; the onResume that follows handles it with isNewIntent
		// set.
		intent = newIntent;
		isNewIntent = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		handleIntent();
	}
}
