package com.torrira.ucdroid.ucapp.controller;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.torrira.ucdroid.R;

import java.util.Collections;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The app's service brought up against the stand-in as the start-up does (until TestApp is on main). */
public final class RunningApp {
	private static ServiceController<KokosilBaseService> service;

	private RunningApp() {
	}

	/** Starts KokosilBaseService and waits until its site sync reports back to the start-up screen. */
	public static KokosilBaseService start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		// the beep AlertFeedback plays, as the device's media player knows it
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/"
				+ R.raw.beep_01_stereo), new ShadowMediaPlayer.MediaInfo(300, 0));
		service = Robolectric.buildService(KokosilBaseService.class).create();
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = new ComponentName(app, KokosilBaseService.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
		await(() -> {
			Intent i = shadowOf(app).getNextStartedActivity();
			return i != null && i.getBooleanExtra("ABORT_PROGRESS", false);
		});
		return service.get();
	}

	public static void stop() {
		if (service != null) {
			service.destroy();
			service = null;
		}
	}

	/** Runs the main looper until the condition holds (20 s at most). */
	public static void await(Callable<Boolean> condition) throws Exception {
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
		}
		throw new AssertionError("timed out");
	}
}
