/*
 * Defines the content uris and row mappings for the five provider tables. Each nested class pairs
 * a base CONTENT_URI with builders that add path segments such as /site/<site> or /ucode/<ucode>.
 * Each also has a toContentValues method that turns a model object into the column set created by
 * the schema. Some free-text and JSON fields are quoted with escapeString before they are stored.
 * HistoryTable can also copy a cursor row back into ContentValues.
 */
package com.torrira.ucdroid.ucapp.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.BaseColumns;

import com.torrira.ucdroid.api.CursorReader;
import com.torrira.ucdroid.model.Article;
import com.torrira.ucdroid.model.ContentItem;
import com.torrira.ucdroid.model.Place;
import com.torrira.ucdroid.model.SiteInfo;
import com.torrira.ucdroid.feedback.UrlUtils;

public class ProviderContract {

	// quotes the value as an SQL string literal before it is stored
	private static String escapeString(String string) {
		if (string != null) {
			return DatabaseUtils.sqlEscapeString(string);
		} else {
			return null;
		}
	}

	/**
	 * Paths built here have the form content/site/<site>, content/site/<site>/<kind> or
	 * content/ucode/<ucode>.
	 */
	public static final class ContentTable implements BaseColumns {
		public static final Uri CONTENT_URI = Uri
				.parse("content://com.torrira.ucdroid.ucapp.provider/content");

		/**
		 * search by site
		 */
		public static Uri bySite(String site) {
			// appendPath encodes the segment, so a site containing a slash still stays a single
			// path segment.
			return CONTENT_URI.buildUpon().appendPath("site").appendPath(site)
					.build();
		}

		/**
		 * search by site and kind
		 */
		public static Uri bySiteAndKind(String site, String kind) {
			// A null kind drops the kind segment, giving the same uri as bySite.
			if (kind == null) {
				return bySite(site);
			} else {
				return CONTENT_URI.buildUpon().appendPath("site")
						.appendPath(site).appendPath(kind).build();
			}
		}

		/**
		 * search with queries
		 * 
		 * @param queries
		 *            "key1=val1" "key2=val2" ...
		 */
		public static Uri bySiteWithQuery(String site, String kind,
				String... queries) {
			// The same paths as bySiteAndKind, with each "key=val" string added as an encoded
			// query parameter.
			Uri.Builder builder = CONTENT_URI.buildUpon().appendPath("site")
					.appendPath(site);
			if (kind != null) {
				builder.appendPath(kind);
			}
			for (String query : queries) {
				// Example: "limit=10" adds ?limit=10 to the uri. For "a=b=c" only "b" becomes the
				// value, and a string without "=" throws ArrayIndexOutOfBoundsException.
				String[] pair = query.split("=");
				builder.appendQueryParameter(pair[0], pair[1]);
			}
			return builder.build();
		}

		/**
		 * search by ucode
		 */
		public static Uri byUcode(String ucode) {
			return CONTENT_URI.buildUpon().appendPath("ucode").appendPath(ucode)
					.build();
		}

		/**
		 * Maps an Article to one content row keyed by its ucode. Only the title and summary are
		 * quoted; the urls, kind and author are stored as given.
		 */
		public static ContentValues toContentValues(String site, Article article) {
			ContentValues values = new ContentValues();
			values.put("site", site);
			values.put("ucode", article.getUcodeKey());
			values.put("status", article.getStatus());
			values.put("title", escapeString(article.getTitle()));
			values.put("content_url", article.getUrl());
			values.put("thumbnail_url", article.getThumbnail());
			values.put("summary", escapeString(article.getSummary()));
			values.put("updated_at", article.getUpdatedAt());
			values.put("kind", article.getKind());
			values.put("created_at", article.getCreatedAt());
			// The article's spot ucodes are flattened into a single TEXT value by the article
			// itself.
			values.put("spot_ucodes", article.joinSpotUcodes());
			values.put("author_nickname", article.getAuthorNickname());
			values.put("review_rate", article.getReviewRate());
			return values;
		}
	}

	public static final class SpotTable implements BaseColumns {
		public static final Uri CONTENT_URI = Uri
				.parse("content://com.torrira.ucdroid.ucapp.provider/spot");

		/**
		 * search by ucode
		 */
		public static Uri byUcode(String ucode) {
			return CONTENT_URI.buildUpon().appendPath("ucode").appendPath(ucode)
					.build();
		}

		/**
		 * Maps a Place to one spot row. The counts, categories and attributes are each stored as
		 * text produced by the place itself.
		 */
		public static ContentValues toContentValues(String site, Place place) {
			ContentValues values = new ContentValues();
			values.put("site", site);
			values.put("ucode", place.getUcodeKey());
			values.put("status", place.getStatus());
			values.put("title", escapeString(place.getTitle()));
			values.put("content_url", place.getUrl());
			values.put("thumbnail_url", place.getThumbnail());
			values.put("summary", escapeString(place.getSummary()));
			values.put("updated_at", place.getUpdatedAt());
			values.put("parent_ucode", place.getParentUcode());
			values.put("num_contents", place.getCountsString());
			values.put("lat", place.getLatitude());
			values.put("lon", place.getLongitude());
			values.put("floor", place.getFloor());
			values.put("area", place.getArea());
			values.put("categories", place.getCategoriesString());
			values.put("attributes", place.getAttributesString());
			return values;
		}
	}

	/**
	 * Same uri layout as HistoryTable; the two tables differ only in the unread column.
	 */
	public final static class BookmarkTable implements BaseColumns {
		public static final Uri CONTENT_URI = Uri
				.parse("content://com.torrira.ucdroid.ucapp.provider/bookmark");

		/**
		 * search my bookmarks by site
		 */
		public static Uri bySite(String site) {
			return CONTENT_URI.buildUpon().appendPath("site").appendPath(site)
					.build();
		}

		/**
		 * search by ucode
		 */
		public static Uri byUcode(String ucode) {
			return CONTENT_URI.buildUpon().appendPath("ucode").appendPath(ucode)
					.build();
		}

		public static ContentValues toContentValues(String site,
				ContentItem item) {
			ContentValues values = new ContentValues();
			values.put("site", site);
			values.put("ucode", item.getUcodeKey());
			// The type column takes the entity kind derived from the item by UrlUtils.
			values.put("type", UrlUtils.getEntityKind(item));
			values.put("bookmark_id", item.getBookmarkId());
			values.put("registered_at", item.getRegisteredAt());
			return values;
		}
	}

	public final static class HistoryTable implements BaseColumns {
		public static final Uri CONTENT_URI = Uri
				.parse("content://com.torrira.ucdroid.ucapp.provider/history");

		/**
		 * search history by site
		 */
		public static Uri bySite(String site) {
			return CONTENT_URI.buildUpon().appendPath("site").appendPath(site)
					.build();
		}

		/**
		 * search by ucode
		 */
		public static Uri byUcode(String ucode) {
			return CONTENT_URI.buildUpon().appendPath("ucode").appendPath(ucode)
					.build();
		}

		/**
		 * Builds the same columns as a bookmark row and leaves unread unset, so a plain insert
		 * stores NULL there unless the caller adds the value.
		 */
		public static ContentValues toContentValues(String site,
				ContentItem item) {
			ContentValues values = new ContentValues();
			values.put("site", site);
			values.put("ucode", item.getUcodeKey());
			values.put("type", UrlUtils.getEntityKind(item));
			values.put("bookmark_id", item.getBookmarkId());
			values.put("registered_at", item.getRegisteredAt());
			return values;
		}

		/**
		 * Reads the row the cursor is currently on, so the caller must position it first. Unlike
		 * toContentValues, it also copies unread.
		 */
		public static ContentValues fromCursor(Cursor c) {
			ContentValues values = new ContentValues();
			values.put("site", CursorReader.getString(c, "site"));
			values.put("ucode", CursorReader.getString(c, "ucode"));
			values.put("type", CursorReader.getString(c, "type"));
			values.put("bookmark_id", CursorReader.getInt(c, "bookmark_id"));
			values.put("registered_at", CursorReader.getLong(c, "registered_at"));
			values.put("unread", CursorReader.getInt(c, "unread"));
			return values;
		}
	}

	public static final class SiteTable implements BaseColumns {
		public static final Uri CONTENT_URI = Uri
				.parse("content://com.torrira.ucdroid.ucapp.provider/site");

		/**
		 * get site information
		 */
		public static Uri forSite(String site) {
			// Unlike the other tables, there is no "site" segment: the label follows the base path
			// directly.
			return CONTENT_URI.buildUpon().appendPath(site).build();
		}

		public static ContentValues toContentValues(SiteInfo site) {
			ContentValues values = new ContentValues();
			values.put("site", site.getSiteLabel());
			// The three JSON objects are turned into strings and then quoted, while the tokens and
			// user fields are stored unquoted.
			values.put("service", escapeString(site.getSourceJson().toString()));
			values.put("content_classes",
					escapeString(site.getCategoriesJson().toString()));
			values.put("menus", escapeString(site.getAreasJson().toString()));
			values.put("device_id", site.getPushNotificationToken());
			values.put("oauth_token", site.getAccessToken());
			values.put("user_nickname", site.getNickName());
			values.put("user_email", site.getMail());
			values.put("user_ucode", site.getUcodeLowerCase());
			return values;
		}

	}

}
