package com.torrira.ucdroid.ucapp.ui.noscreen;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareUltralight;
import android.os.Bundle;
import android.os.Parcelable;
import android.widget.Toast;

import com.torrira.ucdroid.AppCommon;
import com.torrira.ucdroid.R;
import com.torrira.ucdroid.map.OfflineAwareActivity;
import com.torrira.ucdroid.core.UCode;
import com.torrira.ucdroid.core.UCodeException;
import com.torrira.ucdroid.ucapp.controller.KokosilBaseService;
import com.torrira.ucdroid.ucapp.controller.NotificationDispatcher;

import java.io.IOException;

/**
 * Activity without a screen of its own that reads a uCode from an NFC tag,
 * either from its NDEF messages or, for a MIFARE Ultralight tag without them,
 * from the tag's pages, and passes it on.
 */
public class NfcReaderActivity extends OfflineAwareActivity {

    /**
     * Every path that does not reach processUCode with a parsed uCode falls through to the toast
     * and processUCode(null), so the Activity always finishes.
     */
    private void handleNfcIntent( Intent intent) {

        Parcelable[] rawMessages;
        final String intentAction = intent.getAction();
        int i;
        UCode uCode = null;

        // The first NDEF message that yields a uCode wins, and the remaining messages are ignored.
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intentAction)) {
            rawMessages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            if (rawMessages != null) {
                for (i = 0; i < rawMessages.length; i++) {
                    uCode = NfcUcodeReader.readUcode((NdefMessage) rawMessages[i]);

                    if (uCode != null) {
                        this.processUCode(uCode);
                        return;
                    }
                }

            }
        } else if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(intentAction)) {
            rawMessages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            if (rawMessages != null) {
                for (i = 0; i < rawMessages.length; i++) {
                    uCode = NfcUcodeReader.readUcode((NdefMessage) rawMessages[i]);

                    if (uCode != null) {
                        this.processUCode(uCode);
                        return;
                    }
                }
            }
            else {
                // Pages are read only when the tag carried no NDEF messages. When messages exist
                // but none yields a uCode, the pages are not tried.
                Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                if (tag != null) {
                    MifareUltralight muTag = MifareUltralight.get(tag);
                    if (muTag != null) {
                        String ucodeText;

                        try {
                            muTag.connect();
                            // 10 pages of 4 bytes give 40 bytes, enough for the 32 bytes taken at
                            // offset 7 (7 + 32 = 39).
                            byte[] rawArray = new byte[10 * 4];
                            for (i = 0; i < 10; i++) {
                                // readPages returns more than one page; only the first 4 bytes,
                                // those of page 4 + i, are copied.
                                byte[] part = muTag.readPages(4 + i);

                                rawArray[i * 4 + 0] = part[0];
                                rawArray[i * 4 + 1] = part[1];
                                rawArray[i * 4 + 2] = part[2];
                                rawArray[i * 4 + 3] = part[3];

                            }
                            // The uCode text is the 32 bytes starting at offset 7
                            ucodeText = new String(rawArray, 7, 32);
                            uCode = new UCode(ucodeText);
                            this.processUCode(uCode);
                            return;
                        } catch (IOException e) {
                            // Treated as an invalid tag below
                        } catch (UCodeException e) {
                            // Treated as an invalid tag below
                        } finally {
                            try {
                                muTag.close();
                            } catch (IOException e) {
                                // the tag is gone
                            }
                        }

                    }
                }

            }
        }

        // Reached for other actions, missing or unusable messages, tags that are not MIFARE
        // Ultralight, and read or parse errors.
        Toast.makeText(this, R.string.ur_ucode_invalid, Toast.LENGTH_SHORT).show();
        this.processUCode(null);
        return;
    }

    /**
     * Pass the uCode on. When the service is not running, StartupActivity is
     * started with the uCode; otherwise a non-null uCode is dispatched
     * directly. The read is then logged and the Activity finishes.
     * 
     * @param uCode
     *            the uCode read from the tag; null when none was read
     */
    private void processUCode(UCode uCode) {

        if (AppCommon.getInstance().isUCodeMappingEnabled()) {
            uCode = AppCommon.getInstance().mapUCode(uCode);
        }

        boolean serviceStopped = false;
        if (!KokosilBaseService.isServiceEnabled(NfcReaderActivity.this)) {
            Intent dispatchIntent = new Intent(this, StartupActivity.class);
            serviceStopped = true;
            // Class.toString() prefixes "class ", e.g. "class
            // com.torrira.ucdroid.ucapp.ui.noscreen.NfcReaderActivity".
            dispatchIntent.putExtra("DISPATCH_CLASS_NAME", NfcReaderActivity.class.toString());
            // Put even when null, so StartupActivity is also started after a failed read.
            dispatchIntent.putExtra("UCODE", uCode);
            startActivity(dispatchIntent);
        }

        else if (uCode != null) {
            NotificationDispatcher.getInstance().startFetch(uCode, "NFC");

        }

        // String.valueOf logs "null" when no uCode was read. serviceStopped only marks that the service
        // was not running and selects "NFC_BOOT".
        AppCommon.getInstance().logEvent("PassiveTag", serviceStopped ? "NFC_BOOT" : "NFC", String.valueOf(uCode));

        this.finish();
    }

    @Override
    protected String getPageName() {
        return "NfcReaderActivity";
    }

    /**
     * Handle the Intent that started this Activity.
     * 
     * @param savedInstanceState
     *            The saved instance bundle
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = this.getIntent();
        this.handleNfcIntent(intent);

    }

}
