package com.torrira.ucdroid;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;

import com.torrira.ucdroid.standin.StandInServer;
import com.torrira.ucdroid.ucapp.provider.DeviceContentResolver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start command (README "Run"): starts the app under Robolectric from the launcher activity the manifest
 * declares, with the server stand-in running (the test JVM maps the app's server names to it and trusts it), does
 * what a user does at the start (grants the permission prompts, presses OK on the agreement screen and on the
 * first-launch confirmation), waits for the headline screen and saves a PNG of each screen it reached under
 * target/screens/, printing each file's name. Not a test (the default surefire includes do not match it):
 * mvn -B test -Dtest=RunApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
// DeviceContentResolver: a change notified on a URI reaches the cursors below it, as on a device
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = DeviceContentResolver.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {
	private final File dir = new File(System.getProperty("user.dir"), "target/screens");
	private int shots;

	private void save(String name, View view) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE); // what lies under a translucent window
		view.draw(canvas);
		File file = new File(dir, String.format("%02d-%s.png", ++shots, name));
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: " + file);
	}

	private static AlertDialog dialog() throws Exception {
		return TestApp.waitFor(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() ? d : null;
		});
	}

	@Test
	public void run() throws Exception {
		dir.mkdirs();
		StandInServer.start();
		try {
			// a phone after a fresh install: Play services there, location on, the app's permissions not yet granted
			TestApp.prepareDevice();
			String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
					Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
					Manifest.permission.ACTIVITY_RECOGNITION};
			shadowOf(TestApp.app()).denyPermissions(permissions);

			ActivityController<Activity> startup = TestApp.launch();
			AlertDialog ask = dialog();
			save("startup", startup.get().getWindow().getDecorView());
			save("permissions", ask.getWindow().getDecorView());
			ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// the system's permission prompts, all granted
			ShadowActivity.PermissionsRequest asked = TestApp.waitFor(() -> shadowOf(startup.get()).getLastRequestedPermission());
			TestApp.nextActivity(); // the system's prompt, over the start-up screen
			startup.pause();
			shadowOf(TestApp.app()).grantPermissions(asked.requestedPermissions);
			int[] granted = new int[asked.requestedPermissions.length];
			Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
			startup.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
			startup.resume();

			TestApp.awaitService();
			TestApp.newIntent(startup, TestApp.nextActivity());
			View ok = TestApp.waitFor(() -> startup.get().findViewById(R.id.btn_ok));
			save("agreement", startup.get().getWindow().getDecorView());
			ok.performClick();

			Activity headline = TestApp.startActivity(TestApp.nextActivity()).get();
			AlertDialog confirm = dialog();
			save("first-launch", confirm.getWindow().getDecorView());
			confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			ListView list = headline.findViewById(android.R.id.list);
			TestApp.waitFor(() -> list.getAdapter().getCount() > 1 && !confirm.isShowing());
			save("headline", headline.getWindow().getDecorView());
		} finally {
			TestApp.stop();
			StandInServer.stop();
		}
	}
}
