/*
 * Exercises the opaasio Wi-Fi switching feature through its custom-scheme URLs: opening setup
 * leads to the settings screen, on starts WifiConnOpaasioService and off stops it. Before each
 * test a local server holding the congestion data is started, fine location is granted and a
 * connected Wi-Fi network is made the active one. The cycle tests add networks to the shadow
 * WifiManager, set scan results and find the WifiConnectionManager worker thread by its stack
 * frames. They then feed one GPS fix in Ginza once location listeners exist and read which
 * network, if any, was enabled. Polling goes through waitFor, which idles the main looper each
 * round so work posted there runs while the worker thread proceeds.
 */
package com.torrira.ucdroid.ucapp.opaasio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Switch;


import com.torrira.ucdroid.R;
import com.torrira.ucdroid.feedback.UrlUtils;
import com.torrira.ucdroid.standin.StandInServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The settings screen and the switching cycle against the congestion stand-in, opened through the router. */
@RunWith(RobolectricTestRunner.class)
public class WifiConnOpaasioTest {
	private Application app;
	/**
	 * Set in setUp before each test; its shadow holds the networks, scan results and last enabled
	 * network that every helper reads.
	 */
	private WifiManager wifi;

	@Before
	public void setUp() throws Exception {
		StandInServer.start();
		app = RuntimeEnvironment.getApplication();
		wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Reports a connected Wi-Fi network as the active one for the code under test.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	@After
	public void tearDown() {
		StandInServer.stop();
	}

	@Test
	public void settingsScreenSavesValuesAndStartsAndStopsTheService() {
		Activity page = Robolectric.buildActivity(Activity.class).setup().get();
		// openUrl returns true when it handled the URL; the activity it started is then taken from
		// the page's shadow and built with that intent.
		assertTrue(UrlUtils.openUrl(page, "com.torrira.kokosil.wificon-opaasio://setup"));
		Activity screen = Robolectric.buildActivity(WifiConnOpaasioActivity.class, shadowOf(page).getNextStartedActivity()).setup().get();
		((Switch) screen.findViewById(R.id.switch_wifi)).setChecked(true);
		((Switch) screen.findViewById(R.id.switch_other_opaas_io_conn)).setChecked(false);
		((EditText) screen.findViewById(R.id.edittext_wifi_redetection_period)).setText("45");
		((EditText) screen.findViewById(R.id.edittext_wifi_bandwidth)).setText("150");
		// Editing the fields enables Update; after the click it is expected to be disabled again.
		assertTrue(screen.findViewById(R.id.button_update).isEnabled());
		screen.findViewById(R.id.button_update).performClick();

		assertEquals("Updated!", ShadowToast.getTextOfLatestToast());
		assertEquals(45, WifiConnOpaasioService.getWifiRedetectionPeriod(app));
		assertEquals(150, WifiConnOpaasioService.getWifiBandwidth(app));
		assertFalse(WifiConnOpaasioService.isOtherOpaasioConnEnabled(app));
		assertEquals(WifiConnOpaasioService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertFalse(screen.findViewById(R.id.button_update).isEnabled());

		// with the service running the switch shows on; turning it off stops the service
		markServiceRunning();
		// Built without an intent, the screen takes its switch state from the running services
		// list that markServiceRunning set.
		screen = Robolectric.buildActivity(WifiConnOpaasioActivity.class).setup().get();
		Switch onOff = screen.findViewById(R.id.switch_wifi);
		assertTrue(onOff.isChecked());
		onOff.setChecked(false);
		screen.findViewById(R.id.button_update).performClick();
		assertEquals(WifiConnOpaasioService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void serviceCycleSwitchesToTheNodeWithRoomAndItsWaitsEnd() throws Exception {
		WifiConnOpaasioService.setWifiRedetectionPeriod(app, 1);// short, so the loop can end within the test
		WifiConnOpaasioService.setWifiBandwidth(app, 10);
		// both configured and in range; the congestion server lists GINZA-CAFE first, full (20 of 20 clients)
		int full = configure("GINZA-CAFE");
		int free = configure("GINZA-FREE-1");
		scan("GINZA-CAFE", "GINZA-FREE-1");

		Activity page = Robolectric.buildActivity(Activity.class).setup().get();
		assertTrue(UrlUtils.openUrl(page, "com.torrira.kokosil.wificon-opaasio://on"));
		Intent on = shadowOf(app).getNextStartedService();
		// The service is built from the intent the on URL started, then created and given one
		// start command with flags 0 and start id 1.
		ServiceController<WifiConnOpaasioService> service = Robolectric.buildService(WifiConnOpaasioService.class, on).create().startCommand(0, 1);
		assertEquals(1, shadowOf(service.get()).getLastForegroundNotificationId());
		Thread worker = awaitThread();
		giveFix();
		// Waits for the worker to enable a network; the assertions then check that it chose the
		// free node and left the full one disabled.
		waitFor(() -> shadowOf(wifi).getLastEnabledNetwork() != null);
		assertEquals(free, (int) shadowOf(wifi).getLastEnabledNetwork().first);
		assertFalse(shadowOf(wifi).isNetworkEnabled(full));

		// the system reports the new connection; the loop, once the service is off, ends after its period
		assertTrue(UrlUtils.openUrl(page, "com.torrira.kokosil.wificon-opaasio://off"));
		assertEquals(on.getComponent(), shadowOf(app).getNextStoppedService().getComponent());
		service.destroy();
		// A network state change is broadcast and the main looper idled so receivers run; the
		// worker, with its period set to 1 here, is then joined for up to 10 seconds.
		app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		worker.join(10000);
		assertFalse(worker.isAlive());
	}

	@Test
	public void choiceRules() throws Exception {
		// the only node in the scan has as many clients as it allows: no switch
		configure("GINZA-FREE-2");
		scan("GINZA-FREE-2");
		assertNull(runCycle());

		// the free node gives 866/4 = 216 Mbps a client: not enough for 300
		configure("GINZA-FREE-1");
		scan("GINZA-FREE-1");
		WifiConnOpaasioService.setWifiBandwidth(app, 300);
		assertNull(runCycle());
		assertTrue(wifi.isWifiEnabled());

		// nothing qualifies and other connections are off: Wi-Fi is turned off
		WifiConnOpaasioService.setOtherOpaasioConnEnabled(app, false);
		assertNull(runCycle());
		assertFalse(wifi.isWifiEnabled());
	}

	/** Runs one cycle of a new manager; the network it enabled, or null after the cycle ended without one. */
	private Integer runCycle() throws Exception {
		WifiConnOpaasioService.setWifiRedetectionPeriod(app, 0);
		WifiConnectionManager manager = new WifiConnectionManager(app);
		manager.start();
		Thread worker = awaitThread();
		giveFix();
		manager.stop();
		// Stops waiting as soon as the worker has ended or has enabled a network. The shadow keeps
		// the last enabled network across calls, so a null result also depends on no earlier cycle
		// in the same test having enabled one.
		waitFor(() -> !worker.isAlive() || shadowOf(wifi).getLastEnabledNetwork() != null);
		return shadowOf(wifi).getLastEnabledNetwork() == null ? null : shadowOf(wifi).getLastEnabledNetwork().first;
	}

	private int configure(String ssid) {
		WifiConfiguration config = new WifiConfiguration();
		// WifiConfiguration holds the SSID in double quotes while scan results hold it bare;
		// addNetwork returns the id that the enabled-network checks compare against.
		config.SSID = "\"" + ssid + "\"";
		return wifi.addNetwork(config);
	}

	private void scan(String... ssids) {
		List<ScanResult> results = new ArrayList<>();
		for (String ssid : ssids) {
			ScanResult result = new ScanResult();
			result.SSID = ssid;
			// Every result gets the same level of -50, so signal strength does not differ between
			// the listed nodes.
			result.level = -50;
			results.add(result);
		}
		shadowOf(wifi).setScanResults(results);
	}

	private void markServiceRunning() {
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = new ComponentName(app, WifiConnOpaasioService.class);
		// Replaces the running services list with this one entry, which the screen reads to show
		// the switch on.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
	}

	/** A fix in Ginza once the cycle has asked for location updates. */
	private void giveFix() throws Exception {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// simulateLocation only reaches listeners that are already registered, so the fix waits
		// for the cycle's location request.
		waitFor(() -> !shadowOf(lm).getLocationUpdateListeners().isEmpty());
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(35.6715);
		fix.setLongitude(139.7655);
		fix.setAccuracy(10);
		// The fix is stamped with the current time and an accuracy of 10 m.
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(fix);
	}

	private static Thread awaitThread() throws Exception {
		// A one-element array carries the found thread out of the lambda, which cannot assign a
		// local variable.
		Thread[] found = new Thread[1];
		waitFor(() -> {
			for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
				for (StackTraceElement frame : e.getValue()) {
					// The first live thread with a WifiConnectionManager frame anywhere in its
					// stack is taken as the worker.
					if (frame.getClassName().equals(WifiConnectionManager.class.getName()) && e.getKey().isAlive()) {
						found[0] = e.getKey();
						return true;
					}
				}
			}
			return false;
		});
		return found[0];
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// Checks the condition first, fails once 20 seconds have passed, and otherwise idles the
		// main looper and sleeps 20 ms before checking again.
		for (long end = System.currentTimeMillis() + 20000; !condition.call(); Thread.sleep(20)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
