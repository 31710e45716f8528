/*
 * Runs one location scan at a time across the GPS provider, the fused or network provider and an
 * optional cell-based lookup, and reports the outcome once to a Handler. startScan registers the
 * providers through startProviders. Every location arrives in ProviderLocationListener, which
 * files it in the locations map by provider name and may finish the scan. A task posted for
 * rescanIntervalMs either restarts the scan or finishes it. Finishing goes through sendResult,
 * which stops every provider and sends a Message with the result code in what, the number of
 * rescans in arg1 and the locations map in obj.
 */
package com.velvetec.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.velvetec.client.VelveTecClient;
import com.velvetec.client.PermissionNotGrantedException;
import com.velvetec.client.LocationScanSettings;
import com.velvetec.core.LocationRecord;
import com.velvetec.util.DeviceInfo;
import com.velvetec.util.ContextHolder;
import com.velvetec.util.VelveTecLog;
import com.velvetec.util.SdkCheck;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

public class LocationScanner {
    /**
     * Created once per scanner; the constructor registers it, so its fix timeout and fix flag are
     * current when the listener checks for a GPS timeout.
     */
    private final SatelliteSource satelliteProvider = SatelliteTracker.createProvider();
    /**
     * Providers registered for the current scan; a location from any of them opens the finish
     * checks, and GPS is dropped from here after a timeout without a satellite fix.
     */
    private final Set<String> activeProviders = new HashSet<String>();
    /**
     * Providers that have delivered at least one location in the current scan.
     */
    private final Set<String> seenProviders = new HashSet<String>();
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Results of the current scan by provider name; this same map goes to the handler in
     * Message.obj, so the next startScan clears what the receiver holds.
     */
    private final Map<String, LocationRecord> locations = new HashMap<String, LocationRecord>();
    private ProviderLocationListener locationListener = new ProviderLocationListener();
    /**
     * Held weakly; sendResult skips the message when the handler is gone.
     */
    private WeakReference<Handler> handlerRef = null;
    private Handler scanHandler = null;
    /**
     * The pending rescan or fallback check; stopScan removes it from scanHandler.
     */
    private Runnable timeoutTask = null;
    private boolean externalEnabled = false;
    private String cellLookupUrl = "";
    private boolean locationUpdatesRequested = false;
    private long scanStartTime = 0;
    private int cellLookupAttempts = 0;
    /**
     * -1 means no scan sequence is running; startScan loads rescanAttempts into it, each rescan
     * counts it down, and it returns to -1 after a final result.
     */
    private int remainingAttempts = -1;
    private int cellLookupTimeoutMs = 0;
    /**
     * Set only when enableWifiIfNeeded turned Wi-Fi on, so stopScan switches off only Wi-Fi that
     * this class enabled.
     */
    boolean wifiEnabledByUs = false;
    /**
     * Refreshed by isFusedConnected; stopScan and hasAccurateFix read the last value.
     */
    private boolean fusedConnected = false;
    /**
     * Delay in ms before the timeout task runs, and also the scan age after which any
     * active-provider result finishes the scan.
     */
    int rescanIntervalMs = 30000;
    int rescanAttempts = 5;
    boolean autoEnableWifi = true;
    /**
     * 1 selects scheduleFallbackCheck, which can report 103 when GPS is off; any other value
     * selects scheduleRescan.
     */
    int disabledAlertMode = 1;
    /**
     * Largest accuracy radius in meters that isAccurate accepts.
     */
    int accuracyThreshold = 280;
    private boolean preferWifi = false;

    private LocationRequest locationRequest;
    private GoogleApiClient apiClient;
    private final WifiGsmLocator externalScanner;
    private WeakReference<VelveTecClient> clientRef;

    public LocationScanner(Handler handler, VelveTecClient client) throws PermissionNotGrantedException {
        this.handlerRef = new WeakReference<Handler>(handler);
        this.clientRef = new WeakReference<VelveTecClient>(client);
        // clientRef must be set first, since createExternalScanner passes it to the locator.
        this.externalScanner = this.createExternalScanner();
        LocationManager manager = (LocationManager) ContextHolder.getSystemServiceByName(Context.LOCATION_SERVICE);
        try {
            // The satellite provider's class matches this branch because createProvider uses the
            // same Nougat check, so the casts hold.
            if (SdkCheck.isNougatOrLater()) {
                manager.registerGnssStatusCallback((GnssStatus.Callback) satelliteProvider);
            } else {
                manager.addGpsStatusListener((GpsStatus.Listener) satelliteProvider);
            }
        } catch (SecurityException e) {
            DeviceInfo.throwPermissionNotGranted();
        }

        // The fused client is built only when Play services is available; otherwise apiClient
        // stays null and every scan uses the platform network provider.
        if (isPlayServicesAvailable()) {
            Context context = ContextHolder.getContext();
            if (context == null) {
                VelveTecLog.error("Couldn't get an application context.");
            }

            // Low-power fused requests, with both the interval and the fastest interval at 100 ms.
            this.locationRequest = LocationRequest.create();
            this.locationRequest.setInterval(100);
            this.locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
            this.locationRequest.setFastestInterval(100);
            this.apiClient = new GoogleApiClient.Builder(context)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(new LocationScanner.ApiConnectionCallbacks())
                    .addOnConnectionFailedListener(new LocationScanner.ApiConnectionFailedListener())
                    .build();
            // connect() returns before the connection is made, so scans started before it
            // completes fall back to the network provider.
            this.apiClient.connect();
        }

    }

    public SatelliteSource getSatelliteProvider() {
        return satelliteProvider;
    }

    /**
     * Must run on a thread with a Looper, because the scheduling methods create a Handler on the
     * calling thread. The timeout tasks call this again for each rescan; remainingAttempts is then
     * above -1 and keeps its count.
     */
    @SuppressLint("LongLogTag")
    public synchronized void startScan(boolean preferWifi, boolean external, int cellLookupTimeoutMs) {
        if (this.remainingAttempts == -1) {
            this.remainingAttempts = this.rescanAttempts;
        }

        // Clears the same map that the last result message carried.
        this.locations.clear();
        this.preferWifi = preferWifi;
        this.externalEnabled = external;
        this.cellLookupTimeoutMs = cellLookupTimeoutMs;

        try {
            this.startProviders(cellLookupTimeoutMs);
        } catch (PermissionNotGrantedException e) {
            // On a permission failure the scan ends at once: providers are stopped, every queued
            // message on the handler is dropped, and the application is told through
            // onGeolocationFailed.
            this.stopScan();
            this.handlerRef.get().removeCallbacksAndMessages(null);
            this.clientRef.get().getApplication().onGeolocationFailed(e.getCode(), e.getMessage());
            return;
        }

        // Provider names are appended with no separator.
        String providers = "Available providers: ";

        Iterator<String> iter = this.activeProviders.iterator();

        while (iter.hasNext()) {
            String name = iter.next();
            providers += name;
        }

        VelveTecLog.debug(providers);

        // No provider could be registered, so the result is sent at once with code 101.
        if (this.activeProviders.isEmpty()) {
            this.sendResult(101);
            this.remainingAttempts = -1;
            VelveTecLog.error("There are no active location providers.");
        } else {
            if (this.disabledAlertMode == 1) {
                this.scheduleFallbackCheck();
            } else {
                this.scheduleRescan();
            }
        }

    }

    public void stopScan() {
        // Wi-Fi is turned off only if this scanner turned it on, and the flag is cleared first, so
        // a repeated stopScan does nothing more to it.
        if (this.wifiEnabledByUs) {
            this.wifiEnabledByUs = false;
            WifiManager manager = (WifiManager) ContextHolder.getSystemServiceByName("wifi");
            if (manager != null) {
                manager.setWifiEnabled(false);
            }
        }

        this.activeProviders.clear();
        // Removing the pending task keeps a stale check from firing after a result or during a
        // restart.
        if (this.timeoutTask != null) {
            this.scanHandler.removeCallbacks(this.timeoutTask);
            this.timeoutTask = null;
        }

        // fusedConnected holds the state seen when updates were requested.
        if (this.fusedConnected) {
            LocationServices.FusedLocationApi.removeLocationUpdates(this.apiClient, this.locationListener);
        }

        if (this.locationUpdatesRequested) {
            ((LocationManager) ContextHolder.getSystemServiceByName("location")).removeUpdates(this.locationListener);
            this.locationUpdatesRequested = false;
        }

        this.externalScanner.releaseListener();
    }

    /**
     * A null settings object keeps the current values.
     */
    public void applyConfig(LocationScanSettings settings) {
        if (settings != null) {
            this.cellLookupUrl = settings.getCellLookupUrl();
            // cellLookupAttempts takes the rescan attempt count too and is passed to
            // externalScanner.configure.
            this.cellLookupAttempts = settings.getRescanAttempts();
            this.rescanIntervalMs = settings.getRescanInterval();
            this.rescanAttempts = settings.getRescanAttempts();
            this.autoEnableWifi = settings.isAutoEnableWifi();
            this.disabledAlertMode = settings.getDisabledAlertMode();
            this.accuracyThreshold = settings.getAccuracyThreshold();
            VelveTecLog.debug("Rescanning interval: " + this.rescanIntervalMs);
        }

        VelveTecLog.debug("Rescanning attempts count: " + this.rescanAttempts);
    }

    /**
     * Every provider is stopped before the message goes out. arg1 is the number of rescans done:
     * rescanAttempts 5 and remainingAttempts 3 give 2, and it is 0 when remainingAttempts is -1.
     * Callers set remainingAttempts to -1 only after this call, so the count is read first.
     */
    private void sendResult(int resultCode) {
        this.stopScan();
        Message message = Message.obtain();
        message.what = resultCode;
        message.arg1 = this.remainingAttempts == -1 ? 0 : this.rescanAttempts - this.remainingAttempts;
        message.obj = this.locations;
        Handler handler = this.handlerRef.get();
        if (handler != null) {
            handler.sendMessage(message);
        }

    }

    /**
     * Returns false when no location service is available.
     */
    private boolean isProviderEnabled(String providerName) {
        Object manager = ContextHolder.getSystemServiceByName("location");
        return manager != null ? ((LocationManager) manager).isProviderEnabled(providerName) : false;
    }

    /**
     * Runs once, rescanIntervalMs after the scan starts; it does not repost itself.
     */
    private void scheduleRescan() {
        this.timeoutTask = new Runnable() {
            public void run() {
                long timespan = DeviceInfo.getElapsedRealtimeMillis() - LocationScanner.this.scanStartTime;
                // A lone external result with an error does not count as a result
                boolean hasResult = !LocationScanner.this.locations.isEmpty() && (LocationScanner.this.locations.size() != 1 || !LocationScanner.this.locations.containsKey("ExternalLocationProvider") || LocationScanner.this.locations.get("ExternalLocationProvider").getErrorCode() == 0);
                // Rescans only when both GPS and network are on, nothing usable arrived and more
                // than one attempt is left. With rescanAttempts 5 the counter goes 5, 4, 3, 2, so
                // at most four rescans follow the first scan, logged as #1 to #4.
                if (LocationScanner.this.isProviderEnabled("gps") && LocationScanner.this.isProviderEnabled("network") && !hasResult && LocationScanner.this.remainingAttempts > 1) {
                    VelveTecLog.debug("Rescanning #" + (LocationScanner.this.rescanAttempts - LocationScanner.this.remainingAttempts + 1));
                    --LocationScanner.this.remainingAttempts;
                    LocationScanner.this.stopScan();
                    LocationScanner.this.startScan(LocationScanner.this.preferWifi, LocationScanner.this.externalEnabled, LocationScanner.this.cellLookupTimeoutMs);
                } else if (LocationScanner.this.hasAccurateFix() || timespan > LocationScanner.this.rescanIntervalMs) {
                    LocationScanner.this.sendResult(101);
                    LocationScanner.this.remainingAttempts = -1;
                }

            }
        };
        this.scanHandler = new Handler();
        this.scanHandler.postDelayed(this.timeoutTask, this.rescanIntervalMs);
    }

    /**
     * Like scheduleRescan, but when nothing usable arrived and GPS is switched off it reports code
     * 103 instead of rescanning.
     */
    private void scheduleFallbackCheck() {
        this.timeoutTask = new Runnable() {
            public void run() {
                long timespan = DeviceInfo.getElapsedRealtimeMillis() - LocationScanner.this.scanStartTime;
                // A lone external result with an error does not count as a result
                boolean hasResult = !LocationScanner.this.locations.isEmpty() && (LocationScanner.this.locations.size() != 1 || !LocationScanner.this.locations.containsKey("ExternalLocationProvider") || LocationScanner.this.locations.get("ExternalLocationProvider").getErrorCode() == 0);
                if (!hasResult) {
                    if (!LocationScanner.this.isProviderEnabled("gps")) {
                        LocationScanner.this.sendResult(103);
                        LocationScanner.this.remainingAttempts = -1;
                    } else {
                        // With GPS on, a rescan also needs the network provider on and an attempt
                        // left; otherwise the same 101 rule as in scheduleRescan applies.
                        if (LocationScanner.this.isProviderEnabled("network") && LocationScanner.this.remainingAttempts > 1) {
                            VelveTecLog.debug("Rescanning #" + (LocationScanner.this.rescanAttempts - LocationScanner.this.remainingAttempts + 1));
                            --LocationScanner.this.remainingAttempts;
                            LocationScanner.this.stopScan();
                            LocationScanner.this.startScan(LocationScanner.this.preferWifi, LocationScanner.this.externalEnabled, LocationScanner.this.cellLookupTimeoutMs);
                        } else if (LocationScanner.this.hasAccurateFix() || timespan > LocationScanner.this.rescanIntervalMs) {
                            LocationScanner.this.sendResult(101);
                            LocationScanner.this.remainingAttempts = -1;
                        }
                    }
                } else if (LocationScanner.this.hasAccurateFix() || timespan > LocationScanner.this.rescanIntervalMs) {
                    LocationScanner.this.sendResult(101);
                    LocationScanner.this.remainingAttempts = -1;
                }

            }
        };
        this.scanHandler = new Handler();
        this.scanHandler.postDelayed(this.timeoutTask, this.rescanIntervalMs);
    }

    private void startProviders(int cellLookupTimeoutMs) throws PermissionNotGrantedException {
        // Clears per-scan state before registering, and resets the listener so it accepts
        // locations again after a finished scan.
        this.locationUpdatesRequested = false;
        this.seenProviders.clear();
        this.activeProviders.clear();
        this.locationListener.reset();
        // Order: GPS, then the cell lookup, then fused or network. If one of them throws, the
        // later ones are not registered and startScan stops the scan.
        this.requestGpsUpdates();
        this.requestExternalUpdates(cellLookupTimeoutMs);
        this.requestFusedUpdates();
        // Set after registration, so locations are timed from when all providers were requested.
        this.scanStartTime = DeviceInfo.getElapsedRealtimeMillis();
    }

    private boolean isPlayServicesAvailable() {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(ContextHolder.getContext()) == ConnectionResult.SUCCESS;
    }

    /**
     * Records the answer in fusedConnected as a side effect; returns false when no client was
     * built.
     */
    private boolean isFusedConnected() {
        this.fusedConnected = this.apiClient != null && this.apiClient.isConnected();
        return this.fusedConnected;
    }

    /**
     * Wi-Fi is switched on only when autoEnableWifi is set, CHANGE_WIFI_STATE is granted, a
     * WifiManager exists and Wi-Fi is off.
     */
    private void enableWifiIfNeeded() {
        WifiManager manager = (WifiManager) ContextHolder.getSystemServiceByName("wifi");
        if (this.autoEnableWifi && ContextHolder.getContext().checkCallingOrSelfPermission("android.permission.CHANGE_WIFI_STATE") == PackageManager.PERMISSION_GRANTED && manager != null && !manager.isWifiEnabled()) {
            VelveTecLog.debug("Auto turn on wifi");
            manager.setWifiEnabled(true);
            this.wifiEnabledByUs = true;
        }
    }

    /**
     * Registers the platform network provider for 100 ms / 0 m updates when it is enabled,
     * optionally turning Wi-Fi on first; returns whether the provider was enabled.
     */
    private boolean requestNetworkUpdates(boolean enableWifiIfNeeded) throws PermissionNotGrantedException {
        boolean statusNetwork = false;
        LocationManager locationManager = ((LocationManager) ContextHolder.getSystemServiceByName("location"));
        if (locationManager.isProviderEnabled("network")) {
            statusNetwork = true;
            if (enableWifiIfNeeded) {
                this.enableWifiIfNeeded();
            }

            try {
                locationManager.requestLocationUpdates("network", 100L, 0.0F, this.locationListener);
            } catch (SecurityException e) {
                DeviceInfo.throwPermissionNotGranted();
            }
            this.locationUpdatesRequested = true;
            this.activeProviders.add("network");
        }
        return statusNetwork;
    }

    private boolean requestFusedUpdates() throws PermissionNotGrantedException {
        boolean statusUpdates = false;
        if (this.isFusedConnected()) {
            statusUpdates = true;
            this.enableWifiIfNeeded();
            // With preferWifi the platform network provider runs beside fused; Wi-Fi was already
            // handled above, so false is passed.
            if (this.preferWifi) {
                this.requestNetworkUpdates(false);
            }

            try {
                LocationServices.FusedLocationApi.requestLocationUpdates(this.apiClient, this.locationRequest, this.locationListener);
            } catch (SecurityException e) {
                DeviceInfo.throwPermissionNotGranted();
            }
            this.activeProviders.add("fused");
        } else {
            // Without a connected fused client the network provider stands in, turning Wi-Fi on if
            // that is allowed.
            statusUpdates = this.requestNetworkUpdates(true);
        }
        return statusUpdates;
    }

    private boolean requestExternalUpdates(int cellLookupTimeoutMs) throws PermissionNotGrantedException {
        boolean statusUpdates = false;
        // The external lookup counts as active only if the cell scan started a request.
        if (this.externalEnabled) {
            if (this.requestCellScan(cellLookupTimeoutMs)) {
                statusUpdates = true;
                this.activeProviders.add("ExternalLocationProvider");
            }

        }
        return statusUpdates;
    }

    private boolean requestGpsUpdates() throws PermissionNotGrantedException {
        boolean statusUpdates = false;
        LocationManager locationManager = ((LocationManager) ContextHolder.getSystemServiceByName(Context.LOCATION_SERVICE));
        if (locationManager.isProviderEnabled("gps")) {
            statusUpdates = true;
            try {
                locationManager.requestLocationUpdates("gps", 100L, 0.0F, this.locationListener);
            } catch (SecurityException e) {
                DeviceInfo.throwPermissionNotGranted();
            }
            this.locationUpdatesRequested = true;
            this.activeProviders.add("gps");
        }
        return statusUpdates;
    }

    /**
     * True when any active provider has already delivered a location; false for an empty active
     * set.
     */
    private boolean hasSeenActiveProvider() {
        Iterator<String> iter = this.activeProviders.iterator();

        String name;
        do {
            if (!iter.hasNext()) {
                return false;
            }

            name = iter.next();
        } while (!this.seenProviders.contains(name));

        return true;
    }

    private boolean requestCellScan(int cellLookupTimeoutMs) throws PermissionNotGrantedException {
        boolean result = false;
        // Only GSM phones with at least one valid cell start a lookup; its result is delivered
        // later to locationListener.
        if (CellScanner.isGsmPhone()) {
            HomeNetwork networkInfo = CellScanner.scanCellTowers();
            if (networkInfo == null) {
                VelveTecLog.error("Could not get Cell data (result=null).");
            } else if (!networkInfo.hasValidCell()) {
                VelveTecLog.error("Could not get a list of cell Towers.");
            } else {
                DeviceInfo.putEntryNow(this.clientRef.get().getSimulationEvents(), "wifigsm.start");
                // The lookup URL and attempt count come from applyConfig.
                this.externalScanner.configure(this.cellLookupUrl, this.cellLookupAttempts);
                this.externalScanner.requestLocation(null, networkInfo, this.locationListener, cellLookupTimeoutMs);
                result = true;
            }
        } else {
            VelveTecLog.error("The device doesn't support GSM Radio Type.");
        }

        return result;
    }

    private boolean isAccurate(LocationRecord record) {
        // Inclusive: with threshold 280, an accuracy of 280 m passes and 281 m fails.
        return this.accuracyThreshold >= record.getLocation().getAccuracy();
    }

    private boolean isNetworkOrFused(String locName) {
        // Substring match, so any provider name containing network or fused counts.
        return locName.contains("network") || locName.contains("fused");
    }

    private boolean hasGpsFix() {
        // Any GPS location counts, whatever its accuracy.
        return this.locations.containsKey("gps");
    }

    /**
     * Looks at the best fused record and, when fused is not connected, the best network record;
     * either one within accuracyThreshold is enough.
     */
    private boolean hasAccurateFix() {
        LocationRecord fused = null;
        LocationRecord network = null;
        if (this.locations.containsKey("fused")) {
            fused = this.locations.get("fused").getBest();
        }

        if (this.locations.containsKey("network") && !this.fusedConnected) {
            network = this.locations.get("network").getBest();
        }

        return fused != null && this.isAccurate(fused) || network != null && this.isAccurate(network);
    }

    /**
     * Called from the constructor; a subclass can override it to supply its own WifiGsmLocator.
     */
    protected <T extends WifiGsmLocator> T createExternalScanner() {
        return (T) new WifiGsmLocator(this.clientRef);
    }

    /**
     * One instance serves LocationManager, the fused API and the external locator, which is why it
     * implements both listener interfaces; lock serializes callbacks from these sources.
     */
    protected class ProviderLocationListener implements LocationListener, com.google.android.gms.location.LocationListener {
        /**
         * Set once a result is sent; further locations are ignored until reset() runs at the next
         * startProviders.
         */
        private boolean finished = false;

        protected ProviderLocationListener() {
        }

        public void reset() {
            this.finished = false;
        }

        public void onLocationChanged(Location location) {
            LocationScanner.this.lock.lock();

            try {
                if (!this.finished && location != null) {
                    // Time since scanStartTime; it is used for the record, the GPS timeout and the
                    // finish rule.
                    long elapsedTimeMs = DeviceInfo.getElapsedRealtimeMillis() - LocationScanner.this.scanStartTime;
                    String provider = location.getProvider();
                    // The first location from a provider becomes its entry in the map, and later
                    // ones are added to it, with network and fused split into accurate and
                    // inaccurate by accuracyThreshold.
                    if (!provider.contains("ExternalLocationProvider")) {
                        LocationRecord record = new LocationRecord(provider, location, elapsedTimeMs);
                        if (LocationScanner.this.locations.containsKey(provider)) {
                            if (LocationScanner.this.isNetworkOrFused(provider)) {
                                if (LocationScanner.this.isAccurate(record)) {
                                    LocationScanner.this.locations.get(provider).add(record);
                                } else {
                                    LocationScanner.this.locations.get(provider).addInaccurate(record);
                                }
                            } else {
                                LocationScanner.this.locations.get(provider).add(record);
                            }
                        } else {
                            LocationScanner.this.locations.put(provider, record);
                        }
                    } else {
                        // External records also carry the locator's request body, last response
                        // and error code; the error code is what the timeout tasks read.
                        LocationRecord record = new LocationRecord(provider, location, elapsedTimeMs, LocationScanner.this.externalScanner.getRequestBody(), LocationScanner.this.externalScanner.getLastResponse(), LocationScanner.this.externalScanner.getErrorCode());
                        if (LocationScanner.this.locations.containsKey(provider)) {
                            LocationScanner.this.locations.get(provider).add(record);
                        } else {
                            LocationScanner.this.locations.put(provider, record);
                        }
                    }

                    boolean timeout;

                    // Example: with the default 30000 ms fix timeout, a location arriving at 31000
                    // ms while the satellite provider reports no fix removes GPS from the active
                    // providers, so a GPS location no longer counts for hasSeenActiveProvider.
                    if (elapsedTimeMs >= LocationScanner.this.satelliteProvider.getFixTimeout()) {
                        timeout = true;
                    } else {
                        timeout = false;
                    }

                    if (timeout && !LocationScanner.this.satelliteProvider.hasFix() && LocationScanner.this.activeProviders.contains("gps")) {
                        LocationScanner.this.activeProviders.remove("gps");
                        VelveTecLog.debug("Timeout, Remove GPS provider..." + LocationScanner.this.satelliteProvider.getFixTimeout() + " " + (System.currentTimeMillis() - LocationScanner.this.scanStartTime));
                    }

                    if (!LocationScanner.this.seenProviders.contains(provider)) {
                        LocationScanner.this.seenProviders.add(provider);
                    }

                    // Nothing finishes until some active provider has reported; then the best
                    // fused and network records are chosen before the finish checks use them.
                    if (LocationScanner.this.hasSeenActiveProvider()) {
                        if (LocationScanner.this.locations.containsKey("fused")) {
                            LocationScanner.this.locations.get("fused").selectBest();
                        }

                        if (LocationScanner.this.locations.containsKey("network")) {
                            LocationScanner.this.locations.get("network").selectBest();
                        }

                        // Finishes once the scan is older than rescanIntervalMs, any GPS location
                        // is stored, or fused or network is accurate enough.
                        if (elapsedTimeMs > LocationScanner.this.rescanIntervalMs || LocationScanner.this.hasGpsFix() || LocationScanner.this.hasAccurateFix()) {
                            this.finished = true;
                            LocationScanner.this.sendResult(101);
                            LocationScanner.this.remainingAttempts = -1;
                        }
                    }
                }
            } finally {
                LocationScanner.this.lock.unlock();
            }

        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onProviderDisabled(String provider) {
        }
    }

    /**
     * Connection failures need no handling here, because requestFusedUpdates checks isConnected
     * and uses the network provider when it is false.
     */
    private class ApiConnectionFailedListener implements GoogleApiClient.OnConnectionFailedListener {
        private ApiConnectionFailedListener() {
        }

        public void onConnectionFailed(ConnectionResult connectionResult) {
        }
    }

    private class ApiConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks {
        private ApiConnectionCallbacks() {
        }

        public void onConnected(Bundle bundle) {
        }

        public void onConnectionSuspended(int i) {
        }
    }
}
