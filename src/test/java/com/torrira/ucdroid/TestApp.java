package com.torrira.ucdroid;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.torrira.ucdroid.model.SiteInfo;
import com.torrira.ucdroid.standin.StandInServer;
import com.torrira.ucdroid.ucapp.controller.KokosilBaseService;
import com.torrira.ucdroid.ucapp.controller.SiteManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Brings the app up the way it starts itself, against the server stand-in. A test class holds up(started) as a
 * JUnit rule, which starts the stand-in (and the app with start() when started is true) before each test and stops
 * both after it.
 * start(): the device has what a phone has (runtime permissions granted, Google Play services installed), the
 * terms are agreed (the preference StartupActivity's OK saves), the manifest's launcher activity runs its checks
 * and starts KokosilBaseService, which this class creates as the system would (Robolectric creates no started
 * service and lists none as running); the service's SiteManager loads the stand-in's sites (ginza, yugawara) and
 * a current site and reopens StartupActivity, which dispatches. start() returns the intent it dispatched
 * (HeadlineActivity), not yet started. selectSite switches the current site through SiteManager.changeSite.
 * The system's part: nextActivity gives the activities the app started in order, startActivity starts one,
 * newIntent hands an intent to a running singleTop one, waitFor runs the main looper and ends finished activities.
 * Screens whose cursors follow the sync need @Config(shadows = DeviceContentResolver.class).
 */
public final class TestApp {
	public static final long TIMEOUT_MS = 30000;
	public static ServiceController<KokosilBaseService> service;
	private static final LinkedList<Intent> started = new LinkedList<>();
	private static final List<ActivityController<Activity>> running = new ArrayList<>();

	private TestApp() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Grants the runtime permissions, installs Google Play services (versionName as a device shows it), lets media
	 * play (location is on: Robolectric's location manager starts with its GPS provider enabled).
	 */
	public static void prepareDevice() {
		started.clear();
		running.clear();
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACTIVITY_RECOGNITION);
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		gms.versionName = "23.30.13 (190400-123456789)";
		gms.applicationInfo = new ApplicationInfo();
		gms.applicationInfo.packageName = gms.packageName;
		shadowOf(app().getPackageManager()).installPackage(gms);
		// sounds play (the notification beep) as on a device: every media source has a length
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
	}

	/** Starts (up to resumed) the activity the manifest declares as MAIN/LAUNCHER, with the launcher's intent. */
	public static ActivityController<Activity> launch() throws Exception {
		return startActivity(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
	}

	/** Waits for startService(KokosilBaseService), creates and starts it, and lists it as running. */
	public static KokosilBaseService awaitService() throws Exception {
		Intent intent = waitFor(() -> shadowOf(app()).getNextStartedService());
		service = Robolectric.buildService(KokosilBaseService.class, intent).create().startCommand(0, 1);
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = new ComponentName(app(), KokosilBaseService.class);
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE))
				.setServices(Collections.singletonList(info));
		return service.get();
	}

	/**
	 * The next activity intent any part of the app started, in the order they were started (Robolectric's
	 * getNextStartedActivity gives the newest first), waited for.
	 */
	public static Intent nextActivity() throws Exception {
		return waitFor(() -> {
			int at = started.size();
			for (Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null; ) {
				started.add(at, i);
			}
			return started.poll();
		});
	}

	/** The whole start-up with the terms agreed; returns StartupActivity's dispatch (HeadlineActivity). */
	public static Intent start() throws Exception {
		prepareDevice();
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("preference_key_agree", true).commit();
		ActivityController<Activity> startup = launch();
		awaitService();
		// SiteManager reopens the (singleTop) StartupActivity once the sites are loaded
		newIntent(startup, nextActivity());
		return nextActivity();
	}

	/** Hands an intent to a resumed singleTop activity as the system does: onPause, onNewIntent, onResume. */
	public static void newIntent(ActivityController<? extends Activity> activity, Intent intent) {
		activity.pause().newIntent(intent).resume();
	}

	/** Starts (up to resumed) the activity an intent the app started names, as the system would. */
	@SuppressWarnings("unchecked")
	public static ActivityController<Activity> startActivity(Intent intent) throws Exception {
		Class<Activity> cls = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
		ActivityController<Activity> activity = Robolectric.buildActivity(cls, intent).setup();
		running.add(activity);
		return activity;
	}

	/** Switches the current site the way the app does (SiteManager.changeSite) and waits for its download. */
	public static SiteInfo selectSite(String label) throws Exception {
		SiteManager sm = SiteManager.getInstance();
		CountDownLatch done = new CountDownLatch(1);
		sm.changeSite(sm.findSiteByLabel(label), "OTHERS", done::countDown);
		// the offline download (ZipDownloadActivity) is started as the system would start it
		Intent next = waitFor(() -> done.getCount() == 0 ? new Intent() : shadowOf(app()).getNextStartedActivity());
		if (next.getComponent() != null) {
			startActivity(next);
			waitFor(() -> done.getCount() == 0);
		}
		return sm.getCurrentSite();
	}

	/**
	 * A test's surroundings, as a JUnit rule: the server stand-in started before each test (and the app brought up
	 * with start() when started is true), the app stopped and the stand-in stopped after it.
	 */
	public static ExternalResource up(boolean started) {
		return new ExternalResource() {
			@Override
			protected void before() throws Throwable {
				StandInServer.start();
				if (started) {
					start();
				}
			}

			@Override
			protected void after() {
				stop();
				StandInServer.stop();
			}
		};
	}

	/** Destroys the service (its file server frees port 8080); it is no longer listed as running. */
	public static void stop() {
		started.clear();
		running.clear();
		if (service != null) {
			service.destroy();
			service = null;
			shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE))
					.setServices(Collections.emptyList());
		}
	}

	/**
	 * Runs the main looper (where Volley and loaders answer), its clock keeping pace with real time so delayed posts
	 * come due, and ends the finished activities started here (pause, stop, destroy, as the system does), until the condition gives something other than null or false, and returns that; fails after
	 * TIMEOUT_MS.
	 */
	public static <T> T waitFor(Callable<T> condition) throws Exception {
		for (long end = System.currentTimeMillis() + TIMEOUT_MS; System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			// the system ends what finished (its receivers go)
			for (ActivityController<Activity> a : new ArrayList<>(running)) {
				if (a.get().isFinishing()) {
					running.remove(a);
					a.pause().stop().destroy();
				}
			}
			T t = condition.call();
			if (t != null && !Boolean.FALSE.equals(t)) {
				return t;
			}
		}
		throw new AssertionError("condition not met in " + TIMEOUT_MS + " ms");
	}
}
