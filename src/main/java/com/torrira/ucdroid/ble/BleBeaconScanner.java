/*
 * Listens for BLE advertisements, walks each scan record's length-type fields, and passes the
 * identifier, scan RSSI and tx power of a recognized beacon frame to the FilterEngine. initialize
 * must run first: it checks the platform and adapter state, builds either the legacy or the
 * Lollipop callback depending on API level, and starts scanning. Both callbacks feed
 * handleScanRecord. startScan and stopScan then toggle the same scan, and release stops it and
 * clears the scanner state, so initialize is needed again.
 */
package com.torrira.ucdroid.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * Bluetooth LE beacon scanner that feeds decoded advertisements into
 * a {@link FilterEngine}. Supports both the pre-Lollipop {@code LeScanCallback}
 * API and the Lollipop-and-later {@code ScanCallback} API.
 *
 * <p>Scan records are walked field by field; manufacturer-specific frames
 * (layouts 1 to 3) and 16-bit service data frames (layout 4) are decoded,
 * and frames whose advertised service UUID does not match are discarded.
 */
@TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
public class BleBeaconScanner {
    private BluetoothAdapter bluetoothAdapter;
    private android.bluetooth.le.BluetoothLeScanner leScanner;
    private android.bluetooth.le.ScanSettings scanSettings;
    private List<android.bluetooth.le.ScanFilter> scanFilters;
    private LegacyScanCallback legacyCallback;
    private LollipopScanCallback scanCallback;
    private FilterEngine engine;
    private Context context;

    public BleBeaconScanner(FilterEngine engine, Context context) {
        this.engine = engine;
        this.context = context;
    }

    /**
     * Decoded fields of one beacon frame; handleScanRecord passes uuid and txPower on, together
     * with the RSSI reported for the scan.
     */
    private static class BeaconFrame {
        int frameType = 0;
        byte[] uuid = null;
        int major = 0;
        int minor = 0;
        int txPower = 0;
        int rssi = 0;
    }

    /**
     * offset points at the field's length byte and length is that byte's value, so offset + length
     * is the field's last byte. Each optional value is read only when length reaches its position,
     * and the identifier comes from bytes offset+5 to offset+20.
     */
    private BeaconFrame parseFrame(byte[] scanRecord, int offset, int length, int frameType) {
        BeaconFrame frame = new BeaconFrame();
        frame.frameType = frameType;
        frame.uuid = new byte[16];
        // the 16-byte identifier is stored in reverse byte order
        for(int i = 0; i < 16; i++) {
            frame.uuid[i] = scanRecord[offset + 20 - i];
        }
        // Layout 1 carries a two-byte minor at offset+21 and offset+22 with major fixed at 0, then
        // tx power at offset+23 and a signal byte at offset+24.
        if(frameType == 1) {
            if(length >= 22) {
                frame.major = 0;
                frame.minor = (256 * scanRecord[offset + 22]) + scanRecord[offset + 21];
            }
            if(length >= 23) {
                frame.txPower = scanRecord[offset+23];
                if(frame.txPower >= 128) {
                    frame.txPower -= 256;
                }
            }
            if(length < 24) {
                return frame;
            }
            frame.rssi = scanRecord[offset+24];
            if(frame.rssi < 128) {
                return frame;
            }
        } else {
            // Other layouts pack major and minor into the single byte at offset+21 as high and low
            // nibble; for example 0x37 gives major 3 and minor 7. Tx power and the signal byte
            // follow at offset+22 and offset+23.
            if(length >= 21) {
                frame.major = (scanRecord[offset+21] >> 4) & 0x0f;
                frame.minor = scanRecord[offset+21] & 0x0f;
            }
            if(length >= 22) {
                frame.txPower = scanRecord[offset+22];
                if(frame.txPower >= 128) {
                    frame.txPower -= 256;
                }
            }
            if(length < 23) {
                return frame;
            }
            frame.rssi = scanRecord[offset+23];
            if(frame.rssi < 128) {
                return frame;
            }
        }
        frame.rssi -= 256;
        return frame;
    }

    /**
     * Walks the record as a sequence of fields, each a length byte that counts the type byte plus
     * data, followed by the type byte. It collects the service UUID and at most one frame, a later
     * frame replacing an earlier one, and the check below runs only after the whole record is
     * read.
     */
    private void handleScanRecord(byte[] scanRecord, int rssi) {
        int serviceId = 0;
        BeaconFrame frame = null;
        for(int i = 0; i < scanRecord.length-2; ) {
            int fieldLen = 0xff & scanRecord[i];
            int fieldType = 0xff & scanRecord[i+1];
            // A zero length or type ends the walk, and so does a field running past the array,
            // which stops before any out-of-range read.
            if(fieldType == 0 || fieldLen == 0 || scanRecord.length < (i+fieldLen+1)) {
                break;
            }
            switch(fieldType) {
            case 0x03:
                // 16-bit service UUID, little-endian
                if(fieldLen == 3) {
                    serviceId = ((0xff&scanRecord[i+3]) << 8);
                    serviceId |= 0xff&scanRecord[i+2];
                }
                break;
            case 0xff:
                // manufacturer-specific data
                if(fieldLen >= 20) {
                    int manufacturerId = 0xff&scanRecord[i+3];
                    manufacturerId = (manufacturerId << 8) | (0xff&scanRecord[i+2]);
                    // Only these two manufacturer codes, read little-endian from i+2 and i+3, are
                    // decoded; the layout number sits in the byte after them.
                    if(manufacturerId == 261 || manufacturerId == 410) {
                        int layout = 0xff&scanRecord[i+4];
                        if(layout == 1 || layout == 2 || layout == 3) {
                            frame = parseFrame(scanRecord, i, fieldLen, layout);
                        }
                    }
                }
                break;
            case 0x16:
                // 16-bit service data
                if(fieldLen >= 20) {
                    int manufacturerId = 0xff&scanRecord[i+3];
                    manufacturerId = (manufacturerId << 8) | (0xff&scanRecord[i+2]);
                    // Service data must carry this code in its first two bytes and layout 4 in the
                    // byte after it.
                    if(manufacturerId == 65164) {
                        int layout = 0xff&scanRecord[i+4];
                        if(layout == 4) {
                            frame = parseFrame(scanRecord, i, fieldLen, layout);
                        }
                    }
                }
                break;
            }
            // Advance past the length byte and the data: a field of length 3 at i = 0 puts the
            // next one at i = 4.
            i = i+1+fieldLen;
        }
        if(frame != null) {
            // Layouts 3 and 4 are kept only when the record's 0x03 field advertised the matching
            // 16-bit UUID; layouts 1 and 2 need no UUID field.
            if(frame.frameType == 3 && serviceId != 6144) {
                return;
            }
            if(frame.frameType == 4 && serviceId != 65164) {
                return;
            }
            engine.submit(frame.uuid, rssi, frame.txPower);
        }
    }

    private class LegacyScanCallback implements BluetoothAdapter.LeScanCallback {
        @Override
        public void onLeScan(BluetoothDevice bluetoothDevice, int rssi,
                             byte[] scanRecord) {
            handleScanRecord(scanRecord, rssi);
        }
    }

    private class LollipopScanCallback extends ScanCallback {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            handleScanRecord(result.getScanRecord().getBytes(), result.getRssi());
        }
    }

    /**
     * Does nothing when the adapter is off or the API level is below 18. Below 21 the adapter's
     * legacy call is used; from 21 on, the LE scanner runs with the empty filter list and
     * low-latency settings built in initialize.
     */
    private void setScanning(boolean isScanning) {
        if(!bluetoothAdapter.isEnabled()) {
            return;
        }
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return;
        }
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if(bluetoothAdapter != null) {
                if(isScanning) {
                    bluetoothAdapter.startLeScan(legacyCallback);
                } else {
                    bluetoothAdapter.stopLeScan(legacyCallback);
                }
            }
        } else {
            if(leScanner != null) {
                if(isScanning) {
                    leScanner.startScan(scanFilters, scanSettings, scanCallback);
                } else {
                    leScanner.stopScan(scanCallback);
                }
            }
        }
    }

    public void stopScan() {
        setScanning(false);
    }

    public void startScan() {
        setScanning(true);
    }

    /**
     * Returns false without scanning when the API level is below 18, the device lacks BLE, no
     * Bluetooth service or adapter exists, or Bluetooth is off. Only the callback for the running
     * API level is created, and setScanning relies on that.
     */
    public boolean initialize() {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return false;
        }
        if(!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return false;
        }
        BluetoothManager bluetoothManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
        if(bluetoothManager == null) {
            return false;
        }
        bluetoothAdapter = bluetoothManager.getAdapter();
        if(bluetoothAdapter == null) {
            return false;
        }
        if(!bluetoothAdapter.isEnabled()) {
            return false;
        }
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            legacyCallback = new LegacyScanCallback();
        } else {
            android.bluetooth.le.ScanSettings.Builder settingsBuilder = new android.bluetooth.le.ScanSettings.Builder().setScanMode(android.bluetooth.le.ScanSettings.SCAN_MODE_LOW_LATENCY);
            leScanner = bluetoothAdapter.getBluetoothLeScanner();
            scanSettings = settingsBuilder.build();
            scanFilters = new ArrayList<android.bluetooth.le.ScanFilter>();
            scanCallback = new LollipopScanCallback();
        }
        setScanning(true);
        return true;
    }

    /**
     * After release, initialize must run again before startScan is used.
     */
    public void release() {
        setScanning(false);
        bluetoothAdapter = null;
        this.legacyCallback = null;
        this.leScanner = null;
        this.scanSettings = null;
        this.scanFilters = null;
        this.scanCallback = null;
    }
}
