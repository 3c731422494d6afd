// Stand-in internals of the Google Play services Fitness stand-in (no real counterpart): the data points the
// stand-in holds, kept in the app's shared preferences, and the step recording that RecordingClient.subscribe
// starts: each reading of the device's step counter sensor becomes a step-count delta point.
package com.google.android.gms.fitness;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.Value;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Keeps, in the app's shared preferences, the data points and subscriptions that the real Fitness
 * API keeps in Google Play services. Step recording is a step-counter sensor listener in this
 * process. It starts on subscribe, or when a process loads a store that has a step subscription.
 * So it records only while the process lives and has loaded the store, and steps taken in between
 * arrive later as one delta point.
 */
final class FitnessStore {
	private static final String PREFS = "com.google.android.gms.fitness.store";
	private static final DataType[] KNOWN_TYPES = {
			DataType.TYPE_STEP_COUNT_DELTA, DataType.TYPE_STEP_COUNT_CUMULATIVE, DataType.TYPE_DISTANCE_DELTA};
	private static FitnessStore instance;

	private final Context context;
	private final SharedPreferences prefs;
	private final List<DataPoint> points = new ArrayList<DataPoint>();
	private final Set<String> subscriptions;
	private SensorEventListener stepListener;

	/** One store per application (a new application object, as in a fresh process, loads the store anew). */
	static synchronized FitnessStore get(Context context) {
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		if (instance == null || instance.context != app) {
			instance = new FitnessStore(app);
		}
		return instance;
	}

	private FitnessStore(Context context) {
		this.context = context;
		this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		this.subscriptions = new HashSet<String>(prefs.getStringSet("subscriptions", new HashSet<String>()));
		try {
			JSONArray stored = new JSONArray(prefs.getString("points", "[]"));
			for (int i = 0; i < stored.length(); i++) {
				JSONObject o = stored.getJSONObject(i);
				DataType type = typeNamed(o.getString("type"));
				if (type == null) continue;
				DataPoint point = DataPoint.create(source(type, o.getString("stream")))
						.setTimeInterval(o.getLong("start"), o.getLong("end"), TimeUnit.MILLISECONDS);
				Field field = type.getFields().get(0);
				if (field.getFormat() == Field.FORMAT_INT32) point.getValue(field).setInt(o.getInt("value"));
				else point.getValue(field).setFloat((float) o.getDouble("value"));
				points.add(point);
			}
		} catch (JSONException e) {
			points.clear();
		}
		if (subscriptions.contains(DataType.TYPE_STEP_COUNT_CUMULATIVE.getName())
				|| subscriptions.contains(DataType.TYPE_STEP_COUNT_DELTA.getName())) {
			startStepRecording();
		}
	}

	static DataSource source(DataType type, String stream) {
		return new DataSource.Builder().setDataType(type).setType(DataSource.TYPE_RAW)
				.setStreamName(stream).setAppPackageName("com.google.android.gms").build();
	}

	private static DataType typeNamed(String name) {
		for (DataType type : KNOWN_TYPES) {
			if (type.getName().equals(name)) return type;
		}
		return null;
	}

	synchronized void add(DataPoint point) {
		points.add(point);
		save();
	}

	/** Points of the data type whose interval touches [startMillis, endMillis). */
	synchronized List<DataPoint> points(DataType type, long startMillis, long endMillis) {
		List<DataPoint> found = new ArrayList<DataPoint>();
		for (DataPoint point : points) {
			if (!point.getDataType().equals(type)) continue;
			long start = point.getStartTime(TimeUnit.MILLISECONDS);
			long end = point.getEndTime(TimeUnit.MILLISECONDS);
			if (start < endMillis && (end > startMillis || (start == end && start >= startMillis))) {
				found.add(point);
			}
		}
		return found;
	}

	synchronized void subscribe(DataType type) {
		subscriptions.add(type.getName());
		prefs.edit().putStringSet("subscriptions", new HashSet<String>(subscriptions)).commit();
		if (type.getFields().contains(Field.FIELD_STEPS)) {
			startStepRecording();
		}
	}

	private void startStepRecording() {
		if (stepListener != null) return;
		SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		Sensor counter = sensors != null ? sensors.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) : null;
		if (counter == null) return;
		stepListener = new SensorEventListener() {
			@Override
			public void onSensorChanged(SensorEvent event) {
				onStepCount((long) event.values[0]);
			}

			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
				// The step count does not depend on the sensor's accuracy.
			}
		};
		sensors.registerListener(stepListener, counter, SensorManager.SENSOR_DELAY_NORMAL);
	}

	/** The step counter counts since boot: the difference to the last reading is the new steps. */
	private synchronized void onStepCount(long count) {
		long now = System.currentTimeMillis();
		long lastCount = prefs.getLong("lastStepCount", -1);
		long lastTime = prefs.getLong("lastStepTime", now);
		long steps;
		long from;
		// The first reading ever only sets the baseline, so steps counted before it are never
		// recorded. After a restart, steps between the last reading and the shutdown are lost.
		if (lastCount < 0) {
			steps = 0;
			from = now;
		} else if (count < lastCount) {
			// The device restarted since the last reading: every step counted so far was taken since boot.
			steps = count;
			from = Math.max(lastTime, now - SystemClock.elapsedRealtime());
		} else {
			steps = count - lastCount;
			from = lastTime;
		}
		prefs.edit().putLong("lastStepCount", count).putLong("lastStepTime", now).commit();
		if (steps > 0) {
			DataPoint point = DataPoint.create(source(DataType.TYPE_STEP_COUNT_DELTA, "step_counter"))
					.setTimeInterval(from, now, TimeUnit.MILLISECONDS);
			point.getValue(Field.FIELD_STEPS).setInt((int) steps);
			add(point);
		}
	}

	private void save() {
		JSONArray stored = new JSONArray();
		try {
			for (DataPoint point : points) {
				Field field = point.getDataType().getFields().get(0);
				Value value = point.getValue(field);
				JSONObject o = new JSONObject();
				o.put("type", point.getDataType().getName());
				o.put("stream", point.getDataSource().getStreamName());
				o.put("start", point.getStartTime(TimeUnit.MILLISECONDS));
				o.put("end", point.getEndTime(TimeUnit.MILLISECONDS));
				o.put("value", field.getFormat() == Field.FORMAT_INT32 ? value.asInt() : (double) value.asFloat());
				stored.put(o);
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		prefs.edit().putString("points", stored.toString()).commit();
	}
}
