/*
 * Drives the in-app browser's JavaScript bridge under Robolectric and checks the step data,
 * background reports and reboot handling that the bridge triggers. setUp starts the StandInServer,
 * sets the device's ANDROID_ID, starts the app, opens BrowserActivity on PAGE and finishes the
 * page load so the bridge is there. Tests call bridge methods through page() and read what the
 * page's callback receives through result(), which parses the last loaded javascript: URL. Step
 * history is put in with addSteps after signInToFit, and timestamps come from at() in the default
 * time zone. Background tests fire the scheduled alarms and wait for the server to collect the
 * reports.
 */
package com.torrira.ucdroid.util.fit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.FitnessOptions;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.torrira.ucdroid.R;
import com.torrira.ucdroid.TestApp;
import com.torrira.ucdroid.core.location.LocationHub;
import com.torrira.ucdroid.standin.StandInServer;
import com.torrira.ucdroid.ucapp.ui.others.BrowserActivity;
import com.torrira.ucdroid.util.widget.UcdroidWebView;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

/** The page's step data (in the in-app browser), background step and location reports, KokosilFitReceiver. */
@RunWith(RobolectricTestRunner.class)
public class PedometerTest {
	/**
	 * The value written as ANDROID_ID in setUp; each background test passes it to the bridge and
	 * expects it back as the report's deviceId.
	 */
	private static final String DEVICE = "5e1f0a2b3c4d5e6f";
	private static final String PAGE = "https://data.tagservice.example/web/ginza/index.html";
	private BrowserActivity browser;
	private UcdroidWebView page;
	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		server = StandInServer.start();
		Settings.Secure.putString(TestApp.app().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
		TestApp.start();
		Intent intent = new Intent(TestApp.app(), BrowserActivity.class).setData(Uri.parse(PAGE));
		browser = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
		// The web view is the first child of container_webview; the cast fails if that child is
		// another view type.
		page = (UcdroidWebView) ((ViewGroup) browser.findViewById(R.id.container_webview)).getChildAt(0);
		// Robolectric's web view runs no page, so the finished-load callback is called by hand.
		shadowOf(page).getWebViewClient().onPageFinished(page, PAGE);
	}

	@After
	public void tearDown() {
		TestApp.stop();
		StandInServer.stop();
	}

	@Test
	public void withoutFitPermissionThePageRequestWaitsForSignInThenRuns() throws Exception {
		String before = shadowOf(page).getLastLoadedUrl();
		page("getPedometerData", args("day", 1, at(2024, 5, 10, 12)));
		// No javascript: callback URL is loaded while sign-in is pending, so the last URL stays
		// the same.
		assertEquals(before, shadowOf(page).getLastLoadedUrl());// waits: the user is asked to sign in to Google
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Returns a started intent only if it targets SignInHubActivity; any other started
		// activity is taken off the queue and yields null, so waitFor keeps polling.
		ShadowActivity.IntentForResult signIn = TestApp.waitFor(() -> {
			ShadowActivity.IntentForResult next = shadowOf(browser).getNextStartedActivityForResult();
			return next == null || next.intent.getComponent().getClassName().equals(SignInHubActivity.class.getName()) ? next : null;
		});
		// Runs the sign-in activity on its own intent and hands its result code back to the
		// browser, as the system would.
		int granted = shadowOf(Robolectric.buildActivity(SignInHubActivity.class, signIn.intent).setup().get()).getResultCode();
		shadowOf(browser).receiveResult(signIn.intent, granted, null);
		// Day mode gives one row per hour, so 24 rows.
		assertEquals(24, result().getJSONArray("data").length());
		// signed in, the next request runs at once; a later sign-in result runs no waiting request again
		page("getPedometerData", args("day", 0, at(2024, 5, 10, 12)));
		// dateFormat 0 gives epoch seconds, so 09:00 appears as at(...)/1000.
		assertEquals(at(2024, 5, 10, 9) / 1000, row(result(), 9).getLong(0));
		shadowOf(browser).receiveResult(signIn.intent, granted, null);
		shadowOf(Looper.getMainLooper()).idle();
		// The repeated sign-in result loaded no new callback, so the last script still shows the
		// day-0 result.
		assertEquals(at(2024, 5, 10, 9) / 1000, row(result(), 9).getLong(0));
		for (ShadowActivity.IntentForResult i; (i = shadowOf(browser).getNextStartedActivityForResult()) != null; ) {
			assertNotEquals(SignInHubActivity.class.getName(), i.intent.getComponent().getClassName());
		}
	}

	@Test
	public void pageGetsStepsInEachModeAndDateFormat() throws Exception {
		signInToFit();
		// 09:10 for 30 minutes falls within the 09:00 hour row.
		addSteps(at(2024, 5, 10, 9) + 600000, 30, 600);
		addSteps(at(2024, 5, 10, 13), 60, 400);
		addSteps(at(2024, 5, 11, 10), 30, 1000);
		addSteps(at(2024, 6, 3, 8), 20, 500);
		long noon = at(2024, 5, 10, 12);

		JSONObject day = steps("day", 2, noon);
		assertEquals(24, day.getJSONArray("data").length());
		assertEquals("2024-05-10 09:00:00", row(day, 9).getString(0));
		assertEquals(600, row(day, 9).getInt(1));
		assertEquals(400, row(day, 13).getInt(1));
		// 600 + 400 from May 10; May 11's 1000 steps are outside the day.
		assertEquals(1000, day.getJSONObject("extra").getInt("totalSteps"));

		JSONObject week = steps("week", 0, at(2024, 5, 7, 12));// a Tuesday: Monday 6 to Sunday 12
		assertEquals(7, week.getJSONArray("data").length());
		// Row 5 of a Monday-first week is Saturday, May 11.
		assertEquals(at(2024, 5, 11, 0) / 1000, row(week, 5).getLong(0));
		assertEquals(1000, row(week, 5).getInt(1));
		// a Sunday is the last day of its week, though the device's (en-US) weeks start on Sunday
		assertEquals(at(2024, 5, 6, 0) / 1000, row(steps("week", 0, at(2024, 5, 12, 12)), 0).getLong(0));

		JSONObject month = steps("month", 3, noon);
		assertEquals(31, month.getJSONArray("data").length());
		// dateFormat 3 is an ISO-style string; row 10 of May is the 11th.
		assertTrue(row(month, 10).getString(0).startsWith("2024-05-11T00:00:00"));
		assertEquals(1000, row(month, 10).getInt(1));

		JSONObject year = steps("year", 1, noon);
		assertEquals(12, year.getJSONArray("data").length());
		// dateFormat 1 gives milliseconds; row 4 is May, with 600 + 400 + 1000 = 2000 steps.
		assertEquals(at(2024, 5, 1, 0), row(year, 4).getLong(0));
		assertEquals(2000, row(year, 4).getInt(1));
		assertEquals(500, row(year, 5).getInt(1));
		// The monthly average divides by all 12 months with integer division: 2500 / 12 = 208.
		assertEquals(2500 / 12, year.getJSONObject("extra").getInt("averageMonthlySteps"));
	}

	@Test
	public void stepBucketing() throws Exception {
		signInToFit();
		// This interval starts before the range but still counts in the 09:00 row, as row 0 shows.
		addSteps(at(2024, 5, 10, 9) + 300000, 10, 300);// 09:05 to 09:15, before the range's start
		addSteps(at(2024, 5, 10, 15), 30, 100);
		// a day range snaps to whole hours: 09:20 to 15:40 gives the seven hours 09:00 to 16:00
		page("getPedometerData", args("day", 1, at(2024, 5, 10, 9) + 1200000)
				.replace("}", ",\"toDate\":" + (at(2024, 5, 10, 15) + 2400000) + "}"));
		JSONObject hours = result();
		// Rows 09:00 through 15:00 make seven rows, and the 15:00 row (row 6) holds the 100 steps.
		assertEquals(7, hours.getJSONArray("data").length());
		assertEquals(at(2024, 5, 10, 9), row(hours, 0).getLong(0));
		assertEquals(300, row(hours, 0).getInt(1));
		assertEquals(100, row(hours, 6).getInt(1));
		JSONObject extra = hours.getJSONObject("extra");
		// Only two hours have steps, so averageSteps is 400 / 7 = 57 and averageValidSteps is 400
		// / 2 = 200.
		assertEquals(2, extra.getInt("validStepsData"));
		assertEquals(400 / 7, extra.getInt("averageSteps"));
		assertEquals(400 / 2, extra.getInt("averageValidSteps"));

		// settings that are not JSON name no callback: the error goes to the page as it is
		page("getPedometerData", "today");
		assertEquals("{status: 'ERROR: settings are not JSON'}", shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void yearRowsFollowLocalMonthsAcrossSummerTime() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// at() reads the default zone, so expected times are computed after the switch; the
		// finally block restores it for the other tests.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));// summer time from March 31 to October 27, 2024
		try {
			signInToFit();
			addSteps(at(2024, 5, 10, 9), 30, 600);
			addSteps(at(2024, 11, 20, 9), 30, 700);
			JSONObject year = steps("year", 1, at(2024, 5, 10, 12));
			assertEquals(12, year.getJSONArray("data").length());
			assertEquals(at(2024, 5, 1, 0), row(year, 4).getLong(0));
			assertEquals(600, row(year, 4).getInt(1));
			// Row 10 is November, past the end of summer time, and still holds its own month's
			// steps.
			assertEquals(700, row(year, 10).getInt(1));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void backgroundReportsAreStoredAlarmedPostedAndCleared() throws Exception {
		signInToFit();
		long now = System.currentTimeMillis();
		Calendar today = Calendar.getInstance();
		// The steps start a minute ago but no earlier than today's midnight, so they stay in
		// today; zero minutes becomes a 1 ms interval in addSteps.
		addSteps(Math.max(now - 60000, at(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DATE), 0)), 0, 1234);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) TestApp.app().getSystemService(Context.ALARM_SERVICE));

		page("backgroundPedometerReporting", DEVICE);
		// The bridge call stores the device id as the pending steps report.
		assertEquals(DEVICE, new StepsReporter(TestApp.app()).getPending());
		fire(alarms, StepsReporter.ACTION_POST_STEPS);
		// Done only once one steps report has arrived and the pending id is cleared.
		TestApp.waitFor(() -> reports("steps") == 1 && new StepsReporter(TestApp.app()).getPending() == null);
		JSONObject sent = server.getReports().get(0);
		assertEquals(DEVICE, sent.getString("deviceId"));
		assertEquals(1234, sent.getJSONObject("steps").getJSONObject("extra").getInt("totalSteps"));

		// enqueued, then cancelled by the page
		page("backgroundPedometerReporting", DEVICE);
		// An empty id cancels the pending report.
		page("backgroundPedometerReporting", "");
		assertNull(new StepsReporter(TestApp.app()).getPending());

		// the location report sends the running location hub's fix
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(35.6715);
		fix.setLongitude(139.7655);
		fix.setTime(now);
		shadowOf((LocationManager) TestApp.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// Waits until the location hub holds the simulated fix before the page asks for a report.
		TestApp.waitFor(() -> LocationHub.getInstance().getLastFix());
		page("backgroundLocationUpdate", DEVICE);
		fire(alarms, LocationReporter.ACTION_POST_LOCATION);
		TestApp.waitFor(() -> reports("location") == 1 && new LocationReporter(TestApp.app()).getPending() == null);
		// Index 1 because the steps report was collected first.
		assertEquals(35.6715, server.getReports().get(1).getDouble("latitude"), 1e-9);

		// after a reboot a pending report is sent
		page("backgroundPedometerReporting", DEVICE);
		// The boot broadcast goes straight to KokosilFitReceiver, which should send the steps
		// report still pending from the line above; the count reaching 2 confirms it.
		TestApp.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(TestApp.app(), KokosilFitReceiver.class));
		TestApp.waitFor(() -> reports("steps") == 2 && new StepsReporter(TestApp.app()).getPending() == null);
	}

	private static void fire(ShadowAlarmManager alarms, String action) {
		// Takes the next scheduled alarm and checks its PendingIntent's action before firing it;
		// with no alarm scheduled this fails.
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(action, shadowOf(alarm.operation).getSavedIntent().getAction());
		alarms.fireAlarm(alarm);
	}

	private long reports(String kind) {
		// optString yields "" for reports without a kind, so they match no kind.
		return server.getReports().stream().filter(r -> kind.equals(r.optString("kind"))).count();
	}

	/** The page's call KokosilAndroidClientInterface.<method>(arg), made from the web view's bridge thread. */
	private void page(String method, String arg) throws Exception {
		Object bridge = shadowOf(page).getJavascriptInterface("KokosilAndroidClientInterface");
		Method m = bridge.getClass().getMethod(method, String.class);
		m.setAccessible(true);
		Throwable[] failed = new Throwable[1];
		// The call runs on its own thread and is joined; a failure is kept in the array because
		// the lambda cannot throw it, then asserted null.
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
		TestApp.waitFor(() -> true);
	}

	private static String args(String mode, int dateFormat, long date) {
		// The string ends with "}", which stepBucketing relies on to add toDate before it.
		return "{\"mode\":\"" + mode + "\",\"dateFormat\":" + dateFormat + ",\"date\":" + date + ",\"callback\":\"app.onSteps\"}";
	}

	private JSONObject steps(String mode, int dateFormat, long date) throws Exception {
		page("getPedometerData", args(mode, dateFormat, date));
		return result();
	}

	/** What the page's callback app.onSteps receives. */
	private JSONObject result() throws Exception {
		String script = TestApp.waitFor(() -> shadowOf(page).getLastLoadedUrl().startsWith("javascript:app.onSteps(")
				? shadowOf(page).getLastLoadedUrl() : null);
		assertTrue(script, script.endsWith(");"));
		// 23 is the length of "javascript:app.onSteps(" (11 + 12), and the last two characters are
		// the closing ");".
		JSONObject result = new JSONObject(script.substring(23, script.length() - 2));
		assertEquals("OK", result.getString("status"));
		return result;
	}

	private static JSONArray row(JSONObject result, int i) throws Exception {
		return result.getJSONArray("data").getJSONArray(i);
	}

	/** The user signed in to Google Fit earlier. */
	private void signInToFit() {
		FitnessOptions options = FitnessOptions.builder().addDataType(DataType.TYPE_STEP_COUNT_DELTA)
				.addDataType(DataType.TYPE_DISTANCE_DELTA).build();
		// Grants the step-count and distance data types for the last signed-in account, with
		// request code 100.
		GoogleSignIn.requestPermissions(browser, 100, GoogleSignIn.getLastSignedInAccount(browser), options);
	}

	/** Steps the Fitness stand-in recorded over minutes from start. */
	private void addSteps(long start, int minutes, int steps) {
		DataSource source = new DataSource.Builder().setDataType(DataType.TYPE_STEP_COUNT_DELTA)
				.setType(DataSource.TYPE_RAW).setStreamName("test").setAppPackageName(TestApp.app().getPackageName()).build();
		DataSet set = DataSet.create(source);
		DataPoint point = DataPoint.create(source).setTimeInterval(start, start + Math.max(1, minutes * 60000L), TimeUnit.MILLISECONDS);
		point.getValue(Field.FIELD_STEPS).setInt(steps);
		set.add(point);
		// The insert task's success is checked at once, without waiting for it.
		assertTrue(Fitness.getHistoryClient(TestApp.app(), GoogleSignIn.getLastSignedInAccount(TestApp.app())).insertData(set).isSuccessful());
	}

	private static long at(int year, int month, int day, int hour) {
		Calendar c = Calendar.getInstance();
		// clear() zeroes the unset fields, so seconds and milliseconds are 0; month is 1-based
		// here and shifted for Calendar.
		c.clear();
		c.set(year, month - 1, day, hour, 0);
		return c.getTimeInMillis();
	}
}
