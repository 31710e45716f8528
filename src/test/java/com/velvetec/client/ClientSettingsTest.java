/*
 * Runs the whole client against a local geolocation engine stub on port 18901 and checks that its
 * settings change what goes into the engine request, the failure report and the listener. Each
 * test builds a settings map and hands it to start, which launches the stub with those settings,
 * fakes granted location permissions, a GSM operator and the network provider, and asks for one
 * geolocation; tearDown stops the stub. The tests then feed radio, satellite, beacon and GPS data
 * through Robolectric's shadows. engineRequestAfterGpsFix keeps delivering a GPS fix until the
 * stub has received one engine request, then returns that request's text.
 */
package com.velvetec.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.NeighboringCellInfo;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import abbi.io.abbisdk.BackendTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.servers.GeoEngineStub;

/** The parts of the SDK that its settings switch on, as the client runs them. */
@RunWith(RobolectricTestRunner.class)
public class ClientSettingsTest {

    /** Robolectric's telephony has no neighbouring cells; a device's radio does. */
    @Implements(TelephonyManager.class)
    public static class NeighbouringCellsShadow extends ShadowTelephonyManager {
        /**
         * Installed only where a test names it in its Config, so the other tests see Robolectric's
         * usual empty neighbour list.
         */
        @Implementation
        protected List<NeighboringCellInfo> getNeighboringCellInfo() {
            // A single neighbour with signal 20 on GPRS, so the client's cell lookup has one entry
            // to send.
            return Collections.singletonList(new NeighboringCellInfo(20, "1a2b0c3d", TelephonyManager.NETWORK_TYPE_GPRS));
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Names of the errors the listener reported, in order, so a test can check both which failure
     * came and that it came only once.
     */
    private final List<String> failures = new ArrayList<>();
    /**
     * Set by start on each run and stopped in tearDown, so every test must call start before it
     * ends.
     */
    private GeoEngineStub engine;

    /**
     * The stub is started before the client exists, so it is already listening when the first
     * request arrives. The permissions, provider and operator are all set before
     * requestGeolocation, which starts the geolocation at once.
     */
    private VelveTecClient start(Map<String, String> settings) throws Exception {
        engine = new GeoEngineStub(settings);
        // The coordinates and the 900 accuracy given here are what the external cell lookup test
        // later expects back in the request's ExternalLocationProvider and gsm entries.
        engine.addCell(310, 260, 0x1a2b, 0x0c3d, 48.858844, 2.294351, 900);
        engine.start(18901);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        // An operator code splits into a three-digit country code and the rest, so 310260 gives
        // the mcc 310 and mnc 260 the request assertions look for.
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkOperator("310260");
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkOperatorName("Carrier");
        VelveTecClient client = new VelveTecClient(app);
        client.setEventListener(new VelveTecClientListener() {
            @Override
            public void onGeolocationAvailable(String data) {
            }

            @Override
            public void onGeolocationFailed(Error error, String message) {
                // Only the error's name is kept; the message is not checked.
                failures.add(error.name());
            }
        });
        client.setUserId("user-7");
        client.setGeolocationReason("login");
        client.setLicense("LIC-0042");
        client.requestGeolocation();
        return client;
    }

    @After
    public void tearDown() {
        engine.stop();
    }

    /**
     * Returns the first request the engine stub received; a second request already there would not
     * fail the wait, since the size must be exactly 1.
     */
    private String engineRequestAfterGpsFix() throws InterruptedException {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.5);
        fix.setLongitude(-0.12);
        fix.setAccuracy(8);
        // Dates the fix at the current elapsed time, so it is not older than the moment the client
        // started listening.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        BackendTestSupport.await("engine request", () -> {
            // Simulating again on every poll matters because a fix only reaches listeners
            // registered at that moment, and the client may register its GPS listener after the
            // first poll.
            shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
            return engine.received("engine").size() == 1;
        });
        return engine.received("engine").get(0);
    }

    @Test
    public void cellsSatellitesPublicAddressDeviceFactsAndTheFailureReportFollowTheSettings() throws Exception {
        Map<String, String> settings = new HashMap<>();
        for (String id : new String[] {"detect_ip_by_engine", "android_send_primary_celltower", "log_mac_addresses",
                "android_vpn_info", "android_proxy_info", "android_wifi_info", "android_ports_info",
                "android_submit_installed_packages", "android_rom_build_info", "android_compat_mock",
                "enable_indoor_geolocation"}) {
            // Each switch takes the value "1"; one loop turns them all on, so the request below
            // carries every optional section at once.
            settings.put(id, "1");
        }
        // Points the public address lookup at the same engine stub's ip path, so that no outside
        // service is contacted.
        settings.put("engine_ip_url", "http://127.0.0.1:18901/ip");
        // One second of indoor scanning, which the looper is advanced past below so that the
        // scan's result is kept.
        settings.put("indoor_scan_timeout", "1000");
        BluetoothAdapter bluetooth = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(bluetooth).setEnabled(true);
        start(settings);
        // Waits for the client's telephony listener, because the cell location and signal set next
        // are only delivered to a listener already registered.
        BackendTestSupport.await("cell listener", () -> shadowOf(app.getSystemService(TelephonyManager.class)).getListener() != null);
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(6699, 3133);
        shadowOf(app.getSystemService(TelephonyManager.class)).setCellLocation(cell);
        // the radio reports the serving cell's signal as unknown (GSM 99)
        shadowOf(app.getSystemService(TelephonyManager.class)).setSignalStrength(new SignalStrength());
        // Arguments in order: GPS, satellite 12, signal 31, elevation 45, azimuth 120, ephemeris,
        // almanac and used in the fix all true, no carrier frequency or baseband signal; these
        // give the prn, snr, elevation, azimuth and used_in_fix_count checked below.
        shadowOf(app.getSystemService(LocationManager.class)).simulateGnssStatus(new GnssStatus.Builder()
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 12, 31f, 45f, 120f, true, true, true, false, 0, false, 0).build());
        // an iBeacon (major 1, minor 2) heard during the indoor scan
        byte[] iBeacon = new byte[30];
        System.arraycopy(new byte[] {2, 1, 6, 26, (byte) 0xff, 0x4c, 0, 2, 0x15}, 0, iBeacon, 0, 9);
        iBeacon[26] = 1;
        iBeacon[28] = 2;
        iBeacon[29] = -59;
        // The scanner's callbacks come as a collection without positions, so they are copied into
        // a list to take the first, taken here to be the client's indoor scan. The -70 signal is
        // the rssi the request must report.
        new ArrayList<>(shadowOf(bluetooth.getBluetoothLeScanner()).getScanCallbacks()).get(0).onScanResult(
                ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(bluetooth.getRemoteDevice("00:11:22:33:44:55"),
                        ScanRecord.parseFromBytes(iBeacon), -70, 0));
        // 1100 ms runs 100 ms past the 1000 ms indoor scan timeout, so the scan period ends and
        // its beacon is stored before the GPS fix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));

        String request = engineRequestAfterGpsFix();
        assertTrue(request, request.contains("true_ip=\"127.0.0.1\""));
        assertTrue(request, request.contains("<beacons><beacon distance=") && request.contains("major=\"1\" minor=\"2\" rssi=\"-70\""));
        // 2147483647 is Integer.MAX_VALUE; the client writes it for the unknown signal of the
        // serving cell set above.
        assertTrue(request, request.contains("<pct count=\"1\">") && request.contains("cid=\"3133\" lac=\"6699\" mcc=\"310\" mnc=\"260\" ss=\"2147483647\""));
        assertTrue(request, request.contains("<satellites used_in_fix_count=\"1\"><satellite almanac=\"1\" azimuth=\"120.0\" elevation=\"45.0\" ephemeris=\"1\" prn=\"12\" snr=\"31.0\""));
        for (String fact : new String[] {"<mac", "<interfaces tunnel=\"0\"", "<proxy enabled=\"0\"", "<wifi_info ",
                "<ports", "<installed_packages>", "<remote_control", "<build_info", "<mock_location>0</mock_location>"}) {
            assertTrue(fact + " in " + request, request.contains(fact));
        }
        // After the engine request the geolocation fails, and the failure is posted to the stub's
        // log path with the user id and license that start set.
        BackendTestSupport.await("failure report", () -> engine.received("log").size() == 1);
        String report = engine.received("log").get(0);
        assertTrue(report, report.contains("\"error_code\":\"6\"") && report.contains("\"username\":\"user-7\"")
                && report.contains("\"akey\":\"LIC-0042\""));
        // Exactly one LICENSE_EXPIRED shows that the failure reached the listener once.
        assertEquals(Collections.singletonList("LICENSE_EXPIRED"), failures);
    }

    @Test
    public void aPublicAddressFoundOnARetryIsTakenWithoutFurtherLookups() throws Exception {
        Map<String, String> settings = new HashMap<>();
        settings.put("detect_ip_by_engine", "1");
        // the lookup service is not up yet at the first attempt
        settings.put("engine_ip_url", "http://127.0.0.1:18903/ip");
        // Ten attempts leave room for retries after the lookup service comes up.
        settings.put("retransmission_attempts_count", "10");
        start(settings);
        // Waits until the client has logged the failed lookup, so the lookup service starts only
        // after a failure is certain.
        BackendTestSupport.await("failed lookup", () -> ShadowLog.getLogsForTag("VelveTecLibrary").stream()
                .anyMatch(log -> log.msg.contains("response from the TrueIp Service")));
        GeoEngineStub lookup = new GeoEngineStub(Collections.emptyMap());
        lookup.start(18903);
        assertTrue(engineRequestAfterGpsFix().contains("true_ip=\"127.0.0.1\""));
        // One request at the lookup service shows that, once a retry found the address, no later
        // attempt asked again.
        assertEquals(1, lookup.received("ip").size());
        lookup.stop();
    }

    @Test
    public void eachGeolocationCountsOnlyItsOwnRescans() throws Exception {
        // With a 1000 ms scanning interval the client starts its scan again if no location arrives
        // within that time.
        VelveTecClient client = start(Collections.singletonMap("android_scanning_interval", "1000"));
        LocationManager locations = app.getSystemService(LocationManager.class);
        BackendTestSupport.await("GPS listener", () -> !shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        // nothing arrives within the interval, so the scan starts once more before the fix
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1001));
        assertTrue(engineRequestAfterGpsFix().contains("<retrycount>1</retrycount>"));

        // A second geolocation on the same client must start its rescan count from zero, although
        // the first one counted a rescan.
        client.requestGeolocation();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setAccuracy(8);
        BackendTestSupport.await("engine request", () -> {
            shadowOf(locations).simulateLocation(fix);
            // Waits for the second request; the first one is still in the list at position 0.
            return engine.received("engine").size() == 2;
        });
        assertTrue(engine.received("engine").get(1), engine.received("engine").get(1).contains("<retrycount>0</retrycount>"));
    }

    @Test
    @Config(shadows = NeighbouringCellsShadow.class)
    public void theExternalCellLookupPlacesTheDeviceFromItsCells() throws Exception {
        Map<String, String> settings = new HashMap<>();
        settings.put("G_method_url", "http://127.0.0.1:18901/cells");
        VelveTecClient client = start(settings);
        // The neighbouring cell from the shadow makes the client ask the stub's cells path once.
        BackendTestSupport.await("cell lookup", () -> engine.received("cells").size() == 1);
        // its answer reaches the scan before the GPS fix ends it
        BackendTestSupport.await("cell lookup answer", () -> client.getSimulationEvents().containsKey("wifigsm.end"));
        // The request is JSON and the keys must appear in this order, since the pattern matches
        // them left to right.
        assertTrue(engine.received("cells").get(0), engine.received("cells").get(0)
                .matches(".*\"cellId\":3133.*\"locationAreaCode\":6699.*\"mobileCountryCode\":310.*"));

        String request = engineRequestAfterGpsFix();
        // The external answer is reported both as a location provider entry and as a gsm entry
        // with id EP, each with the 900 accuracy the stub was given.
        assertTrue(request, request.contains("<ExternalLocationProvider count=\"1\"><data acc=\"900.0\"")
                && request.contains("lat=\"48.858844\" lon=\"2.294351\""));
        assertTrue(request, request.contains("<gsm acc=\"900.0\"") && request.contains("id=\"EP\""));
        assertTrue(request, request.contains("<event name=\"wifigsm.start\"/>"));
    }
}
