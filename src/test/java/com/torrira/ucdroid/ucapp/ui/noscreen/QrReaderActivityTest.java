/*
 * Runs QrReaderActivity against the test server started before each test: scan() opens the reader,
 * returns a scanner result to it and drains the main looper until the reader finishes. Ucodes
 * given as gateway URLs are checked at the gateway, optionally with an HMAC-SHA256 signature built
 * by signature(). The result goes either to the static page listener or to the browser, and the
 * toast text shows the gateway's verdict. Text that is not a ucode URL is routed as a page link or
 * refused.
 */
package com.torrira.ucdroid.ucapp.ui.noscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.zxing.client.android.CaptureActivity;
import com.torrira.ucdroid.R;
import com.torrira.ucdroid.TestApp;
import com.torrira.ucdroid.core.UCode;
import com.torrira.ucdroid.core.location.LocationHub;
import com.torrira.ucdroid.standin.StandInServer;
import com.torrira.ucdroid.ucapp.ui.others.BrowserActivity;
import com.torrira.ucdroid.ucapp.ui.spot.SpotActivity;

import java.util.ArrayList;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** A QR scan result is verified at the ucode gateway and handed on, or its URL routed. */
@RunWith(RobolectricTestRunner.class)
public class QrReaderActivityTest {
	/**
	 * Prefix of a gateway URL; the ucode follows as the X-UIDC-UCODE query value.
	 */
	private static final String GW = "https://rs.vendor.example/cgi-bin/gw?X-UIDC-UCODE=";
	// registered at the gateway with data and the signing key "sample-signing-key"
	static final String SIGNED = "00001C00000000000002000000F00001";

	@Before
	public void startServer() throws Exception {
		// This class uses no TestApp rule, so the server is started and stopped by hand around
		// each test.
		StandInServer.start();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
	}

	@After
	public void stopServer() {
		TestApp.stop();
		StandInServer.stop();
		// The listener is static, so it is cleared to keep one test's listener out of the next.
		QrReaderActivity.setListener(null);
	}

	/** Opens the reader as the app does and hands it the scanner's result the way the host returns it. */
	static Activity scan(String text) throws Exception {
		Activity reader = Robolectric.buildActivity(QrReaderActivity.class).setup().get();
		// The reader must first ask the scanner for a QR result; that request is answered with the
		// scanned text as SCAN_RESULT.
		ShadowActivity.IntentForResult scanner = shadowOf(reader).getNextStartedActivityForResult();
		assertEquals("com.google.zxing.client.android.SCAN", scanner.intent.getAction());
		assertEquals("QR_CODE", scanner.intent.getStringExtra("SCAN_FORMATS"));
		shadowOf(reader).receiveResult(scanner.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
		// The main looper is drained every 10 ms until the reader finishes or 20 s pass, after
		// which the assertion below fails.
		for (long end = System.currentTimeMillis() + 20000; !reader.isFinishing() && System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(reader.isFinishing());
		return reader;
	}

	static String signature(String ucode) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec("sample-signing-key".getBytes("UTF-8"), "HmacSHA256"));
		StringBuilder sb = new StringBuilder();
		for (byte b : mac.doFinal(ucode.getBytes("UTF-8"))) {
			// Each byte becomes two lower-case hex digits, 0x0a as 0a and -1 as ff, giving 64
			// characters for the 32-byte MAC.
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	@Test
	public void signedUcodeIsVerifiedAndHandedToThePageListener() throws Exception {
		final List<UCode> results = new ArrayList<>();
		QrReaderActivity.setListener(new QrReaderActivity.ResultListener() {
			@Override
			public void onResult(UCode result) {
				results.add(result);
			}

			@Override
			public void onUrl(String url) {
			}
		});
		scan(GW + SIGNED + "&X-UIDC-SIGNATURE=" + signature(SIGNED) + "&X-UIDC-ALGORITHM=HMAC-SHA256");
		// A verified ucode goes to the set listener exactly once and shows the success toast.
		assertEquals(1, results.size());
		assertEquals(SIGNED, results.get(0).toString());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.ur_qr_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void ucodeWithoutAPageListenerOpensItsPageAndLocatesTheUser() throws Exception {
		TestApp.start();
		// Without a listener, the scanner activity is started first, then the browser on the
		// ucode's place page, and the tag's position is recorded.
		scan(GW + "00001c00000000000002000000e00001");
		assertEquals(CaptureActivity.class.getName(), TestApp.nextActivity().getComponent().getClassName());
		Intent browser = TestApp.nextActivity();
		assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
		assertEquals("https://ginza.tagservice.example/en/place/00001c0000000000000200000c010001", browser.getDataString());
		// the tag's position from the tag server
		assertEquals(35.6713, TestApp.waitFor(() -> LocationHub.getInstance().getLastFix()).getPoint().latitude, 1e-9);
	}

	/** The gateway's answer picks the message: valid without data, a wrong signature, a gateway out of reach. */
	@Test
	public void gatewayStatusRules() throws Exception {
		// In order: a ucode the gateway knows without data, the signed ucode with a corrupted
		// signature, and a resolver URL on port 1 that cannot be reached.
		String[] codes = {
				GW + "00001c00000000000002000000f00002",
				GW + SIGNED + "&X-UIDC-SIGNATURE=" + signature(SIGNED).replace('a', 'b'),
				// a resolver URL is verified at the resolver it names
				"https://rs.vendor.example:1/ucode/00001c00000000000002000000e00001",
		};
		int[] messages = {R.string.ur_qr_invalid_ucode, R.string.ur_qr_invalid_signature, R.string.ur_qr_error_communication};
		for (int i = 0; i < codes.length; i++) {
			// The toast record is reset so each scan's toast is the latest one, and a failure
			// message names the code that failed.
			ShadowToast.reset();
			scan(codes[i]);
			assertEquals(codes[i], RuntimeEnvironment.getApplication().getString(messages[i]), ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void kokosilUrlIsRoutedAndPlainTextIsRefused() throws Exception {
		String place = "https://www.kokosil.net/en/place/00001c0000000000000200000c010001";
		// A kokosil place URL embedded in free text is found and opened in the spot screen.
		Activity reader = scan("Find us at " + place);
		Intent next = shadowOf(reader).getNextStartedActivity();
		assertEquals(SpotActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(place, next.getDataString());

		ShadowToast.reset();
		// Plain text without a URL or a ucode is refused with the invalid-ucode toast.
		reader = scan("Hello!");
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.ur_qr_invalid_ucode), ShadowToast.getTextOfLatestToast());
	}
}
