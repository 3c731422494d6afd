/*
 * Uploads today's step counts, from local midnight until now, as the pending device id's report.
 * AlarmUploader drives the cycle: it fires the intent from createIntent at the interval from
 * getIntervalMillis, keeps the pending id under getPrefKey, and calls send. send takes a snapshot
 * of the id and the time window, then FitStepsReader delivers its result. upload checks that
 * result, posts it, and clears the pending value only when httpPost returns non-null.
 */
package com.torrira.ucdroid.util.fit;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.torrira.ucdroid.api.ApiUris;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Calendar;

/**
 * Uploads today's hourly step counts for the pending device id. The value stays pending, and is
 * retried every hour, until the data server has taken a report.
 */
public class StepsReporter extends AlarmUploader {
    private static final String TAG = "StepsReporter";
    public static final String ACTION_POST_STEPS = "com.torrira.ucdroid.ucapp.action.POST_STEPS";
    private static final String UPLOAD_URL = ApiUris.dataBaseUrl + "/fit/steps";

    public StepsReporter(Context context) {
        super(context);
    }

    protected String getPrefKey() {
        return "preference_key_pending_steps_report";
    }

    protected long getIntervalMillis() {
        return 60L * 60L * 1000L;
    }

    protected Intent createIntent(Context ctx) {
        return new Intent(ctx, KokosilFitReceiver.class).setAction(ACTION_POST_STEPS);
    }

    /**
     * Reads the steps from midnight until now and posts them from a worker thread, since this
     * runs on the main thread.
     */
    protected void send(Context ctx) {
        // The id is read once on the calling thread, so the worker uploads the id that was pending
        // when the read began.
        final String deviceId = this.getPending();
        long to = System.currentTimeMillis();
        Calendar calendar = Calendar.getInstance();

        // The time is cut back to local midnight of the same day, so the window is today so far:
        // at 14:37:12.345 the start becomes 00:00:00.000 and the end stays 14:37:12.345.
        calendar.setTimeInMillis(to);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        new FitStepsReader(calendar.getTimeInMillis(), to).read(ctx, new FitStepsReader.ResultCallback() {
            public void deliver(final String result) {
                new Thread(new Runnable() {
                    public void run() {
                        StepsReporter.this.upload(deviceId, result);
                    }
                }).start();
            }
        });
    }

    private void upload(String deviceId, String result) {
        try {
            JSONObject steps = new JSONObject(result);

            // A result without status "OK" is logged and dropped, and the id stays pending for the
            // next hourly try.
            if(!"OK".equals(steps.optString("status"))) {
                Log.w(TAG, "steps not read: " + result);
                return;
            }

            JSONObject body = new JSONObject();

            // The body is {"deviceId":…,"steps":{…}}, with the reader's whole JSON result nested
            // as it came.
            body.put("deviceId", deviceId);
            body.put("steps", steps);
            if(this.httpPost(UPLOAD_URL, body.toString()) != null) {
                this.cancelPending();
            }
        } catch (JSONException e) {
            // A result that is not JSON also leaves the report pending.
            Log.w(TAG, "bad steps result: " + result, e);
        }
    }
}
