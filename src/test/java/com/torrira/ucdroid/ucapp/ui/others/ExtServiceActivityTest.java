package com.torrira.ucdroid.ucapp.ui.others;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.os.SystemClock;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;

import com.torrira.ucdroid.R;
import com.torrira.ucdroid.TestApp;
import com.torrira.ucdroid.ucapp.controller.KokosilBaseService;
import com.torrira.ucdroid.ucapp.controller.SiteManager;
import com.torrira.ucdroid.ucapp.ui.noscreen.DialogActivity;
import com.torrira.ucdroid.ucapp.ui.noscreen.QrReaderActivity;
import com.torrira.ucdroid.util.widget.KokosilWebView;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** A tour page registers a place, a ucode and a timer; each comes back to the page. */
@RunWith(RobolectricTestRunner.class)
public class ExtServiceActivityTest {
	private static final String TOUR = "https://data.tagservice.example/web/tour/index.html";
	// registered at the gateway stand-in
	private static final String UCODE = "00001c0000000000000200000c010002";

	@Rule
	public final ExternalResource up = TestApp.up(true);

	@Before
	public void setUp() throws Exception {
		// the dialog's beep, as a device plays it
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + TestApp.app().getPackageName()
				+ "/" + R.raw.beep_01_stereo), new ShadowMediaPlayer.MediaInfo(300, 0));
	}

	/** The screen's page, loaded as the web view reports it (onPageFinished). */
	private static KokosilWebView page(Intent intent) throws Exception {
		Activity a = Robolectric.buildActivity(ExtServiceActivity.class, intent).setup().get();
		KokosilWebView web = (KokosilWebView) TestApp.waitFor(
				() -> ((ExtServiceActivity) a).getSupportFragmentManager().findFragmentByTag("ExtServiceActivity").getView());
		assertEquals(TOUR, shadowOf(web).getLastLoadedUrl());
		shadowOf(web).getWebViewClient().onPageFinished(web, TOUR);
		return web;
	}

	/** What the page's KokosilClientInterface does: calls the app's interface object on the bridge thread. */
	private static void js(KokosilWebView web, String name, Object... args) throws Exception {
		Object bridge = shadowOf(web).getJavascriptInterface("KokosilAndroidClientInterface");
		for (Method m : bridge.getClass().getMethods()) {
			if (m.getName().equals(name) && m.isAnnotationPresent(JavascriptInterface.class)) {
				m.setAccessible(true);
				Thread t = new Thread(() -> {
					try {
						m.invoke(bridge, args);
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				});
				t.start();
				t.join();
				return;
			}
		}
		throw new AssertionError("no page method " + name);
	}

	/** The next kind-7 dialog, confirmed as the user does, and the page it opens. */
	private static KokosilWebView fromDialog() throws Exception {
		Intent dialog;
		do {
			dialog = TestApp.nextActivity();
		} while (dialog.getIntExtra("DIALOG_KIND", 0) != 7);
		assertEquals(DialogActivity.class.getName(), dialog.getComponent().getClassName());
		TestApp.startActivity(dialog); // it finishes, and the system ends it
		Intent ext = TestApp.nextActivity();
		assertEquals(ExtServiceActivity.class.getName(), ext.getComponent().getClassName());
		return page(ext);
	}

	private static boolean screenKeptOn(Activity a) {
		return (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
	}

	@Test
	public void pageRegistrationsComeBackToThePage() throws Exception {
		Intent start = new Intent(TestApp.app(), ExtServiceActivity.class).setData(Uri.parse(TOUR));
		KokosilWebView web = page(start);
		Activity tour = (Activity) web.getContext();

		// KokosilClientInterface.registerPlace('stop', 35.6690, 139.7680, 40), addUcodeListener, addTimer
		js(web, "registerPlace", "stop", 35.6690, 139.7680, 40, 1000, "");
		js(web, "addUcodeListener", UCODE, "");
		js(web, "addTimer", "7", (double) (System.currentTimeMillis() + 3600000), "");
		TestApp.waitFor(() -> screenKeptOn(tour));

		// a fix at the place
		LocationManager lm = (LocationManager) TestApp.app().getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(35.6690);
		fix.setLongitude(139.7680);
		fix.setAccuracy(5);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(fix);
		assertEquals("javascript:KokosilNameSpace.onPlace(\"stop\", true);", shadowOf(fromDialog()).getLastLoadedUrl());
		// a fix away from it, a second later: left
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Location away = new Location(fix);
		away.setLatitude(35.6790);
		away.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).simulateLocation(away);
		assertEquals("javascript:KokosilNameSpace.onPlace(\"stop\", false);", shadowOf(fromDialog()).getLastLoadedUrl());

		// the ucode read from a QR code
		Activity reader = Robolectric.buildActivity(QrReaderActivity.class).setup().get();
		shadowOf(reader).receiveResult(TestApp.nextActivity(), Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", "https://rs.vendor.example/cgi-bin/gw?X-UIDC-UCODE=" + UCODE));
		assertEquals("javascript:KokosilNameSpace.onUcode(\"" + UCODE.toUpperCase() + "\", \"QR\");",
				shadowOf(fromDialog()).getLastLoadedUrl());

		// the timer's alarm, delivered to SystemBroadcastReceiver
		ShadowAlarmManager alarms = shadowOf((AlarmManager) TestApp.app().getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertNotNull(alarm);
		alarm.operation.send();
		assertEquals("javascript:KokosilNameSpace.onTimer(\"7\");", shadowOf(fromDialog()).getLastLoadedUrl());

		// the page lets go of its place and ucode: the tour stops
		js(web, "unregisterPlace", "stop");
		js(web, "removeUcodeListener", UCODE);
		TestApp.waitFor(() -> !screenKeptOn(tour));

		// a tag discovered while no page is shown (a tag intent without a data URI) opens no page
		NdefMessage tag = new NdefMessage(NdefRecord.createUri("urn:ucode:_" + UCODE));
		Intent nfc = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).setClass(TestApp.app(), ExtServiceActivity.class)
				.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {tag});
		ExtServiceActivity bare = Robolectric.buildActivity(ExtServiceActivity.class, nfc).setup().get();
		assertNull(bare.getSupportFragmentManager().findFragmentByTag("ExtServiceActivity"));
	}

	@Test
	public void pageCallsAsTheServiceEndsFailNothing() throws Exception {
		List<Throwable> failed = new CopyOnWriteArrayList<>();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> failed.add(e));
		try {
			KokosilWebView web = page(new Intent(TestApp.app(), ExtServiceActivity.class).setData(Uri.parse(TOUR)));
			long registered = System.currentTimeMillis();
			js(web, "registerPlace", "stop", 35.6690, 139.7680, 40, 1000, "");
			js(web, "unregisterPlace", "stop");
			// the service ends within the 3 s after which the registration feeds the last fix again
			TestApp.stop();
			js(web, "addUcodeListener", UCODE, "");
			js(web, "removeUcodeListener", UCODE);
			Thread.sleep(Math.max(0, registered + 3500 - System.currentTimeMillis()));
			assertEquals(Collections.emptyList(), failed);
			// the service started again in offline mode, where no location source runs: the ucode check 3 s later
			SiteManager.getInstance().saveOfflineMode(TestApp.app(), true);
			TestApp.service = Robolectric.buildService(KokosilBaseService.class).create();
			js(web, "addUcodeListener", UCODE, "");
			Thread.sleep(3500);
			assertEquals(Collections.emptyList(), failed);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
	}
}
