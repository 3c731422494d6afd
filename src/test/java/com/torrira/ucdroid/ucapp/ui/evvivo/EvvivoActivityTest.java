/*
 * Tests the AR activity under Robolectric by three routes: from the spot map's AR link, from a
 * downloaded zip served locally, and with the camera permission refused. Each test builds the
 * activity from the intent the previous screen started and finds the engine's WebView inside it.
 * It drives that WebView in two ways: by calling its WebViewClient's onPageFinished and reading
 * the JavaScript the activity evaluates in reply, and by invoking the "architect" JavaScript
 * interface by reflection, as the world's script would. The GLES20 shadow applies to every test,
 * and the TestApp rule wraps each one.
 */
package com.torrira.ucdroid.ucapp.ui.evvivo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.opengl.GLES20;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.torrira.ucdroid.R;
import com.torrira.ucdroid.TestApp;
import com.torrira.ucdroid.feedback.UrlUtils;
import com.torrira.ucdroid.model.Place;
import com.torrira.ucdroid.ucapp.ui.magazine.MagazineActivity;
import com.torrira.ucdroid.ucapp.ui.others.BrowserActivity;
import com.torrira.ucdroid.ucapp.ui.spot.SpotActivity;
import com.torrira.ucdroid.ucapp.ui.zipdownload.ZipDownloadActivity;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The AR view with a world from the site and from a zip, its messages and its video plug-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EvvivoActivityTest.ShadowGles.class)
public class EvvivoActivityTest {
	/**
	 * The world URL the spot map's AR link resolves to; it is checked against both the intent
	 * extra and the URL the WebView loads.
	 */
	private static final String WORLD = "https://data.tagservice.example/web/ar/index.html";

	/** What a device's GL ES 2 driver answers: external (video) textures supported, the texture made is live. */
	@Implements(GLES20.class)
	public static class ShadowGles {
		/**
		 * Answers every glGetString query with the external-image extension name, so any check for
		 * that extension in the driver's extension string succeeds.
		 */
		@Implementation
		protected static String glGetString(int name) {
			return "GL_OES_EGL_image_external";
		}

		/**
		 * Reports every texture id as live, so a texture the video path creates never counts as
		 * lost.
		 */
		@Implementation
		protected static boolean glIsTexture(int texture) {
			return true;
		}
	}

	@Rule
	public final ExternalResource up = TestApp.up(true);

	/** The world's web view inside the engine's view. */
	private static WebView world(EvvivoActivity ar) {
		// Relies on the WebView being the first child of the engine's view; any other first child
		// makes the cast fail.
		return (WebView) ((ViewGroup) ar.findViewById(R.id.architect_view)).getChildAt(0);
	}

	/** A message the world sends through window.architect, as the world's script calls it. */
	private static Object world(EvvivoActivity ar, String method, Object... args) throws Exception {
		// The bridge is whatever object the activity registered under "architect" on this WebView.
		Object bridge = shadowOf(world(ar)).getJavascriptInterface("architect");
		// Methods are matched by name only, so the first public method with that name is called;
		// args must fit its parameters, or invoke throws IllegalArgumentException.
		for (Method m : bridge.getClass().getMethods()) {
			if (m.getName().equals(method)) {
				// Lets the call through even when the bridge's class is not public.
				m.setAccessible(true);
				Object result = m.invoke(bridge, args);
				// The condition is already true, so this is a single pass through TestApp.waitFor,
				// made before returning so the caller's checks see the bridge method's effects.
				TestApp.waitFor(() -> true);
				return result;
			}
		}
		// No bridge method has that name, so the test fails with the name as its message.
		throw new AssertionError(method);
	}

	@Test
	public void spotMapArButtonOpensTheWorldWithPoisLocationAndMessages() throws Exception {
		// The ar parameter makes SpotActivity start the AR screen as soon as it is set up.
		Intent map = new Intent(TestApp.app(), SpotActivity.class)
				.setData(Uri.parse("https://ginza.tagservice.example/en/map?c=1&a=101&r=500&ar=2"));
		Robolectric.buildActivity(SpotActivity.class, map).setup();
		Intent intent = TestApp.nextActivity();
		assertEquals(EvvivoActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(WORLD, intent.getStringExtra("ARCHITECT_WORLD_PATH"));
		// The spots handed over in the intent, used below to check both the POI script and the
		// spot a tapped marker opens.
		ArrayList<Place> spots = intent.getParcelableArrayListExtra("SPOT_INFO_LIST");
		EvvivoActivity ar = Robolectric.buildActivity(EvvivoActivity.class, intent).setup().get();
		WebView web = world(ar);
		assertEquals(WORLD, shadowOf(web).getLastLoadedUrl());

		// once the world has loaded, it gets the POIs, then each location
		shadowOf(web).getWebViewClient().onPageFinished(web, WORLD);
		// The POIs arrive as one JSON array passed to World.loadPoisFromJsonData.
		assertTrue(shadowOf(web).getLastEvaluatedJavascript().startsWith("World.loadPoisFromJsonData( [{"));
		assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("\"name\":\"" + spots.get(0).getTitle() + "\""));
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(35.6712);
		fix.setLongitude(139.7652);
		fix.setAccuracy(20);
		fix.setTime(System.currentTimeMillis());
		// A GPS fix fed through the LocationManager shadow; the activity forwards each location to
		// the world as script.
		shadowOf(ar.getSystemService(LocationManager.class)).simulateLocation(fix);
		// The coordinates appear exactly as set, four decimals each, so they reach the script
		// unrounded.
		TestApp.waitFor(() -> shadowOf(web).getLastEvaluatedJavascript().contains("latitude: 35.6712, longitude: 139.7652"));

		// a photo: saved as JPEG, handed back to the world in Base64
		world(ar, "sendJSONObject", "{button: {action: 'captureScreen', params: {webview: 1, thumbnail: 0.25, callback: 'World.onCapture'}}}");
		String back = shadowOf(web).getLastEvaluatedJavascript();
		// "/9j/" is how Base64 of the JPEG start bytes FF D8 FF begins, so the callback gets JPEG
		// data.
		assertTrue(back, back.contains("World.onCapture('data:image/jpeg;base64,/9j/"));
		Intent scan = null;
		// Keeps the last media-scanner broadcast; the saved photo's path is its data URI.
		for (Intent b : shadowOf(TestApp.app()).getBroadcastIntents()) {
			scan = Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(b.getAction()) ? b : scan;
		}
		File photo = new File(scan.getData().getPath());
		// Photos go to DCIM/Camera, named IMG_ plus eight digits, an underscore, six digits and
		// .jpg.
		assertTrue(photo.getPath(), photo.getParent().endsWith("/DCIM/Camera") && photo.getName().matches("IMG_\\d{8}_\\d{6}\\.jpg"));
		byte[] jpeg = Files.readAllBytes(photo.toPath());
		// FF D8 is the JPEG start-of-image marker, so the file on disk is a JPEG too.
		assertEquals((byte) 0xff, jpeg[0]);
		assertEquals((byte) 0xd8, jpeg[1]);
		// shared through the app's FileProvider (Robolectric's external storage is made to hold DCIM, as a device's does)
		ShadowEnvironment.setExternalStorageDirectory(photo.getParentFile().getParentFile().getParentFile().toPath());
		world(ar, "sendJSONObject", "{shareLastCapture: {}}");
		// The share is wrapped in a chooser; the actual send intent travels as its EXTRA_INTENT.
		Intent share = TestApp.nextActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/jpeg", share.getType());
		// The provider's "camera" path maps to the photo's directory, so the URI ends with the
		// file name.
		assertEquals("content://com.torrira.ucdroid.provider/camera/" + photo.getName(),
				share.getParcelableExtra(Intent.EXTRA_STREAM).toString());

		// a stored value comes back to the world
		world(ar, "sendJSONObject", "{setContext: {key: 'lastStop', value: 'Cafe Aroma'}}");
		// setContext writes to default shared preferences under a key that joins a fixed prefix,
		// the site name and the world's key.
		assertEquals("Cafe Aroma", PreferenceManager.getDefaultSharedPreferences(TestApp.app()).getString("KokosilWebView_ginza_lastStop", null));
		world(ar, "sendJSONObject", "{getContext: {key: 'lastStop', callback: 'World.onLastStop'}}");
		// getContext answers by calling the named callback with the stored value quoted as a
		// string.
		assertEquals("World.onLastStop('Cafe Aroma');", shadowOf(web).getLastEvaluatedJavascript());

		// a tapped POI opens its spot; a marker with a link opens it; ucode markers open their spot or content
		world(ar, "sendJSONObject", "{markerselected: {id: '1'}}");
		Intent spot = TestApp.nextActivity();
		assertEquals(SpotActivity.class.getName(), spot.getComponent().getClassName());
		assertEquals(spots.get(0).getUcode(), ((Place) spot.getParcelableExtra("SPOT_INFO")).getUcode());
		// A marker carrying a url opens BrowserActivity with that url as its data.
		world(ar, "sendJSONObject", "{markerselected: {id: 'guide', url: 'https://data.tagservice.example/web/tour/index.html'}}");
		Intent guide = TestApp.nextActivity();
		assertEquals(BrowserActivity.class.getName(), guide.getComponent().getClassName());
		assertEquals("https://data.tagservice.example/web/tour/index.html", guide.getDataString());
		String ucode = "00001c0000000000000200000c010001";
		world(ar, "sendJSONObject", "{markerselected: {ucode: '" + ucode + "', type: 'spot'}}");
		// A spot-type ucode marker opens the current site's place page for that ucode.
		assertEquals("https://ginza.tagservice.example/en/place/" + ucode, TestApp.nextActivity().getDataString());
		world(ar, "sendJSONObject", "{markerselected: {ucode: '" + ucode + "', type: 'content'}}");
		Intent content = TestApp.nextActivity();
		// A content-type ucode marker opens MagazineActivity with the ucode in CONTENT_UCODE.
		assertEquals(MagazineActivity.class.getName(), content.getComponent().getClassName());
		assertEquals(ucode, content.getStringExtra("CONTENT_UCODE"));
	}

	@Test
	public void zippedWorldRunsLocallyAndPlaysItsVideo() throws Exception {
		// Built but not set up; it only serves as the Context for UrlUtils.openUrl.
		ZipDownloadActivity from = Robolectric.buildActivity(ZipDownloadActivity.class).get();
		// The scheme prefix before the zip URL marks an AR zip; openUrl returns true once it has
		// handled the link by starting the download screen.
		assertTrue(UrlUtils.openUrl(from, "com.torrira.kokosil.ar.https://data.tagservice.example/web/ar.zip"));
		Intent zip = TestApp.nextActivity();
		// Setting up the download screen fetches and unzips the world, then starts the AR screen.
		Robolectric.buildActivity(ZipDownloadActivity.class, zip).setup();
		Intent intent = TestApp.nextActivity();
		String local = intent.getStringExtra("ARCHITECT_WORLD_PATH");
		assertTrue(local, local.matches("http://127\\.0\\.0\\.1:8080/download/-?\\d+/ar/index\\.html"));
		// A zipped world comes with no spot list.
		assertNull(intent.getExtras().get("SPOT_INFO_LIST"));
		EvvivoActivity ar = Robolectric.buildActivity(EvvivoActivity.class, intent).setup().get();
		WebView web = world(ar);
		assertEquals(local, shadowOf(web).getLastLoadedUrl());
		shadowOf(web).getWebViewClient().onPageFinished(web, local);
		// With no POIs to send, the activity asks the world whether World.touchPanorama exists;
		// the answer returns through JSInterface.onJSResult.
		assertEquals("JSInterface.onJSResult(typeof World.touchPanorama);", shadowOf(web).getLastEvaluatedJavascript());

		// without a spot list, marker ids open nothing and break nothing
		world(ar, "sendJSONObject", "{markerselected: {id: '1'}}");
		// A non-numeric id is tried as well; like '1', it must start nothing and must not finish
		// the activity.
		world(ar, "sendJSONObject", "{markerselected: {id: 'id'}}");
		assertNull(shadowOf(TestApp.app()).getNextStartedActivity());
		assertTrue(!ar.isFinishing());

		// the world's clip, a file of the unzipped world, through the video plug-in
		File clip = new File(TestApp.app().getExternalFilesDir(null), Uri.parse(local).getPath().replace("index.html", "clip.mp4"));
		assertTrue(clip.isFile());
		// ShadowMediaPlayer rejects data sources it has no info for; this entry gives the clip a
		// 5000 ms duration and a 100 ms preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getPath()), new ShadowMediaPlayer.MediaInfo(5000, 100));
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// Records the shadow of every MediaPlayer created from here on.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		// createVideo returns the Long id that every later video call takes.
		long id = (Long) world(ar, "createVideo", "file://" + clip.getPath());
		// The player is created after createVideo returns, so the test waits for it.
		ShadowMediaPlayer player = TestApp.waitFor(() -> players.isEmpty() ? null : players.get(0));
		assertEquals(DataSource.toDataSource(clip.getPath()), player.getDataSource());
		world(ar, "playVideo", id, 1);
		// Playback starts only after the 100 ms preparation, so STARTED is waited for.
		TestApp.waitFor(() -> player.getState() == ShadowMediaPlayer.State.STARTED);
		world(ar, "pauseVideo", id);
		assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
		world(ar, "resumeVideo", id);
		TestApp.waitFor(() -> player.getState() == ShadowMediaPlayer.State.STARTED);
		world(ar, "stopVideo", id);
		// Stop seeks to the start; a pending seek of -1 means that seek has completed.
		TestApp.waitFor(() -> player.getPendingSeek() == -1);
		// Stop leaves the player paused at position 0 rather than stopped.
		assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
		assertEquals(0, player.getCurrentPositionRaw());
		world(ar, "destroyVideo", id);
		// Destroying the video releases the player, which leaves it in END.
		assertEquals(ShadowMediaPlayer.State.END, player.getState());
	}

	@Test
	public void refusedCameraIsExplainedByAToastAndTheWorldGoesOn() throws Exception {
		// With the camera refused, setting up the activity asks for the permission.
		shadowOf(TestApp.app()).denyPermissions(Manifest.permission.CAMERA);
		Intent intent = new Intent(TestApp.app(), EvvivoActivity.class).putExtra("ARCHITECT_WORLD_PATH", WORLD);
		ActivityController<EvvivoActivity> ar = Robolectric.buildActivity(EvvivoActivity.class, intent).setup();
		ShadowActivity.PermissionsRequest asked = shadowOf(ar.get()).getLastRequestedPermission();
		assertArrayEquals(new String[] {Manifest.permission.CAMERA}, asked.requestedPermissions);
		// the system's prompt pauses the view, the user refuses, the view resumes
		ar.pause();
		ar.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
				new int[] {PackageManager.PERMISSION_DENIED});
		ar.resume();
		// The camera excuse is shown as a toast; the activity does not finish, and the world stays
		// loaded without the camera.
		assertEquals(TestApp.app().getString(R.string.permission_excuse_camera), ShadowToast.getTextOfLatestToast());
		assertFalse(ar.get().isFinishing());
		assertEquals(WORLD, shadowOf(world(ar.get())).getLastLoadedUrl());
	}
}
