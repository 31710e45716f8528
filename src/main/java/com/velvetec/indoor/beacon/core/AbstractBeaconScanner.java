/*
 * Collects BLE advertisements into per-beacon sample lists and hands grouped, RSSI-merged results
 * to a ScanListener, leaving the platform scan calls and the conversion of parsed records to
 * subclasses. startScanning checks permission, location and Bluetooth, loads the shared parser
 * list, then calls prepareScanner and beginScanPeriod, which clears earlier samples and calls
 * startPlatformScan. Subclass callbacks feed processScanResult, which tries each parser, converts
 * through toSuperBeacon and appends to beaconsByKey. collectResults is delivered after every
 * advertisement when the period is 0, or once when the Handler timer ends a positive period;
 * stopScan cancels that timer so no result follows.
 */
package com.velvetec.indoor.beacon.core;

import android.Manifest;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.velvetec.util.DeviceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.distance.ModelSpecificDistanceCalculator;

/**
 * This class is the abstraction of both LegacyBeaconScanner and LollipopBeaconScanner.
 *
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public abstract class AbstractBeaconScanner implements BeaconScanner {

    public final static String TAG = AbstractBeaconScanner.class.getSimpleName();

    protected Context context;
    protected BluetoothAdapter bluetoothAdapter;
    /**
     * Replaced on every start by the registry's list; the first parser in it that recognises a
     * record decides the beacon.
     */
    protected List<BeaconParser> parsers = new CopyOnWriteArrayList<>();
    /**
     * Scan length in milliseconds, as passed to Handler.postDelayed; 0 means run until stopScan
     * and report after each advertisement.
     */
    protected int scanPeriod = 0;
    /**
     * Samples keyed by SuperBeacon.getScanKey, e.g. "2@10#5" for type code 2, major 10, minor 5;
     * each sighting adds one entry, and the map is cleared only when a new scan period begins.
     */
    protected Map<String, Vector<SuperBeacon>> beaconsByKey = new HashMap<>();
    /**
     * When true, advertisements no parser recognises are kept as raw-data SuperBeacons instead of
     * being dropped.
     */
    protected boolean keepResults = false;
    protected ScanListener listener = null;
    protected boolean scanning = false;
    /**
     * Majors held as strings; an empty set lets every major through in parseBeacon.
     */
    protected Set<String> filterMajors = null;
    /**
     * Holds the timer of the current period so stopScan can cancel it.
     */
    protected Handler periodHandler = null;

    /**
     * Installs a model-based distance calculator on the library's Beacon class, a static setting
     * shared by all Beacon objects, and takes the adapter from the system BluetoothManager.
     */
    public AbstractBeaconScanner(Context context) {
        this.context = context;
        filterMajors = new HashSet<>();
        Beacon.setDistanceCalculator(new ModelSpecificDistanceCalculator(this.context, BeaconManager.getDistanceModelUpdateUrl()));
        BluetoothManager btManager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = btManager.getAdapter();
    }

    @Override
    public void setScanListener(ScanListener listener) {
        this.listener = listener;
    }

    /**
     * Passes keepExtraData as false, so advertisements no parser recognises are discarded.
     */
    @Override
    public synchronized void startScan(int scanPeriod) {
        startScanning(scanPeriod, false);
    }

    /**
     * The location and Bluetooth checks return before any field changes, with or without a
     * listener. If a scan is already running, the settings below are still overwritten but
     * beginScanPeriod starts nothing new.
     */
    public void startScanning(int scanPeriod, boolean keepExtraData) {
        // Error codes: 1 location off, 2 missing location permission, 3 bluetooth off, 4 the
        // platform scan failed to start
        if (DeviceUtils.isRuntimePermissionSupported() && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED && listener != null) {
            listener.onScanError(2, "Need ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION permission to get scan results");
            return;
        }
        if (!DeviceUtils.isLocationEnabled(context)) {
            if (listener != null) {
                listener.onScanError(1, "Location is off");
            }
            return;
        }
        if (!bluetoothAdapter.isEnabled()) {
            if (listener != null) {
                listener.onScanError(3, "Bluetooth is off");
            }
            return;
        }
        // toSuperBeacon and processScanResult read these for the whole period, so they must be set
        // before the platform scan starts below.
        keepResults = keepExtraData;
        this.scanPeriod = scanPeriod;
        parsers = BeaconParserRegistry.getInstance(context).getParsers();
        // Subclass setup must run before beginScanPeriod, which calls startPlatformScan.
        prepareScanner();
        beginScanPeriod();
    }

    @Override
    public void stopScan() {
        // Only a running scan is stopped; calling this twice or before any start does nothing.
        if (scanning) {
            scanning = false;
            if (periodHandler != null) {
                // Cancels the pending end-of-period task, so a stopped scan delivers no
                // onScanResult.
                periodHandler.removeCallbacksAndMessages(null);
            }
            // The platform stop call is skipped when Bluetooth is already off.
            if ( bluetoothAdapter.isEnabled()) {
                stopPlatformScan();
            }
        }
    }

    private void beginScanPeriod() {
        // A second start while scanning is ignored, keeping the existing samples and timer.
        if (!scanning) {
            // Samples from an earlier scan are dropped so results cover only this period.
            beaconsByKey.clear();
            scanning = true;
            startPlatformScan();

            if (scanPeriod > 0) {
                // Stops scanning after a pre-defined scan period, unless stopScan ends it first.
                periodHandler = new Handler();
                periodHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (bluetoothAdapter.isEnabled()) {
                            stopPlatformScan();
                        }
                        // Cleared before results are delivered, so the listener can start a new
                        // scan from inside onScanResult.
                        scanning = false;
                        if (listener != null) {
                            // Results are built once, when the period ends, from every sample
                            // gathered during it.
                            listener.onScanResult(collectResults());
                        }

                    }
                }, scanPeriod);
            }
        }
    }

    /**
     * Called from the subclass scan callbacks; synchronized with collectResults so the sample map
     * is not read while it is being appended to.
     */
    protected synchronized void processScanResult(byte[] scanRecord, int rssi, BluetoothDevice device) {
        Beacon beacon = null;
        // Parsers are tried in registry order and the loop stops at the first match; beacon stays
        // null when none match.
        for (BeaconParser parser : parsers) {
            beacon = parser.fromScanData(scanRecord, rssi, device);
            if (beacon != null) {
                break;
            }
        }
        // A null beacon still reaches toSuperBeacon so subclasses can keep raw records when
        // keepResults is set; a null return means the advertisement is ignored.
        SuperBeacon sbeacon = toSuperBeacon(beacon, rssi, scanRecord);
        if (sbeacon != null) {
            String k = sbeacon.getScanKey();
            // Repeated sightings of the same type and key append to one list, which collectResults
            // later merges.
            if (beaconsByKey.containsKey(k)) {
                beaconsByKey.get(k).add(sbeacon);
            } else {
                Vector<SuperBeacon> lst = new Vector<>();
                lst.add(sbeacon);
                beaconsByKey.put(k, lst);
            }
        }

        // If we're not doing a scan period, callback immediately
        if (scanPeriod == 0 && listener != null) {
            // Each callback carries every beacon collected since the start, not only this
            // advertisement, and runs on the thread that delivered the scan result.
            listener.onScanResult(collectResults());
        }
    }

    /**
     * Groups the collected beacons by key under <code>'beacons'</code> and by beacon type under the
     * type's result key. Duplicates are merged into one beacon whose RSSI sum and sample count cover
     * all of them.
     *
     * @return the grouped beacons
     */
    protected synchronized Map<String, List<SuperBeacon>> collectResults() {
        // map is the result; tmp regroups the samples under "A_"+key for per-beacon merging and
        // under "S_"+typeCode for per-type merging.
        Map<String, List<SuperBeacon>> map = new HashMap<>();
        Map<String, Vector<SuperBeacon>> tmp = new HashMap<>();
        for (Map.Entry<String, Vector<SuperBeacon>> en : beaconsByKey.entrySet()) {
            try {
                // A scan key "2@10#5" splits into kk[0] = "2" (type code) and kk[1] = "10#5"
                // (beacon key); an entry that throws is skipped by the empty catch.
                String[] kk = en.getKey().split("@");
                String ak = "A_" + kk[1];
                String sk = "S_" + kk[0];
                List<SuperBeacon> beacons = en.getValue();
                Vector<SuperBeacon> alist = tmp.get(ak);
                Vector<SuperBeacon> slist = tmp.get(sk);
                for (SuperBeacon b : beacons) {
                    // Every sample passes both tests, because its scan key was built from its own
                    // key and type code, so each sample lands in both buckets.
                    if (kk[1].equalsIgnoreCase(b.getKey())) {
                        if (alist == null) {
                            alist = new Vector<>();
                            alist.add(b);
                            tmp.put(ak, alist);
                        } else {
                            alist.add(b);
                        }
                    }
                    if (kk[0].equalsIgnoreCase(b.getTypeCode())) {
                        if (slist == null) {
                            slist = new Vector<>();
                            slist.add(b);
                            tmp.put(sk, slist);
                        } else {
                            slist.add(b);
                        }
                    }
                }
            } catch (Exception ex) {
            }
        }
        // The second pass turns each bucket into merged beacons; the prefix before "_" selects the
        // branch.
        for (Map.Entry<String, Vector<SuperBeacon>> en : tmp.entrySet()) {
            try {
                String[] kk = en.getKey().split("_");
                Vector<SuperBeacon> beacons = en.getValue();
                // The A bucket is keyed by beacon key alone, so the same major#minor seen under
                // two beacon types is merged into one entry here.
                if (kk[0].equalsIgnoreCase("A")) {
                    SuperBeacon sb = null;
                    int countA = 0;
                    int rssiSumup = 0;
                    Iterator<SuperBeacon> sitr = beacons.iterator();
                    while (sitr.hasNext()) {
                        sb = sitr.next();
                        countA++;
                        rssiSumup = rssiSumup + sb.rssi;
                    }
                    // The first sample is reused as the merged beacon and changed in place: three
                    // samples of RSSI -60, -62 and -64 give sampleCount 3 and rssiSum -186, so
                    // getAverageRssi returns -62. Because it is the same object stored in
                    // beaconsByKey, later calls overwrite these totals with fresh counts.
                    SuperBeacon b = beacons.get(0);
                    b.setSampleCount(countA);
                    b.setRssiSum(rssiSumup);
                    // Merged beacons of every type are collected together under the "beacons" key.
                    List<SuperBeacon> l = map.get("beacons");
                    if (l == null) {
                        List<SuperBeacon> sl = new ArrayList<>();
                        sl.add(b);
                        map.put("beacons", sl);
                    } else {
                        l.add(b);
                    }
                } else if (kk[0].equalsIgnoreCase("S")) {
                    // Regroups the type bucket by beacon key so each distinct beacon of this type
                    // is merged separately, in the same way as the A branch.
                    Map<String, Vector<SuperBeacon>> map1 = new HashMap<>();
                    for (SuperBeacon b : beacons) {
                        String tk = b.getKey();
                        Vector<SuperBeacon> t = map1.get(tk);
                        if (t == null) {
                            t = new Vector<>();
                            t.add(b);
                            map1.put(tk, t);
                        } else {
                            t.add(b);
                        }
                    }
                    for (Map.Entry<String, Vector<SuperBeacon>> en1 : map1.entrySet()) {
                        Iterator<SuperBeacon> sitr = en1.getValue().iterator();
                        SuperBeacon sb = null;
                        int countA = 0;
                        int rssiSumup = 0;
                        while (sitr.hasNext()) {
                            sb = sitr.next();
                            countA++;
                            rssiSumup = rssiSumup + sb.rssi;
                        }
                        SuperBeacon b = en1.getValue().get(0);
                        b.setSampleCount(countA);
                        b.setRssiSum(rssiSumup);
                        // kk[1] is the numeric type code, and the list is stored under that type's
                        // result key from BeaconType; a parse failure drops the whole bucket
                        // through the catch.
                        String k = BeaconType.fromCode(Integer.parseInt(kk[1])).getResultKey();
                        List<SuperBeacon> l = map.get(k);
                        if (l == null) {
                            List<SuperBeacon> sl = new ArrayList<>();
                            sl.add(b);
                            map.put(k, sl);
                        } else {
                            l.add(b);
                        }
                    }
                }
            } catch (Exception ex) {
            }
        }
        return map;
    }

    /**
     * Converts a scan result into a SuperBeacon object.
     *
     * @param beacon
     *          The nullable beacon generated by the beacon parsers
     *
     * @param scanRecord
     *          The raw scan record of the remote device.
     *
     * @return
     *          A converted SuperBeacon object, or null if the beacon is not one we are interested in.
     */
    protected abstract SuperBeacon toSuperBeacon(Beacon beacon, int rssi, byte[] scanRecord);

    /**
     * Creates a SuperBeacon according to the beacon type. Returns null for unsupported types and for
     * beacons whose major is not in a non-empty filter.
     */
    protected final SuperBeacon parseBeacon(Beacon b, byte[] scanRecord) {
        SuperBeacon result = null;
        // Some type codes need an extra check before conversion: iBeacon matches only with no data
        // fields, Kontakt only with exactly one, and the Eddystone types only when the service
        // UUID matches.
        int beaconType = b.getBeaconTypeCode();
        if (beaconType == BeaconType.ALTBEACON.getBeaconTypeCode()) {
            result = createAltBeacon(b, scanRecord);
        } else if (beaconType == BeaconType.IBEACON.getBeaconTypeCode()) {
            if (b.getDataFields().size() == 0) {
                result = createIBeacon(b, scanRecord);
            }
        } else if (beaconType == BeaconType.KONTAKT.getBeaconTypeCode()) {
            if (b.getDataFields().size() == 1) {
                result = createKontaktBeacon(b, scanRecord);
            }
        } else if (beaconType == BeaconType.SAMSUNG.getBeaconTypeCode()) {
            result = createSamsungBeacon(b, scanRecord);
        } else if (beaconType == BeaconType.EDDYSTONE_TLM.getBeaconTypeCode()) {
            if (b.getServiceUuid() == BeaconType.EDDYSTONE_TLM.getServiceUuid()) {
                result = createEddystoneTlm(b, scanRecord);
            }
        } else if (beaconType == BeaconType.EDDYSTONE_UID.getBeaconTypeCode()) {
            if (b.getServiceUuid() == BeaconType.EDDYSTONE_UID.getServiceUuid()) {
                result = createEddystoneUid(b, scanRecord);
            }
        } else if (beaconType == BeaconType.EDDYSTONE_URL.getBeaconTypeCode()) {
            if (b.getServiceUuid() == BeaconType.EDDYSTONE_URL.getServiceUuid()) {
                result = createEddystoneUrl(b, scanRecord);
            }
        } else {
            // Other type codes produce no beacon and are only logged.
            Log.i(TAG, String.format("Unsupported beacon: [BeaconTypeCode=%s]", beaconType));
        }
        // The major filter is applied after conversion and compares the major string, e.g. "100";
        // with an empty filter every beacon passes.
        if (result != null && filterMajors.size() > 0 && !filterMajors.contains(result.getMajor())) {
            result = null;
        }
        return result;
    }

    /**
     * Uses the three identifiers as uuid, major and minor; any exception is printed and yields
     * null, which parseBeacon returns so the advertisement is ignored.
     */
    protected SuperBeacon createAltBeacon(Beacon b, byte[] scanRecord) {
        SuperBeacon result = null;
        try {
            String uuid = b.getId1().toString();
            String major = b.getId2().toString();
            String minor = b.getId3().toString();
            result = new SuperBeacon(BeaconType.ALTBEACON, uuid, major, minor, b.getTxPower(), b.getRssi(), b.getBluetoothAddress(), b.getManufacturer(), scanRecord);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Same conversion as createAltBeacon, tagged as IBEACON.
     */
    protected SuperBeacon createIBeacon(Beacon b, byte[] scanRecord) {
        SuperBeacon result = null;
        try {
            String uuid = b.getId1().toString();
            String major = b.getId2().toString();
            String minor = b.getId3().toString();
            result = new SuperBeacon(BeaconType.IBEACON, uuid, major, minor, b.getTxPower(), b.getRssi(), b.getBluetoothAddress(), b.getManufacturer(), scanRecord);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Same conversion as createAltBeacon, tagged as SAMSUNG.
     */
    protected SuperBeacon createSamsungBeacon(Beacon b, byte[] scanRecord) {
        SuperBeacon result = null;
        try {
            String uuid = b.getId1().toString();
            String major = b.getId2().toString();
            String minor = b.getId3().toString();
            result = new SuperBeacon(BeaconType.SAMSUNG, uuid, major, minor, b.getTxPower(), b.getRssi(), b.getBluetoothAddress(), b.getManufacturer(), scanRecord);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns null, so TLM frames produce no result unless a subclass overrides this.
     */
    protected SuperBeacon createEddystoneTlm(Beacon b, byte[] scanRecord) {
        return null;
    }

    protected SuperBeacon createEddystoneUid(Beacon b, byte[] scanRecord) {
        SuperBeacon result = null;
        try {
            String uuid = b.getId1().toString();
            // The second identifier's hex string is split into 16-bit halves: 0x00010002 gives
            // major 1 (the bits above the low 16, shifted down) and minor 2 (the low 16 bits).
            int major = (int) ((Long.decode(b.getId2().toHexString()) & ~0xffffL) >> 16);
            int minor = (int) (Long.decode(b.getId2().toHexString()) & 0x0000ffffL);
            result = new SuperBeacon(BeaconType.EDDYSTONE_UID, uuid, "" + major, "" + minor, b.getTxPower(), b.getRssi(), b.getBluetoothAddress(), b.getManufacturer(), scanRecord);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns null, so URL frames produce no result unless a subclass overrides this.
     */
    protected SuperBeacon createEddystoneUrl(Beacon b, byte[] scanRecord) {
        return null;
    }

    /**
     * Same conversion as createAltBeacon, tagged as KONTAKT.
     */
    protected SuperBeacon createKontaktBeacon(Beacon b, byte[] scanRecord) {
        SuperBeacon result = null;
        try {
            String uuid = b.getId1().toString();
            String major = b.getId2().toString();
            String minor = b.getId3().toString();
            result = new SuperBeacon(BeaconType.KONTAKT, uuid, major, minor, b.getTxPower(), b.getRssi(), b.getBluetoothAddress(), b.getManufacturer(), scanRecord);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Called on each start before startPlatformScan, to create or reuse the platform scan objects.
     */
    protected abstract void prepareScanner();

    /**
     * Starts delivering advertisements to processScanResult; called only from beginScanPeriod.
     */
    protected abstract void startPlatformScan();

    /**
     * Called at the end of a period or from stopScan, and only while Bluetooth is on.
     */
    protected abstract void stopPlatformScan();

}
