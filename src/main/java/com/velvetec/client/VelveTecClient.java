/*
 * Runs a geolocation request end to end. requestGeolocation checks the listener, licence,
 * fine-location permission and enabled providers, then fetches the settings once from the
 * manifest's configuration address and keeps them for later requests. startScan resets the
 * per-request state and starts the location scan, plus an optional beacon scan and public address
 * lookup; each completion calls sendWhenReady. When all three are done, sendToEngine builds the
 * geo_request XML and posts it to the engine. The engine's parsed answer comes back as an
 * ENGINE_RESPONSE message and goes to the listener, and failed answers are also reported to the
 * manifest's log address.
 */
package com.velvetec.client;

import android.Manifest;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.velvetec.core.LocationRecord;
import com.velvetec.core.Resources;
import com.velvetec.e.net.ApiRequest;
import com.velvetec.indoor.beacon.core.BeaconScanner;
import com.velvetec.indoor.beacon.core.BeaconScannerFactory;
import com.velvetec.indoor.beacon.core.ScanListener;
import com.velvetec.indoor.beacon.core.SuperBeacon;
import com.velvetec.location.CellMonitor;
import com.velvetec.location.LocationScanner;
import com.velvetec.network.ConnectionManager;
import com.velvetec.network.MacAddressProvider;
import com.velvetec.util.ContextHolder;
import com.velvetec.util.SessionIdHolder;
import com.velvetec.util.DeviceInfo;
import com.velvetec.util.LocationXmlWriter;
import com.velvetec.util.VelveTecLog;
import com.velvetec.util.ProcNetUtil;
import com.velvetec.util.TrueIpRequester;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Geolocates the user: it reads the SDK settings from the configuration service, scans the
 * device's location providers, sends the locations to the engine and reports its answer to the
 * listener on the main thread.
 */
public class VelveTecClient implements IVelveTecClient {
    /**
     * The manifest meta-data that holds the address of the configuration service.
     */
    public static final String CONFIG_URL_KEY = "com.velvetec.CONFIG_URL";
    /**
     * The manifest meta-data that holds the address that takes the diagnostic reports of failures.
     */
    public static final String LOG_URL_KEY = "com.velvetec.LOG_URL";
    /**
     * The what values onMessage dispatches on; the handler is passed to the scanner, the address
     * lookup and the engine connection, and messages with other values are ignored.
     */
    private static final int ENGINE_RESPONSE = 100;
    private static final int SCAN_FINISHED = 101;
    private static final int SCAN_GPS_DISABLED = 103;
    private static final int TRUE_IP = 110;

    private final Context context;
    /**
     * Bound to the main looper, so onMessage and every callback posted by fail run on the main
     * thread.
     */
    private final Handler handler;
    private VelveTecClientListener listener;
    private VelveTecClientDeviceConfigListener deviceConfigListener;
    private String userId;
    private String geolocationReason;
    private String userPhoneNumber;
    private String license;
    private final Map<String, String> customFields = new HashMap<String, String>();
    private final Map<String, Map<String, Object>> simulationEvents = new HashMap<String, Map<String, Object>>();
    /**
     * Null until a configuration answer with an engine_url arrives. After that requestGeolocation
     * skips the configuration call, so the settings stay fixed for the life of this client.
     */
    private Map<String, String> settings;
    /**
     * Created on the first scan and reused afterwards; sendToEngine also reads its satellite
     * provider.
     */
    private LocationScanner scanner;
    /**
     * Set only when the settings turn on primary cell tracking and the monitor could be built;
     * when null, no cell records go into the request.
     */
    private CellMonitor cellMonitor;
    /**
     * Per-request completion state: finishedScan holds the copied scan result, and the two pending
     * flags hold back sending until the address lookup and the beacon scan report. startScan
     * resets all of these.
     */
    private boolean trueIpPending;
    private String trueIp;
    private Message finishedScan;
    private boolean beaconScanPending;
    private List<SuperBeacon> beacons;

    public VelveTecClient(Context context) {
        // Only the application context is kept, so the client never holds on to an activity.
        this.context = context.getApplicationContext();
        ContextHolder.setContext(this.context);
        this.handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                onMessage(msg);
                return true;
            }
        });
    }

    public void setEventListener(VelveTecClientListener listener) {
        this.listener = listener;
    }

    public VelveTecClientListener getApplication() {
        return listener;
    }

    public void setDeviceConfigEventListener(VelveTecClientDeviceConfigListener listener) {
        this.deviceConfigListener = listener;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setGeolocationReason(String reason) {
        this.geolocationReason = reason;
    }

    public void setUserPhoneNumber(String phoneNumber) {
        this.userPhoneNumber = phoneNumber;
    }

    public void setLicense(String license) {
        this.license = license;
    }

    /**
     * The live map is returned; whatever callers put in it is written under custom_fields in every
     * later request.
     */
    public Map<String, String> getCustomFields() {
        return customFields;
    }

    /**
     * The live map; startScan clears it at every request, and its contents are handed to the
     * location writer together with the scan data.
     */
    public Map<String, Map<String, Object>> getSimulationEvents() {
        return simulationEvents;
    }

    /**
     * Starts a geolocation; the result reaches the listener. Call it on the main thread.
     *
     * @throws VelveTecClientException when no listener or no licence is set
     */
    public void requestGeolocation() throws VelveTecClientException {
        // Checked first because every later failure is delivered through the listener.
        if (listener == null) {
            throw new VelveTecClientException(Error.UNEXPECTED, "No event listener is set.");
        }
        if (license == null || license.length() == 0) {
            throw new VelveTecClientException(Error.UNEXPECTED, "No license is set.");
        }
        // A missing permission is not thrown to the caller; the exception raised by DeviceInfo
        // supplies the code and message that reach the listener asynchronously.
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            try {
                DeviceInfo.throwPermissionNotGranted();
            } catch (PermissionNotGrantedException e) {
                fail(e.getCode(), e.getMessage());
                return;
            }
        }

        LocationManager manager = (LocationManager) ContextHolder.getSystemServiceByName(Context.LOCATION_SERVICE);
        // The config listener may accept the disabled providers and let the request go on with the
        // ones that remain.
        Set<LocationServiceType> disabled = EnumSet.noneOf(LocationServiceType.class);
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            disabled.add(LocationServiceType.GPS);
        }
        if (!manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            disabled.add(LocationServiceType.WIRELESS_NETWORK);
        }
        // With no config listener, or when it returns false, any disabled provider ends the
        // request. The prompt depends on the case: both disabled, only GPS, or only the network
        // provider.
        if (!disabled.isEmpty() && (deviceConfigListener == null || !deviceConfigListener.onLocationServicesDisabled(disabled))) {
            fail(Error.LOCATION_SERVICES_DISABLED, disabled.size() == 2 ? Resources.LOCATION_PROMPT_WIRELESS_GPS
                    : disabled.contains(LocationServiceType.GPS) ? Resources.LOCATION_PROMPT_GPS : Resources.LOCATION_PROMPT_WIRELESS);
            return;
        }

        // The first call fetches settings and starts the scan from the answer callback; later
        // calls reuse the stored settings straight away.
        if (settings == null) {
            requestSettings();
        } else {
            startScan();
        }
    }

    /**
     * Always posts instead of calling, so the listener sees the failure on the main thread after
     * requestGeolocation has returned.
     */
    private void fail(final Error error, final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onGeolocationFailed(error, message);
            }
        });
    }

    /**
     * Null when the manifest has no meta-data block or no such key, or when the package info can't
     * be read.
     */
    private String readMetaData(String name) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData == null ? null : info.metaData.getString(name);
        } catch (PackageManager.NameNotFoundException e) {
            VelveTecLog.error("The application's meta-data can't be read.");
            return null;
        }
    }

    /**
     * A setting is on only when it parses to a non-zero integer, so "1" is on, while "0", "yes" or
     * a missing id are off.
     */
    private boolean isOn(String id) {
        return LocationScanSettings.getInt(settings, id, 0) != 0;
    }

    private void requestSettings() {
        String configUrl = readMetaData(CONFIG_URL_KEY);
        if (configUrl == null) {
            fail(Error.UNEXPECTED, "The manifest names no " + CONFIG_URL_KEY + ".");
            return;
        }
        new ApiRequest(context, new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                // A null answer, or one that can't be parsed, gives null here; an answer without
                // engine_url is rejected too, because every request goes to that address.
                Map<String, String> received = data == null ? null : parseSettings((String) data);
                if (received == null || !received.containsKey("engine_url")) {
                    // A null answer or one starting with { counts as no connection, and anything
                    // else as a bad server answer. For example, XML with no engine_url setting
                    // gives SERVER_COMMUNICATION.
                    boolean unreached = data == null || ((String) data).startsWith("{");
                    fail(unreached ? Error.NETWORK_CONNECTION : Error.SERVER_COMMUNICATION,
                            unreached ? Resources.NETWORK_ERROR_MESSAGE : Resources.BAD_SERVER_ANSWER);
                } else {
                    // Stored before startScan, because startScan and every step after it read the
                    // settings.
                    settings = received;
                    if (isOn("android_send_primary_celltower")) {
                        try {
                            // The record period defaults to 300000 ms. A missing permission only
                            // loses the cell records and is logged; the scan still runs.
                            cellMonitor = new CellMonitor(LocationScanSettings.getInt(settings, "android_primary_celltower_record_period", 300000));
                        } catch (PermissionNotGrantedException e) {
                            VelveTecLog.error("The serving cells can't be followed. Details: {0}", e.getMessage());
                        }
                    }
                    startScan();
                }
            }
        }).postXml(null, configUrl, 30000,
                LocationXmlWriter.buildConfigRequest(license, userId, MacAddressProvider.getMacAddress()));
    }

    /**
     * Reads the settings answer, {@code <setting id="...">value</setting>} elements; null when it
     * isn't XML.
     */
    private static Map<String, String> parseSettings(String xml) {
        // The answer is parsed as UTF-8 bytes; values are trimmed, and a repeated id keeps its
        // last value.
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
            Map<String, String> result = new HashMap<String, String>();
            NodeList list = doc.getElementsByTagName("setting");
            for (int i = 0; i < list.getLength(); i++) {
                Element setting = (Element) list.item(i);
                result.put(setting.getAttribute("id"), setting.getTextContent().trim());
            }
            return result;
        } catch (Exception e) {
            VelveTecLog.error("The settings answer can't be read. Details: {0}", e.getMessage());
            return null;
        }
    }

    private void startScan() {
        // The scanner is built only once. If that fails for a missing permission, the request ends
        // before any per-request state is reset.
        try {
            if (scanner == null) {
                scanner = new LocationScanner(handler, this);
            }
        } catch (PermissionNotGrantedException e) {
            fail(e.getCode(), e.getMessage());
            return;
        }
        // Clears the previous request's results so that a leftover finished scan, address or
        // beacon list can't be sent with this request.
        simulationEvents.clear();
        finishedScan = null;
        trueIp = null;
        beacons = null;
        // The flag is set before scanBeacons runs, because the scanner's callbacks clear it and
        // then call sendWhenReady.
        beaconScanPending = isOn("enable_indoor_geolocation");
        if (beaconScanPending) {
            scanBeacons();
        }
        // The lookup runs only when it is turned on and an engine_ip_url is set; the retry count
        // defaults to 1 and the timeout to 60000 ms.
        trueIpPending = isOn("detect_ip_by_engine") && settings.containsKey("engine_ip_url");
        if (trueIpPending) {
            TrueIpRequester requester = new TrueIpRequester();
            requester.setServiceUrl(settings.get("engine_ip_url"));
            requester.setRetryCount(LocationScanSettings.getInt(settings, "retransmission_attempts_count", 1));
            requester.start(handler, LocationScanSettings.getInt(settings, "engine_ip_timeout", 60000));
        }
        LocationScanSettings config = new LocationScanSettings(settings);
        scanner.applyConfig(config);
        // The second argument is true only when a non-empty G_method_url is set; G_method_timeout
        // defaults to 10000 ms.
        scanner.startScan(false, config.getCellLookupUrl().length() > 0,
                LocationScanSettings.getInt(settings, "G_method_timeout", 10000));
    }

    private void onMessage(Message msg) {
        switch (msg.what) {
            case SCAN_FINISHED:
            case SCAN_GPS_DISABLED:
                // the request waits for the public address and the beacon scan while they run
                finishedScan = Message.obtain(msg);
                // The message is copied because the handler recycles the original after dispatch,
                // and the map is copied so that the request keeps this snapshot.
                finishedScan.obj = new HashMap<String, LocationRecord>((Map<String, LocationRecord>) msg.obj);
                sendWhenReady();
                break;
            case TRUE_IP:
                trueIpPending = false;
                // A failed lookup (arg1 other than NONE's code) still unblocks sending, but no
                // true_ip attribute is added.
                trueIp = msg.arg1 == Error.NONE.getCode() ? (String) msg.obj : null;
                sendWhenReady();
                break;
            case ENGINE_RESPONSE:
                @SuppressWarnings("unchecked")
                HashMap<String, String> response = (HashMap<String, String>) msg.obj;
                // The connection that sendToEngine creates puts the parsed answer map in obj.
                onEngineResponse(response);
                break;
        }
    }

    /**
     * Scans for indoor beacons for the set time; the request waits for their report.
     */
    private void scanBeacons() {
        // Bluetooth is switched on only when the setting asks for it; the scan then runs for
        // indoor_scan_timeout, 10000 ms by default.
        if (isOn("auto_turn_on_bluetooth")) {
            ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().enable();
        }
        BeaconScanner beaconScanner = BeaconScannerFactory.create(context);
        beaconScanner.setScanListener(new ScanListener() {
            @Override
            public void onScanResult(Map<String, List<SuperBeacon>> scanResult) {
                // Only the list under the beacons key is used; if that key is missing, beacons
                // stays null and no beacons element is sent.
                beacons = scanResult.get("beacons");
                beaconScanPending = false;
                sendWhenReady();
            }

            @Override
            public void onScanError(int errorCode, String errorMessage) {
                // A failed beacon scan doesn't fail the request; it only clears the pending flag
                // so the request can be sent without beacons.
                VelveTecLog.warn("The beacon scan failed: {0} {1}", errorCode, errorMessage);
                beaconScanPending = false;
                sendWhenReady();
            }
        });
        beaconScanner.startScan(LocationScanSettings.getInt(settings, "indoor_scan_timeout", 10000));
    }

    /**
     * Sends the request once the scan, the public address lookup and the beacon scan are done.
     */
    private void sendWhenReady() {
        // Each of the three completions calls this, so whichever of them finishes last triggers
        // the send.
        if (finishedScan != null && !trueIpPending && !beaconScanPending) {
            sendToEngine();
        }
    }

    @SuppressWarnings("unchecked")
    private void sendToEngine() {
        // This is the copy stored by onMessage; its arg1, and whether its what is SCAN_FINISHED,
        // are passed on to the location writer below.
        HashMap<String, LocationRecord> locations = (HashMap<String, LocationRecord>) finishedScan.obj;
        String xml;
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = doc.createElement("geo_request");
            // The attributes are read from the fields at send time, so setters called during the
            // scan still take effect; only phone is replaced with an empty string when it is null.
            root.setAttribute("user_id", userId);
            root.setAttribute("reason", geolocationReason);
            root.setAttribute("phone", userPhoneNumber == null ? "" : userPhoneNumber);
            root.setAttribute("license", license);
            root.setAttribute("sdk_version", Resources.LIBRARY_SDK_VERSION);
            root.setAttribute("platform", Resources.PLATFORM);
            root.setAttribute("device", DeviceInfo.getDeviceName());
            // Omitted when the lookup was off or failed.
            if (trueIp != null) {
                root.setAttribute("true_ip", trueIp);
            }
            doc.appendChild(root);
            Element fields = doc.createElement("custom_fields");
            for (Map.Entry<String, String> field : customFields.entrySet()) {
                fields.appendChild(LocationXmlWriter.createElementWithText(doc, field.getKey(), field.getValue()));
            }
            root.appendChild(fields);
            root.appendChild(deviceFacts(doc, locations));
            if (beacons != null) {
                Element beaconsE = doc.createElement("beacons");
                for (SuperBeacon beacon : beacons) {
                    Element e = doc.createElement("beacon");
                    e.setAttribute("type", beacon.getTypeCode());
                    e.setAttribute("uuid", String.valueOf(beacon.getUuid()));
                    e.setAttribute("major", String.valueOf(beacon.getMajor()));
                    e.setAttribute("minor", String.valueOf(beacon.getMinor()));
                    e.setAttribute("rssi", String.valueOf(beacon.getAverageRssi()));
                    e.setAttribute("distance", String.valueOf(beacon.getDistance()));
                    beaconsE.appendChild(e);
                }
                root.appendChild(beaconsE);
            }
            // Or-assigned, so once USB has been seen as connected, this static flag is never
            // cleared here and stays set for later requests.
            LocationXmlWriter.usbConnected |= DeviceInfo.isUsbConnected();
            Element locationsE = doc.createElement("locations");
            // The same setting is passed in two argument positions; wifi_acc_limit defaults to
            // 280.
            boolean submitWifi = isOn("android_submit_wifi_aps");
            new LocationXmlWriter().appendLocationData(doc, locationsE, locations, simulationEvents,
                    scanner.getSatelliteProvider().getSatellites(),
                    LocationScanSettings.getInt(settings, "wifi_acc_limit", 280),
                    isOn("android_gsm_geolocation_by_engine"),
                    System.currentTimeMillis(), submitWifi, false, cellMonitor == null ? null : cellMonitor.getCellRecords(),
                    submitWifi, finishedScan.arg1, finishedScan.what == SCAN_FINISHED);
            root.appendChild(locationsE);
            StringWriter writer = new StringWriter();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(writer));
            xml = writer.toString();
        } catch (PermissionNotGrantedException e) {
            fail(e.getCode(), e.getMessage());
            return;
        } catch (Exception e) {
            fail(Error.UNEXPECTED, e.getMessage());
            return;
        }

        // Given the main handler, which delivers the engine's answer to onMessage; engine_timeout
        // defaults to 60000 ms.
        ConnectionManager connection = new ConnectionManager(handler, null);
        connection.setServerUrl(settings.get("engine_url"));
        connection.setTimeout(LocationScanSettings.getInt(settings, "engine_timeout", 60000));
        connection.sendRequest(xml, false);
    }

    /**
     * The device facts that the settings ask for.
     */
    private Element deviceFacts(Document doc, HashMap<String, LocationRecord> locations) throws Exception {
        // Each block is added only when its setting is on, so with every setting off the element
        // is sent empty.
        Element facts = doc.createElement("device_info");
        if (isOn("log_mac_addresses")) {
            facts.appendChild(LocationXmlWriter.createElementWithText(doc, "mac", MacAddressProvider.getMacAddress()));
        }
        if (isOn("android_vpn_info")) {
            // Element 0 of the array goes into the tunnel attribute, and element 1 becomes the
            // interface text.
            String[] vpn = DeviceInfo.getNetworkInterfaces(context);
            Element e = LocationXmlWriter.createElementWithText(doc, "interfaces", vpn[1]);
            e.setAttribute("tunnel", vpn[0]);
            facts.appendChild(e);
        }
        if (isOn("android_proxy_info")) {
            String[] proxy = DeviceInfo.getProxySettings(context);
            Element e = doc.createElement("proxy");
            e.setAttribute("enabled", proxy[0]);
            e.setAttribute("host", proxy[1]);
            e.setAttribute("port", proxy[2]);
            facts.appendChild(e);
        }
        WifiInfo wifi = isOn("android_wifi_info") ? DeviceInfo.getWifiConnectionInfo() : null;
        if (wifi != null) {
            Element e = doc.createElement("wifi_info");
            e.setAttribute("ssid", String.valueOf(wifi.getSSID()));
            e.setAttribute("bssid", String.valueOf(wifi.getBSSID()));
            e.setAttribute("rssi", String.valueOf(wifi.getRssi()));
            facts.appendChild(e);
        }
        if (isOn("android_ports_info")) {
            Element ports = doc.createElement("ports");
            for (ProcNetUtil.Connection connection : ProcNetUtil.getConnections(context, "00")) {
                Element e = doc.createElement("port");
                e.setAttribute("process", connection.getProcessName());
                e.setAttribute("local", connection.getLocalAddress());
                e.setAttribute("remote", connection.getRemoteAddress());
                e.setAttribute("active", connection.isActive() ? "1" : "0");
                ports.appendChild(e);
            }
            facts.appendChild(ports);
        }
        if (isOn("android_submit_installed_packages")) {
            String installed = DeviceInfo.joinInstalledPackages(",");
            facts.appendChild(LocationXmlWriter.createElementWithText(doc, "installed_packages", installed));
            StringBuilder remoteControl = new StringBuilder();
            for (String name : Resources.PACKAGE_NAMES) {
                // Both sides are wrapped in commas so only whole package names match, for example
                // com.a does not match com.ab. Matches are joined in the order of PACKAGE_NAMES.
                if (("," + installed + ",").contains("," + name + ",")) {
                    remoteControl.append(remoteControl.length() == 0 ? "" : ",").append(name);
                }
            }
            facts.appendChild(LocationXmlWriter.createElementWithText(doc, "remote_control", remoteControl.toString()));
        }
        if (isOn("android_rom_build_info")) {
            facts.appendChild(LocationXmlWriter.createElementWithText(doc, "build_info", DeviceInfo.getBuildInfoString()));
        }
        if (isOn("android_compat_mock")) {
            facts.appendChild(LocationXmlWriter.createElementWithText(doc, "mock_location", DeviceInfo.hasMockLocation(locations) ? "1" : "0"));
        }
        return facts;
    }

    /**
     * Sends a diagnostic report of a failed geolocation to the manifest's log address, if it names
     * one.
     */
    private void reportFailure(final Error error, final String message) {
        // Read on the calling thread. The report itself is posted from a new thread, keeping the
        // network call off the main thread; settings is always set by the time an engine answer
        // arrives.
        final String logUrl = readMetaData(LOG_URL_KEY);
        if (logUrl == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                new ApiRequest(context, null).postLogReport(logUrl, SessionIdHolder.getSessionId(), userId, license,
                        Resources.LIBRARY_SDK_VERSION, new DeviceInfo().getAndroidVersion(),
                        readMetaData(CONFIG_URL_KEY), settings.get("engine_url"), String.valueOf(error.getCode()),
                        new String[]{String.valueOf(message)});
            }
        }).start();
    }

    private void onEngineResponse(HashMap<String, String> response) {
        // A missing answer, or one without error_code, counts as a bad server answer. The listener
        // is called directly because this already runs on the main thread.
        if (response == null || !response.containsKey("error_code")) {
            reportFailure(Error.SERVER_COMMUNICATION, Resources.BAD_SERVER_ANSWER);
            listener.onGeolocationFailed(Error.SERVER_COMMUNICATION, Resources.BAD_SERVER_ANSWER);
            return;
        }
        // A non-numeric error_code counts as UNEXPECTED. Code 0 passes the whole answer map to the
        // listener as one JSON object.
        int code = LocationScanSettings.getInt(response, "error_code", Error.UNEXPECTED.getCode());
        if (code == Error.NONE.getCode()) {
            listener.onGeolocationAvailable(new JSONObject(response).toString());
            return;
        }
        // Unknown codes stay UNEXPECTED, so code 9 gives UNEXPECTED while code 6 gives
        // LICENSE_EXPIRED.
        Error error = Error.UNEXPECTED;
        for (Error known : Error.values()) {
            if (known.getCode() == code) {
                error = known;
            }
        }
        reportFailure(error, response.get("error_message"));
        listener.onGeolocationFailed(error, response.get("error_message"));
    }
}
