/*
 * Reads step counts from the Google Fit history API for a time range and delivers them as a JSON
 * string through ResultCallback. The settings constructor turns a JSON object into a mode, a row
 * date format, an optional JavaScript callback name and a millisecond range. buildReadRequest asks
 * for step totals in hourly buckets for day mode and daily buckets otherwise. read uses
 * buildDailyResult, one row per bucket, or for year mode buildYearlyResult, which folds daily
 * buckets into monthly rows; both wrap the rows and a StepsSummary under status OK. With a
 * callback the result becomes a javascript:name(...) string, and errors are delivered as status
 * strings.
 */
package com.torrira.ucdroid.util.fit;

import android.content.Context;
import android.text.format.DateUtils;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResponse;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.torrira.ucdroid.api.DateFormats;
import com.torrira.ucdroid.api.JsonOptReader;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FitStepsReader {
    /**
     * Compared against "day" for bucket width and "year" for the result builder. It is null when
     * the settings were not JSON, which read reports as an error.
     */
    private String mode;
    private String callback;
    /**
     * Start and end in epoch milliseconds for the Fit request; row timestamps count from range[0].
     */
    private long[] range;
    private TimeUnit bucketUnit;
    /**
     * 0 gives epoch seconds, 1 epoch milliseconds, 2 local yyyy-MM-dd HH:mm:ss and 3
     * DateFormats.formatIsoDate; formatRow returns null for any other value.
     */
    private int outputFormat;
    private static DataSource stepsSource;
    private static final DateFormat dateFormat;
    private static final Locale locale;
    /**
     * Accepts a dotted chain of identifiers such as app.onSteps or $cb. It rejects anything with
     * parentheses, spaces or quotes, such as alert(1).
     */
    private static final Pattern CALLBACK_NAME = Pattern.compile("[A-Za-z_$][A-Za-z0-9_$]*(\\.[A-Za-z_$][A-Za-z0-9_$]*)*");

    /**
     * Takes the range as given, with no snapping: day mode, hourly buckets, millisecond row dates
     * and no callback.
     */
    public FitStepsReader(long from, long to) {
        this.mode = "day";
        this.bucketUnit = TimeUnit.HOURS;
        this.outputFormat = 1;
        this.callback = null;
        this.range = new long[2];
        this.range[0] = from;
        this.range[1] = to;
    }

    public FitStepsReader(String settings) {
        this.range = new long[2];

        JSONObject obj;
        try {
            obj = new JSONObject(settings);
        } catch (JSONException e) {
            // Settings that are not JSON leave the mode null; read then delivers an error.
            return;
        }

        String timeUnit = "day";

        this.mode = JsonOptReader.optString(obj, "mode");
        // Every mode except day uses one-day buckets, including week, month and year.
        this.bucketUnit = this.mode.equals("day") ? TimeUnit.HOURS : TimeUnit.DAYS;
        this.outputFormat = JsonOptReader.optInt(obj, "dateFormat");
        this.callback = checkCallbackName(JsonOptReader.optString(obj, "callback"));

        // date and toDate are read as doubles and truncated to whole milliseconds.
        long from = (long)JsonOptReader.optDouble(obj, "date");
        long to = (long)JsonOptReader.optDouble(obj, "toDate");

        // When from is no later than to, day mode widens the range to whole hours and other modes
        // widen it to whole days. Example: day mode from 09:30 to 14:10 gives 09:00 to 15:00, six
        // hourly buckets.
        if(from <= to) {
            if(this.mode.equals("day")) {
                timeUnit = "hour";
            }

            this.range[0] = this.startOfPeriod(from, timeUnit);
            this.range[1] = this.endOfPeriod(to, timeUnit);
        } else {
            // When from is after to, the range is the single mode period that holds from. Example:
            // month mode with a mid-March from gives March 1 00:00 to April 1 00:00, 31 daily
            // buckets.
            this.range[0] = this.startOfPeriod(from, this.mode);
            this.range[1] = this.endOfPeriod(this.range[0], this.mode);
        }

    }

    /**
     * Returns null for a missing or non-matching name, so only a checked identifier chain is
     * placed into a javascript: string.
     */
    private static String checkCallbackName(String name) {
        if(name == null || !CALLBACK_NAME.matcher(name).matches()) {
            return null;
        }

        return name;
    }

    /**
     * Zeroes the minute and finer fields, and also the hour unless mode is "hour". It then adds
     * one unit (a year, month, week, day or hour) without snapping to the period start, so
     * callers pass a period start. An unknown mode returns midnight.
     */
    private long endOfPeriod(long timestamp, String mode) {
        Calendar calendar = Calendar.getInstance();

        calendar.setTimeInMillis(timestamp);

        if(!mode.equals("hour")) {
            calendar.set(Calendar.HOUR_OF_DAY, 0);
        }

        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        if(mode.equals("year")) {
            calendar.add(Calendar.YEAR, 1);
        } else if(mode.equals("month")) {
            calendar.add(Calendar.MONTH, 1);
        } else if(mode.equals("week")) {
            calendar.add(Calendar.WEEK_OF_YEAR, 1);
        } else if(mode.equals("day")) {
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        } else if(mode.equals("hour")) {
            calendar.add(Calendar.HOUR_OF_DAY, 1);
        }

        return calendar.getTimeInMillis();
    }

    /**
     * Builds each row by formatting JSON text and parsing it back. Example: from 1700000000000
     * with 4200 steps and distance 0 in format 0 gives [1700000000, 4200, 0]. Both callers pass 0
     * for distance.
     */
    private JSONArray formatRow(int format, long from, int stepsCount, int distance) {
        try {
            if(format == 0) {
                return new JSONArray(String.format(locale, "[%d, %d, %d]", new Object[]{Long.valueOf(from / 1000L), Integer.valueOf(stepsCount), Integer.valueOf(distance)}));
            }

            if(format == 1) {
                return new JSONArray(String.format(locale, "[%d, %d, %d]", new Object[]{Long.valueOf(from), Integer.valueOf(stepsCount), Integer.valueOf(distance)}));
            }

            if(format == 2) {
                // dateFormat uses the default time zone, so this text is local time.
                return new JSONArray(String.format(locale, "[\"%s\", %d, %d]", new Object[]{dateFormat.format(new Date(from)), Integer.valueOf(stepsCount), Integer.valueOf(distance)}));
            }

            if(format == 3) {
                return new JSONArray(String.format(locale, "[\"%s\", %d, %d]", new Object[]{DateFormats.formatIsoDate(from), Integer.valueOf(stepsCount), Integer.valueOf(distance)}));
            }
        } catch (JSONException e) {
        }

        return null;
    }

    /**
     * The bucket width here must match the steps of the build methods: one hour in day mode,
     * one day otherwise.
     */
    private DataReadRequest buildReadRequest() {
        long start = this.range[0];
        long end = this.range[1];

        return (new DataReadRequest.Builder()).aggregate(stepsSource, DataType.AGGREGATE_STEP_COUNT_DELTA).bucketByTime(1, this.bucketUnit).setTimeRange(start, end, TimeUnit.MILLISECONDS).build();
    }

    /**
     * Returns null when any put throws JSONException, rather than a half-filled object.
     */
    private JSONObject wrapResponse(JSONArray data, JSONObject extra) {
        JSONObject json = new JSONObject();

        try {
            json.put("status", "OK");
            json.put("data", data);
            json.put("extra", extra);
        } catch (JSONException e) {
            return null;
        }

        return json;
    }

    /**
     * Counts only fields whose getName() equals "steps", across every data point.
     */
    private int sumSteps(DataSet dataSet) {
        int stepsCount = 0;

        for(DataPoint dp : dataSet.getDataPoints()) {
            for(Field field : dp.getDataType().getFields()) {
                if(field.getName().equals("steps")) {
                    stepsCount += dp.getValue(field).asInt();
                }
            }
        }

        return stepsCount;
    }

    private JSONObject buildDailyResult(DataReadResponse dataReadResponse) {
        // This has to match bucketUnit: one hour per row in day mode and one day in the other
        // modes.
        long bucketDuration = this.mode.equals("day")?DateUtils.HOUR_IN_MILLIS:DateUtils.DAY_IN_MILLIS;
        JSONArray data = new JSONArray();
        int totalSteps = 0;
        int validDaysCount = 0;
        long currentTime = this.range[0];

        // Row timestamps are not read from the buckets; they step from range[0] by bucketDuration,
        // relying on the response holding one bucket per step in order. Example: day mode from
        // 00:00 gives rows at 00:00, 01:00, 02:00 and so on.
        for(Iterator iterator = dataReadResponse.getBuckets().iterator(); iterator.hasNext(); currentTime += bucketDuration) {
            Bucket bucket = (Bucket)iterator.next();
            DataSet dataSet = bucket.getDataSet(DataType.AGGREGATE_STEP_COUNT_DELTA);
            // A bucket without a data set still yields a row, with 0 steps.
            int steps = 0;

            if(dataSet != null) {
                steps = this.sumSteps(dataSet);
                totalSteps += steps;
            }

            data.put(this.formatRow(this.outputFormat, currentTime, steps, 0));
            // Counts rows that have steps, which are hours in day mode.
            if(steps > 0) {
                ++validDaysCount;
            }
        }

        // Averages divide by every bucket, whether it had steps or not.
        FitStepsReader.StepsSummary summary = new FitStepsReader.StepsSummary(dataReadResponse.getBuckets().size());

        summary.accumulate(totalSteps, validDaysCount);
        return this.wrapResponse(data, summary.toJson());
    }

    /**
     * Expects daily buckets that start at a local midnight and folds them into one row per
     * calendar month, stamped with the month's first midnight. Example: a range from Jan 1 to the
     * next Jan 1 gives 365 or 366 buckets and 12 rows; after 31 buckets currentTime reaches Feb 1
     * and closes January.
     */
    private JSONObject buildYearlyResult(DataReadResponse dataReadResponse) {
        JSONArray data = new JSONArray();
        int totalSteps = 0;
        int validMonthsCount = 0;
        int monthSteps = 0;
        long currentTime = this.range[0];
        long monthBeginAt = currentTime;
        // The end of the month that holds range[0], which is the first midnight of the next month.
        long monthEndAt = this.endOfPeriod(this.startOfPeriod(currentTime, "month"), "month");

        for(Iterator iterator = dataReadResponse.getBuckets().iterator(); iterator.hasNext(); ) {
            Bucket bucket = (Bucket)iterator.next();
            DataSet dataSet = bucket.getDataSet(DataType.AGGREGATE_STEP_COUNT_DELTA);

            if(dataSet != null) {
                monthSteps += this.sumSteps(dataSet);
            }

            // endOfPeriod in day mode zeroes the hour and adds one day, so this moves to the next
            // local midnight.
            currentTime = this.endOfPeriod(currentTime, "day");

            // A month closes only on exact equality, so currentTime must land on monthEndAt: it
            // steps by local days, across a daylight saving change too. A range that ends
            // mid-month closes at range[1], with a row stamped one day before it.
            if(currentTime == monthEndAt || currentTime == this.range[1]) {
                totalSteps += monthSteps;
                long timestamp = currentTime == monthEndAt?monthBeginAt:this.range[1] - DateUtils.DAY_IN_MILLIS;

                data.put(this.formatRow(this.outputFormat, timestamp, monthSteps, 0));
                if(monthSteps > 0) {
                    ++validMonthsCount;
                }

                // The next month begins where this one ended, and its end is found by adding one
                // month to that midnight.
                monthBeginAt = monthEndAt;
                monthSteps = 0;
                monthEndAt = this.endOfPeriod(monthEndAt, "month");
            }
        }

        // monthCount is the number of rows, so averageMonthlySteps divides by the months that
        // produced rows.
        FitStepsReader.StepsSummary summary = new FitStepsReader.StepsSummary(dataReadResponse.getBuckets().size(), data.length());

        summary.accumulate(totalSteps, validMonthsCount);
        return this.wrapResponse(data, summary.toJson());
    }

    /**
     * Zeroes the minute and finer fields, and the hour unless mode is hour. It then moves back to
     * the first day of the year, the month or the Monday-started week; other modes, day among
     * them, stop at midnight. Example: a Wednesday at 15:20 in week mode becomes that week's
     * Monday 00:00.
     */
    private long startOfPeriod(long timestamp, String mode) {
        Calendar calendar = Calendar.getInstance();

        calendar.setTimeInMillis(timestamp);

        if(!mode.equals("hour")) {
            calendar.set(Calendar.HOUR_OF_DAY, 0);
        }

        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        if(mode.equals("year")) {
            calendar.set(Calendar.DAY_OF_YEAR, 1);
        } else if(mode.equals("month")) {
            calendar.set(Calendar.DAY_OF_MONTH, 1);
        } else if(mode.equals("week")) {
            // Weeks run Monday to Sunday whatever the locale's first day.
            calendar.setFirstDayOfWeek(Calendar.MONDAY);
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        }

        return calendar.getTimeInMillis();
    }

    /**
     * The null mode is checked first, so an instance built from non-JSON settings never calls Fit.
     * The Fit call is asynchronous, and resultCallback.deliver runs from the success or failure
     * listener.
     */
    public void read(final Context context, final FitStepsReader.ResultCallback resultCallback) {
        if(this.mode == null) {
            resultCallback.deliver("{status: 'ERROR: settings are not JSON'}");
            return;
        }

        // Reads with the last signed-in Google account.
        Fitness.getHistoryClient(context, GoogleSignIn.getLastSignedInAccount(context)).readData(this.buildReadRequest()).addOnSuccessListener(new OnSuccessListener<DataReadResponse>() {
            public void onSuccess(DataReadResponse dataReadResponse) {
                String result;

                if(dataReadResponse.getBuckets().size() > 0) {
                    JSONObject json;

                    // Every mode except year takes the one-row-per-bucket path.
                    if (!FitStepsReader.this.mode.equals("year")) {
                        json = FitStepsReader.this.buildDailyResult(dataReadResponse);
                    } else {
                        json = FitStepsReader.this.buildYearlyResult(dataReadResponse);
                    }

                    if (FitStepsReader.this.callback != null) {
                        // The JSON object text becomes the argument, for example
                        // javascript:app.onSteps({"status":"OK",...});
                        result = String.format("javascript:%s(%s);", new Object[]{FitStepsReader.this.callback, json.toString()});
                    } else {
                        result = json.toString();
                    }
                } else {
                    // An empty bucket list is delivered as an error, and is also wrapped in the
                    // callback when one is set.
                    result = "{status: 'ERROR: dataReadResponse.getBuckets().size() <= 0'}";

                    if (FitStepsReader.this.callback != null) {
                        result = String.format("javascript:%s(%s);", new Object[]{FitStepsReader.this.callback, result});
                    }
                }

                resultCallback.deliver(result);
            }
        }).addOnFailureListener(new OnFailureListener() {
            public void onFailure(Exception exception) {
                // The exception text is placed between single quotes as it is.
                String result = "{status: 'ERROR: " + exception.toString() + "'}";

                if(FitStepsReader.this.callback != null) {
                    result = String.format("javascript:%s(%s);", new Object[]{FitStepsReader.this.callback, result});
                }

                resultCallback.deliver(result);
            }
        });
    }

    static {
        // Targets the derived estimated_steps stream from Google Play services, which is the
        // source aggregated in buildReadRequest.
        stepsSource = (new DataSource.Builder()).setDataType(DataType.TYPE_STEP_COUNT_DELTA).setType(DataSource.TYPE_DERIVED).setStreamName("estimated_steps").setAppPackageName("com.google.android.gms").build();
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Captured once when the class loads, so later locale changes do not reach formatRow.
        locale = Locale.getDefault();
    }

    /**
     * Holds the totals and integer averages for one result's extra object. monthCount is 0 for
     * daily results, so their JSON has no monthly keys.
     */
    private class StepsSummary {
        private int totalSteps;
        private int validSteps;
        private int averageSteps;
        private int averageValidSteps;
        private int totalDist;
        private int validDist;
        private int averageDist;
        private int averageValidDist;
        private int monthlySteps;
        private int monthlyDist;
        private int bucketCount;
        private int monthCount;

        public StepsSummary(int bucketCount) {
            this.bucketCount = bucketCount;
            this.monthCount = 0;
        }

        public StepsSummary(int bucketCount, int monthCount) {
            this.bucketCount = bucketCount;
            this.monthCount = monthCount;
        }

        /**
         * Divides only when totalSteps is positive, which means some counted row had steps and
         * keeps validSteps and bucketCount above zero. Integer division truncates: 7000 steps over
         * 24 buckets with 5 valid gives averageSteps 291 and averageValidSteps 1400.
         */
        public void accumulate(int totalSteps, int validSteps) {
            this.totalSteps = totalSteps;
            this.validSteps = validSteps;

            if(totalSteps > 0) {
                this.averageSteps = totalSteps / this.bucketCount;
                this.averageValidSteps = totalSteps / validSteps;

                if(this.monthCount > 0) {
                    this.monthlySteps = totalSteps / this.monthCount;
                }
            }

        }

        public JSONObject toJson() {
            JSONObject json = new JSONObject();

            try {
                json.put("totalSteps", this.totalSteps);
                json.put("validStepsData", this.validSteps);
                json.put("averageSteps", this.averageSteps);
                json.put("averageValidSteps", this.averageValidSteps);
                json.put("totalDist", this.totalDist);
                json.put("validDistData", this.validDist);
                json.put("averageDist", this.averageDist);
                json.put("averageValidDist", this.averageValidDist);

                if(this.monthCount > 0) {
                    json.put("averageMonthlySteps", this.monthlySteps);
                    json.put("averageMonthlyDist", this.monthlyDist);
                }
            } catch (JSONException e) {
                return null;
            }

            return json;
        }
    }

    /**
     * Receives either the result JSON text or, when a callback name is set, a javascript: call
     * string.
     */
    public interface ResultCallback {
        void deliver(String result);
    }
}
