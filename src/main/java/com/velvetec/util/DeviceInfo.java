/*
 * Gathers device, network, process, Wi-Fi, signing and build facts through Android APIs, most of
 * them reached through ContextHolder, and returns them as strings, arrays, lists or flags. Most
 * methods are static and catch their own exceptions, falling back to a default ("", "0", false,
 * null or "Unknow") instead of throwing. The instance methods either format local values or write
 * the class's static transaction fields, so every DeviceInfo instance shares those fields. Timing
 * helpers build per-key maps stamped with elapsed-realtime milliseconds.
 */
package com.velvetec.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings.Secure;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.velvetec.client.PermissionNotGrantedException;
import com.velvetec.core.LocationRecord;
import com.velvetec.location.WifiAccessPoint;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo {

    private static String cachedAppId = "";

    private static String cachedPlatform = "";

    private static String cachedDeviceId = "";

    private static String cachedHost = "";

    /**
     * Static although it is set through instance methods, so every instance and caller sees the
     * last value written.
     */
    private static String clientId = "";

    private static String gcTransaction = "";

    private static String cachedSdkInfo = "";

    private static String cachedVersion = "";

    /**
     * Starts at -1, meaning no time has been recorded yet.
     */
    public static long lastKnownTime = -1;

    public DeviceInfo() {
    }

    public String getUtcOffset() {
        return formatUtcOffset();
    }

    public String getAndroidVersion() {
        String android = "Android ";
        String version = android + Build.VERSION.RELEASE;
        return version;
    }

    /**
     * Reads the stream line by line and appends "\n" after every line, including the last one. The
     * stream is always closed. On an IOException the text read so far is returned, and a null
     * stream gives null.
     */
    public static String streamToString(InputStream stream) {
        if (null != stream) {
            BufferedReader reader;
            reader = new BufferedReader(new InputStreamReader(stream));
            StringBuilder builder = new StringBuilder();
            try {
                String line;
                while (null != (line = reader.readLine())) {
                    builder.append(line).append("\n");
                }
            } catch (IOException e) {
                VelveTecLog.d("An exception occured while converting a stream to string. Details: {0}", e.getMessage());
            } finally {
                try {
                    stream.close();
                } catch (IOException e) {
                    VelveTecLog.d("An exception occured while converting a stream to string. Details: {0}", e.getMessage());
                }
            }
            return builder.toString();
        } else {
            return null;
        }
    }

    public void setGcTransaction(String newGcTransaction) {
        gcTransaction = newGcTransaction;
    }

    public void setClientId(String newClientId) {
        clientId = newClientId;
    }

    /**
     * A null or empty map leaves both fields as they are. A map that lacks one of the keys sets
     * that field to null, because HashMap.get returns null.
     */
    public void applyTransactionParams(HashMap<String, String> params) {
        if (null != params && params.size() > 0) {
            setClientId(params.get("client_id"));
            setGcTransaction(params.get("gc_transaction"));
        }
    }

    /**
     * Splits the zone offset at the current instant into whole hours and minutes. For example,
     * -19800000 ms gives -5.5 hours, then -5 and (5.5 - 5) * 60 = 30, and %03d pads -5 with its
     * sign to "-05", so the result is "UTC-05:30". +5.75 hours gives "UTC+05:45".
     */
    private String formatUtcOffset() {
        long now = new Date().getTime();
        TimeZone tz = TimeZone.getDefault();

        float offsetMillis = tz.getOffset(now);

        float offsetHours = offsetMillis / (60 * 60 * 1000);

        int offsetHoursRemainder = (int) offsetHours;

        // Absolute values keep the minutes positive for negative zones, so the sign appears only
        // on the hour part.
        int offsetMins = (int) ((Math.abs(offsetHours) - Math.abs(offsetHoursRemainder)) * 60);

        String offsetVal;
        if (offsetHours < 0) {
            offsetVal = String.format(Locale.US, "UTC%03d:%02d", offsetHoursRemainder, offsetMins);
        } else {
            offsetVal = String.format(Locale.US, "UTC+%02d:%02d", offsetHoursRemainder, offsetMins);
        }

        return offsetVal;
    }

    /**
     * Avoids repeating the maker when the model already starts with it (the test is
     * case-sensitive). For example, manufacturer "samsung" and model "SM-G960F" give "Samsung
     * SM-G960F".
     */
    public String getDeviceModel() {
        String manufacturer = android.os.Build.MANUFACTURER;
        String model = android.os.Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Only the first character is changed, and null or empty input gives "".
     */
    protected String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    public boolean hasActiveNetwork() {

        ConnectivityManager cm = (ConnectivityManager) ContextHolder.getSystemServiceByName(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        return activeNetwork != null;
    }

    // Prefers the real (raw) display size over the size reported by DisplayMetrics
    public static Point getScreenResolution() {
        Display display
                = ((WindowManager) ContextHolder.getSystemServiceByName(Context.WINDOW_SERVICE)).getDefaultDisplay();

        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int widthPixels = metrics.widthPixels;
        int heightPixels = metrics.heightPixels;

        @SuppressWarnings("rawtypes")
        Class displayClass = Display.class;
        // API 14 to 16 exposes raw sizes through getRawWidth and getRawHeight; API 17 and later
        // uses getRealSize instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                Method getRawW = displayClass.getMethod("getRawWidth");
                Method getRawH = displayClass.getMethod("getRawHeight");
                widthPixels = (Integer) getRawW.invoke(display);
                heightPixels = (Integer) getRawH.invoke(display);
            } catch (Exception e) {
                VelveTecLog.d("An exception occured while getting a screen resolution (API >= 14, SDK_INT < 17). Details: {0}",
                        e.getMessage());
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                Point screenHardware = new Point();
                Method mGetRealSize = displayClass.getMethod("getRealSize", Point.class);
                mGetRealSize.invoke(display, screenHardware);
                widthPixels = screenHardware.x;
                heightPixels = screenHardware.y;
            } catch (Exception e) {
                VelveTecLog.d("An exception occured while getting a screen resolution (API >= 17). Details: {0}",
                        e.getMessage());
            }
        }
        return new Point(widthPixels, heightPixels);
    }

    /**
     * The branch taken depends on the SdkCheck tests. Each branch produces process names from a
     * different source: running services, ProcessManager, or running app processes.
     */
    public static List<String> getRunningProcesses() {
        List<String> procList;
        if (SdkCheck.listsServicesOnly()) {
            procList = new ArrayList<String>();
            ActivityManager activityManager =
                    (ActivityManager) ContextHolder.getSystemServiceByName(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningServiceInfo> services;
            try {
                // getRunningServices can throw SecurityException, in which case the list stays
                // empty rather than failing.
                services = activityManager.getRunningServices(Integer.MAX_VALUE);
            } catch (SecurityException e) {
                e.printStackTrace();
                services = null;
            }
            if (services != null) {
                for (ActivityManager.RunningServiceInfo service : services) {
                    procList.add(service.process);
                }
            }
        } else if (SdkCheck.needsProcessManager()) {
            procList = ProcessManager.getProcessNames();
        } else {
            List<ActivityManager.RunningAppProcessInfo> lstProcesses
                    = ((ActivityManager) ContextHolder.getSystemServiceByName(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
            // A list with one entry or none is not used; ProcessManager supplies the names
            // instead.
            if (null != lstProcesses && lstProcesses.size() > 1) {
                procList = new ArrayList<String>();
                for (ActivityManager.RunningAppProcessInfo appProcInfo : lstProcesses) {
                    procList.add(appProcInfo.processName);
                }
            } else {
                procList = ProcessManager.getProcessNames();
            }
        }
        return procList;
    }

    /**
     * True only when a scan list exists and holds at least threshold entries, so a threshold of 0
     * is met by any non-null list.
     */
    public static boolean hasWifiScanResults(int threshold) {
        boolean hasScanResults = false;
        WifiManager wifiManager = (WifiManager) ContextHolder.getSystemServiceByName(Context.WIFI_SERVICE);
        if (null != wifiManager) {
            List<ScanResult> scanResults = wifiManager.getScanResults();
            hasScanResults = null != scanResults && scanResults.size() >= threshold;
        }
        return hasScanResults;
    }

    public static WifiInfo getWifiConnectionInfo() {

        WifiInfo connectionInfo = null;
        try {
            WifiManager wifi = (WifiManager) ContextHolder.getSystemServiceByName(Context.WIFI_SERVICE);
            connectionInfo = wifi.getConnectionInfo();
        } catch (Exception ex) {
            VelveTecLog.d("Coudln't get Wifi conection information {0}", ex.getMessage());
            ex.printStackTrace();
        }
        return connectionInfo;
    }

    /**
     * Returns null, not an empty list, when the scan holds no results.
     */
    public static List<WifiAccessPoint> getWifiScanList() {
        List<WifiAccessPoint> wifiList = null;
        WifiManager mainWifi = (WifiManager) ContextHolder.getSystemServiceByName(Context.WIFI_SERVICE);
        List<ScanResult> wifiResults = mainWifi.getScanResults();
        if (wifiResults.size() != 0) {
            wifiList = new ArrayList<WifiAccessPoint>();

            for (ScanResult scanResult : wifiResults) {

                // Before API 17 ScanResult has no timestamp, so the age stays at
                // Integer.MAX_VALUE.
                long age = Integer.MAX_VALUE;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    // The timestamp is microseconds since boot, so dividing by 1000 puts it in the
                    // same milliseconds as elapsedRealtime. The age is therefore in milliseconds.
                    age = SystemClock.elapsedRealtime() - scanResult.timestamp / 1000L;
                }

                // Uppercased with Locale.ENGLISH so that hex letters in the BSSID are the same on
                // any device locale.
                String bssid = scanResult.BSSID.toUpperCase(Locale.ENGLISH);
                WifiAccessPoint accessPoint = new WifiAccessPoint(bssid, scanResult.level, age, Integer.MAX_VALUE, Integer.MAX_VALUE, scanResult.frequency, scanResult.SSID);
                wifiList.add(accessPoint);
            }
        }

        return wifiList;
    }

    /**
     * Hashes the encoded first signing certificate and returns {digest algorithm, hex digest}. Any
     * failure leaves {"", ""}.
     */
    public static String[] getApkSignature() {
        String[] certificateInfo = new String[]{"", ""};
        try {
            Context context = ContextHolder.getContext();
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            byte[] cert = packageInfo.signatures[0].toByteArray();
            InputStream input = new ByteArrayInputStream(cert);
            CertificateFactory cf = CertificateFactory.getInstance("");
            X509Certificate c = (X509Certificate) cf.generateCertificate(input);
            // The digest name comes from the part of the signature algorithm before "with". For
            // example, "SHA256withRSA" becomes "sha256withrsa", then "sha256", then "SHA256".
            String[] split = c.getSigAlgName().toLowerCase().split("with");
            String algName = split[0].toUpperCase();
            MessageDigest md = MessageDigest.getInstance(algName);
            md.reset();
            byte[] encoded = c.getEncoded();
            md.update(encoded);
            byte[] digest = md.digest();
            certificateInfo[0] = algName;
            certificateInfo[1] = HexUtil.toHex(digest, false);
        } catch (Exception e) {
            e.printStackTrace();
            VelveTecLog.d("Couldn't get APK signature. Details: {0}", e.getMessage());
        }
        return certificateInfo;
    }

    public static String getEnvironmentFromObject(Object obj) {
        String environment = "";
        try {
            Class<?> loc = Class.forName(obj.getClass().getName());
            Method method = loc.getDeclaredMethod("getEnvironmentPrivate");
            method.setAccessible(true);
            Object retObject = method.invoke(obj);
            environment = (String) retObject;
            if (null == environment || !environment.equals("")) {
                environment = "";
            }
        } catch (Exception e) {
            VelveTecLog.d("An exception occured while extracting environmet. Details: {0}", e.getMessage());
        }
        return environment;
    }

    @SuppressLint("NewApi")
    public static String base64Encode(byte[] source, int flags) {
        String result = "";
        try {
            byte[] encoded = Base64.encode(source, flags);
            result = new String(encoded);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Gives "Unknow" when the package is missing or the lookup fails.
     */
    public static String getPlayServicesVersion() {
        String version = "Unknow";
        Context context = ContextHolder.getContext();
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            version = packageInfo.versionName;
        } catch (Exception ex) {
            ex.printStackTrace();
            VelveTecLog.e("Coudln't get Google Play Services verison");
        }
        return version;
    }

    /**
     * Null when ContextHolder no longer holds a Context.
     */
    public static String getAndroidId() {
        Context context = ContextHolder.getContext();
        String androidId = context != null
                ? Secure.getString(context.getContentResolver(), Secure.ANDROID_ID) : null;
        return androidId;
    }

    /**
     * Fetches WifiManager directly from the Context rather than through getSystemServiceByName, so
     * there is no main-thread hand-off. With no Context the result is false.
     */
    public static boolean startWifiScan() {
        Context context = ContextHolder.getContext();
        boolean result = context != null
                ? ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).startScan() : false;
        return result;
    }

    public static boolean isWifiEnabled() {
        WifiManager wifiManager = (WifiManager) ContextHolder.getSystemServiceByName(Context.WIFI_SERVICE);
        return null != wifiManager && wifiManager.isWifiEnabled();
    }

    /**
     * A missing manager or a null active network ends in the catch, so the result is false.
     */
    public static boolean isActiveNetworkConnected() {
        boolean isConnected = false;
        try {
            ConnectivityManager conMgr = (ConnectivityManager) ContextHolder.getSystemServiceByName(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
            isConnected = activeNetwork.isConnected();
        } catch (Exception e) {
        }
        return isConnected;
    }

    // Returns {tunnel flag ("0"/"1"), comma-separated names of active interfaces}
    public static String[] getNetworkInterfaces(Context context) {
        String[] networkInterfaces = {"0", ""};

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                for (Network network : connectivityManager.getAllNetworks()) {
                    try {
                        LinkProperties properties = connectivityManager.getLinkProperties(network);
                        NetworkInterface networkInterface = NetworkInterface.getByName(properties.getInterfaceName());
                        if (null != networkInterface && networkInterface.isUp() && !networkInterface.getInterfaceAddresses().isEmpty()) {
                            // The flag goes to "1" at the first match and stays there, while names
                            // keep being collected.
                            if (connectivityManager.getNetworkCapabilities(network).hasTransport(NetworkCapabilities.TRANSPORT_VPN) && networkInterfaces[0].equals("0")) {
                                networkInterfaces[0] = "1";
                            }
                            // Each name is prepended with a comma, so ",wlan0,tun0" is later
                            // trimmed to "wlan0,tun0".
                            networkInterfaces[1] += "," + properties.getInterfaceName();
                        }
                    } catch (Exception e) {
                        // A failure on one network skips only that network, and the loop goes on
                        // with the rest.
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            List<String> tunnelingInterfaces = new ArrayList<String>();
            tunnelingInterfaces.add("pppoe-dsl");
            tunnelingInterfaces.add("pppoa-dsl");
            tunnelingInterfaces.add("");
            tunnelingInterfaces.add("");
            tunnelingInterfaces.add("");
            try {
                Iterator netIt = Collections.list(NetworkInterface.getNetworkInterfaces()).iterator();
                while (netIt.hasNext()) {
                    NetworkInterface networkInterface = (NetworkInterface) netIt.next();
                    try {

                        if (null != networkInterface && networkInterface.isUp() && !networkInterface.getInterfaceAddresses().isEmpty()) {
                            if (tunnelingInterfaces.contains(networkInterface.getName()) && networkInterfaces[0].equals("0")) {
                                networkInterfaces[0] = "1";
                            }
                            networkInterfaces[1] += "," + networkInterface.getName();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (SocketException e) {
                e.printStackTrace();
            }
        }
        // Only the leading comma added in front of the first name is removed.
        if (networkInterfaces[1].startsWith(",")) {
            networkInterfaces[1] = networkInterfaces[1].replaceFirst(",", "");
        }
        return networkInterfaces;
    }

    // Returns {proxy flag ("0"/"1"), host, port}
    public static String[] getProxySettings(Context context) {
        String[] proxy = {"0", "", ""};
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            String hostName = Proxy.getHost(context);
            int port = Proxy.getPort(context);
            proxy[1] = null == hostName ? "" : hostName;
            // Proxy.getPort returns -1 when no port is set, which is stored as "".
            proxy[2] = port == -1 ? "" : String.valueOf(port);
        } else {
            String hostName = System.getProperty("http.proxyHost");
            String port = System.getProperty("http.proxyPort");
            proxy[1] = null == hostName ? "" : hostName;
            proxy[2] = null == port ? "" : port;
        }
        // The host alone decides the flag. With no host, any port read is cleared too, giving
        // {"0", "", ""}.
        proxy[0] = TextUtils.isEmpty(proxy[1]) ? "0" : "1";
        if (proxy[0].equals("0")) {
            proxy[1] = "";
            proxy[2] = "";
        }
        return proxy;
    }

    // Cuts a PEM bundle into single certificates, each ending with the END CERTIFICATE marker
    public static List<String> splitCertificates(String certBundle) {
        List<String> certList = new ArrayList<String>();
        while (true) {
            int startIdx = certBundle.indexOf("");
            if (startIdx == -1) {
                break;
            }
            int endIdx = certBundle.indexOf("-----END CERTIFICATE-----");
            if (endIdx == -1) {
                break;
            } else {
                String cert = certBundle.substring(startIdx, endIdx + "-----END CERTIFICATE-----".length());
                certBundle = certBundle.replace(cert, "");
                certList.add(cert);
            }
        }
        return certList;
    }

    public static long getElapsedRealtimeMillis() {
        // When nanosecond elapsed time is available it is converted down to milliseconds;
        // otherwise the millisecond clock is used directly.
        if (SdkCheck.hasElapsedRealtimeNanos()) {
            return TimeUnit.NANOSECONDS.toMillis(SystemClock.elapsedRealtimeNanos());
        } else {
            return SystemClock.elapsedRealtime();
        }
    }

    /**
     * Reuses the existing inner map for key if there is one, so its other entries are kept. A
     * non-positive time is stored as an empty string instead of a number.
     */
    public static void putTimedEntry(Map<String, Map<String, Object>> map, String key, long time) {
        Map<String, Object> value = map.get(key);
        if (null == value) {
            value = new HashMap<String, Object>();
        }
        value.put("name", key);
        value.put("", time > 0 ? time : "");
        map.put(key, value);
    }

    public static void putEntryNow(Map<String, Map<String, Object>> map, String key) {
        putTimedEntry(map, key, DeviceInfo.getElapsedRealtimeMillis());
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static boolean hasMockLocation(HashMap<String, LocationRecord> cellWifiLocations) {
        boolean hasMockLocation = false;
        if (null != cellWifiLocations) {
            for (LocationRecord rec : cellWifiLocations.values()) {
                if (rec.getLocation().isFromMockProvider()) {
                    hasMockLocation = true;
                    break;
                }
            }
        }
        return hasMockLocation;
    }

    /**
     * True only when the active network is of Wi-Fi type and connected; any exception gives false.
     */
    public static boolean isOnWifi() {
        boolean result = false;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) ContextHolder.getSystemServiceByName(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (null != networkInfo && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                result = networkInfo.isConnected();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Only connected Wi-Fi or mobile networks give a name. Other types, no connection, or a null
     * active network give "".
     */
    public static String getNetworkType(Context context) {
        String connType = "";
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo.isConnected()) {
                switch (activeNetworkInfo.getType()) {
                    case ConnectivityManager.TYPE_WIFI:
                        connType = "wifi";
                        break;
                    case ConnectivityManager.TYPE_MOBILE:
                        connType = "cellular";
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return connType;
    }

    /**
     * Each package name is prefixed with the delimiter, and then the first occurrence is removed.
     * For example, "," with packages a and b gives ",a,b" and then "a,b". replaceFirst treats the
     * delimiter as a regular expression. With no packages the result is "".
     */
    public static String joinInstalledPackages(String delimiter) {
        Context context = ContextHolder.getContext();
        List<ApplicationInfo> packages = context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
        String installedPackages = "";
        for (ApplicationInfo applicationInfo : packages) {
            installedPackages += (delimiter + applicationInfo.packageName);
        }
        installedPackages = installedPackages.replaceFirst(delimiter, "");
        return installedPackages;
    }

    public static boolean isUsbConnected() {
        boolean isUsbConnected = false;
        Context context = ContextHolder.getContext();
        Intent data = null;
        // The USB state broadcast is sticky, so registerReceiver returns its last value straight
        // away.
        IntentFilter filter = new IntentFilter("android.hardware.usb.action.USB_STATE");

        // The sticky broadcast gives the current state; later updates are collected by the receiver
        data = context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The receiver ORs each reported state into LocationXmlWriter.usbConnected, so one
                // true report keeps it true, and then it unregisters itself after the first intent
                // that has extras.
                if (null != intent && null != intent.getExtras()) {
                    LocationXmlWriter.usbConnected |= intent.getExtras().getBoolean("connected");
                    try {
                        context.unregisterReceiver(this);
                    } catch (Exception e) {
                    }
                }
            }
        }, filter);

        // The return value comes only from the sticky intent; updates that reach the receiver
        // later change LocationXmlWriter.usbConnected, not this result.
        if (null != data && null != data.getExtras()) {
            isUsbConnected = data.getExtras().getBoolean("connected");
        }
        return isUsbConnected;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static boolean isAdbEnabled() {
        boolean adbEnabled = false;
        if (SdkCheck.hasElapsedRealtimeNanos()) {
            adbEnabled = Secure.getInt(ContextHolder.getContext().getContentResolver(), Secure.ADB_ENABLED, 0) == 1;
        } else {
            adbEnabled = Secure.getInt(ContextHolder.getContext().getContentResolver(), Secure.ADB_ENABLED, 0) == 1;
        }
        return adbEnabled;
    }

    /**
     * Puts ten Build fields into a JSON object. If a put throws JSONException, the fields added
     * before it are still returned.
     */
    public static String getDeviceInfoJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("board", Build.BOARD);
            json.put("bootloader", Build.BOOTLOADER);
            json.put("brand", Build.BRAND);
            json.put("device", Build.DEVICE);
            json.put("fingerprint", Build.FINGERPRINT);
            json.put("hardware", Build.HARDWARE);
            json.put("manufacturer", Build.MANUFACTURER);
            json.put("model", Build.MODEL);
            json.put("product", Build.PRODUCT);
            json.put("tags", Build.TAGS);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    public static String getBuildInfoString() {
        String json = String.format("", Build.FINGERPRINT,
                Build.BOARD,
                Build.BOOTLOADER,
                Build.BRAND,
                Build.DEVICE,
                Build.HARDWARE,
                Build.MANUFACTURER,
                Build.MODEL,
                Build.PRODUCT,
                Build.TAGS);
        return json;
    }

    /**
     * Always throws, so callers can use it to stop as soon as location permissions turn out to be
     * missing.
     */
    public static void throwPermissionNotGranted() throws PermissionNotGrantedException {
        throw new PermissionNotGrantedException(com.velvetec.client.Error.PERMISSIONS_NOT_GRANTED,
                "Location permissions are not granted. Please ask user to grant these permissions");
    }

    /**
     * Unlike getDeviceModel, the maker is not removed from the model and nothing is capitalized.
     */
    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getFirstLabel() {
        return StringDecoder.decode(new byte[]{});
    }

    public static String getSecondLabel() {
        return StringDecoder.decode(new byte[]{});
    }

    /**
     * Always holds two elements, the first label followed by the second.
     */
    public static String[] getLabels() {
        return new String[]{getFirstLabel(), getSecondLabel()};
    }

}
