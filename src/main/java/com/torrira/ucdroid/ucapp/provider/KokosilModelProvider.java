/*
 * Serves the app's SQLite tables (content, spot, bookmark, history, site) through content URIs,
 * and turns some update calls into background network syncs instead of writes. Each public method
 * runs the URI through one shared UriMatcher and picks the table, WHERE clause and notification
 * target by match code, throwing IllegalArgumentException for anything unmatched. onCreate must
 * run first because it builds the DatabaseHelper, the ContentResolver and the SyncThread that the
 * other methods use. Keys such as ucode or site come from path segments, and writes use replace,
 * so a row with a conflicting key is overwritten.
 */
package com.torrira.ucdroid.ucapp.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

public class KokosilModelProvider extends ContentProvider {
	private static final String[] uriNames = new String[] {
		"",
		"CONTENT_UCODE",
		"CONTENT_SITE_KIND",
		"CONTENT_SITE",
		"SPOT_UCODE",
		"SPOT_SITE",
		"BOOKMARKS_UCODE",
		"BOOKMARKS_SITE",
		"HISTORY_UCODE",
		"HISTORY_SITE",
		"SITE",
		"SITE_ALL"
	};
	/**
	 * Match codes returned by uriMatcher; uriNames lists the same names at these indexes.
	 */
	private static final int CONTENT_UCODE    =  1;
	private static final int CONTENT_SITE_KIND = 2;
	private static final int CONTENT_SITE      = 3;
	private static final int SPOT_UCODE        = 4;
	private static final int SPOT_SITE         = 5;
	private static final int BOOKMARKS_UCODE   = 6;
	private static final int BOOKMARKS_SITE    = 7;
	private static final int HISTORY_UCODE     = 8;
	private static final int HISTORY_SITE      = 9;
	private static final int SITE              = 10;
	private static final int SITE_ALL          = 11;


	/**
	 * Patterns are matched segment by segment, so content/site/news/photo yields CONTENT_SITE_KIND
	 * while content/site/news yields CONTENT_SITE.
	 */
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		uriMatcher.addURI("com.torrira.ucdroid.ucapp.provider", "content/ucode/*", CONTENT_UCODE);
		uriMatcher.addURI("com.torrira.ucdroid.ucapp.provider", "content/site/*/*", CONTENT_SITE_KIND);
		uriMatcher.addURI("com.torrira.ucdroid.ucapp.provider", "content/site/*", CONTENT_SITE);
		uriMatcher.addURI("com.torrira.ucdroid.ucapp.provider", "spot/ucode/*", SPOT_UCODE);
		uriMatcher.addURI("com.torrira.ucdroid.ucapp.provider", "spot/site/*", SPOT_SITE);
		uriMatcher.addURI("com.torrira.ucdroid.ucapp.provider", "bookmark/ucode/*", BOOKMARKS_UCODE);
		uriMatcher.addURI("com.torrira.ucdroid.ucapp.provider", "bookmark/site/*", BOOKMARKS_SITE);
		uriMatcher.addURI("com.torrira.ucdroid.ucapp.provider", "history/ucode/*", HISTORY_UCODE);
		uriMatcher.addURI("com.torrira.ucdroid.ucapp.provider", "history/site/*", HISTORY_SITE);
		uriMatcher.addURI("com.torrira.ucdroid.ucapp.provider", "site/*", SITE);
		uriMatcher.addURI("com.torrira.ucdroid.ucapp.provider", "site", SITE_ALL);
  }

	/**
	 * Created in onCreate and handed to the SyncThread, so the provider and the thread read and
	 * write the same database.
	 */
	private DatabaseHelper dbHelper;
	private ContentResolver resolver = null;

	/**
	 * Single background worker started in onCreate; update passes it work through SyncRequest.
	 */
	private SyncThread syncThread = null;

	/**
	 * Deletes one bookmark or history row by ucode, or a whole site together with its rows in the
	 * other four tables. The count returned for SITE comes only from the site table. Observers of
	 * the per-site bookmark or history list are notified only when rows were actually removed.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
	  SQLiteDatabase db = dbHelper.getWritableDatabase();
	    int count;

	    Uri dest = null;
	    switch (uriMatcher.match(uri)) {
	     	case BOOKMARKS_UCODE:
	     		// Segment 2 is the ucode: bookmark/ucode/X has segments bookmark, ucode, X.
	     		String ucode = uri.getPathSegments().get(2);
	     		String site = ProviderQueries.findBookmarkSite(db, ucode);
	     		// With no stored site there is no row to delete, so it returns 0 and sends no
	     		// notification.
	     		if (site == null) {
	     			count = 0;
	     			break;
	     		}

	     		dest = ProviderContract.BookmarkTable.bySite(site);
	     		count = db.delete("bookmark",
	     			"ucode=" + DatabaseUtils.sqlEscapeString(ucode),
	     			null);
		  	break;
	     	case HISTORY_UCODE:
	     		ucode = uri.getPathSegments().get(2);
	     		site = ProviderQueries.findHistorySite(db, ucode);
	     		if (site == null) {
	     			 count = 0;
	     			 break;
		     	}

	     		dest = ProviderContract.HistoryTable.bySite(site);
	     		count = db.delete("history",
	     			"ucode=" + DatabaseUtils.sqlEscapeString(ucode),
	     			null);
	     		break;
	     	case SITE:
	     		// For site/X the label is segment 1.
	     		site = uri.getPathSegments().get(1);
	    		// Child tables are cleared before the site row; dest stays null on this path, so
	    		// no change notification is sent.
	    		db.delete("content",
	    			"site=" + DatabaseUtils.sqlEscapeString(site),
	    			null);
	    		db.delete("spot",
	    			"site=" + DatabaseUtils.sqlEscapeString(site),
	    			null);
	     		db.delete("bookmark",
	     			"site=" + DatabaseUtils.sqlEscapeString(site),
	     			null);
	    		db.delete("history",
	    			"site=" + DatabaseUtils.sqlEscapeString(site),
	    			null);
	    		count = db.delete("site",
	    			"site=" + DatabaseUtils.sqlEscapeString(site),
	    			null);
	     		break;
	    	default:
	    		throw new IllegalArgumentException("Unknown URL " + uri);
	    }

	    // A zero count or a missing list URI means observers are not disturbed.
	    if (count > 0 && dest != null) {
	    	resolver.notifyChange(dest, null);
	    }
	    return count;
	}

	/**
	 * Single-row URIs, keyed by ucode or site/X, get an item MIME type and list URIs a dir type;
	 * any other match throws.
	 */
	@Override
	public String getType(Uri uri) {
	   switch (uriMatcher.match(uri)) {
	   	case CONTENT_UCODE:
	   		return "vnd.android.cursor.item/vnd.kokosil.content";
	    	case CONTENT_SITE:
	    	case CONTENT_SITE_KIND:
                    return "vnd.android.cursor.dir/vnd.kokosil.content";
	     	case SPOT_UCODE:
	     		return "vnd.android.cursor.item/vnd.kokosil.spot";
	        case SPOT_SITE:
                    return "vnd.android.cursor.dir/vnd.kokosil.spot";
                case BOOKMARKS_UCODE:
                    return "vnd.android.cursor.item/vnd.kokosil.bookmark";
                case BOOKMARKS_SITE:
                    return "vnd.android.cursor.dir/vnd.kokosil.bookmark";
                case HISTORY_UCODE:
                    return "vnd.android.cursor.item/vnd.kokosil.history";
                case HISTORY_SITE:
                    return "vnd.android.cursor.dir/vnd.kokosil.history";
                case SITE:
                    return "vnd.android.cursor.item/vnd.kokosil.site";
                case SITE_ALL:
                    return "vnd.android.cursor.dir/vnd.kokosil.site";
	        default:
                    throw new IllegalArgumentException("Unknown URL " + uri);
	   }
	}

	/**
	 * Only bookmark and history rows can be inserted, both through a ucode URI, and the values
	 * must carry "site", which selects the per-site list URI to notify.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
	   SQLiteDatabase db = dbHelper.getWritableDatabase();
	   String table = "";
	   Uri dest = null;

	   switch (uriMatcher.match(uri)) {
		case BOOKMARKS_UCODE:
			dest = ProviderContract.BookmarkTable.bySite(values.getAsString("site"));
			table = "bookmark";
		   	break;
		case HISTORY_UCODE:
			dest = ProviderContract.HistoryTable.bySite(values.getAsString("site"));
			// New history entries always start unread; update on the same history ucode later sets
			// this to 0.
			values.put("unread", 1);
			table = "history";
			break;
		default:
			throw new IllegalArgumentException("Unknown URL " + uri);
	   }

        // replace inserts or overwrites a row with the same key; a negative id means SQLite
        // reported failure, which becomes an SQLException.
        long rowID = db.replace(table, "NULL", values);
        if (rowID < 0) {
           throw new SQLException("Failed to insert row into " + uri);
        }

        if (dest != null) {
        	resolver.notifyChange(dest, null);
        }
        // The result is the request URI with the row id appended, e.g. row 12 gives
        // .../bookmark/ucode/X/12.
        return ContentUris.withAppendedId(uri, rowID);
	  }

	/**
	 * The thread needs dbHelper, so the helper is created before it, and it is started before any
	 * update can queue work for it.
	 */
	@Override
	public boolean onCreate() {
	   Context context = getContext();
	   dbHelper = new DatabaseHelper(context);
	   resolver = context.getContentResolver();
	   syncThread = new SyncThread(dbHelper);
	   syncThread.start();
	   return true;
    }

	/**
	 * The SELECT is built from the URI alone: the caller's projection, selection and selection
	 * args are not applied. Path and query values are quoted with sqlEscapeString before being
	 * added to the WHERE text.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
	   SQLiteDatabase db = dbHelper.getReadableDatabase();

	   SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
	   String limit = null;
	   // The caller's sort order is ignored; each URI decides its own.
	   sortOrder = null;
	   switch (uriMatcher.match(uri)) {
	        case CONTENT_UCODE:
		    String ucode = uri.getPathSegments().get(2);
		    qb.setTables("content");
		    qb.appendWhere("ucode=" + DatabaseUtils.sqlEscapeString(ucode));
		    break;

		case CONTENT_SITE_KIND: {
			String site = uri.getPathSegments().get(2);
			String kind = uri.getPathSegments().get(3);
			String status = uri.getQueryParameter("status");

			qb.setTables("content");
			// Successive appendWhere calls concatenate, giving site='x' AND kind='y'.
			qb.appendWhere("site=" + DatabaseUtils.sqlEscapeString(site) + " AND ");
			qb.appendWhere("kind=" + DatabaseUtils.sqlEscapeString(kind));

			if (status != null) {
				qb.appendWhere(" AND ");
				qb.appendWhere("status=" + DatabaseUtils.sqlEscapeString(status));
			}

			sortOrder = "created_at DESC";
			break;
		}

		case CONTENT_SITE: {
			String site = uri.getPathSegments().get(2);
			String status = uri.getQueryParameter("status");

			qb.setTables("content");
			qb.appendWhere("site=" + DatabaseUtils.sqlEscapeString(site));

			if (status != null) {
				qb.appendWhere(" AND ");
				qb.appendWhere("status=" + DatabaseUtils.sqlEscapeString(status));
			}

			// A labels value such as "a,b" adds AND (kind='a' OR kind='b'); the loop breaks once i
			// reaches the length, so OR appears only between terms.
			String labelParts = uri.getQueryParameter("labels");
			if (labelParts != null) {
	        		String[] kinds=labelParts.split(",");
	        		qb.appendWhere(" AND (");
	        		for (int i = 0, l = kinds.length; i < l; ) {
	        			qb.appendWhere("kind=" + DatabaseUtils.sqlEscapeString(kinds[i]));

	        			if (++i >= l) {
	        				break;
	        			}
	        			qb.appendWhere(" OR ");
	        		}
	        		qb.appendWhere(")");
	        	}

			sortOrder = "created_at DESC";
			// The site list is capped at the newest 100 rows.
			limit = "100";
			break;
	        }

		case SPOT_UCODE: {
			ucode = uri.getPathSegments().get(2);
			qb.setTables("spot");
			qb.appendWhere("ucode=" + DatabaseUtils.sqlEscapeString(ucode));
			break;
      		}

		case BOOKMARKS_UCODE: {
			ucode = uri.getPathSegments().get(2);
			qb.setTables("bookmark");
			qb.appendWhere("ucode=" + DatabaseUtils.sqlEscapeString(ucode));
			break;
      		}

		case BOOKMARKS_SITE: {
			String site = uri.getPathSegments().get(2);
			qb.setTables("bookmark");
			qb.appendWhere("site=" + DatabaseUtils.sqlEscapeString(site));
			sortOrder = "registered_at DESC";
			break;
      		}


        case HISTORY_SITE: {
			String site = uri.getPathSegments().get(2);

			qb.setTables("history");
			qb.appendWhere("site=" + DatabaseUtils.sqlEscapeString(site));
			sortOrder = "registered_at DESC";
      		}
      		break;

		case SITE_ALL: {
	        	qb.setTables("site");
			break;
	        }

	default:
	    throw new IllegalArgumentException("Unknown URL " + uri);
	    }

	   // Null columns and selection return every column, filtered only by the appended WHERE text.
	   Cursor c = qb.query(db, null, null, null, null, null, sortOrder, limit);

	   // Only the sorted list URIs (site and kind content, site content, site bookmarks, site
	   // history) register the cursor for change notification on the request URI.
	   if (sortOrder != null) {
	      c.setNotificationUri(resolver, uri);
	   }
	   return c;
}

	/**
	 * Content list URIs and the site bookmark URI start a network fetch and return 0 at once, and
	 * the SyncThread writes the results later. The remaining matches replace one row and return 1,
	 * or return 0 when there is nothing to write.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		long rowID;

	    String ucode;
	    String site;
	    Uri dest = null;
		String table = null;
	    	switch (uriMatcher.match(uri)) {
	        case CONTENT_UCODE:
	    	    table = "content";
			break;

		case CONTENT_SITE_KIND: {
			site = uri.getPathSegments().get(2);
			String kind = uri.getPathSegments().get(3);
			String push = uri.getQueryParameter("push");
			String older =uri.getQueryParameter("older");

			long before, since;
			// With older=1, before is read from getLatestContentUpdate with its flag true and
			// since is 0. Otherwise the window runs from the stored time plus 1000 up to now; a
			// stored 5000 gives since 6000.
			if (older != null && older.equals("1")) {
				before = ProviderQueries.getLatestContentUpdate(db, site, kind, true);
				since  = 0;
			} else {
				before = System.currentTimeMillis();
				since  = ProviderQueries.getLatestContentUpdate(db, site, kind, false) + 1000;
			}

			SyncThread.SyncJob job = new SyncThread.SyncJob(
				getContext(),
				site,
				kind,
				push,
				since,
				before);

			// Returns without writing; the response is stored later by the SyncThread.
			new SyncRequest(syncThread, job).fetchContentPage();
			return 0;
		}

		case CONTENT_SITE: {
			site = uri.getPathSegments().get(2);
			String push = uri.getQueryParameter("push");
			String older =uri.getQueryParameter("older");

			long before, since;
			// Unlike the kind branch, no time is read from the content table here; SyncJob
			// resolves the sentinels, and since == -1 also marks the job as a first page.
			if (older != null && older.equals("1")) {
				// -2 selects the stored headline bottom time
				before = -2;
				since  = 0;
			} else {
				before = System.currentTimeMillis();
				// -1 selects the stored headline top time
				since = -1;
			}

			SyncThread.SyncJob job = new SyncThread.SyncJob(
				getContext(),
				site,
				null,
				push,
				since,
				before);

			new SyncRequest(syncThread, job).fetchHeadlinePage();
			return 0;
		}

	        case SPOT_UCODE: {
	        	ucode = uri.getPathSegments().get(2);

	        	// Equal updated_at values mean the stored spot is current, so nothing is written.
	        	if (ProviderQueries.getSpotUpdatedAt(db, ucode) == values.getAsLong("updated_at")) {
	        		return 0;
	        	}

	    	    	table = "spot";
	    	    	break;
	    	}


	        case BOOKMARKS_SITE: {
	        	site = uri.getPathSegments().get(2);

			SyncThread.SyncJob job = new SyncThread.SyncJob(
				getContext(),
				site);

			// Uses the constructor without a time window; the thread then adds or removes local
			// bookmark rows to match the server's list.
			new SyncRequest(syncThread, job).fetchBookmarks();
	        }
	        return 0;

	    case HISTORY_UCODE: {
	    	ucode = uri.getPathSegments().get(2);

	    	// The caller's values are replaced by the stored unread row; if there is none, 0 is
	    	// returned.
	    	values = ProviderQueries.findUnreadHistory(db, ucode);
	    	if (values == null) {
	    		return 0;
	    	}

	    	dest = ProviderContract.HistoryTable.bySite(values.getAsString("site"));
	    	// Marks the entry read, and dest makes the site's history list notified after the
	    	// write.
	    	values.put("unread", 0);
	    	table = "history";
	    	break;
        }

		case SITE:
	        	table = "site";
			break;

	    default:
		throw new IllegalArgumentException("Unknown URL " + uri);
	    }

        // CONTENT_UCODE and SITE write the caller's values as given.
        rowID = db.replace(table, "NULL", values);
        if (rowID < 0) {
           throw new SQLException("Failed to update row into " + uri);
        }
        if (dest != null) {
        	resolver.notifyChange(dest, null);
        }

        return 1;
	}
}
