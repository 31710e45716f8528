/*
 * Holds the satellite state shared by both status providers and the fix rules common to them.
 * Subclasses supply onSatelliteStatus, which fills satelliteMap and may shorten fixTimeout. Start,
 * stop and first-fix events reset the timeout to 30000 ms, and createProvider picks the GNSS
 * callback variant on Nougat and later.
 */
package com.velvetec.location;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.support.annotation.Nullable;

import com.velvetec.util.SdkCheck;

import java.util.LinkedHashMap;
import java.util.Map;

abstract class SatelliteTracker implements SatelliteSource {

    GpsStatus gpsStatus = null;
    /**
     * Set only by onFirstFix; while it is true, status updates leave the map and the timeout
     * alone.
     */
    boolean firstFixReceived = false;
    boolean running = false;
    boolean fixAvailable = false;
    long fixTimeout = 30000;
    Map<Integer, SatelliteInfo> satelliteMap = new LinkedHashMap<Integer, SatelliteInfo>();

    @Override
    public synchronized boolean hasFix() {
        return fixAvailable;
    }

    @Override
    public synchronized long getFixTimeout() {
        return fixTimeout;
    }

    @Override
    public synchronized Map<Integer, SatelliteInfo> getSatellites() {
        return satelliteMap;
    }

    void onStarted(LocationManager manager, int event) {
        running = true;
        fixAvailable = false;
        fixTimeout = 30000;
    }

    void onStopped(LocationManager manager, int event) {
        running = false;
        fixAvailable = false;
        fixTimeout = 30000;
    }

    void onFirstFix(LocationManager manager, int event, int ttffMillis) {
        fixTimeout = 30000;
        firstFixReceived = true;
        fixAvailable = true;
    }

    abstract void onSatelliteStatus(LocationManager manager, @Nullable GnssStatus status, int event);

    static SatelliteSource createProvider() {
        return SdkCheck.isNougatOrLater() ? new GnssStatusProvider() : new GpsStatusProvider();
    }
}
