/*
 * Caches place records keyed by ucode in a local SQLite table and refreshes them from a JSON web
 * service. The single shared instance must get a Context through init before lookup is called.
 * release closes the database helper and clears the context. lookup reads the stored row and calls
 * the service only when no row exists or the row's expire time has passed. It then either just
 * moves the expiry forward or replaces the whole row. Rows typed "UNDEF" record an empty or failed
 * fetch and are returned to callers as null.
 */
package com.torrira.ucdroid.location.cache;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.Build;

import com.torrira.ucdroid.api.CursorReader;
import com.torrira.ucdroid.api.HttpClient;
import com.torrira.ucdroid.api.JsonOptReader;
import com.torrira.ucdroid.api.ServiceUris;
import com.torrira.ucdroid.core.UCode;

import java.net.HttpURLConnection;

import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class PlaceCache
{	
    /**
     * Created eagerly; init sets its helper and context and release clears them, so every
     * getInstance caller shares that state.
     */
    private static final PlaceCache instance = new PlaceCache();
    
    private PlaceDbHelper dbHelper = null;
    private Context context = null;
    
    private PlaceCache() { }
    
    
    /**
     * A version change drops the table and recreates it, discarding every cached row instead of
     * migrating it.
     */
    private static class PlaceDbHelper extends SQLiteOpenHelper {
    	private static final String DB_NAME = "real.db";
    	private static final int DB_VERSION = 4;
        
    	/**
    	 * ucode is UNIQUE, so replace in lookup overwrites the existing row for a code instead of
    	 * adding a second one; updated_at and expire_at hold epoch milliseconds.
    	 */
    	private static final String SQL_CREATE = 
    			"CREATE TABLE real_place (" +
    			"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
    			"ucode TEXT UNIQUE NOT NULL, " +
    			"lat REAL, " +
    			"lon REAL, " +
    			"floor INTEGER, " +
    			"type TEXT, " +
    			"updated_at INTEGER, "+
    			"expire_at INTEGER)";
        
    	private static final String SQL_DROP_ALL = 
    			"DROP TABLE IF EXISTS real_place";
    	
    	public PlaceDbHelper(Context ctx) {
			super(ctx, DB_NAME, null, DB_VERSION);
		}
    	
    	@Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(SQL_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Very coarse, just recreate from scratch
        	db.execSQL(SQL_DROP_ALL);
        	onCreate(db);
        }
    }
    

    /**
     * A null location means the place has no known coordinates; callers check hasLocation before
     * reading it.
     */
    public static class CachedPlace
    {
    	public static class Coordinates {
    		public double latitude;
    		public double longitude;
    		public double floor;
    	}
    	
    	public UCode ucode;
    	public String type;
    	public Coordinates location = null;
    	
    	public CachedPlace(UCode ucode, Coordinates location, String type) {
			this.ucode = ucode;
			this.location = location;
			this.type = type;
		}
    	
    	public boolean hasLocation() {
    		return (location != null);
    	}
    }
    
    
    /**
     * Caps connect and read at 5 s each for the tag fetch, which bounds how long the synchronized
     * lookup blocks on the network.
     */
    private final HttpClient.RequestConfigurer httpConfigurer = new HttpClient.RequestConfigurer() {
		@Override
		public void onBeforeConnect(HttpURLConnection conn) {
			conn.setConnectTimeout(5000); // 5s
			conn.setReadTimeout(5000); // 5s
		}

		@Override
		public void onAfterConnect(HttpURLConnection conn) {
		}
	};
	
	
    private Cursor queryEntry(SQLiteDatabase db, UCode ucode) {
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables("real_place");
		queryBuilder.appendWhere("ucode=");
		// The code is quoted as an SQL string literal, so it is matched as text rather than
		// spliced in raw.
		queryBuilder.appendWhereEscapeString(ucode.toString());
		// Returns all columns, unsorted; the caller must close the cursor.
		Cursor cursor = queryBuilder.query(db, null, null, null, null, null, null);
				
		return cursor;
	}
    
    
    private ContentValues toContentValues(CachedPlace place, long updatedAt, long expireAt) {
    	ContentValues values = new ContentValues();
    	values.put("ucode", place.ucode.toString());
    	
    	// Without a location, lat, lon and floor are left out, so a row inserted by replace keeps
    	// them NULL.
    	if (place.hasLocation()) {
    		values.put("lat", place.location.latitude);
    		values.put("lon", place.location.longitude);
    		values.put("floor", place.location.floor);
    	}
    	
    	values.put("type", place.type);
    	values.put("updated_at", updatedAt);
    	values.put("expire_at", expireAt);
    	return values;
    }
    
    
    private CachedPlace readEntry(Cursor cursor, UCode ucode) {
    	double latitude = CursorReader.getDouble(cursor, "lat");
    	double longitude = CursorReader.getDouble(cursor, "lon");
    	double floor = CursorReader.getDouble(cursor, "floor");
    	String type = CursorReader.getString(cursor, "type");
    	
    	CachedPlace.Coordinates coordinates = null;
    	
    	// Only a nonzero latitude or longitude yields coordinates; a row at exactly 0.0, 0.0 is
    	// read back as having no location, whatever its floor.
    	if (latitude != 0.0 || longitude != 0.0) {
    		coordinates = new CachedPlace.Coordinates();
    		coordinates.latitude = latitude;
    		coordinates.longitude = longitude;
    		coordinates.floor = floor;
    	}
    	
    	return new CachedPlace(ucode, coordinates, type);
    }
    
    
    private CachedPlace parseEntry(JSONObject json, UCode ucode, String type) {
    	CachedPlace.Coordinates coordinates = null;
    	// The type comes from the caller, not from the JSON.
    	double[] geopoint = JsonOptReader.optPoint(json, "point");
    	
    	if (geopoint != null) {
    		coordinates = new CachedPlace.Coordinates();
    		// The point array holds longitude first, then latitude.
    		coordinates.longitude = geopoint[0];
    		coordinates.latitude = geopoint[1];
    		coordinates.floor = JsonOptReader.optDouble(json, "floor");
    	}
    	
    	return new CachedPlace(ucode, coordinates, type);
    }
    
    
    public static PlaceCache getInstance() {
    	return instance;
    }
    
    
    /**
     * Returns the stored or freshly fetched place, or null for a null code or an UNDEF entry; the
     * type argument is used only when a fetch stores a new row, and the database is closed at the
     * end of each call.
     */
    public synchronized CachedPlace lookup(UCode ucode, String type) {
    	if (ucode == null)
    		return null;
    	
    	SQLiteDatabase db = dbHelper.getWritableDatabase();
    	
    	long updatedAt = 0;
    	long expireAt = 0;
    	CachedPlace place = null;
    	
    	Cursor cursor = queryEntry(db, ucode);
    	
    	// The UNIQUE column allows at most one row; with none, place stays null and expireAt stays
    	// 0, which forces a fetch.
    	if (cursor.moveToFirst()) {
    		updatedAt = CursorReader.getLong(cursor, "updated_at");
    		expireAt = CursorReader.getLong(cursor, "expire_at");
    		place = readEntry(cursor, ucode);
    	}
    	
    	cursor.close();
    	
    	long now = System.currentTimeMillis();
    	
    	// Example: a row fetched at now = 1,000,000 gets expireAt = 4,600,000 and is served from
    	// the table until now passes that value.
    	if (place == null || now > expireAt) {
    		// Expire an hour later, unless the request failed.
    		expireAt = now + 1000*60*60; // 1h
    		
    		HttpClient.Response response = HttpClient.fetchJson(
    				ServiceUris.tagUri(ucode.toString()), httpConfigurer);
    		
    		JSONObject json = response.getJsonBody();
    		CachedPlace fetchedPlace = null;
    		long fetchedUpdatedAt = 0;

    		// A missing body or tag leaves fetchedPlace null and fetchedUpdatedAt 0.
    		if (json != null) {
    			JSONObject tag = JsonOptReader.optJSONObject(json, "tag");
    			
    			if (tag != null) {
    				fetchedPlace = parseEntry(tag, ucode, type);
    				fetchedUpdatedAt = JsonOptReader.optIsoDateMillis(tag, "updatedAt");
    			}
    		}

    		int statusCode = response.getStatusCode();
    		
    		// Any status other than 200 or 404 shortens the expiry to 20 s so the code is retried
    		// soon; a 404 keeps the hour and caches the absence.
    		if (statusCode != HttpURLConnection.HTTP_OK &&
                statusCode != HttpURLConnection.HTTP_NOT_FOUND) {
    			expireAt = System.currentTimeMillis() + 1000*20; // 20s
    		}
    		
    		// An empty or failed fetch is still stored as an UNDEF placeholder, so repeated
    		// lookups wait for the expiry instead of calling the service each time.
    		if (fetchedPlace == null) {
    			fetchedPlace = new CachedPlace(ucode, null, "UNDEF");
    		}
    		
    		// Equal timestamps mean the server copy is unchanged; this includes both being 0, as
    		// when the stored row and the new fetch both lack updatedAt.
    		if (place != null && updatedAt == fetchedUpdatedAt) {
    			// The code exists but not updated. Only update expire time.
    			ContentValues values = new ContentValues();
				values.put("expire_at", expireAt);

				db.update("real_place",
						values,
						"ucode=?", new String[] { ucode.toString() });
    		} else {
    			// Update the entire entry.
    			ContentValues values = toContentValues(fetchedPlace, fetchedUpdatedAt, expireAt);
    			// replace removes the row that conflicts on ucode and inserts the new one.
    			db.replace("real_place", "NULL", values);
    			place = fetchedPlace;
    		}
    	}
    	
    	db.close();
    	
    	// UNDEF entries, whether just stored or read from the table, are reported as not found.
    	if (!place.type.equals("UNDEF"))
    		return place;
    	else
    		return null;
    }
    
    
    /**
     * True between init and release; the lookup thread in PlaceLookupProvider uses this to decide
     * whether to exit.
     */
    public boolean isInitialized() {
    	return context != null;
    }
    
    
    /**
     * Must run before lookup, which uses dbHelper.
     */
    public synchronized void init(Context ctx) {
    	if (ctx == null)
            throw new IllegalArgumentException();
    	
    	context = ctx;
    	dbHelper = new PlaceDbHelper(ctx);
    }
    
    
    /**
     * A second call finds dbHelper null and only clears the context again.
     */
    public synchronized void release() {
    	if (dbHelper != null) {
    		dbHelper.close();
    		dbHelper = null;
    	}
    	
    	context = null;
    }
    
}
