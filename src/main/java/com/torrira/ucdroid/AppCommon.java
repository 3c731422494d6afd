package com.torrira.ucdroid;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.torrira.ucdroid.core.UCode;
import com.torrira.ucdroid.core.UCodeException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The application. Holds the settings shared by every part of the app: the API key and interface
 * id of the tag service, the site filter, the debug flags and the ucode mapping table. The
 * instance is set when the application is attached, because the content provider uses it before
 * onCreate.
 */
public class AppCommon extends Application {
	private static final String TAG = "AppCommon";

	// Placeholders used when no key was saved; no key is built in.
	private static final String DEFAULT_API_KEY = "YOUR_API_KEY";
	private static final String DEFAULT_SERVICE_IF = "YOUR_INTERFACE_ID";

	private static AppCommon instance;

	/** ucode (text) to ucode (text); also handed to the beacon store as its parameters. */
	public static Map<String, String> ucodeMap = new HashMap<String, String>();

	private String apiKey;
	private String serviceIf;
	private Set<String> filterSites = new HashSet<String>();
	private boolean menuDebug;
	private boolean mapDebug;

	public static AppCommon getInstance() {
		return instance;
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		instance = this;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		loadSettings();
	}

	/** Reads the stored settings into memory. */
	public synchronized void loadSettings() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		apiKey = sp.getString("preference_key_api_key", null);
		serviceIf = sp.getString("preference_key_service_if", null);
		filterSites = new HashSet<String>(sp.getStringSet("preference_key_filter_sites",
				new HashSet<String>()));
		menuDebug = sp.getBoolean("preference_key_menu_debug", false);
		mapDebug = sp.getBoolean("preference_key_map_debug", false);
	}

	public synchronized String getApiKey() {
		return apiKey != null ? apiKey : DEFAULT_API_KEY;
	}

	public synchronized String getServiceIf() {
		return serviceIf != null ? serviceIf : DEFAULT_SERVICE_IF;
	}

	public synchronized boolean hasCustomApiKey() {
		return apiKey != null;
	}

	/**
	 * Saves the API key, interface id and site filter.
	 * @param filterSites allowed site labels, or null for no filter
	 */
	public synchronized void saveApiKey(String apiKey, String interfaceId, Set<String> filterSites) {
		this.apiKey = apiKey;
		this.serviceIf = interfaceId;
		this.filterSites = filterSites != null ? new HashSet<String>(filterSites) : new HashSet<String>();
		PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putString("preference_key_api_key", apiKey)
				.putString("preference_key_service_if", interfaceId)
				.putStringSet("preference_key_filter_sites", this.filterSites)
				.commit();
	}

	/** The allowed site labels; empty when no filter is set. */
	public synchronized Set<String> getFilterSites() {
		return new HashSet<String>(filterSites);
	}

	public synchronized boolean isMenuDebug() {
		return menuDebug;
	}

	public synchronized void setDebugMenuEnabled(boolean enabled) {
		menuDebug = enabled;
		PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putBoolean("preference_key_menu_debug", enabled).commit();
	}

	public synchronized boolean isMapDebug() {
		return mapDebug;
	}

	public synchronized void setMapDebug(boolean enabled) {
		mapDebug = enabled;
		PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putBoolean("preference_key_map_debug", enabled).commit();
	}

	public boolean isUCodeMappingEnabled() {
		return !ucodeMap.isEmpty();
	}

	/**
	 * Maps a ucode through ucodeMap.
	 * @return the mapped ucode; the given one (also null) when it has no valid mapping
	 */
	public UCode mapUCode(UCode ucode) {
		if (ucode == null) {
			return null;
		}
		String mapped = ucodeMap.get(ucode.toString());
		if (mapped == null) {
			return ucode;
		}
		try {
			return new UCode(mapped);
		} catch (UCodeException e) {
			Log.w(TAG, "invalid ucode mapping: " + mapped);
			return ucode;
		}
	}

	/** Records an analytics event in the log. */
	public void logEvent(String category, String action, String label) {
		Log.i(TAG, "event " + category + "/" + action + "/" + label);
	}

	public void onPageStart(Activity activity, String pageName) {
		logEvent("Page", "start", pageName);
	}

	public void onPageResume(Activity activity, String pageName) {
		logEvent("Page", "resume", pageName);
	}

	public void onPagePause(Activity activity, String pageName) {
		logEvent("Page", "pause", pageName);
	}

	public void onPageStop(Activity activity, String pageName) {
		logEvent("Page", "stop", pageName);
	}
}
