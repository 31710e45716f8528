/*
 * Drives the beacon scanner through Robolectric's Bluetooth LE shadows: setUp grants location
 * permissions, turns location and Bluetooth on, builds a scanner and records every result map and
 * error code its listener receives. record builds an advertisement holding a flags section and one
 * manufacturer data section, and deliver hands it, with a chosen signal, to the single scan
 * callback the scanner registered. The tests advance the main looper to end a timed scan, then
 * check how beacons are grouped and keyed, how signals are averaged into a distance, which error
 * code each failed start gives, and that a stopped scan's timer does not carry over.
 */
package com.velvetec.indoor.beacon.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Parcel;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BeaconScanTest {

    private static final String UUID_HEX = "f7826da64fa24e988024bc5b71e0893e";

    private Application app;
    private BluetoothAdapter adapter;
    /**
     * One entry per report from the listener; each maps a group name such as ibeacon, altbeacon or
     * beacons to the beacons found.
     */
    private final List<Map<String, List<SuperBeacon>>> results = new ArrayList<>();
    /**
     * Error codes in the order reported, so a test can tie each code to the start call that caused
     * it.
     */
    private final List<Integer> errors = new ArrayList<>();
    private BeaconScanner scanner;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        setLocation(true);
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        scanner = BeaconScannerFactory.create(app);
        scanner.setScanListener(new ScanListener() {
            @Override
            public void onScanResult(Map<String, List<SuperBeacon>> scanResult) {
                results.add(scanResult);
            }

            @Override
            public void onScanError(int errorCode, String errorMessage) {
                errors.add(errorCode);
            }
        });
    }

    @Test
    public void scanReportsGroupedBeaconsWithAveragedRssiAfterThePeriod() {
        scanner.startScan(2000);
        // iBeacon 1/2 heard twice, AltBeacon 3/4 once, and an advertisement of no known layout
        deliver(record("4c000215" + UUID_HEX + "00010002c5"), -60);
        deliver(record("4c000215" + UUID_HEX + "00010002c5"), -80);
        deliver(record("1801beac" + UUID_HEX + "00030004c900"), -65);
        deliver(record("4c0012020000"), -50);
        // A scan with a period reports nothing until the period ends, however many samples arrive.
        assertTrue(results.isEmpty());

        // 2100 ms is just past the 2000 ms period, so the one timed report is made.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));

        assertEquals(1, results.size());
        Map<String, List<SuperBeacon>> r = results.get(0);
        // The beacons group holds the two beacons of known layout; the advertisement of no known
        // layout is not among them.
        assertEquals(2, r.get("beacons").size());
        SuperBeacon ib = r.get("ibeacon").get(0);
        assertEquals(1, r.get("ibeacon").size());
        assertEquals("1#2", ib.getKey());
        assertEquals(UUID_HEX, ib.getUuid().replace("-", ""));
        // The two samples at -60 and -80 average to -70.
        assertEquals(-70, ib.getAverageRssi());
        // The expected distance is 0.42093 times (70 / 59) to the power 6.9476, plus 0.54992: the
        // averaged signal over the beacon's transmit power of 59.
        assertEquals(0.42093 * Math.pow(70.0 / 59, 6.9476) + 0.54992, ib.getDistance(), 1e-9);
        SuperBeacon alt = r.get("altbeacon").get(0);
        assertEquals("3#4", alt.getKey());
        assertEquals(-65, alt.getAverageRssi());
        assertEquals(-55, alt.getTxPower());
        // With a signal of -65 against a transmit power of -55 the ratio is above 1, so the
        // distance is over one.
        assertTrue(alt.getDistance() > 1);
        assertTrue(r.get("beacons").contains(ib) && r.get("beacons").contains(alt));
        // When the period ends the platform scan is stopped as well, so no callback stays
        // registered.
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void scanReportsErrorCodesAndDoesNotScan() {
        shadowOf(adapter).setEnabled(false);
        scanner.startScan(1000);
        shadowOf(adapter).setEnabled(true);
        setLocation(false);
        scanner.startScan(1000);
        setLocation(true);
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        scanner.startScan(1000);

        // Each start failed for a different reason, in order: Bluetooth off gave 3, location off
        // gave 1 and denied permissions gave 2.
        assertEquals(List.of(3, 1, 2), errors);
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        // Idling past the 1000 ms period shows that no timed report was left pending by any of the
        // failed starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(results.isEmpty());
    }

    @Test
    public void aScanStoppedAndStartedAgainRunsItsWholeNewPeriod() {
        scanner.startScan(2000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        scanner.stopScan();
        scanner.startScan(2000);
        // 1000 ms before the stop plus 1500 ms after the restart is past the first 2000 ms period,
        // so an empty result list shows the first period's timer was cancelled by stopScan.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(results.isEmpty());
        deliver(record("4c000215" + UUID_HEX + "00010002c5"), -60);

        // 1500 plus 600 ms passes the new 2000 ms period, so its one report now comes, holding the
        // beacon heard after the restart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(1, results.size());
        assertEquals("1#2", results.get(0).get("ibeacon").get(0).getKey());
    }

    @Test
    public void aPlatformScanThatFailsToStartReportsAnErrorAndNoResult() {
        scanner.startScan(1000);
        shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next()
                .onScanFailed(ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED);

        assertEquals(List.of(4), errors);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(results.isEmpty());
    }

    @Test
    public void aContinuousScanReportsTheDistanceOfAllSamplesSoFar() {
        // A period of 0 means no timer: each sample is reported at once, so results gains one
        // entry per delivery.
        scanner.startScan(0);
        deliver(record("4c000215" + UUID_HEX + "00010002c5"), -60);
        assertEquals(0.42093 * Math.pow(60.0 / 59, 6.9476) + 0.54992, results.get(0).get("ibeacon").get(0).getDistance(), 1e-9);
        deliver(record("4c000215" + UUID_HEX + "00010002c5"), -80);
        // The second report uses the average of both samples, -70, not the last one alone.
        assertEquals(0.42093 * Math.pow(70.0 / 59, 6.9476) + 0.54992, results.get(1).get("ibeacon").get(0).getDistance(), 1e-9);
    }

    @Test
    public void aBeaconOfNoKnownLayoutKeepsItsKeyThroughAParcel() {
        ((AbstractBeaconScanner) scanner).startScanning(0, true);
        deliver(record("4c0012020000"), -50);
        SuperBeacon raw = results.get(0).get("beacons").get(0);
        Parcel parcel = Parcel.obtain();
        raw.writeToParcel(parcel, 0);
        // Rewinds the parcel so reading starts where writing started.
        parcel.setDataPosition(0);
        assertEquals(raw.getScanKey(), SuperBeacon.CREATOR.createFromParcel(parcel).getScanKey());
    }

    private void setLocation(boolean on) {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Both the location switch and each provider are set, so that either kind of check sees
        // the same state.
        shadowOf(lm).setLocationEnabled(on);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
    }

    // Flags, then one manufacturer data section holding the given bytes (company id first).
    private static byte[] record(String manufacturerHex) {
        // Two hex digits make one byte; for example "4c0012020000" gives n = 6 and an 11-byte
        // record.
        int n = manufacturerHex.length() / 2;
        byte[] rec = new byte[5 + n];
        rec[0] = 2;
        rec[1] = 1;
        rec[2] = 6;
        // The section length counts the type byte that follows, hence n + 1.
        rec[3] = (byte) (n + 1);
        rec[4] = (byte) 0xff;
        for (int i = 0; i < n; i++) {
            rec[5 + i] = (byte) Integer.parseInt(manufacturerHex.substring(2 * i, 2 * i + 2), 16);
        }
        return rec;
    }

    private void deliver(byte[] record, int rssi) {
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), rssi, 0);
        // Copied into a list because the shadow's callbacks cannot be taken by position.
        List<ScanCallback> callbacks = new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks());
        // Exactly one registered callback is required, so a scanner that registered twice or not
        // at all fails here.
        assertEquals(1, callbacks.size());
        callbacks.get(0).onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
    }
}
