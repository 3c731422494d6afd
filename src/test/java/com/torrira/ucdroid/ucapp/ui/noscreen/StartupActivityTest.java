/*
 * Robolectric tests for StartupActivity. Each test lays out its case through TestApp, launches the
 * app and then checks what comes out: the next started activity, an alert dialog, a toast, a
 * started service, a preference or a broadcast. When StartupActivity starts an activity, some
 * tests hand that intent back to the same controller with TestApp.newIntent, and the startup
 * screen goes on from it. standInWith changes one server file for a single test, and dialogSaying
 * waits for a dialog so the test can press one of its buttons.
 */
package com.torrira.ucdroid.ucapp.ui.noscreen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.Toast;

import com.torrira.ucdroid.R;
import com.torrira.ucdroid.TestApp;
import com.torrira.ucdroid.standin.StandInServer;
import com.torrira.ucdroid.ucapp.controller.SiteManager;
import com.torrira.ucdroid.ucapp.ui.headline.HeadlineActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The launcher activity's checks, the service, the agreement screen once, the dispatch; its error paths. */
@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest {
	/**
	 * Gives standInWith a new folder in each test, so the edited copy never touches the sample
	 * data it was copied from.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The same TestApp rule as in BrowserActivityTest, but here it is built with false where that
	 * class passes true.
	 */
	@Rule
	public final ExternalResource up = TestApp.up(false);

	/** Restarts the stand-in on a copy of its sample data with one file's text replaced. */
	private void standInWith(String path, String text) throws Exception {
		// The source is the standin.data property, or stubs/server/data when that property is
		// unset, and the target is an empty temporary folder.
		Path from = new File(System.getProperty("standin.data", "stubs/server/data")).toPath(), to = tmp.newFolder().toPath();
		try (Stream<Path> files = Files.walk(from)) {
			// Files.walk also yields directories, including the root itself, so those are skipped.
			// Each file's parent folders are created first because Files.copy does not create
			// them: from/www/a/b.txt becomes to/www/a/b.txt.
			for (Path p : (Iterable<Path>) files::iterator) {
				if (!Files.isDirectory(p)) {
					Files.createDirectories(to.resolve(from.relativize(p)).getParent());
					Files.copy(p, to.resolve(from.relativize(p)), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		// This runs after the whole copy, so the given text replaces the sample file at that path,
		// given relative to the data root, for example tagservice.json.
		Files.write(to.resolve(path), text.getBytes("UTF-8"));
		// StandInServer is started on the edited copy, with the keystore from the standin.keystore
		// property, alias standin and port 443.
		StandInServer.start(to.toFile(), new File(System.getProperty("standin.keystore")), "standin", 443);
	}

	/**
	 * Polls until the newest alert dialog is showing and its message contains the resource text;
	 * it checks for containment rather than equality. The dialog it returns lets the caller click
	 * one of its buttons.
	 */
	private static AlertDialog dialogSaying(int message) throws Exception {
		String text = TestApp.app().getString(message);
		return TestApp.waitFor(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && shadowOf(d).getMessage().toString().contains(text) ? d : null;
		});
	}

	@Test
	public void launcherRunsChecksStartsServiceAndShowsAgreementOnce() throws Exception {
		TestApp.prepareDevice();
		ActivityController<Activity> startup = TestApp.launch();
		assertTrue(startup.get() instanceof StartupActivity);
		TestApp.awaitService();
		// Hands the started intent back to the startup activity; the agreement screen's OK button
		// only appears after that.
		TestApp.newIntent(startup, TestApp.nextActivity());
		TestApp.waitFor(() -> startup.get().findViewById(R.id.btn_ok));

		// the agreement screen shows the terms page in the language of the current site
		assertEquals("ginza", SiteManager.getInstance().getCurrentSiteLabel());
		WebView web = startup.get().findViewById(R.id.webview);
		assertEquals("https://guide.example/terms.en.html", shadowOf(web).getLastLoadedUrl());
		startup.get().findViewById(R.id.btn_ok).performClick();
		// The preference defaults to false, so this passes only if the OK click stored true.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(startup.get()).getBoolean("preference_key_agree", false));
		assertEquals(HeadlineActivity.class.getName(), TestApp.nextActivity().getComponent().getClassName());
		assertTrue(startup.get().isFinishing());

		// launched again: no agreement screen
		ActivityController<Activity> again = TestApp.launch();
		assertEquals(HeadlineActivity.class.getName(), TestApp.nextActivity().getComponent().getClassName());
		// No OK button means this launch never showed the agreement layout.
		assertNull(again.get().findViewById(R.id.btn_ok));
	}

	@Test
	public void deniedPermissionIsExplainedByATextToastThenTheServiceStarts() throws Exception {
		TestApp.prepareDevice();
		shadowOf(TestApp.app()).denyPermissions(Manifest.permission.CAMERA);
		ActivityController<Activity> startup = TestApp.launch();
		// The dialog explaining the permission comes first; the camera request is made only after
		// its positive button is pressed.
		dialogSaying(R.string.grant_permission_msg2).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowActivity.PermissionsRequest asked = TestApp.waitFor(() -> shadowOf(startup.get()).getLastRequestedPermission());
		assertArrayEquals(new String[] {Manifest.permission.CAMERA}, asked.requestedPermissions);
		// Answers the same request code with a denial, as the system would.
		startup.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
				new int[] {PackageManager.PERMISSION_DENIED});
		assertEquals(TestApp.app().getString(R.string.permission_excuse_camera), ShadowToast.getTextOfLatestToast());
		// peekNextStartedService leaves the queue unchanged, and null here shows the service waits
		// for the toast to go.
		assertNull(shadowOf(TestApp.app()).peekNextStartedService());
		// the system hides the text toast and tells its callbacks (API 30+: a text toast has no view)
		List<Toast.Callback> callbacks = ReflectionHelpers.getField(ShadowToast.getLatestToast(), "mCallbacks");
		// Each callback the activity registered on the toast is told it was hidden; only after
		// that is the service expected.
		for (Toast.Callback c : callbacks) {
			c.onToastHidden();
		}
		TestApp.awaitService();
	}

	@Test
	public void minVersionAboveTheAppsAsksForTheUpdate() throws Exception {
		// The edited min-version file makes the update dialog appear; its positive button leads to
		// the store page.
		standInWith("www/data.tagservice.example/app_resource/android_min_version.txt", "20000\n");
		TestApp.prepareDevice();
		ActivityController<Activity> startup = TestApp.launch();
		dialogSaying(R.string.kokosil_update_request_message).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("market://details?id=com.torrira.ucdroid", TestApp.nextActivity().getDataString());
		assertTrue(startup.get().isFinishing());
		// No service was started, because the update path finishes the activity first.
		assertNull(shadowOf(TestApp.app()).getNextStartedService());
	}

	@Test
	public void emptySiteListEndsInTheNoOfflineSiteExit() throws Exception {
		// Reads the sample tagservice.json and empties only its services array, keeping every
		// other field as it was.
		JSONObject tagService = new JSONObject(new String(Files.readAllBytes(
				new File(System.getProperty("standin.data"), "tagservice.json").toPath()), "UTF-8"));
		standInWith("tagservice.json", tagService.put("services", new JSONArray()).toString());
		TestApp.prepareDevice();
		ActivityController<Activity> startup = TestApp.launch();
		TestApp.awaitService();
		Intent zero = TestApp.nextActivity();
		// An empty site list is reported to the next screen through the OFFLINE_SITE_ZERO extra.
		assertTrue(zero.getBooleanExtra("OFFLINE_SITE_ZERO", false));
		TestApp.newIntent(startup, zero);
		// Confirming the offline setup dialog finishes the activity, turns on offline mode and
		// sends the shutdown broadcast, which the test expects to be the first broadcast recorded.
		dialogSaying(R.string.ub_launch_offline_setup_message).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.waitFor(() -> startup.get().isFinishing());
		assertTrue(SiteManager.getInstance().isOfflineMode(startup.get()));
		assertEquals("com.torrira.ucdroid.ucapp.action.KOKOSIL_SHUTDOWN",
				shadowOf(TestApp.app()).getBroadcastIntents().get(0).getAction());
	}

	@Test
	public void withoutNetworkTheStoredSitesAreUsedOffline() throws Exception {
		// A full online run first, so that sites are stored before the network and the server are
		// both taken away.
		TestApp.start();
		TestApp.stop();
		shadowOf((ConnectivityManager) TestApp.app().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		StandInServer.stop();
		ActivityController<Activity> startup = TestApp.launch();
		TestApp.awaitService();
		TestApp.newIntent(startup, TestApp.nextActivity());
		assertEquals(HeadlineActivity.class.getName(), TestApp.nextActivity().getComponent().getClassName());
		assertTrue(SiteManager.getInstance().isOfflineMode(startup.get()));
		// The two sites stored by the first run.
		assertEquals(2, SiteManager.getInstance().getSites().size());
	}
}
