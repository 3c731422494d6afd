/*
 * Builds request URIs for the content API, plus fixed URLs for remote resource files. The static
 * block builds the resource URLs from ApiUris.dataBaseUrl, and some of them keep %s placeholders
 * for String.format. The nested classes group builders by resource. Each one goes through
 * buildUri, which starts from a site's API base, appends path segments and adds lang. Builders
 * that take a SiteInfo use that site. The others use buildApiUri, which reads SiteManager's
 * current site each time it is called.
 */
package com.torrira.ucdroid.network;

import android.net.Uri;

import com.torrira.ucdroid.api.ApiUris;
import com.torrira.ucdroid.api.DateFormats;
import com.torrira.ucdroid.model.SiteInfo;
import com.torrira.ucdroid.ucapp.controller.SiteManager;

import java.util.List;

public final class ApiUrls {

	public static final String COMMON_CONFIG_URL;
	public static final String ANDROID_CONFIG_URL;
	public static final String BASE_API_KEY_URL;
	public static final String OFFLINE_CONTENTS_URL;
	public static final String SERVICES_OVERRIDES_URL;
	public static final String EXTRA_MENU_URL;
	public static final String MIN_VERSION_URL;
	/**
	 * The manager is captured once at class load, but its current site is read on every
	 * buildApiUri call.
	 */
	private final static SiteManager appController;

	static {
		final String baseUrl = ApiUris.dataBaseUrl;

		COMMON_CONFIG_URL = baseUrl + "/app_resource/common_remote_config.json";
		ANDROID_CONFIG_URL = baseUrl
				+ "/app_resource/android_remote_config.json";
		BASE_API_KEY_URL = baseUrl + "/app_resource/BaseApiK.enc";
		OFFLINE_CONTENTS_URL = baseUrl
				+ "/app_resource/offlineContents_%s_%s.json";
		SERVICES_OVERRIDES_URL = baseUrl
				+ "/app_resource/android_services_overrides.json";
		EXTRA_MENU_URL = baseUrl + "/app_resource/android_extra_menu/%s.json";
		MIN_VERSION_URL = baseUrl + "/app_resource/android_min_version.txt";

		appController = SiteManager.getInstance();
	}

	public final static class Attributes {

		public static Uri getAttributesUri(SiteInfo session) {
			Uri.Builder builder = buildUri(session, "attributes");
			return builder.build();
		}

	}

	public final static class Bookmarks {

		/**
		 * Gives the path users/{userId}/bookmarks/{contentId}, for example users/u1/bookmarks/42.
		 */
		public static Uri getBookmarkUri(String userId, int contentId) {
			Uri.Builder builder = buildApiUri("users", userId, "bookmarks",
					String.valueOf(contentId));
			return builder.build();
		}

		public static Uri getBookmarksUri(String userId) {
			Uri.Builder builder = buildApiUri("users", userId, "bookmarks");
			return builder.build();
		}

		/**
		 * Builds the same URI as getBookmarksUri.
		 */
		public static Uri getBookmarkListUri(String userId) {
			Uri.Builder builder = buildApiUri("users", userId, "bookmarks");
			return builder.build();
		}

	}

	public final static class Categories {

		public static Uri getCategoriesUri(SiteInfo session) {
			Uri.Builder builder = buildUri(session, "categories");
			return builder.build();
		}
	}

	public final static class ContentClasses {

		public static Uri getContentClassesUri(SiteInfo session) {
			Uri.Builder builder = buildUri(session, "content_classes");
			return builder.build();
		}
	}
	
	public final static class Contents {

		public static Uri getContentUri(String contentId) {
			Uri.Builder builder = buildApiUri("contents", contentId);
			return builder.build();
		}

		public static Uri getAllContentsUri() {
			Uri.Builder builder = buildApiUri("contents");
			return builder.build();
		}
		
		public static Uri getContentsUri(SiteInfo session,
				String contentClass, long updatedSince, long updatedUntil,
				int offset, int limit) {
			Uri.Builder builder = buildUri(session, "contents");

			builder.appendQueryParameter("class", contentClass);
			builder.appendQueryParameter(
					"status",
					(updatedSince == 0) ? "public" : "public,private,deleted");
			builder.appendQueryParameter("updated_since",
					DateFormats.formatIsoDate(updatedSince));
			builder.appendQueryParameter("updated_until",
					DateFormats.formatIsoDate(updatedUntil));
			builder.appendQueryParameter("offset", String.valueOf(offset));
			builder.appendQueryParameter("limit", String.valueOf(limit));
			builder.appendQueryParameter("order", "created_at");
			return builder.build();
		}

		public static Uri getContentPathUri(String fullPath) {
			// appendPath encodes the whole string as one segment, so any slashes in fullPath
			// become %2F rather than extra path levels.
			Uri.Builder builder = buildApiUri("contents", fullPath);
			return builder.build();
		}
	}

	public final static class Devices {

		public static Uri getDeviceUri(SiteInfo session, String deviceId) {
			Uri.Builder builder = buildUri(session, "devices", deviceId);
			return builder.build();
		}

		public static Uri getDevicesUri(SiteInfo session) {
			Uri.Builder builder = buildUri(session, "devices");
			return builder.build();
		}

		/**
		 * Builds the same URI as getDeviceUri.
		 */
		public static Uri getDeviceItemUri(SiteInfo session, String deviceId) {
			Uri.Builder builder = buildUri(session, "devices", deviceId);
			return builder.build();
		}

	}

	public final static class Headlines {

		public static Uri getHeadlinesUri(SiteInfo session,
				long updatedSince, long updatedUntil, int offset, int limit) {
			Uri.Builder builder = buildUri(session, "headlines");

			// Uses the same status rule and paging parameters as Contents.getContentsUri, but has
			// no class filter.
			builder.appendQueryParameter(
					"status",
					(updatedSince == 0) ? "public" : "public,private,deleted");
			builder.appendQueryParameter("updated_since",
					DateFormats.formatIsoDate(updatedSince));
			builder.appendQueryParameter("updated_until",
					DateFormats.formatIsoDate(updatedUntil));
			builder.appendQueryParameter("offset", String.valueOf(offset));
			builder.appendQueryParameter("limit", String.valueOf(limit));
			builder.appendQueryParameter("order", "created_at");

			return builder.build();
		}
	}

	public final static class Maps {

		public static Uri getMapsUri() {
			Uri.Builder builder = buildApiUri("maps");
			return builder.build();
		}
	}

	public final static class Menus {

		public static Uri getMenusUri(SiteInfo session) {
			Uri.Builder builder = buildUri(session, "menus");
			builder.appendQueryParameter("platform", "Android");
			return builder.build();
		}
	}

	public final static class NotificationLabels {

		public static Uri getNotificationLabelsUri(SiteInfo session) {
			Uri.Builder builder = buildUri(session, "notification_labels");
			return builder.build();
		}
	}

	public final static class SelfUser {

		public static Uri getSelfUserUri() {
			Uri.Builder builder = buildApiUri("users", "self");
			return builder.build();
		}
	}

	public final static class SelfLabels {

		public static Uri getSelfLabelsUri() {
			Uri.Builder builder = buildApiUri("users", "self", "labels");
			return builder.build();
		}
	}

	public final static class Spots {

		public static Uri getSpotUri(SiteInfo session, String spotId) {
			Uri.Builder builder = buildUri(session, "spots", spotId);
			return builder.build();
		}

		public static Uri searchSpotsUri(String keyword,
				List<Integer> categories, List<Integer> attributes,
				double latitude, double longitude, int radius, int skipSize,
				int fetchSize) {
			Uri.Builder builder = buildApiUri("spots");

			// The keyword is left out when it is null or empty.
			if (keyword != null && keyword.length() > 0) {
				builder.appendQueryParameter("keyword", keyword);
			}

			if (categories != null) {
				for (Integer i : categories) {
					// Each id adds its own repeated parameter, for example category=3&category=7.
					builder.appendQueryParameter("category", String.valueOf(i.intValue()));
				}
			}

			if (attributes != null) {
				for (Integer i : attributes) {
					builder.appendQueryParameter("attribute", String.valueOf(i.intValue()));
				}
			}

			// Width and height are both twice the radius, so a radius of 500 sends width=1000 and
			// height=1000; a radius of zero or less sends neither.
			if (radius > 0) {
				String size = String.valueOf(radius * 2);
				builder.appendQueryParameter("width", size);
				builder.appendQueryParameter("height", size);
			}

			// x carries the longitude and y the latitude.
			builder.appendQueryParameter("x", String.valueOf(longitude));
			builder.appendQueryParameter("y", String.valueOf(latitude));
			// skipSize and fetchSize map to offset and limit.
			builder.appendQueryParameter("offset", String.valueOf(skipSize));
			builder.appendQueryParameter("limit", String.valueOf(fetchSize));
			builder.appendQueryParameter("sort", "distance");

			return builder.build();
		}

		public static Uri getSpotsUri(String spotId) {
			Uri.Builder builder = buildApiUri("spots", spotId);
			return builder.build();
		}

	}

	public final static class SpotContents {

		public static Uri getSpotContentsUri(String spotId,
				String contentClass, int offset, int limit) {
			Uri.Builder builder = buildApiUri("spots", spotId, "contents");

			builder.appendQueryParameter("class", contentClass);
			builder.appendQueryParameter("offset", String.valueOf(offset));
			builder.appendQueryParameter("limit", String.valueOf(limit));
			builder.appendQueryParameter("order", "created_at");

			return builder.build();
		}

	}

	public final static class UserContents {

		public static Uri getUserContentsUri(String userId,
				String contentClass, int offset, int limit) {
			Uri.Builder builder = buildApiUri("users", userId, "contents");

			builder.appendQueryParameter("class", contentClass);
			// User contents always ask for public and private items, with no deleted items and no
			// update window.
			builder.appendQueryParameter("status", "public,private");
			builder.appendQueryParameter("offset", String.valueOf(offset));
			builder.appendQueryParameter("limit", String.valueOf(limit));
			builder.appendQueryParameter("order", "created_at");

			return builder.build();
		}

	}

	/**
	 * The session is dereferenced directly, so it must not be null. Path segments are appended in
	 * argument order, and lang is added before any query parameters the caller appends afterwards.
	 */
	private static Uri.Builder buildUri(SiteInfo session, String... path) {
		Uri baseUri = session.buildApiUri();
		Uri.Builder builder = baseUri.buildUpon();

		for (String p : path) {
			builder.appendPath(p);
		}

		builder.appendQueryParameter("lang", session.getLang());
		return builder;
	}

	private static Uri.Builder buildApiUri(String... path) {
		// Uses whichever site is current at call time.
		return buildUri(appController.getCurrentSite(), path);
	}

}
