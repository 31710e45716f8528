/*
 * Scans with the pre-Lollipop BluetoothAdapter.startLeScan API: the single callback field forwards
 * each non-null record to processScanResult, and toSuperBeacon applies the optional address filter
 * before parseBeacon.
 */
package com.velvetec.indoor.beacon.core;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;

import org.altbeacon.beacon.Beacon;

/**
 * This class scans BLE beacons with BluetoothAdapter.LeScanCallback on Android devices below Lollipop.
 *
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class LegacyBeaconScanner extends AbstractBeaconScanner {

    private String addressFilter = null;

    /**
     * One shared instance, so stopLeScan receives the same callback object that startLeScan
     * registered.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (scanRecord != null) {
                processScanResult(scanRecord, rssi, device);
            }
        }
    };

    protected LegacyBeaconScanner(Context context) throws SecurityException {
        super(context);
    }

    /**
     * Nothing to prepare, because the legacy API needs no scanner or settings objects.
     */
    @Override
    protected void prepareScanner() {

    }

    @Override
    protected void startPlatformScan() {

        bluetoothAdapter.startLeScan(leScanCallback);
    }

    @Override
    protected void stopPlatformScan() {
        bluetoothAdapter.stopLeScan(leScanCallback);
    }

    @Override
    protected SuperBeacon toSuperBeacon(Beacon beacon, int rssi, byte[] scanRecord) {
        SuperBeacon sBeacon = null;
        // Unparsed records are kept as raw beacons only when keepResults is set.
        if (beacon == null) {
            if (keepResults) {
                sBeacon = new SuperBeacon(rssi, scanRecord);
            }
        } else {
            // With no address filter every parsed beacon is converted; otherwise only the beacon
            // whose address exactly equals the filter is converted.
            if (addressFilter == null || beacon.getBluetoothAddress().equals(addressFilter)) {
                sBeacon = parseBeacon(beacon, scanRecord);
            }
        }
        return sBeacon;
    }
}
