package com.torrira.ucdroid.api;

import android.net.Uri;

/**
 * APIのURIを作成するクラスです。
 */
public final class ApiUris {
	public static final String apiBaseUrl = "https://base.tagservice.example/api/v1"; //$NON-NLS-1$
	public static final String dataBaseUrl = "https://data.tagservice.example"; //$NON-NLS-1$
	public static final String placeUrlFormat = "https://%s.tagservice.example/%s/place/%s"; //$NON-NLS-1$

	/**
	 * ベースURLにパスを追加するUriBuilderを返します。
	 * 
	 * @param path パスのリスト
	 * @return UriBuilder
	 */
	static Uri.Builder appendApiPath(String... path) {
		// Each call parses the base URL again, so every caller gets its own builder and can add
		// query parameters without affecting other URIs.
		final Uri.Builder builder = Uri.parse(apiBaseUrl).buildUpon();
		for (String p : path) {
			// appendPath encodes each segment, so a value containing '/' stays one path segment
			// instead of adding levels.
			builder.appendPath(p);
		}
		return builder;
	}

	/**
	 * データのベースURLにパスを追加するUriBuilderを返します。
	 * 
	 * @param path パスのリスト
	 * @return UriBuilder
	 */
	static Uri.Builder appendDataPath(String... path) {
		final Uri.Builder builder = Uri.parse(dataBaseUrl).buildUpon();
		for (String p : path) {
			builder.appendPath(p);
		}
		return builder;
	}

	/**
	 * 特定のタグのURIを作成します。
	 * @param identifier 識別子 (UC)
	 * @param authHash 認証ハッシュ
	 * @return URI
	 */
	public static Uri tagUri(String identifier, String authHash) {
		// The identifier becomes a single encoded path segment after "tags".
		final Uri.Builder builder = ApiUris.appendApiPath("tags", identifier); //$NON-NLS-1$
		// The key travels in the query string, so it is part of the full URI string passed to the
		// HTTP client.
		builder.appendQueryParameter("apikey", authHash); //$NON-NLS-1$
		builder.appendQueryParameter("properties", "http://terms.tagservice.example/2014/tag/BLE.param"); //$NON-NLS-1$ //$NON-NLS-2$
		return builder.build();
	}

	public static Uri bleDeviceListUri() {
		final Uri.Builder builder = ApiUris.appendDataPath("ble", "android_device_list.txt"); //$NON-NLS-1$ //$NON-NLS-2$
		return builder.build();
	}
}
