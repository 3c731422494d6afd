/*
 * Checks that a wificon link opens the Wi-Fi connection screen with the right configuration URL as
 * its data, and that the screen enables the network that configuration describes. The test follows
 * the link twice through follow, which returns the enabled network. The first pass is online and
 * reads the configuration from its URL. The second pass switches the site to offline mode and
 * stops StandInServer, so the screen must be given the copy under the site's download directory on
 * the app's local file server.
 */
package com.torrira.ucdroid.ucapp.ui.others;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.torrira.ucdroid.TestApp;
import com.torrira.ucdroid.feedback.UrlUtils;
import com.torrira.ucdroid.standin.StandInServer;
import com.torrira.ucdroid.ucapp.controller.SiteManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A wificon link's configuration is read (online from its URL, offline from the local server) and applied. */
@RunWith(RobolectricTestRunner.class)
public class WifiConnectionActivityTest {
	private static final String CONFIG = "https://data.tagservice.example/web/ginza/json/wificon_config.json";

	@Rule
	public final ExternalResource up = TestApp.up(true);

	/** Follows the headline page's link and returns the network the screen connected to. */
	private static WifiConfiguration follow(Activity from, String expectedConfigUrl) throws Exception {
		// openUrl must report the link as handled; the link is the wificon prefix followed
		// directly by the configuration URL.
		assertTrue(UrlUtils.openUrl(from, "com.torrira.kokosil.wificon." + CONFIG));
		Intent intent = TestApp.nextActivity();
		// The intent's data shows which source the screen will read: the plain URL online, the
		// local server path offline.
		assertEquals(expectedConfigUrl, intent.getDataString());
		Activity screen = Robolectric.buildActivity(WifiConnectionActivity.class, intent).setup().get();
		// The screen finishes once it has applied the configuration, so polling isFinishing marks
		// the end of its work.
		TestApp.waitFor(screen::isFinishing);
		WifiManager wifi = (WifiManager) TestApp.app().getSystemService(Context.WIFI_SERVICE);
		// The shadow records the last network enabled as a pair whose first element is its network
		// id.
		int id = shadowOf(wifi).getLastEnabledNetwork().first;
		for (WifiConfiguration c : wifi.getConfiguredNetworks()) {
			if (c.networkId == id) {
				// Removing the network before returning clears what this call added.
				wifi.removeNetwork(id);
				return c;
			}
		}
		throw new AssertionError("no network " + id);
	}

	@Test
	public void wificonLinkConnectsTheConfiguredNetwork() throws Exception {
		Activity from = Robolectric.buildActivity(Activity.class).setup().get();
		WifiConfiguration online = follow(from, CONFIG);
		// WifiConfiguration keeps the SSID and pre-shared key wrapped in double quotes, hence the
		// escaped quotes.
		assertEquals("\"GINZA-FREE-1\"", online.SSID);
		assertEquals("\"ginza-guest\"", online.preSharedKey);

		// offline: the site's downloaded contents, served by the app's own file server
		TestApp.selectSite("ginza");
		SiteManager.getInstance().saveOfflineMode(from, true);
		StandInServer.stop();
		// The download folder is named by the String.hashCode of the site's index.html.zip URL,
		// followed by the file's path inside that zip.
		String local = "http://127.0.0.1:8080/download/"
				+ "https://data.tagservice.example/web/ginza/index.html.zip".hashCode() + "/json/wificon_config.json";
		assertEquals("\"GINZA-FREE-1\"", follow(from, local).SSID);
	}
}
