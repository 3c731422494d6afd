package com.torrira.ucdroid.standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;

import com.torrira.ucdroid.AppCommon;
import com.torrira.ucdroid.api.HttpClient;
import com.torrira.ucdroid.api.ServiceUris;
import com.torrira.ucdroid.feedback.ImageCache;
import com.torrira.ucdroid.model.SiteInfo;
import com.torrira.ucdroid.network.ApiUrls;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's own clients reach the stand-in servers over HTTPS under their real host names. */
@RunWith(RobolectricTestRunner.class)
public class StandInServerTest {

	@Before
	public void startServer() throws Exception {
		StandInServer.start();
	}

	@After
	public void stopServer() {
		StandInServer.stop();
	}

	@Test
	public void servicesListAndHeadlinesComeFromTheSample() throws Exception {
		// the site list as SiteManager.fetchSites asks for it, with the app's placeholder key and interface id
		AppCommon app = AppCommon.getInstance();
		HttpClient.Response services = HttpClient.fetchJson(ServiceUris.servicesUri(app.getApiKey(), app.getServiceIf()));
		assertEquals(200, services.getStatusCode());
		List<SiteInfo> sites = SiteInfo.fromJsonArray(services.getJsonBody().getJSONArray("services"), false);
		assertEquals(2, sites.size());
		SiteInfo ginza = sites.get(0);
		assertEquals("ginza", ginza.getSiteLabel());
		assertEquals("Ginza Guide", ginza.getTitle());
		assertEquals(403, HttpClient.fetchJson(ServiceUris.servicesUri("WRONG_KEY", app.getServiceIf())).getStatusCode());

		// that site's first page of headlines through the app's Volley queue, as SyncRequest.fetchSpotPage asks
		String url = ApiUrls.Headlines.getHeadlinesUri(ginza, 0, System.currentTimeMillis(), 0, 40).toString();
		RequestFuture<JSONObject> future = RequestFuture.newFuture();
		ImageCache.getInstance().getRequestQueue().add(new JsonObjectRequest(Request.Method.GET, url, null, future, future));
		// Volley answers on the main looper, which this test thread runs
		for (long end = System.currentTimeMillis() + 20000; !future.isDone() && System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		JSONArray contents = future.get().getJSONArray("contents");
		// SpotNews, EventInfo and Article are the site's headline classes (not Review); newest first
		assertEquals(3, contents.length());
		assertEquals("Welcome to Ginza", contents.getJSONObject(0).getString("title"));
		assertEquals("Sukiyabashi Park", contents.getJSONObject(0).getJSONArray("references").getJSONObject(0).getString("name"));
		assertEquals("EventInfo", contents.getJSONObject(1).getJSONObject("class").getString("id"));
		assertTrue(contents.getJSONObject(2).getJSONObject("spot").has("num_contents"));
	}
}
