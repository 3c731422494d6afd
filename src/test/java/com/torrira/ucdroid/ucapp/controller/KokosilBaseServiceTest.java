/*
 * Starts the app and checks the service's parts through the emulated system. A simulated GPS fix
 * must reach LocationTracker, and a file written to the external files dir must be served over
 * HTTP on loopback port 8080. Losing the network must lead to an offline mode request broadcast,
 * and the shutdown broadcast must make the service stop itself. After the stopped service is
 * destroyed, the same file no longer comes back.
 */
package com.torrira.ucdroid.ucapp.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;

import com.torrira.ucdroid.TestApp;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.UUID;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What the service starts, its local file server, the offline request and the shutdown. */
@RunWith(RobolectricTestRunner.class)
public class KokosilBaseServiceTest {

	@Rule
	public final ExternalResource up = TestApp.up(false);

	/**
	 * Any IOException yields null, so a refused connection after shutdown gives null and not an
	 * exception.
	 */
	private static String get(String url) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			try (InputStream in = c.getInputStream()) {
				return new String(in.readAllBytes(), "UTF-8");
			}
		} catch (IOException e) {
			return null;
		}
	}

	@Test
	public void serviceRunsItsPartsServesFilesAndStopsOnShutdown() throws Exception {
		TestApp.start();
		android.app.Application app = TestApp.app();
		// the location tracker listens to the device's location
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(35.6717);
		here.setLongitude(139.7649);
		here.setAccuracy(10);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		// waitFor returns the position once the tracker has one; 1e-6 degrees allows for float
		// rounding.
		assertEquals(35.6717, TestApp.waitFor(() -> LocationTracker.getInstance().getPosition()).latitude, 1e-6);

		// the local file server answers from the external files dir, where offline_template was copied
		File dir = app.getExternalFilesDir(null);
		assertTrue(new File(dir, "offline_template/content_template.html").isFile());
		// A random mark can only come back from the file just written, not from a cached or
		// template file.
		String mark = UUID.randomUUID().toString();
		Files.write(new File(dir, "mark.txt").toPath(), mark.getBytes("UTF-8"));
		assertEquals(mark, get("http://127.0.0.1:8080/mark.txt"));

		// losing the network asks the screens for offline mode
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		TestApp.waitFor(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(
				i -> "com.torrira.ucdroid.ucapp.action.KOKOSIL_OFFLINE_MODE_REQUEST".equals(i.getAction())));

		app.sendBroadcast(new Intent("com.torrira.ucdroid.ucapp.action.KOKOSIL_SHUTDOWN"));
		// The service stopping itself is the sign the shutdown broadcast was handled.
		TestApp.waitFor(() -> shadowOf(TestApp.service.get()).isStoppedBySelf());
		TestApp.stop(); // the system destroys the stopped service
		// With the service destroyed, the request returns null or other content.
		assertNotEquals(mark, get("http://127.0.0.1:8080/mark.txt"));
	}
}
