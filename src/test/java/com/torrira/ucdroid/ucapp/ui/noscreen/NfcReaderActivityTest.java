/*
 * Feeds NfcReaderActivity two kinds of intent the system delivers for a tag. One is an NDEF
 * message holding a ucode URI; the other is a tag discovery for a MIFARE Ultralight tag whose
 * memory is read through a proxied NFC service. With the app started, the NDEF case goes straight
 * to the browser. In the Ultralight case the service is not yet running, so the reader hands the
 * ucode to the start-up activity, which dispatches it once the service and the site sync have run.
 */
package com.torrira.ucdroid.ucapp.ui.noscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.NfcA;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.preference.PreferenceManager;

import com.torrira.ucdroid.TestApp;
import com.torrira.ucdroid.core.UCode;
import com.torrira.ucdroid.ucapp.ui.headline.HeadlineActivity;
import com.torrira.ucdroid.ucapp.ui.others.BrowserActivity;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** A ucode read from an NFC tag is dispatched, through the start-up when the service is not running. */
@RunWith(RobolectricTestRunner.class)
public class NfcReaderActivityTest {
	// a tag whose gateway data is a place page
	private static final String UCODE = "00001C00000000000002000000E00001";
	/**
	 * The page the browser must open for UCODE.
	 */
	private static final String PLACE = "https://ginza.tagservice.example/en/place/00001c0000000000000200000c010001";

	@Rule
	public final ExternalResource up = TestApp.up(false);

	@Before
	public void setUp() throws Exception {
		// Every media source reports a 300 ms duration and no preparation delay, so sounds played
		// during dispatch can be prepared.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
	}

	/** What the system delivers for a MIFARE Ultralight tag without NDEF: the tag, served by the NFC service. */
	private static Intent ultralight(String ucode) {
		// The text is padded with zeros to 48 bytes, and byte 0 is the first byte of page 4.
		byte[] memory = Arrays.copyOf(("ucode:_" + ucode).getBytes(), 48); // pages 4 to 15
		INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[] {INfcTag.class},
				(proxy, m, args) -> {
					switch (m.getName()) {
						case "isTagUpToDate":
						case "isPresent":
							return true;
						case "transceive": // READ (0x30) answers four pages
							// The command's second byte is the start page. For page 4 the answer
							// is bytes 0 to 15, and for page 8 bytes 16 to 31. From page 13 on,
							// copyOfRange pads past the 48 bytes with zeros.
							int page = ((byte[]) args[1])[1] - 4;
							return new TransceiveResult(TransceiveResult.RESULT_SUCCESS,
									Arrays.copyOfRange(memory, page * 4, page * 4 + 16));
						case "asBinder": // the same service again when the tag is parcelled
							// Each call builds a new Binder with the proxy attached, so the
							// interface looked up from it is the same proxy.
							Binder binder = new Binder();
							binder.attachInterface((IInterface) proxy, INfcTag.class.getName());
							return binder;
						default:
							// Any other int-returning call answers 0, and the rest answer null.
							return m.getReturnType() == int.class ? 0 : null;
					}
				});
		Bundle nfcA = new Bundle();
		nfcA.putShort("sak", (short) 0);
		nfcA.putByteArray("atqa", new byte[] {0x44, 0});
		// Two technologies are listed, each with its extras bundle; the first bundle supplies the
		// sak and atqa values that NfcA.get reads.
		Tag tag = new Tag(new byte[] {4, 1, 2, 3, 4, 5, 6}, new int[] {1, 9}, new Bundle[] {nfcA, new Bundle()}, 1, 1, service);
		assertTrue(MifareUltralight.get(tag) != null && NfcA.get(tag) != null);
		// Robolectric's connect() marks only the technology object connected; the service's side of it
		tag.setConnectedTechnology(9);
		return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
	}

	@Test
	public void ndefUriRecordIsDispatchedToTheBrowser() throws Exception {
		TestApp.start();
		NdefMessage message = new NdefMessage(NdefRecord.createUri("urn:ucode:_" + UCODE));
		Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
				.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {message});
		// The reader must finish as soon as it has dispatched the record.
		assertTrue(Robolectric.buildActivity(NfcReaderActivity.class, intent).setup().get().isFinishing());
		Intent browser = TestApp.nextActivity();
		assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
		assertEquals(PLACE, browser.getDataString());
	}

	@Test
	public void ultralightTagReadBeforeTheServiceRunsIsDispatchedAfterTheStartUp() throws Exception {
		TestApp.prepareDevice();
		PreferenceManager.getDefaultSharedPreferences(TestApp.app()).edit().putBoolean("preference_key_agree", true).commit();
		Robolectric.buildActivity(NfcReaderActivity.class, ultralight(UCODE)).setup();
		// Without the running service, the reader forwards the ucode to the start-up activity,
		// which must carry it parcelled as a UCode equal to UCODE.
		Intent startup = TestApp.nextActivity();
		assertEquals(StartupActivity.class.getName(), startup.getComponent().getClassName());
		assertEquals(new UCode(UCODE), startup.getParcelableExtra("UCODE"));

		ActivityController<Activity> startupScreen = TestApp.startActivity(startup);
		// Waits for the service to come up before the start-up screen's next intent is delivered.
		TestApp.awaitService();
		// the site sync reopens the start-up screen, which dispatches: headlines, then the tag's page
		TestApp.newIntent(startupScreen, TestApp.nextActivity());
		// The start-up screen dispatches in order: headlines first, then the tag's place page.
		assertEquals(HeadlineActivity.class.getName(), TestApp.nextActivity().getComponent().getClassName());
		Intent browser = TestApp.nextActivity();
		assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
		assertEquals(PLACE, browser.getDataString());
	}
}
