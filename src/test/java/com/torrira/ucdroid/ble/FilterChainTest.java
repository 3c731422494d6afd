package com.torrira.ucdroid.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torrira.ucdroid.AppCommon;
import com.torrira.ucdroid.standin.StandInServer;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Beacon readings pass the filter engine, with the tag's parameters from the tag service, to a level change. */
@RunWith(RobolectricTestRunner.class)
public class FilterChainTest {
	// the BLE tag of the stand-in's tag service, read from its advertisement
	private static final byte[] TAG = {0x00, 0x00, 0x1c, 0, 0, 0, 0, 0, 0, 0x02, 0, 0, 0, (byte) 0xe0, 0x00, 0x01};
	private FilterEngine engine;

	@Before
	public void setUp() throws Exception {
		StandInServer.start();
	}

	@After
	public void tearDown() {
		engine.stop();
		StandInServer.stop();
	}

	@Test
	public void readingsOfANearTagRaiseItsLevel() throws Exception {
		BlockingQueue<int[]> levels = new LinkedBlockingQueue<>();
		BeaconLocationCache store = new BeaconLocationCache(RuntimeEnvironment.getApplication(), AppCommon.getInstance().getApiKey());
		engine = new FilterEngine(store, (tag, old, level) -> {
			assertArrayEquals(TAG, tag);
			levels.add(new int[]{old, level});
		}, null);
		engine.start2(new double[5]);
		// tx power 0, received at -65 dBm, ten times a second, as the scanner submits them
		int[] change = null;
		for (long end = System.currentTimeMillis() + 15000; change == null && System.currentTimeMillis() < end; ) {
			engine.submit(TAG, -65, 0);
			change = levels.poll(100, TimeUnit.MILLISECONDS);
		}
		assertTrue("no level change", change != null);
		assertEquals(0, change[0]);
		assertTrue(change[1] > 0);
		assertTrue(engine.getValue(TAG) < 24.0);// below the tag's farthest distance threshold
	}
}
