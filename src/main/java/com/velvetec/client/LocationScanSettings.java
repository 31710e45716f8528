package com.velvetec.client;

import java.util.Map;

/**
 * The scan settings that LocationScanner applies, read from the SDK settings; a missing or
 * malformed setting keeps the scanner's default.
 */
public class LocationScanSettings {
    private final Map<String, String> settings;

    public LocationScanSettings(Map<String, String> settings) {
        this.settings = settings;
    }

    static int getInt(Map<String, String> settings, String id, int defaultValue) {
        try {
            return Integer.parseInt(settings.get(id).trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * The address of the external cell lookup.
     */
    public String getCellLookupUrl() {
        String url = settings.get("G_method_url");
        return url == null ? "" : url;
    }

    public int getRescanAttempts() {
        return getInt(settings, "android_rescanning_attempts_count", 5);
    }

    public int getRescanInterval() {
        return getInt(settings, "android_scanning_interval", 30000);
    }

    public boolean isAutoEnableWifi() {
        return getInt(settings, "android_auto_wifi_on", 1) != 0;
    }

    public int getDisabledAlertMode() {
        return getInt(settings, "android_disabled_alert_mode", 1);
    }

    public int getAccuracyThreshold() {
        return getInt(settings, "android_max_wifi_accuracy", 280);
    }
}
