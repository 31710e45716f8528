/*
 * Scans with BluetoothLeScanner in low-latency mode and an empty filter list, so every
 * advertisement reaches the shared callback, which passes records to processScanResult.
 * prepareScanner builds the scanner and settings once and reuses them on later starts. A platform
 * start failure stops the scan and reports error 4 to the listener.
 */
package com.velvetec.indoor.beacon.core;

import android.annotation.TargetApi;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.altbeacon.beacon.Beacon;

/**
 * Scans BLE beacons with BluetoothLeScanner. This class supports Android Lollipop and above platforms.
 *
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class LollipopBeaconScanner extends AbstractBeaconScanner {

    public final static String TAG = LollipopBeaconScanner.class.getSimpleName();

    /**
     * Left empty, so the platform applies no filtering.
     */
    private List<ScanFilter> scanFilters = null;
    private ScanSettings scanSettings;
    private BluetoothLeScanner leScanner;

    protected LollipopBeaconScanner(Context context) throws SecurityException {
        super(context);
        scanFilters = new ArrayList<>();
    }

    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            // Results without a scan record are skipped.
            if (result.getScanRecord() != null) {
                processScanResult(result.getScanRecord().getBytes(), result.getRssi(), result.getDevice());
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            Log.i(TAG,"onScanFailed..............");
            // stopScan runs first so the scanning flag and period timer are reset before the
            // listener hears of the failure, which lets it retry.
            stopScan();
            if (listener != null) {
                listener.onScanError(4, "The scan failed to start, error " + errorCode);
            }
        }

        // Only logged: with the default report delay of zero, the platform delivers results one at
        // a time through onScanResult.
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            Log.i(TAG,"onBatchScanResults..............");
        }
    };



    @Override
    protected void prepareScanner() {
        // getBluetoothLeScanner can return null while Bluetooth is off; startScanning checks the
        // adapter before this is called.
        if (leScanner == null) {
            leScanner = bluetoothAdapter.getBluetoothLeScanner();
        }
        if (scanSettings == null) {
            scanSettings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        }
    }

    @Override
    protected void startPlatformScan() {
        // Fetched again if prepareScanner left it null.
        if (leScanner == null) {
            leScanner = bluetoothAdapter.getBluetoothLeScanner();
        }
        leScanner.startScan(scanFilters, scanSettings, scanCallback);
    }

    @Override
    protected void stopPlatformScan() {
        leScanner.stopScan(scanCallback);
    }

    @Override
    protected SuperBeacon toSuperBeacon(Beacon beacon, int rssi, byte[] scanRecord) {
        // Works like the legacy scanner without an address filter: a raw beacon only when
        // keepResults is set, otherwise parseBeacon's result.
        return beacon == null ? keepResults ? new SuperBeacon(rssi, scanRecord) : null : parseBeacon(beacon, scanRecord);
    }
}
