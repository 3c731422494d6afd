/*
 * Keeps the app's list of sites and its current site, syncing them from the service and the local
 * site table, and stores per-site timestamps and settings in the default shared preferences. start
 * launches SiteSyncThread, which works under lock. It fetches the service list, or falls back to
 * stored sites when offline, merges that list with stored rows, persists each site, then picks and
 * refreshes the current site. Finally it opens the startup activity, downloading the site files
 * first when a site was last viewed. refreshCurrentSite loads the current site's data and then
 * blocks until all of its images are in the bitmap map. getNewSiteTime, saveNewSiteTime,
 * changeSite and setOfflineModeAsync use the context stored by start, so start must run first.
 */
package com.torrira.ucdroid.ucapp.controller;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import com.torrira.ucdroid.AppCommon;
import com.torrira.ucdroid.R;
import com.torrira.ucdroid.feedback.ImageCache;
import com.torrira.ucdroid.model.Badge;
import com.torrira.ucdroid.model.CategoryNode;
import com.torrira.ucdroid.model.MenuItem;
import com.torrira.ucdroid.model.Section;
import com.torrira.ucdroid.model.SiteInfo;
import com.torrira.ucdroid.network.ApiUrls;
import com.torrira.ucdroid.core.UCode;
import com.torrira.ucdroid.api.HttpClient;
import com.torrira.ucdroid.api.JsonOptReader;
import com.torrira.ucdroid.api.ServiceUris;
import com.torrira.ucdroid.ucapp.provider.ContentHelper;
import com.torrira.ucdroid.ucapp.provider.ProviderContract;
import com.torrira.ucdroid.ucapp.ui.noscreen.StartupActivity;
import com.torrira.ucdroid.ucapp.ui.zipdownload.DownloadLauncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SiteManager {
	/**
	 * Created eagerly, so getInstance always returns this one object while the constructor stays
	 * private.
	 */
	private static final SiteManager instance = new SiteManager();
	private static final LocationTracker locationTracker = LocationTracker
			.getInstance();
	/**
	 * Guards the sync thread's list work and the push and URI handlers, so a push that arrives
	 * mid-sync waits until the site list is rebuilt.
	 */
	private final Object lock = new Object();
	/**
	 * Replaced wholesale by fetchSites and by the sync's offline branch, and appended to by
	 * loadSites when it reads the site table.
	 */
	private List<SiteInfo> sites = new ArrayList<SiteInfo>();
	private List<Badge> siteCategories = new ArrayList<Badge>();
	private List<Badge> siteAreas = new ArrayList<Badge>();
	/**
	 * Decoded images for the current site, keyed by the id each BitmapRequest reports; every
	 * refreshCurrentSite recycles and clears them.
	 */
	private Map<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();
	private SiteInfo currentSite;
	private SiteSyncThread syncThread;
	private Context context = null;
	private int densityDpi;
	private Resources resources;
	/**
	 * Counts outstanding image requests of the latest refreshCurrentSite; every callback and every
	 * null URL counts it down once.
	 */
	private CountDownLatch imageLatch;
	private boolean newSiteCheckSuspended = false;
	/**
	 * Scales each loaded bitmap from extra-high density to the device density and stores it; a
	 * failed load is replaced by the bundled error image, so every id still gets an entry and the
	 * latch still counts down.
	 */
	private BitmapRequest.BitmapCallback imageListener = new BitmapRequest.BitmapCallback() {
		@Override
		public void onBitmapLoaded(String id, Bitmap bmp) {
			if (bmp != null) {
				if (densityDpi != DisplayMetrics.DENSITY_XHIGH) {
					Matrix matrix = new Matrix();
					double ratio = densityDpi
							/ (double) DisplayMetrics.DENSITY_XHIGH;
					// exp of log gives back the ratio itself: a 240 dpi screen gives 240 / 320 =
					// 0.5, halving width and height, while 480 dpi gives 1.5.
					float scale = (float) Math.exp(Math.log(ratio));
					matrix.postScale(scale, scale);
					Bitmap newBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix,
							true);
					// The source is recycled once the scaled copy exists, so only newBitmap stays
					// in memory.
					bmp.recycle();
					bmp = newBitmap;
				}

			} else {
				bmp = BitmapFactory.decodeResource(resources,
						R.drawable.volley_error_image);
			}
			bitmaps.put(id, bmp);
			imageLatch.countDown();
		}
	};

	private SiteManager() {

	}

	public static SiteManager getInstance() {
		return instance;
	}

	/**
	 * Each entry whose targetSiteLabel matches a fetched site and whose forceOverride is true is
	 * merged into that site; other entries are skipped, and a missing body or services array
	 * leaves all sites unchanged.
	 */
	private void applyServiceOverrides() {
		HttpClient.Response r = HttpClient.fetchJson(ApiUrls.SERVICES_OVERRIDES_URL);
		JSONObject json = r.getJsonBody();
		if (null == json) {
			return;
		}

		JSONArray services = JsonOptReader.optJSONArray(json, "services");
		if (null == services) {
			return;
		}

		for (int i = 0, len = services.length(); i < len; ++i) {
			JSONObject service = JsonOptReader.optJSONObject(services, i);

			String label = JsonOptReader.optString(service, "targetSiteLabel");
			boolean forceOverride = JsonOptReader.optBoolean(service,
					"forceOverride");

			SiteInfo site = findSiteByLabel(label);
			if (null == site || !forceOverride) {
				continue;
			}

			site.updateFromJson(service);
		}
	}

	/**
	 * Always sets the filtered tree: it is an empty list when the request fails or the response
	 * has no attributes array.
	 */
	private void loadAttributes(SiteInfo site) {
		List<CategoryNode> filteredCategoryTree = new ArrayList<CategoryNode>();
		HttpClient.Response r = HttpClient.fetchJson(ApiUrls.Attributes.getAttributesUri(site));
		JSONObject json = r.getJsonBody();
		if (null != json) {
			JSONArray attributesJson = JsonOptReader.optJSONArray(json,
					"attributes");
			if (null != attributesJson) {
				filteredCategoryTree = CategoryNode.parseList(attributesJson);
			}
		}

		site.setFilteredCategoryTree(filteredCategoryTree);
	}

	/**
	 * Like loadAttributes, this resets the site's category tree to an empty list when the response
	 * or its categories array is missing.
	 */
	private void loadCategories(SiteInfo site) {
		List<CategoryNode> categoryTree = new ArrayList<CategoryNode>();
		HttpClient.Response r = HttpClient.fetchJson(ApiUrls.Categories.getCategoriesUri(site));
		JSONObject json = r.getJsonBody();
		if (null != json) {
			JSONArray categoriesJson = JsonOptReader.optJSONArray(json,
					"categories");
			if (null != categoriesJson) {
				categoryTree = CategoryNode.parseList(categoriesJson);
			}
		}

		site.setCategoryTree(categoryTree);
	}

	/**
	 * Each of the two badge lists is replaced only when its array is present, so a partial
	 * response keeps the other list as it was.
	 */
	private void loadSiteFilters() {
		HttpClient.Response r = HttpClient.fetchJson(ApiUrls.COMMON_CONFIG_URL);
		JSONObject json = r.getJsonBody();
		if (null == json) {
			return;
		}
		JSONArray siteCategoriesJson = JsonOptReader.optJSONArray(json,
				"siteCategories");
		if (null != siteCategoriesJson) {
			siteCategories = Badge.parseList(siteCategoriesJson);
		}

		JSONArray siteAreasJson = JsonOptReader.optJSONArray(json,
				"siteAreas");
		if( null != siteAreasJson ) {
			siteAreas = Badge.parseList( siteAreasJson );
		}
	}

	private void placeholderHook() {
	}

	/**
	 * Unlike the category loaders, a missing body or content_classes array leaves the site's
	 * previous categories JSON in place.
	 */
	private void loadContentClasses(SiteInfo site) {
		HttpClient.Response r = HttpClient.fetchJson(ApiUrls.ContentClasses.getContentClassesUri(site));
		JSONObject json = r.getJsonBody();
		if (null == json) {
			return;
		}

		JSONArray categoriesJson = JsonOptReader.optJSONArray(json,
				"content_classes");
		if (null == categoriesJson) {
			return;
		}

		site.setCategoriesJson(categoriesJson);
	}

	/**
	 * Merges the main menu items from the site's menus endpoint with the items of the extra menu
	 * URL, which is used only when a custom API key is set and the URL answers. The site's areas
	 * are set only when at least one item was gathered, and a JSONException leaves them unchanged.
	 */
	private void loadMenus(SiteInfo site) {
		try {
			JSONArray menusJson = new JSONArray("[]");

			HttpClient.Response r = HttpClient.fetchJson(ApiUrls.Menus.getMenusUri(site));
			JSONArray menus = parseMenuItems(r);
			if (null != menus) {
				for (int i = 0; i < menus.length(); ++i) {
					menusJson.put(menus.getJSONObject(i));
				}
			}

			final AppCommon appCommon = AppCommon.getInstance();
			if( appCommon.hasCustomApiKey() ) {
				// The extra menu URL is a format string filled with the site label.
				String menuUri = String.format(ApiUrls.EXTRA_MENU_URL, site.getSiteLabel());
				if (HttpClient.isReachable(menuUri)) {
					HttpClient.Response extraMenu = HttpClient.fetchJson(menuUri);
					menus = parseMenuItems(extraMenu);
					if (null != menus) {
						for (int i = 0; i < menus.length(); ++i) {
							menusJson.put(menus.getJSONObject(i));
						}
					}
				}
			}

			if (0 < menusJson.length()) {
				site.setAreasJson(menusJson);
			}
		} catch (JSONException e) {
		}
	}

	/**
	 * Returns the menu_items array of the first menu only, or null when the body, the menus array
	 * or its first entry is missing.
	 */
	private JSONArray parseMenuItems(HttpClient.Response r) {
		JSONObject json = r.getJsonBody();
		if (null == json) {
			return null;
		}

		JSONArray menus = JsonOptReader.optJSONArray(json, "menus");
		if (null == menus) {
			return null;
		}

		JSONObject mainMenu = JsonOptReader.optJSONObject(menus, 0);
		if (null == mainMenu) {
			return null;
		}

		JSONArray menuItems = JsonOptReader.optJSONArray(mainMenu, "menu_items");
		return menuItems;
	}

	/**
	 * Each label's name becomes a selected area id, in order; a missing array leaves the site's
	 * selection as it was.
	 */
	private void loadNotificationLabels(SiteInfo site) {
		HttpClient.Response r = HttpClient.fetchJson(ApiUrls.NotificationLabels.getNotificationLabelsUri(site));
		JSONObject json = r.getJsonBody();
		if (null == json) {
			return;
		}

		JSONArray notificationLabels = JsonOptReader.optJSONArray(json,
				"notification_labels");
		if (null != notificationLabels) {
			List<String> selectedAreaIds = new ArrayList<String>();
			for (int i = 0, len = notificationLabels.length(); i < len; ++i) {
				JSONObject areaObj = JsonOptReader.optJSONObject(
						notificationLabels, i);
				String areaId = JsonOptReader.optString(areaObj, "name");
				selectedAreaIds.add(areaId);
			}
			site.setSelectedAreaIds(selectedAreaIds);
		}
	}

	/**
	 * On success sites is replaced by the services array; on any failure sites keeps its earlier
	 * contents.
	 */
	private void fetchSites() {
		final AppCommon appCommon = AppCommon.getInstance();
		HttpClient.Response r = HttpClient.fetchJson(ServiceUris
				.servicesUri(appCommon.getApiKey(), appCommon.getServiceIf()));
		JSONObject json = r.getJsonBody();
		if (null == json) {
			return;
		}
		JSONArray jsonArray = JsonOptReader.optJSONArray(json, "services");
		if (null == jsonArray) {
			return;
		}
		sites = SiteInfo.fromJsonArray(jsonArray, true);
	}

	/**
	 * With useSiteTable true the stored rows are appended to sites, and an empty table leaves
	 * currentSite untouched. Otherwise sites must already hold at least one site, which the sync
	 * thread ensures before calling this. The last viewed label picks the current site; when it
	 * matches no site, the label is forgotten and the first site is used.
	 */
	private void loadSites(Context context, boolean useSiteTable) {
		if (useSiteTable) {
			Cursor c = ContentHelper.query(ProviderContract.SiteTable.CONTENT_URI);
			sites.addAll(SiteInfo.fromCursor(c));
			// beware of site count; zero site behavior
			if (sites.isEmpty()) {
				// no sync has stored a site yet: there is no current site to choose
				return;
			}
		}

		currentSite = findSiteByLabel(getLastViewedSite(context));
		if (null == currentSite) {
			clearLastViewedSite(context);
			currentSite = sites.get(0);
		}

		// Only the sync path refreshes here; the push and URI handlers load from the table without
		// network or image work.
		if (!useSiteTable) {
			refreshCurrentSite(context);
		}
	}

	private void clearLastViewedSite(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		editor.remove("preference_key_last_viewed_site");
		editor.commit();
	}

	/**
	 * Per-site keys append the site label to a fixed prefix, so each site keeps its own timestamp,
	 * and clearSiteTimestamps can remove them by prefix.
	 */
	private void saveLastSelectedTime(Context context, SiteInfo site) {
		String key = "preference_key_last_selected_time_" + site.getSiteLabel();
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		editor.putLong(key, System.currentTimeMillis());
		editor.commit();
	}

	private void saveLastViewedSite(Context context, SiteInfo site) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("preference_key_last_viewed_site", site.getSiteLabel());
		editor.commit();
	}

	/**
	 * Uses the context stored by start rather than a parameter, so start must have run and stop
	 * must not yet have cleared it.
	 */
	private void saveNewSiteTime(SiteInfo site, long newsiteTime) {
		String key = "preference_key_new_site_time_" + site.getSiteLabel();
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		editor.putLong(key, newsiteTime);
		editor.commit();
	}

	/**
	 * Must run off the main thread, since it does blocking network loads and then waits on the
	 * image latch. In offline mode the five loaders are skipped, and the image URLs come from the
	 * site data already held.
	 */
	private void refreshCurrentSite(Context context) {
		boolean offlineMode = isOfflineMode(context);
		locationTracker.setSite(currentSite, offlineMode);

		if (!offlineMode) {
			// Bookmarks for the site are refreshed through the content provider only when the site
			// has a base URI.
			if (null != currentSite.getBaseUri()) {
				ContentHelper
						.update(ProviderContract.BookmarkTable
								.bySite(currentSite.getSiteLabel()),
								null);
			}
			loadContentClasses(currentSite);
			loadMenus(currentSite);
			loadCategories(currentSite);
			loadAttributes(currentSite);
			loadNotificationLabels(currentSite);
		}

		// destroy all bitmaps
		for (Map.Entry<String, Bitmap> e : bitmaps.entrySet()) {
			Bitmap value = e.getValue();
			if (null != value) {
				value.recycle();
			}
		}
		bitmaps.clear();

		// The order is logo, then each category icon, then each area icon; nulls and duplicates
		// are kept so the latch count equals the list size. A logo plus 3 categories and 2 areas
		// starts the latch at 6.
		List<String> siteImageUrls = new ArrayList<String>();
		siteImageUrls.add(currentSite.getLogoUrl());
		for (Section sec : currentSite.getCategories()) {
			siteImageUrls.add(sec.getIcon());
		}
		for (MenuItem menuItem : currentSite.getAreas()) {
			siteImageUrls.add(menuItem.getIcon());
		}

		imageLatch = new CountDownLatch(siteImageUrls.size());
		// Resources and density are set before any request starts because the callback reads them
		// to scale and to decode the error image.
		resources = context.getResources();
		densityDpi = resources.getDisplayMetrics().densityDpi;

		RequestQueue requestQueue = ImageCache.getInstance().getRequestQueue();
		for (String url : siteImageUrls) {
			// A null URL makes no request, so it is counted down here to keep the await from
			// blocking forever.
			if (null == url) {
				imageLatch.countDown();
				continue;
			}

			BitmapRequest bitmapRequest = new BitmapRequest(requestQueue, url, imageListener);
			bitmapRequest.execute();
		}

		try {
			// wait until every image request has called back
			imageLatch.await();
		} catch (InterruptedException e) {
		}
	}

	public List<Badge> getSiteCategories() {
		return siteCategories;
	}

	public Bitmap getBitmap(String key) {
		return bitmaps.get(key);
	}

	public SiteInfo getCurrentSite() {
		return currentSite;
	}

	/**
	 * Requires a current site; until one is chosen, currentSite is null.
	 */
	public String getCurrentSiteLabel() {
		return currentSite.getSiteLabel();
	}

	/**
	 * Linear scan by exact label; a null or unknown label gives null, and the first match wins if
	 * labels repeat.
	 */
	public SiteInfo findSiteByLabel(String label) {
		if (null != label) {
			for (SiteInfo site : sites) {
				if (site.getSiteLabel().equals(label)) {
					return site;
				}
			}
		}
		return null;
	}

	/**
	 * Same scan as findSiteByLabel, but compares each site's UCode with equals.
	 */
	public SiteInfo findSiteByKey(UCode key) {
		if (null != key) {
			for (SiteInfo site : sites) {
				if (site.getSiteUcode().equals(key)) {
					return site;
				}
			}
		}
		return null;
	}

	public List<SiteInfo> getSites() {
		return sites;
	}

	/**
	 * isNewSite may save a first deadline to preferences for each site, so this check can write.
	 */
	public boolean hasNewSite() {
		for (SiteInfo site : sites) {
			if (isNewSite(site)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Nothing in this class resets the flag, so after suspendNewSiteCheck this stays false for the
	 * singleton's lifetime.
	 */
	public boolean shouldShowNewSite() {
		if (newSiteCheckSuspended) {
			return false;
		}

		return hasNewSite();
	}

	/**
	 * The stored deadline decides; 0 means none yet, so one is derived from the creation time and
	 * saved. 2592000000 ms is 30 days, so a site created at T reads as new until T + 30 days. The
	 * -1 stored by clearNewSiteTime is neither 0 nor later than now, so that site stays not new.
	 */
	public boolean isNewSite(final SiteInfo site) {
		long newSiteTime = getNewSiteTime(site);
		long now = System.currentTimeMillis();
		if (0 == newSiteTime) { // not initialized for this site now
			newSiteTime = (site.getCreatedAt() + 2592000000L);
			saveNewSiteTime(site, newSiteTime);
		}
		return newSiteTime > now;
	}

	/**
	 * Integer.MIN_VALUE is returned when no version code was ever saved.
	 */
	public int getAppVersionCode(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		return sp.getInt("preference_key_app_version_code",
				Integer.MIN_VALUE);
	}

	public String getGcmRegId(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		return sp.getString("preference_key_gcm_reg_id", null);
	}

	/**
	 * When nothing is stored, the bottom time defaults to Long.MAX_VALUE, while the top and last
	 * selected times default to 0.
	 */
	public long getHeadlineBottomTime(Context context, SiteInfo site) {
		String key = "preference_key_headline_bottom_time_"
				+ site.getSiteLabel();
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		return sp.getLong(key, Long.MAX_VALUE);
	}

	public long getHeadlineTopTime(Context context, SiteInfo site) {
		String key = "preference_key_headline_top_time_" + site.getSiteLabel();
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		return sp.getLong(key, 0);
	}

	public long getLastSelectedTime(Context context, SiteInfo site) {
		String key = "preference_key_last_selected_time_" + site.getSiteLabel();
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		return sp.getLong(key, 0);
	}

	public String getLastViewedSite(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		return sp.getString("preference_key_last_viewed_site", null);
	}

	public long getNewSiteTime(SiteInfo site) {
		String key = "preference_key_new_site_time_" + site.getSiteLabel();
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		return sp.getLong(key, 0);
	}

	public boolean isOfflineMode(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		return sp.getBoolean("preference_key_offline_mode", false);
	}

	/**
	 * String.matches requires the whole URL to match a pattern; sites without patterns are
	 * skipped, the first matching site wins, and url must not be null.
	 */
	public SiteInfo findSiteByUrl(String url) {
		for (SiteInfo site : sites) {
			List<String> blePushUrlPatterns = site.getBlePushUrlPatterns();
			if (null == blePushUrlPatterns) {
				continue;
			}
			for (String pattern : blePushUrlPatterns) {
				if (url.matches(pattern)) {
					return site;
				}
			}
		}
		return null;
	}

	/**
	 * Removes every per-site key that starts with one of the four prefixes, across all sites, in
	 * one commit, then forgets the last viewed site as well.
	 */
	public void clearSiteTimestamps(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		for (Map.Entry<String, ?> e : sp.getAll().entrySet()) {
			String key = e.getKey();
			if (key.startsWith("preference_key_new_site_time")
					|| key.startsWith("preference_key_headline_top_time")
					|| key.startsWith("preference_key_headline_bottom_time")
					|| key.startsWith("preference_key_last_selected_time")) {
				editor.remove(key);
			}
		}
		editor.commit();

		clearLastViewedSite(context);
	}

	/**
	 * apply writes in the background, unlike the commit used by the timestamp setters.
	 */
	public void saveAppVersionCode(Context context, int versionCode) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("preference_key_app_version_code", versionCode);
		editor.apply();
	}

	public void saveGcmRegId(Context context, String gcmRegId) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("preference_key_gcm_reg_id", gcmRegId);
		editor.apply();
	}

	public void saveHeadlineBottomTime(Context context, SiteInfo site,
			long timeStamp) {
		String key = "preference_key_headline_bottom_time_"
				+ site.getSiteLabel();
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		editor.putLong(key, timeStamp);
		editor.commit();
	}

	public void saveHeadlineTopTime(Context context, SiteInfo site,
			long timeStamp) {
		String key = "preference_key_headline_top_time_" + site.getSiteLabel();
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		editor.putLong(key, timeStamp);
		editor.commit();
	}

	public void saveOfflineMode(Context context, boolean value) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("preference_key_offline_mode", value);
		editor.apply();
	}

	/**
	 * Runs the site sync tasks asynchronously on a background thread.
	 */
	public void start(Context context) {
		this.context = context;
		syncThread = new SiteSyncThread();
		syncThread.start();
	}

	/**
	 * Only flags the sync thread, which checks the flag at its stopping points; it must follow
	 * start, since syncThread is set there.
	 */
	public void stop() {
		syncThread.requestStop();
		this.context = null;
	}

	/**
	 * The broadcast goes out at once. A new thread saves the flag, stops scanning when going
	 * offline, and after a fixed 2 second pause posts onDone to the handler.
	 */
	public void setOfflineModeAsync(final boolean offline, final Handler handler,
			final Runnable onDone) {
		context.sendBroadcast(new Intent("com.torrira.ucdroid.ucapp.action.KOKOSIL_SITE_CHANGE"));

		Thread setOfflineThread = new Thread() {
			@Override
			public void run() {
				saveOfflineMode(context, offline);
				if (offline) {
					locationTracker.stopScanning();
				}
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
				}
				handler.post(onDone);
			}
		};
		setOfflineThread.start();
	}

	/**
	 * Marks the site as not new by storing -1; a negative stored value is left alone, so repeated
	 * calls write only once.
	 */
	public void clearNewSiteTime(SiteInfo site) {
		long newSiteTime = getNewSiteTime(site);
		if( newSiteTime < 0 ) {
			return;
		}
		saveNewSiteTime(site, -1);
	}

	/**
	 * The site's label must already be in sites, otherwise the loading thread throws. The given
	 * object becomes currentSite and its times are saved. refreshCurrentSite then blocks the
	 * thread for the network and image work, the change is logged, and a download of the site's
	 * files starts with the listener.
	 */
	public void changeSite(final SiteInfo site, final String page,
			final DownloadLauncher.DownloadFinishListener listener) {
		context.sendBroadcast(new Intent("com.torrira.ucdroid.ucapp.action.KOKOSIL_SITE_CHANGE"));

		Thread loadingThread = new Thread() {
			@Override
			public void run() {
				SiteInfo findSite = findSiteByLabel(site.getSiteLabel());
				if (null == findSite) {
					throw new IllegalStateException("undefined label.");
				}

				SiteManager.this.currentSite = site;
				saveLastSelectedTime(context, currentSite);
				saveLastViewedSite(context, currentSite);
				refreshCurrentSite(context);

				AppCommon appCommon = AppCommon.getInstance();
				appCommon.logEvent("SiteChange", page,
						currentSite.getSiteLabel());

				DownloadLauncher downloader = new DownloadLauncher(context,
						currentSite, listener);
				downloader.start();
			}
		};
		loadingThread.start();
	}

	/**
	 * Under the lock, an empty site list is first filled from the site table. The URI is
	 * dispatched only for a known site with a push token: directly when the service is enabled,
	 * otherwise with the given context.
	 */
	public void handleUri(Context context, UCode deviceKey, Uri uri) {
		synchronized (lock) {
			if (sites.size() == 0) {
				loadSites(context, true);
			}
			final SiteInfo findSite = findSiteByKey(deviceKey);
			if ((null != findSite) && findSite.hasPushNotificationToken()) {
				if (KokosilBaseService.isServiceEnabled(context)) {
					NotificationDispatcher.getInstance().dispatchUri(
							findSite, uri);
				} else if (findSite.hasPushNotificationToken()) {
					NotificationDispatcher.getInstance().dispatchUriWithContext(
							context, findSite, uri);
				}
			}
		}
	}

    /**
     * Uses the same site lookup as handleUri; for a known site with a push token, the message goes
     * as a query on the site's content table with push=1 through a provider update.
     */
    public void handlePushMessage(Context context,
                                  UCode deviceKey, String message) {
        synchronized (lock) {
            if (sites.size() == 0) {
                loadSites(context, true);
            }
            final SiteInfo findSite = findSiteByKey(deviceKey);
            if ((null != findSite) && findSite.hasPushNotificationToken()) {
                Uri queryUri = ProviderContract.ContentTable
                        .bySiteWithQuery(findSite.getSiteLabel(), message, "push=1");
                ContentHelper.update(queryUri, null);
            }
        }
    }

	public void suspendNewSiteCheck() {
		newSiteCheckSuspended = true;
	}

	public List<Badge> getSiteAreas() {
		return siteAreas;
	}

	/**
	 * All site list work runs inside the lock, while the startup or download step after it runs
	 * outside.
	 */
	private class SiteSyncThread extends Thread {
		private volatile boolean stopRequested = false;
		// the context the sync started with: stop() clears the manager's, so the sync reads this one
		private final Context context = SiteManager.this.context;
		/**
		 * Called after the PUT device sync; when a response arrives, its device id becomes the
		 * site's push token, and the site is persisted either way.
		 */
		private final DeviceSyncRequest.JsonCallback deviceSyncCallback = new DeviceSyncRequest.JsonCallback() {
			@Override
			public void onResult(SiteInfo s, JSONObject deviceInfo) {
				if (null != deviceInfo) {
					JSONObject deviceJson = JsonOptReader.optJSONObject(deviceInfo,
							"device");
					s.setPushNotificationToken(JsonOptReader.optString(deviceJson, "id"));
				}
				persistSite(s);
			}
		};

		public void requestStop() {
			stopRequested = true;
		}

		@Override
		public void run() {
			synchronized (lock) {
				// The stored rows, keyed by label, give each fetched site its saved user data;
				// labels left in the map after the merge are the sites to delete.
				List<SiteInfo> previousSites = SiteInfo
						.fromCursor(ContentHelper.query(ProviderContract.SiteTable.CONTENT_URI));
				Map<String, SiteInfo> sitesLookup = new HashMap<String, SiteInfo>();
				for (SiteInfo s : previousSites) {
					sitesLookup.put(s.getSiteLabel(), s);
				}

				boolean offlineMode = isOfflineMode(context);
				if (!offlineMode) {
					fetchSites();
					if (stopRequested) {
						// stop() came during the fetch: the sync ends here
						return;
					}
					// An empty fetch switches the app to offline mode and falls back to the stored
					// sites below.
					int siteCount = sites.size();
					if (0 == siteCount) {
						saveOfflineMode(context, true);
						offlineMode = true;
					}
				}

				// With no stored site either, the startup activity gets OFFLINE_SITE_ZERO and the
				// sync ends before loadSites, which needs at least one site.
				if (offlineMode) {
					sites = previousSites;
					if (sites.size() == 0) {
						Intent intent = new Intent(context, StartupActivity.class);
						intent.putExtra("OFFLINE_SITE_ZERO", true);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
						return;
					}
				} else {
					final AppCommon appCommon = AppCommon.getInstance();
					if (appCommon.hasCustomApiKey()) {
						applyServiceOverrides();
					}
					loadSiteFilters();
					placeholderHook();

					// A site seen before takes its stored data and is device-synced only if that
					// data carries a push token. A new site starts with cleared user data and also
					// clears the last viewed label, which sends the end of the sync straight to
					// the startup activity without a download.
					for (SiteInfo s : sites) {
						final String siteLabel = s.getSiteLabel();
						boolean authorized = false;
						SiteInfo prevSite = sitesLookup.get(siteLabel);
						if (null != prevSite) {
							s.copyFrom(prevSite);
							authorized = s.hasPushNotificationToken();
							sitesLookup.remove(siteLabel);
						} else {
							s.clearUserInfo();
							clearLastViewedSite(context);
						}

						if (authorized) {
							DeviceSyncRequest deviceSyncRequest = new DeviceSyncRequest(context,
									s, deviceSyncCallback);
							// The site is persisted in the callback, not here, so its row is
							// written only after the response.
							deviceSyncRequest.sendRequest(Request.Method.PUT);
						} else {
							persistSite(s);
						}
					}

					// sites no longer served are removed from the site table
					for (Map.Entry<String, SiteInfo> e : sitesLookup.entrySet()) {
						ContentHelper.delete(ProviderContract.SiteTable
								.forSite(e.getKey()));
					}
				}

				if (stopRequested) {
					// stopped: the sync ends before the reload
					return;
				}
				// With false, no rows are read; this picks the current site from the fetched list
				// and refreshes it.
				loadSites(context, false);
			}

			if (stopRequested) {
				return;
			}
			// When no site was last viewed, as after a new site appeared or before any site was
			// chosen, the download is skipped.
			if (null == getLastViewedSite(context)) {
				openStartupActivity();
			} else {
				// download the site files before reopening the startup activity
				DownloadLauncher contentDownloader = new DownloadLauncher(context,
						currentSite, new DownloadLauncher.DownloadFinishListener() {
							@Override
							public void onDownloadFinished() {
								openStartupActivity();
							}
						});
				contentDownloader.start();
			}
		}

		/**
		 * NEW_TASK is set because the activity is started from a plain context, and ABORT_PROGRESS
		 * is passed to the startup activity.
		 */
		private void openStartupActivity() {
            Intent intent = new Intent(context, StartupActivity.class);
            intent.putExtra("ABORT_PROGRESS", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
		}

		/**
		 * Writes the site's row, keyed by its label, through a provider update.
		 */
		private void persistSite(SiteInfo s) {
			ContentHelper
					.update(ProviderContract.SiteTable.forSite(s.getSiteLabel()),
					            ProviderContract.SiteTable.toContentValues(s));
		}
	}
}
