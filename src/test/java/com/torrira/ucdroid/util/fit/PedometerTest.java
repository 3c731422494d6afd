package com.torrira.ucdroid.util.fit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.FitnessOptions;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.torrira.ucdroid.AppCommon;
import com.torrira.ucdroid.core.location.LocationHub;
import com.torrira.ucdroid.standin.StandInServer;
import com.torrira.ucdroid.util.widget.UcdroidWebView;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** J27: the page's step data, background step and location reports, and KokosilFitReceiver. */
@RunWith(RobolectricTestRunner.class)
public class PedometerTest {
	private static final String DEVICE = "5e1f0a2b3c4d5e6f";
	private Application app;
	private Activity host;
	private UcdroidWebView page;
	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		server = StandInServer.start();
		app = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
		host = Robolectric.buildActivity(Activity.class).setup().get();
		page = new UcdroidWebView(host);
	}

	@After
	public void tearDown() {
		StandInServer.stop();
	}

	@Test
	public void pageGetsStepsInEachModeAndDateFormat() throws Exception {
		signInToFit();
		addSteps(at(2024, 5, 10, 9, 10), 30, 600);
		addSteps(at(2024, 5, 10, 13, 0), 60, 400);
		addSteps(at(2024, 5, 11, 10, 0), 30, 1000);
		addSteps(at(2024, 6, 3, 8, 0), 20, 500);
		long noon = at(2024, 5, 10, 12, 0);

		JSONObject day = steps("{\"mode\":\"day\",\"dateFormat\":2,\"date\":" + noon + ",\"callback\":\"app.onSteps\"}");
		JSONArray hours = day.getJSONArray("data");
		assertEquals(24, hours.length());
		assertEquals("2024-05-10 09:00:00", hours.getJSONArray(9).getString(0));
		assertEquals(600, hours.getJSONArray(9).getInt(1));
		assertEquals(400, hours.getJSONArray(13).getInt(1));
		assertEquals(1000, day.getJSONObject("extra").getInt("totalSteps"));

		JSONArray week = steps("{\"mode\":\"week\",\"dateFormat\":0,\"date\":" + noon + ",\"callback\":\"onSteps\"}").getJSONArray("data");
		assertEquals(7, week.length());
		assertEquals(1000, week.getJSONArray(dayOfWeekRow(noon)).getInt(1));
		assertEquals(noon / 1000 - 12 * 3600, week.getJSONArray(dayOfWeekRow(noon)).getLong(0));

		JSONArray month = steps("{\"mode\":\"month\",\"dateFormat\":3,\"date\":" + noon + ",\"callback\":\"onSteps\"}").getJSONArray("data");
		assertEquals(31, month.length());
		assertTrue(month.getJSONArray(10).getString(0).startsWith("2024-05-11T00:00:00"));
		assertEquals(1000, month.getJSONArray(10).getInt(1));

		JSONObject year = steps("{\"mode\":\"year\",\"dateFormat\":1,\"date\":" + noon + ",\"callback\":\"onSteps\"}");
		JSONArray months = year.getJSONArray("data");
		assertEquals(12, months.length());
		assertEquals(at(2024, 5, 1, 0, 0), months.getJSONArray(4).getLong(0));
		assertEquals(2000, months.getJSONArray(4).getInt(1));
		assertEquals(500, months.getJSONArray(5).getInt(1));
		assertEquals(2500 / 12, year.getJSONObject("extra").getInt("averageMonthlySteps"));
	}

	@Test
	public void stepBucketing() throws Exception {
		signInToFit();
		addSteps(at(2024, 5, 10, 9, 50), 20, 300);// 10 minutes in each of two hours
		addSteps(at(2024, 5, 10, 15, 0), 30, 100);
		// a day range snaps to whole hours: 09:20 to 15:40 gives the seven hours 09:00 to 16:00
		JSONObject hours = steps("{\"mode\":\"day\",\"dateFormat\":1,\"date\":" + at(2024, 5, 10, 9, 20)
				+ ",\"toDate\":" + at(2024, 5, 10, 15, 40) + ",\"callback\":\"onSteps\"}");
		JSONArray rows = hours.getJSONArray("data");
		assertEquals(7, rows.length());
		assertEquals(at(2024, 5, 10, 9, 0), rows.getJSONArray(0).getLong(0));
		assertEquals(150, rows.getJSONArray(0).getInt(1));
		assertEquals(150, rows.getJSONArray(1).getInt(1));
		assertEquals(100, rows.getJSONArray(6).getInt(1));
		JSONObject extra = hours.getJSONObject("extra");
		assertEquals(3, extra.getInt("validStepsData"));
		assertEquals(400 / 7, extra.getInt("averageSteps"));
		assertEquals(400 / 3, extra.getInt("averageValidSteps"));
		// no callback name: plain JSON
		page("getPedometerData", "{\"mode\":\"day\",\"dateFormat\":1,\"date\":" + at(2024, 5, 10, 9, 20) + "}");
		assertEquals("OK", new JSONObject(shadowOf(page).getLastLoadedUrl()).getString("status"));
	}

	@Test
	public void backgroundReportsAreStoredAlarmedPostedAndCleared() throws Exception {
		signInToFit();
		long now = System.currentTimeMillis();
		addSteps(Math.max(now - 60000, at(now)), 0, 1234);
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

		page("backgroundPedometerReporting", DEVICE);
		assertEquals(DEVICE, new StepsReporter(app).getPending());
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
		assertEquals(StepsReporter.ACTION_POST_STEPS, shadowOf(alarm.operation).getSavedIntent().getAction());
		shadowOf(alarms).fireAlarm(alarm);
		waitFor(() -> reports("steps").size() == 1 && new StepsReporter(app).getPending() == null);
		JSONObject sent = reports("steps").get(0);
		assertEquals(DEVICE, sent.getString("deviceId"));
		assertEquals(1234, sent.getJSONObject("steps").getJSONObject("extra").getInt("totalSteps"));

		// enqueued, then cancelled by the page: nothing pending, nothing sent
		page("backgroundPedometerReporting", DEVICE);
		page("backgroundPedometerReporting", "");
		assertNull(new StepsReporter(app).getPending());

		// a location report waits for a fix; after a reboot the pending reports are sent
		giveLocationHubAFix();
		page("backgroundLocationUpdate", DEVICE);
		page("backgroundPedometerReporting", DEVICE);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, KokosilFitReceiver.class));
		waitFor(() -> reports("location").size() == 1 && reports("steps").size() == 2);
		JSONObject location = reports("location").get(0);
		assertEquals(35.6715, location.getDouble("latitude"), 1e-9);
		assertNull(new LocationReporter(app).getPending());
	}

	/** The location hub as the location tracker starts it, with a GPS fix in Ginza. */
	private void giveLocationHubAFix() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationHub hub = LocationHub.getInstance();
		hub.initialize(app, AppCommon.getInstance().getApiKey(), AppCommon.ucodeMap);
		hub.stop();// resumes the sources
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		waitFor(() -> !shadowOf(lm).getLocationUpdateListeners().isEmpty());
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(35.6715);
		fix.setLongitude(139.7655);
		fix.setAccuracy(10);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(fix);
		waitFor(() -> hub.getLastFix() != null);
	}

	private List<JSONObject> reports(String kind) throws Exception {
		List<JSONObject> all = server.getReports();
		all.removeIf(r -> !kind.equals(r.optString("kind")));
		return all;
	}

	/** The page's call KokosilAndroidClientInterface.<method>(arg), made from the web view's bridge thread. */
	private void page(String method, String arg) throws Exception {
		Object bridge = shadowOf(page).getJavascriptInterface("KokosilAndroidClientInterface");
		Method m = bridge.getClass().getMethod(method, String.class);
		m.setAccessible(true);
		Throwable[] failed = new Throwable[1];
		Thread t = new Thread(() -> {
			try {
				m.invoke(bridge, arg);
			} catch (Throwable e) {
				failed[0] = e;
			}
		});
		t.start();
		t.join();
		assertNull(failed[0]);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The result the page's callback receives. */
	private JSONObject steps(String args) throws Exception {
		page("getPedometerData", args);
		String script = shadowOf(page).getLastLoadedUrl();
		String callback = new JSONObject(args).getString("callback");
		assertTrue(script, script.startsWith("javascript:" + callback + "(") && script.endsWith(");"));
		JSONObject result = new JSONObject(script.substring(callback.length() + 12, script.length() - 2));
		assertEquals("OK", result.getString("status"));
		return result;
	}

	private void signInToFit() {
		FitnessOptions options = FitnessOptions.builder().addDataType(DataType.TYPE_STEP_COUNT_DELTA)
				.addDataType(DataType.TYPE_DISTANCE_DELTA).build();
		GoogleSignIn.requestPermissions(host, 100, GoogleSignIn.getLastSignedInAccount(host), options);
	}

	/** Steps recorded by the Fitness stand-in over minutes from start. */
	private void addSteps(long start, int minutes, int steps) {
		DataSource source = new DataSource.Builder().setDataType(DataType.TYPE_STEP_COUNT_DELTA)
				.setType(DataSource.TYPE_RAW).setStreamName("test").setAppPackageName(app.getPackageName()).build();
		DataSet set = DataSet.create(source);
		DataPoint point = DataPoint.create(source).setTimeInterval(start, start + Math.max(1, minutes * 60000L), TimeUnit.MILLISECONDS);
		point.getValue(Field.FIELD_STEPS).setInt(steps);
		set.add(point);
		assertTrue(Fitness.getHistoryClient(app, GoogleSignIn.getLastSignedInAccount(app)).insertData(set).isSuccessful());
	}

	private static long at(int year, int month, int day, int hour, int minute) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month - 1, day, hour, minute);
		return c.getTimeInMillis();
	}

	/** Midnight of the day of t. */
	private static long at(long t) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(t);
		return at(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), 0, 0);
	}

	/** Row of t's day in a week starting on Monday. */
	private static int dayOfWeekRow(long t) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(t);
		return (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		for (long end = System.currentTimeMillis() + 20000; !condition.call(); Thread.sleep(20)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
