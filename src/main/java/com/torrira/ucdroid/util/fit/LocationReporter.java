package com.torrira.ucdroid.util.fit;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.torrira.ucdroid.api.ApiUris;
import com.torrira.ucdroid.geo.LocationFix;
import com.torrira.ucdroid.core.location.LocationHub;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads the location hub's last fix for the pending device id. The value stays pending, and is
 * retried every 10 minutes, until there is a fix and the data server has taken it.
 */
public class LocationReporter extends AlarmUploader {
    private static final String TAG = "LocationReporter";
    public static final String ACTION_POST_LOCATION = "com.torrira.ucdroid.ucapp.action.POST_LOCATION";
    private static final String UPLOAD_URL = ApiUris.dataBaseUrl + "/fit/location";

    public LocationReporter(Context context) {
        super(context);
    }

    protected String getPrefKey() {
        return "preference_key_pending_location_report";
    }

    protected long getIntervalMillis() {
        return 10L * 60L * 1000L;
    }

    protected Intent createIntent(Context ctx) {
        return new Intent(ctx, KokosilFitReceiver.class).setAction(ACTION_POST_LOCATION);
    }

    /**
     * Posts from a worker thread, since this runs on the main thread.
     */
    protected void send(Context ctx) {
        final String deviceId = this.getPending();
        final LocationFix fix = LocationHub.getInstance().getLastFix();

        if(fix == null) {
            Log.i(TAG, "no fix yet");
            return;
        }

        new Thread(new Runnable() {
            public void run() {
                LocationReporter.this.upload(deviceId, fix);
            }
        }).start();
    }

    private void upload(String deviceId, LocationFix fix) {
        try {
            JSONObject body = new JSONObject();

            body.put("deviceId", deviceId);
            body.put("latitude", fix.getPoint().latitude);
            body.put("longitude", fix.getPoint().longitude);
            body.put("altitude", fix.getAltitude());
            body.put("accuracy", fix.getAccuracy());
            body.put("reportedAt", System.currentTimeMillis());
            if(this.httpPost(UPLOAD_URL, body.toString()) != null) {
                this.cancelPending();
            }
        } catch (JSONException e) {
            Log.w(TAG, "bad location", e);
        }
    }
}
