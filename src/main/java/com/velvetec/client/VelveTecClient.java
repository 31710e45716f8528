package com.velvetec.client;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.velvetec.core.LocationRecord;
import com.velvetec.core.Resources;
import com.velvetec.e.net.ApiRequest;
import com.velvetec.location.LocationScanner;
import com.velvetec.network.ConnectionManager;
import com.velvetec.network.MacAddressProvider;
import com.velvetec.util.ContextHolder;
import com.velvetec.util.DeviceInfo;
import com.velvetec.util.LocationXmlWriter;
import com.velvetec.util.Log2;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.util.EnumSet;
import java.util.HashMap;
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
    private static final int ENGINE_RESPONSE = 100;
    private static final int SCAN_FINISHED = 101;
    private static final int SCAN_GPS_DISABLED = 103;

    private final Context context;
    private final Handler handler;
    private VelveTecClientListener listener;
    private VelveTecClientDeviceConfigListener deviceConfigListener;
    private String userId;
    private String geolocationReason;
    private String userPhoneNumber;
    private String license;
    private final Map<String, String> customFields = new HashMap<String, String>();
    private final Map<String, Map<String, Object>> simulationEvents = new HashMap<String, Map<String, Object>>();
    private Map<String, String> settings;
    private LocationScanner scanner;

    public VelveTecClient(Context context) {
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

    public Map<String, String> getCustomFields() {
        return customFields;
    }

    public Map<String, Map<String, Object>> getSimulationEvents() {
        return simulationEvents;
    }

    /**
     * Starts a geolocation; the result reaches the listener. Call it on the main thread.
     *
     * @throws VelveTecClientException when no listener or no licence is set
     */
    public void requestGeolocation() throws VelveTecClientException {
        if (listener == null) {
            throw new VelveTecClientException(Error.UNEXPECTED, "No event listener is set.");
        }
        if (license == null || license.length() == 0) {
            throw new VelveTecClientException(Error.UNEXPECTED, "No license is set.");
        }
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            try {
                DeviceInfo.throwPermissionNotGranted();
            } catch (PermissionNotGrantedException e) {
                fail(e.getCode(), e.getMessage());
                return;
            }
        }

        LocationManager manager = (LocationManager) ContextHolder.getSystemServiceByName(Context.LOCATION_SERVICE);
        Set<LocationServiceType> disabled = EnumSet.noneOf(LocationServiceType.class);
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            disabled.add(LocationServiceType.GPS);
        }
        if (!manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            disabled.add(LocationServiceType.WIRELESS_NETWORK);
        }
        if (!disabled.isEmpty() && (deviceConfigListener == null || !deviceConfigListener.onLocationServicesDisabled(disabled))) {
            fail(Error.LOCATION_SERVICES_DISABLED, disabled.size() == 2 ? Resources.LOCATION_PROMPT_WIRELESS_GPS
                    : disabled.contains(LocationServiceType.GPS) ? Resources.LOCATION_PROMPT_GPS : Resources.LOCATION_PROMPT_WIRELESS);
            return;
        }

        if (settings == null) {
            requestSettings();
        } else {
            startScan();
        }
    }

    private void fail(final Error error, final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onGeolocationFailed(error, message);
            }
        });
    }

    private void requestSettings() {
        String configUrl = null;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            configUrl = info.metaData == null ? null : info.metaData.getString(CONFIG_URL_KEY);
        } catch (PackageManager.NameNotFoundException e) {
            Log2.error("The application's meta-data can't be read.");
        }
        if (configUrl == null) {
            fail(Error.UNEXPECTED, "The manifest names no " + CONFIG_URL_KEY + ".");
            return;
        }
        new ApiRequest(context, new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                Map<String, String> received = data == null ? null : parseSettings((String) data);
                if (received == null || !received.containsKey("engine_url")) {
                    fail(data == null || ((String) data).startsWith("{") ? Error.NETWORK_CONNECTION : Error.SERVER_COMMUNICATION,
                            Resources.BAD_SERVER_ANSWER);
                } else {
                    settings = received;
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
            Log2.error("The settings answer can't be read. Details: {0}", e.getMessage());
            return null;
        }
    }

    private void startScan() {
        try {
            if (scanner == null) {
                scanner = new LocationScanner(handler, this);
            }
        } catch (PermissionNotGrantedException e) {
            fail(e.getCode(), e.getMessage());
            return;
        }
        simulationEvents.clear();
        PromotionStateTracker config = new PromotionStateTracker(settings);
        scanner.applyConfig(config);
        scanner.startScan(false, config.getConfigKey().length() > 0,
                PromotionStateTracker.getInt(settings, "G_method_timeout", 10000));
    }

    private void onMessage(Message msg) {
        switch (msg.what) {
            case SCAN_FINISHED:
            case SCAN_GPS_DISABLED:
                @SuppressWarnings("unchecked")
                Map<String, LocationRecord> locations = (Map<String, LocationRecord>) msg.obj;
                sendToEngine(new HashMap<String, LocationRecord>(locations), msg.arg1, msg.what == SCAN_FINISHED);
                break;
            case ENGINE_RESPONSE:
                @SuppressWarnings("unchecked")
                HashMap<String, String> response = (HashMap<String, String>) msg.obj;
                onEngineResponse(response);
                break;
        }
    }

    private void sendToEngine(HashMap<String, LocationRecord> locations, int attempts, boolean finishedNormally) {
        String xml;
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = doc.createElement("geo_request");
            root.setAttribute("user_id", userId);
            root.setAttribute("reason", geolocationReason);
            root.setAttribute("phone", userPhoneNumber == null ? "" : userPhoneNumber);
            root.setAttribute("license", license);
            root.setAttribute("sdk_version", Resources.LIBRARY_SDK_VERSION);
            root.setAttribute("platform", Resources.PLATFORM);
            root.setAttribute("device", DeviceInfo.getDeviceName());
            doc.appendChild(root);
            Element fields = doc.createElement("custom_fields");
            for (Map.Entry<String, String> field : customFields.entrySet()) {
                fields.appendChild(LocationXmlWriter.createElementWithText(doc, field.getKey(), field.getValue()));
            }
            root.appendChild(fields);
            Element locationsE = doc.createElement("locations");
            boolean submitWifi = PromotionStateTracker.getInt(settings, "android_submit_wifi_aps", 0) != 0;
            new LocationXmlWriter().appendLocationData(doc, locationsE, locations, simulationEvents,
                    scanner.getSatelliteProvider().getSatellites(),
                    PromotionStateTracker.getInt(settings, "wifi_acc_limit", 280),
                    PromotionStateTracker.getInt(settings, "android_gsm_geolocation_by_engine", 0) != 0,
                    System.currentTimeMillis(), submitWifi, false, null, submitWifi, attempts, finishedNormally);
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

        ConnectionManager connection = new ConnectionManager(handler, null);
        connection.setServerUrl(settings.get("engine_url"));
        connection.setTimeout(PromotionStateTracker.getInt(settings, "engine_timeout", 60000));
        connection.sendRequest(xml, false);
    }

    private void onEngineResponse(HashMap<String, String> response) {
        if (response == null || !response.containsKey("error_code")) {
            listener.onGeolocationFailed(Error.SERVER_COMMUNICATION, Resources.BAD_SERVER_ANSWER);
            return;
        }
        int code = PromotionStateTracker.getInt(response, "error_code", Error.UNEXPECTED.getCode());
        if (code == Error.NONE.getCode()) {
            listener.onGeolocationAvailable(new JSONObject(response).toString());
            return;
        }
        Error error = Error.UNEXPECTED;
        for (Error known : Error.values()) {
            if (known.getCode() == code) {
                error = known;
            }
        }
        listener.onGeolocationFailed(error, response.get("error_message"));
    }
}
