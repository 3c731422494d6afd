/*
 * Checks how ZipDownloadActivity handles a zip URL. It downloads the zip, stores the zip's ETag,
 * unzips it into a download folder and opens the resulting page through the local file server in a
 * screen chosen by ZIP_TYPE. The first test runs one URL through several cases: a fresh download,
 * an immediate cache hit, a 304 answer whose cached zip is unzipped again, and a 304 answer whose
 * cached file cannot be read. The second test starts the batch download of a site's offline list
 * through DownloadLauncher. It then deletes all downloaded contents through the confirmation
 * dialog and checks that the files and their etag and unzipped preferences are gone.
 */
package com.torrira.ucdroid.ucapp.ui.zipdownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.torrira.ucdroid.TestApp;
import com.torrira.ucdroid.model.SiteInfo;
import com.torrira.ucdroid.ucapp.controller.SiteManager;
import com.torrira.ucdroid.ucapp.ui.evvivo.EvvivoActivity;
import com.torrira.ucdroid.ucapp.ui.others.BrowserActivity;
import com.torrira.ucdroid.ucapp.ui.others.ExtServiceActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Zipped content downloaded with its ETag, unzipped and opened from the local file server. */
@RunWith(RobolectricTestRunner.class)
public class ZipDownloadActivityTest {
	private static final String TOUR = "https://data.tagservice.example/web/tour.zip";

	@Rule
	public final ExternalResource up = TestApp.up(true);

	/** Runs the download screen until it finishes and returns the screen it opened. */
	private static Intent open(int type) throws Exception {
		// ZIP_TYPE picks the screen that is opened afterwards: 28 opens the browser, 30 the AR
		// view and 32 the external service screen.
		Intent intent = new Intent(TestApp.app(), ZipDownloadActivity.class).putExtra("ZIP_URL", TOUR).putExtra("ZIP_TYPE", type);
		ZipDownloadActivity a = Robolectric.buildActivity(ZipDownloadActivity.class, intent).setup().get();
		// The activity finishes only after its download or unzip work ends; the intent it started
		// is then read from the app's queue.
		TestApp.waitFor(a::isFinishing);
		return TestApp.nextActivity();
	}

	private static File dir() {
		// Each zip gets its own folder under the external files dir, named by the String.hashCode
		// of its URL.
		return new File(TestApp.app().getExternalFilesDir(null), "download/" + TOUR.hashCode());
	}

	@Test
	public void downloadsUnzipsOpensAndKeepsTheCache() throws Exception {
		String local = "http://127.0.0.1:8080/download/" + TOUR.hashCode() + "/tour/index.html";
		Intent browser = open(28);
		assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
		assertEquals(local, browser.getDataString());
		// Reading the page over HTTP proves the local server serves the unzipped files.
		try (InputStream in = new URL(local).openStream()) {
			assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("Ginza walking tour"));
		}
		File zip = new File(dir(), "tour.zip");
		// The expected ETag is the quoted, uppercase hex SHA-1 of the downloaded zip's bytes; the
		// preference key ends in the URL's hashCode.
		StringBuilder sha = new StringBuilder("\"");
		for (byte b : MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(zip.toPath()))) {
			sha.append(String.format("%02X", b));
		}
		assertEquals(sha + "\"", PreferenceManager.getDefaultSharedPreferences(TestApp.app())
				.getString("preference_key_etag_" + TOUR.hashCode(), null));

		// a second open (the AR screen) uses the cache at once
		Intent intent = new Intent(TestApp.app(), ZipDownloadActivity.class).putExtra("ZIP_URL", TOUR).putExtra("ZIP_TYPE", 30);
		// A usable cache lets the screen finish during setup, before any network call.
		assertTrue(Robolectric.buildActivity(ZipDownloadActivity.class, intent).setup().get().isFinishing());
		Intent ar = TestApp.nextActivity();
		assertEquals(EvvivoActivity.class.getName(), ar.getComponent().getClassName());
		assertEquals(local, ar.getStringExtra("ARCHITECT_WORLD_PATH"));

		// half a day later the server answers 304 to the kept ETag: the cached zip stays and is unzipped again
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
			z.putNextEntry(new ZipEntry("tour/kept.txt"));
			z.write('1');
		}
		// Backdating the file by 13 hours (13 × 3,600,000 ms) makes the cache old enough for the
		// screen to ask the server again.
		assertTrue(zip.setLastModified(System.currentTimeMillis() - 13 * 3600000L));
		Intent ext = open(32);
		assertEquals(ExtServiceActivity.class.getName(), ext.getComponent().getClassName());
		assertTrue(new File(dir(), "tour/kept.txt").isFile());

		// a cached zip that cannot be read (304 again): it opens nothing and is not taken as unzipped
		Files.write(zip.toPath(), "not a zip".getBytes("UTF-8"));
		assertTrue(zip.setLastModified(System.currentTimeMillis() - 13 * 3600000L));
		// This reuses the earlier intent with the type changed to 32.
		intent.putExtra("ZIP_TYPE", 32);
		ZipDownloadActivity broken = Robolectric.buildActivity(ZipDownloadActivity.class, intent).setup().get();
		TestApp.waitFor(broken::isFinishing);
		// A null next activity shows that nothing was started.
		assertNull(shadowOf(TestApp.app()).getNextStartedActivity());
		// The unzipped flag is keyed by the hashCode of the zip's absolute path.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(TestApp.app())
				.getBoolean("preference_key_unzipped_" + zip.getAbsolutePath().hashCode(), false));
	}

	@Test
	public void siteOfflineListIsUnzippedAndDeleteClearsAll() throws Exception {
		SiteInfo ginza = SiteManager.getInstance().findSiteByLabel("ginza");
		CountDownLatch finished = new CountDownLatch(1);
		DownloadLauncher launcher = new DownloadLauncher(TestApp.app(), ginza, finished::countDown);
		// start runs on its own thread, and join waits for it to hand over the batch intent; the
		// latch counts down when the batch ends.
		Thread t = new Thread(launcher::start);
		t.start();
		t.join();
		Intent batch = TestApp.nextActivity();
		assertEquals(ginza.getOfflineContents(), batch.getStringArrayListExtra("ZIP_URL_LIST"));
		Robolectric.buildActivity(ZipDownloadActivity.class, batch).setup();
		TestApp.waitFor(() -> finished.getCount() == 0);
		File root = TestApp.app().getExternalFilesDir(null);
		String html = "https://data.tagservice.example/web/ginza/index.html.zip";
		// Files from both the site's index.html zip and the tour zip show that every entry in the
		// offline list was unzipped.
		assertTrue(new File(root, "download/" + html.hashCode() + "/json/wificon_config.json").isFile());
		assertTrue(new File(dir(), "tour/tour.js").isFile());

		Intent delete = new Intent(TestApp.app(), ZipDownloadActivity.class).putExtra("DELETE_DOWNLOAD_CONTENTS", true);
		ZipDownloadActivity a = Robolectric.buildActivity(ZipDownloadActivity.class, delete).setup().get();
		// The delete screen first asks for confirmation, and its positive button starts the
		// deletion.
		TestApp.waitFor(() -> ShadowDialog.getLatestDialog());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestApp.waitFor(a::isFinishing);
		assertFalse(new File(root, "download").exists());
		// Every etag and unzipped preference must be removed together with the download folder.
		for (String key : PreferenceManager.getDefaultSharedPreferences(a).getAll().keySet()) {
			assertFalse(key, key.startsWith("preference_key_etag") || key.startsWith("preference_key_unzipped"));
		}
	}
}
