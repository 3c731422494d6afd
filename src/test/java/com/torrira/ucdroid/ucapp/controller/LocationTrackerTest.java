package com.torrira.ucdroid.ucapp.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.torrira.ucdroid.AppCommon;
import com.torrira.ucdroid.TestApp;
import com.torrira.ucdroid.ble.BeaconLocationCache;
import com.torrira.ucdroid.geo.LocationFix;
import com.torrira.ucdroid.core.UCode;
import com.torrira.ucdroid.core.location.LocationHub;
import com.torrira.ucdroid.model.Place;
import com.torrira.ucdroid.standin.StandInServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The location hub the service starts, fed by the fused source, beacons and ucode lookups. */
@RunWith(RobolectricTestRunner.class)
public class LocationTrackerTest {
	// a tag of the tag server at 139.7653 35.6713, floor 1
	static final String TAG = "00001C00000000000002000000E00001";

	private final List<Object[]> fixes = new ArrayList<>();
	private final List<int[]> levels = new ArrayList<>();

	@Before
	public void startApp() throws Exception {
		StandInServer.start();
		TestApp.start();
		// the beep of a dispatched ucode, as the device's media player knows it
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
		LocationHub.getInstance().addListener(new LocationHub.LocationListener() {
			@Override
			public void onFixChanged(LocationFix item, int source) {
				fixes.add(new Object[] {item, source});
			}

			@Override
			public void onBeaconsChanged(UCode beacon, int previous, int state) {
				levels.add(new int[] {previous, state});
			}
		});
	}

	@After
	public void stopApp() {
		TestApp.stop();
		StandInServer.stop();
	}

	/** A position as the device's location service reports it, a second after the last one. */
	static void locate(double lon, double lat, float accuracy) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLongitude(lon);
		l.setLatitude(lat);
		l.setAccuracy(accuracy);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		LocationManager lm = (LocationManager) TestApp.app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(l);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void assertLastFix(double lon, double lat, int source) {
		Object[] last = fixes.get(fixes.size() - 1);
		assertEquals(lon, ((LocationFix) last[0]).getPoint().longitude, 1e-9);
		assertEquals(lat, ((LocationFix) last[0]).getPoint().latitude, 1e-9);
		assertEquals(source, last[1]);
	}

	/** A ucode lookup outranks the fused source for 30 s after its last fix. */
	@Test
	public void lookupFixOutranksFusedFixesUntilItTimesOut() throws Exception {
		TestApp.waitFor(() -> {
			locate(139.7600, 35.6700, 10);
			return !fixes.isEmpty();
		});
		assertLastFix(139.7600, 35.6700, 0);

		LocationHub.getInstance().registerBeacon(new UCode(TAG), "QR");
		TestApp.waitFor(() -> (Integer) fixes.get(fixes.size() - 1)[1] == 3);
		assertLastFix(139.7653, 35.6713, 3);
		assertEquals(1.0, LocationHub.getInstance().getLastFix().getAltitude(), 0); // the tag's floor

		locate(139.7610, 35.6710, 10);
		assertLastFix(139.7653, 35.6713, 3);

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		locate(139.7620, 35.6720, 10);
		assertLastFix(139.7620, 35.6720, 0);
	}

	/**
	 * A beacon advertisement (manufacturer 0x0105, layout 2, Tx power 0) as the BLE scanner receives it, its record
	 * of size bytes (26: the beacon field ends it, more: zero padding follows).
	 */
	static ScanResult advertisement(String ucode, int rssi, int size) throws Exception {
		byte[] id = new UCode(ucode).getBytes();
		byte[] record = new byte[size];
		System.arraycopy(new byte[] {2, 1, 6, 22, (byte) 0xff, 5, 1, 2}, 0, record, 0, 8);
		for (int i = 0; i < 16; i++) {
			record[8 + i] = id[15 - i];
		}
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
		return new ScanResult(device, ScanRecord.parseFromBytes(record), rssi, SystemClock.elapsedRealtimeNanos());
	}

	@Test
	public void beaconReadingsGiveLevelChangesAndAFixThatOutranksFusedFixes() throws Exception {
		Application app = TestApp.app();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(true);
		LocationTracker.getInstance().startMonitoring(); // as the headline screen does
		shadowOf(Looper.getMainLooper()).idle();
		ScanCallback scan = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();

		// a tag the tag server knows without a position: its level rises, and it adds nothing to the fix
		TestApp.waitFor(() -> {
			scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement("00001c00000000000002000000e00003", -62, 28));
			return !levels.isEmpty();
		});
		// about 1.4 m from the beacon by the tag's parameters
		TestApp.waitFor(() -> {
			scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement(TAG, -62, 26));
			return !fixes.isEmpty() && (Integer) fixes.get(fixes.size() - 1)[1] == 2;
		});
		assertEquals(0, levels.get(0)[0]);
		assertTrue(levels.get(0)[1] >= 1);
		LocationFix fix = LocationHub.getInstance().getLastFix();
		assertLastFix(139.7653, 35.6713, 2);
		assertEquals(1.0, fix.getAltitude(), 0);
		assertTrue(fix.getAccuracy() > 0 && fix.getAccuracy() < 24);
		assertTrue(LocationHub.getInstance().getBeacons().contains(new UCode(TAG)));
		// the tag's data came from the tag server and stays in the beacon store
		try (Cursor c = SQLiteDatabase.openDatabase(app.getDatabasePath("ble").getPath(), null, 0)
				.rawQuery("SELECT lat, d5 FROM tag WHERE ucode = ?", new String[] {TAG})) {
			assertTrue(c.moveToFirst());
			assertEquals(35.6713, c.getDouble(0), 1e-9);
			assertEquals(24.0, c.getDouble(1), 0);
		}
		// refetched after its expiry with another updatedAt, the tag's two channels replace the stored ones
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("ble").getPath(), null, 0);
		db.execSQL("UPDATE tag SET updated_at = 0, expire_at = 0 WHERE ucode = ?", new Object[] {TAG});
		new BeaconLocationCache(app, AppCommon.getInstance().getApiKey()).resolveTag(new UCode(TAG).getBytes());
		assertEquals(2, DatabaseUtils.queryNumEntries(db, "txp", "ucode = ?", new String[] {TAG}));
		locate(139.7600, 35.6700, 10);
		assertLastFix(139.7653, 35.6713, 2);

		// the tracker hands the new beacon to the dispatcher: its gateway data is a place, shown as a spot
		Intent spot = TestApp.nextActivity();
		assertEquals(5, spot.getIntExtra("DIALOG_KIND", 0));
		assertEquals("Cafe Aroma", ((Place) spot.getParcelableExtra("SPOT_INFO")).getTitle());
	}
}
