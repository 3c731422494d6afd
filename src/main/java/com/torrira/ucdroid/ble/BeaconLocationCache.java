/*
 * Keeps a local SQLite cache of tag records and refreshes it from an HTTP JSON service. Each
 * record holds an optional position, five threshold values and a list of channel rows. resolveTag
 * is the entry point: it looks up the hex form of the ID and returns the cached monitor while the
 * row has not expired. Otherwise it fetches the tag, parses it and writes the result back. When
 * the server has no tag, a miss row with updated_at -1 is stored, so later lookups inside the
 * expiry window return null without a network call.
 */
package com.torrira.ucdroid.ble;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.Build;

import com.torrira.ucdroid.api.ApiUris;
import com.torrira.ucdroid.api.CursorReader;
import com.torrira.ucdroid.api.HexUtils;
import com.torrira.ucdroid.api.HttpClient;
import com.torrira.ucdroid.api.JsonOptReader;
import com.torrira.ucdroid.signal.NoiseLevelMonitor;
import com.torrira.ucdroid.signal.SignalChannel;

import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class BeaconLocationCache {
    /**
     * Cache lifetime after a normal fetch: 60*60*1000 = 3,600,000 ms, one hour.
     */
    private static final long TAG_STALE_MS = 60*60*1000L;
    /**
     * Shorter lifetime of 20,000 ms, used when the server answered with something other than 200
     * or 404, so the lookup is retried soon.
     */
    private static final long CLIENT_RETRY_DELAY_MS = 20*1000L;

    /**
     * HttpClient applies this around each fetch; only the pre-connect hook does anything, setting
     * 5000 ms connect and read timeouts.
     */
    private final HttpClient.RequestConfigurer requestConfigurer = new HttpClient.RequestConfigurer() {
        @Override
        public void onBeforeConnect(HttpURLConnection c) {
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);
        }
        @Override
        public void onAfterConnect(HttpURLConnection c) {}
    };

    /**
     * Database "ble" at schema version 3, with a tag table keyed by a unique ucode text and a txp
     * table holding channel rows that point back to it by ucode.
     */
    public class BeaconDbHelper extends SQLiteOpenHelper {

        public BeaconDbHelper(Context context) {
            super(context, "ble", null, 3);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            StringBuilder sb = new StringBuilder();
            final String sep = ", ";

            sb.setLength(0);
            sb.append("CREATE TABLE tag (");
                sb.append("_id INTEGER PRIMARY KEY AUTOINCREMENT").append(sep);
                sb.append("ucode TEXT UNIQUE NOT NULL").append(sep);
                sb.append("lat REAL").append(sep);
                sb.append("lon REAL").append(sep);
                sb.append("floor REAL").append(sep);
                sb.append("d1 REAL").append(sep);
                sb.append("d2 REAL").append(sep);
                sb.append("d3 REAL").append(sep);
                sb.append("d4 REAL").append(sep);
                sb.append("d5 REAL").append(sep);
                sb.append("updated_at INTEGER").append(sep);
                sb.append("expire_at INTEGER");
            sb.append(")");
            db.execSQL(sb.toString());

            sb.setLength(0);
            sb.append("CREATE TABLE txp (");
                sb.append("_id INTEGER PRIMARY KEY AUTOINCREMENT").append(sep);
                // Channel rows are linked by the hex ucode string rather than by _id, and the
                // reference asks for them to be deleted with their tag row.
                sb.append("ucode TEXT REFERENCES tag(ucode) ON DELETE CASCADE").append(sep);
                sb.append("txp INTEGER").append(sep);
                sb.append("plz REAL").append(sep);
                sb.append("ple REAL");
            sb.append(")");
            db.execSQL(sb.toString());
        }

        /**
         * Any version change drops both tables and rebuilds them, so every cached tag is fetched
         * again afterwards.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS tag");
            db.execSQL("DROP TABLE IF EXISTS txp");
            onCreate(db);
        }
    }

    /**
     * The position columns are written only when the monitor has a position and stay NULL otherwise.
     * thresholds must hold at least five values.
     */
    private ContentValues buildTagValues(NoiseLevelMonitor monitor, long updatedAt, long expireAt) {
        ContentValues values = new ContentValues();
        values.put("ucode", monitor.getDataText());
        if(monitor.hasPosition()) {
            values.put("lat", monitor.getLatitude());
            values.put("lon", monitor.getLongitude());
            values.put("floor", monitor.getFloor());
        }
        double[] thresholds = monitor.getThresholds();
        values.put("d1", thresholds[0]);
        values.put("d2", thresholds[1]);
        values.put("d3", thresholds[2]);
        values.put("d4", thresholds[3]);
        values.put("d5", thresholds[4]);
        values.put("updated_at", updatedAt);
        values.put("expire_at", expireAt);
        return values;
    }

    /**
     * ucode is the same hex form of ID that queryTag and queryTxp match on.
     */
    private ContentValues buildTxpValues(byte[] ID, SignalChannel chan) {
        ContentValues values = new ContentValues();
        values.put("ucode", HexUtils.toHex(ID));
        values.put("txp", chan.getChannelId());
        values.put("plz", chan.getOffset());
        values.put("ple", chan.getSlope());
        return values;
    }

    /**
     * Rebuilds a monitor from the current tag row plus every txp row with the same ucode; the
     * cursor must already be positioned on a row.
     */
    private NoiseLevelMonitor readTag(SQLiteDatabase db, Cursor tagCursor, byte[] ID) {
        double latitude = CursorReader.getDouble(tagCursor, "lat");
        double longitude = CursorReader.getDouble(tagCursor, "lon");
        double floor = CursorReader.getDouble(tagCursor, "floor");
        double[] thresholds = new double[5];
        thresholds[0] = CursorReader.getDouble(tagCursor, "d1");
        thresholds[1] = CursorReader.getDouble(tagCursor, "d2");
        thresholds[2] = CursorReader.getDouble(tagCursor, "d3");
        thresholds[3] = CursorReader.getDouble(tagCursor, "d4");
        thresholds[4] = CursorReader.getDouble(tagCursor, "d5");

        NoiseLevelMonitor monitor;
        // The positioned constructor is chosen only for a non-zero stored latitude; otherwise only
        // the thresholds are kept.
        if(latitude != 0.) {
            monitor = new NoiseLevelMonitor(ID, latitude, longitude, floor, thresholds);
        } else {
            monitor = new NoiseLevelMonitor(ID, thresholds);
        }
        Cursor txpCursor = queryTxp(db, ID);
        if(txpCursor.moveToFirst()) do {
            monitor.addChannel(readTxp(txpCursor));
        } while(txpCursor.moveToNext());
        txpCursor.close();
        return monitor;
    }

    /**
     * Builds a monitor from the server's tag object: position from "point" and "floor" when
     * present, then thresholds and channels from the value object of the first "properties" entry.
     * Missing parts leave the monitor without them rather than failing.
     */
    private NoiseLevelMonitor parseTag(JSONObject jsonTag, byte[] ID) {
        NoiseLevelMonitor monitor = null;
        double[] coords = JsonOptReader.optPoint(jsonTag, "point");
        if(coords != null) {
            double floor = JsonOptReader.optDouble(jsonTag, "floor");
            // The point's second element goes in the latitude slot and its first in the longitude
            // slot, the same order in which readTag passes lat and lon.
            monitor = new NoiseLevelMonitor(ID, coords[1], coords[0], floor);
        } else {
            monitor = new NoiseLevelMonitor(ID);
        }
        JSONArray inputs = JsonOptReader.optJSONArray(jsonTag, "properties");
        JSONObject input = null;
        if(inputs != null && inputs.length() > 0) {
            input = JsonOptReader.optJSONObject(JsonOptReader.optJSONObject(inputs, 0), "value");
        }
        if(input != null) {
            inputs = JsonOptReader.optJSONArray(input, "ds");
            if(inputs != null && inputs.length() > 0) {
                double[] thresholds = new double[5];
                // Always reads indices 0 to 4, whatever the length of ds, to match the five d
                // columns.
                for(int i = 0; i < thresholds.length; i++) {
                    thresholds[i] = JsonOptReader.optDouble(inputs, i);
                }
                monitor.setThresholds(thresholds);
            }
            inputs = JsonOptReader.optJSONArray(input, "params");
            if(inputs != null && inputs.length() > 0) {
                JSONObject param;
                int iLast = inputs.length();
                // Each params entry becomes one channel, in array order.
                for(int i = 0; i < iLast; i++) {
                    param = JsonOptReader.optJSONObject(inputs, i);
                    monitor.addChannel(parseTxp(param));
                }
            }
        }
        return monitor;
    }

    private SignalChannel readTxp(Cursor txpCursor) {
        int chanId = CursorReader.getInt(txpCursor, "txp");
        double offset = CursorReader.getDouble(txpCursor, "plz");
        double slope = CursorReader.getDouble(txpCursor, "ple");
        return new SignalChannel(chanId, offset, slope);
    }

    private SignalChannel parseTxp(JSONObject jsonTxp) {
        int chanId = JsonOptReader.optInt(jsonTxp, "txp");
        double offset = JsonOptReader.optDouble(jsonTxp, "plz");
        double slope = JsonOptReader.optDouble(jsonTxp, "ple");
        return new SignalChannel(chanId, offset, slope);
    }

    /**
     * Returns every tag row whose ucode equals the hex form of ID; the UNIQUE constraint keeps
     * this to at most one row.
     */
    private Cursor queryTag(SQLiteDatabase db, byte[] ID) {
        SQLiteQueryBuilder filter = new SQLiteQueryBuilder();
        filter.setTables("tag");
        filter.appendWhere("ucode='" + HexUtils.toHex(ID) + "'");
        return filter.query(db, null, null, null, null, null, null);
    }

    private Cursor queryTxp(SQLiteDatabase db, byte[] ID) {
        SQLiteQueryBuilder filter = new SQLiteQueryBuilder();
        filter.setTables("txp");
        filter.appendWhere("ucode='" + HexUtils.toHex(ID) + "'");
        return filter.query(db, null, null, null, null, null, null);
    }

    private BeaconDbHelper dbHelper;
    private Context context;
    private String baseUrl;

    /**
     * Only creates the helper; the database is opened and closed within each resolveTag call.
     */
    public BeaconLocationCache(Context ctx, String url) {
        dbHelper = new BeaconDbHelper(ctx);
        context = ctx;
        baseUrl = url;
    }

    /**
     * Returns the monitor for ID, taken from the cache while the row's expire_at has not passed,
     * otherwise fetched from the server and written to the cache. Returns null when neither the
     * cache nor the server has the tag. Synchronized so concurrent lookups do not interleave their
     * reads and writes on the shared helper.
     */
    public synchronized NoiseLevelMonitor resolveTag(final byte[] ID) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String tagNumberText = HexUtils.toHex(ID);
        NoiseLevelMonitor monitor = null;
        Cursor tagCursor = queryTag(db, ID);
        boolean tagFound = tagCursor.moveToFirst();
        long tagUpdatedAt = 0L, tagExpireAt = 0L;
        if(tagFound) {
            tagUpdatedAt = CursorReader.getLong(tagCursor, "updated_at");
            tagExpireAt = CursorReader.getLong(tagCursor, "expire_at");
            // An updated_at of -1 marks a cached miss, so monitor stays null and the miss is
            // returned as null.
            if(tagUpdatedAt != -1L) {
                monitor = readTag(db, tagCursor, ID);
            }
        }
        tagCursor.close();
        long now = System.currentTimeMillis();
        // Covers both hits and cached misses; for example, a row written at time T with the
        // one-hour expiry is served until T + 3,600,000.
        if(tagFound && now <= tagExpireAt) {
            db.close();
            return monitor;
        }

        long newExpireAt = now + TAG_STALE_MS;
        HttpClient.Response resp = HttpClient.fetchJson(ApiUris.tagUri(tagNumberText, baseUrl), requestConfigurer);

        JSONObject jsonResponse = resp.getJsonBody();
        JSONObject jsonTag;
        long newUpdatedAt = 0;
        NoiseLevelMonitor newMonitor = null;

        // Only a body with a "tag" object yields a monitor; its updatedAt is kept for comparison
        // with the cached value.
        if(jsonResponse != null && (jsonTag = JsonOptReader.optJSONObject(jsonResponse, "tag")) != null) {
            newMonitor = parseTag(jsonTag, ID);
            newUpdatedAt = JsonOptReader.optIsoDateMillis(jsonTag, "updatedAt");
        }

        int statusCode = resp.getStatusCode();
        // 200 and 404 keep the one-hour expiry; any other status, for example 500, sets now +
        // 20,000 ms so the tag is requested again after 20 seconds.
        if(statusCode != HttpURLConnection.HTTP_OK && statusCode != HttpURLConnection.HTTP_NOT_FOUND) {
            newExpireAt = System.currentTimeMillis() + CLIENT_RETRY_DELAY_MS;
        }

        // No tag from the server: record or refresh a miss row with updated_at -1 and no position,
        // thresholds or channels.
        if(newMonitor == null) {
            ContentValues values = new ContentValues();
            values.put("ucode", tagNumberText);
            values.put("updated_at", -1L);
            values.put("expire_at", newExpireAt);
            if(tagFound) {
                db.update("tag", values, "ucode='" + tagNumberText + "'", null);
            } else {
                db.insert("tag", "NULL", values);
            }
            monitor = null;
        } else if(!tagFound || tagUpdatedAt != newUpdatedAt) {
            // If monitor not found in local database, or if monitor data is stale
            ContentValues tagModel = buildTagValues(newMonitor, newUpdatedAt, newExpireAt);
            // Rewrites the rows only when the tag is new locally or the server's updatedAt
            // differs. The old channel rows go, and the new ones are written after the tag row.
            db.replace("tag", "NULL", tagModel);
            db.delete("txp", "ucode=?", new String[] {tagNumberText});
            // Each channel row's ucode comes from ID, so it matches the tag row written above.
            for(SignalChannel newChan : newMonitor.getChannels()) {
                ContentValues txpModel = buildTxpValues(ID, newChan);
                db.replace("txp", "NULL", txpModel);
            }
            monitor = newMonitor;
        } else {
            // Server data is unchanged since the cached updatedAt: only the expiry is pushed
            // forward, and the monitor read from the cache is returned.
            ContentValues params = new ContentValues();
            params.put("expire_at", newExpireAt);
            db.update("tag", params, "ucode='" + tagNumberText + "'", null);
        }
        db.close();
        return monitor;
    }
}
