/*
 * Pulls a UCode out of an NDEF message that holds exactly one well-known URI record. Two payload
 * layouts are accepted, and both carry a 32-character code: a plain one and one prefixed with
 * "ucode:_". readUcode tests the plain layout first and then the prefixed one. Any other message,
 * or text that the UCode constructor rejects, gives null.
 */
package com.torrira.ucdroid.ucapp.ui.noscreen;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import com.torrira.ucdroid.core.UCode;
import com.torrira.ucdroid.core.UCodeException;

import java.util.Arrays;

public class NfcUcodeReader {
    // URI レコードで、先頭が 0x30 の 33 バイトのペイロードかどうか。
    private static boolean isPlainUcodeRecord(NdefRecord ndefRecord) {
        if (ndefRecord.getTnf() == NdefRecord.TNF_WELL_KNOWN
                && Arrays.equals(ndefRecord.getType(), NdefRecord.RTD_URI)) {
            byte[] payload = ndefRecord.getPayload();
            // Plain layout: 1 marker byte plus 32 code bytes makes 33.
            if (payload.length == 33 && payload[0] == 0x30) {
                return true;
            }
        }
        return false;
    }

    // URI レコードで、先頭が 0x13 に続いて "ucode:_" を持つ 40 バイトのペイロードかどうか。
    private static boolean isPrefixedUcodeRecord(NdefRecord ndefRecord) {
        if (ndefRecord.getTnf() == NdefRecord.TNF_WELL_KNOWN
                && Arrays.equals(ndefRecord.getType(), NdefRecord.RTD_URI)) {
            byte[] payload = ndefRecord.getPayload();
            // 40 bytes are 1 marker byte, the 7 bytes of "ucode:_" and 32 code bytes, so the code
            // starts at offset 8.
            if (payload.length == 40 && payload[0] == 0x13) {
                String protocol = new String(payload, 1, 7);
                if (protocol.equals("ucode:_")) {
                    return true;
                }
            }
        }
        return false;
    }

    // NFCタグからUCODEを取得する。
    // レコードが1件の場合のみ対象とする。
    public static UCode readUcode(NdefMessage msg) {
        if (msg == null) return null;

        NdefRecord[] records = msg.getRecords();
        // Zero records or several records give null, even if one of them would parse.
        if (records == null || records.length != 1) return null;

        try {
            if (isPlainUcodeRecord(records[0])) {
                // Skips the marker byte at offset 0 and turns bytes 1 to 32 into text with the
                // platform default charset.
                return new UCode(new String(records[0].getPayload(), 1, 32));
            } else if (isPrefixedUcodeRecord(records[0])) {
                return new UCode(new String(records[0].getPayload(), 8, 32));
            }
        } catch (UCodeException e) {
            // 変換失敗時はnullを返す。
            return null;
        }
        return null;
    }
}
