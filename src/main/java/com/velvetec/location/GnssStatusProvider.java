/*
 * Feeds satellite status from the GnssStatus callback API into a SatelliteTracker and exposes the
 * tracker's state through SatelliteSource. Each callback first runs the superclass version, then
 * forwards to the tracker with the matching GpsStatus event code. Start, stop and first fix pass a
 * null LocationManager because the tracker's handling of them does not read it. The instance
 * receives nothing until it is registered with LocationManager.registerGnssStatusCallback.
 */
package com.velvetec.location;

import android.annotation.TargetApi;
import android.content.Context;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Build;
import android.support.annotation.Nullable;

import com.velvetec.util.ContextHolder;

import java.util.Map;

@TargetApi(Build.VERSION_CODES.N)
public class GnssStatusProvider extends GnssStatus.Callback implements SatelliteSource {
    private SatelliteTracker tracker = new SatelliteTracker() {
        @Override
        void onSatelliteStatus(LocationManager manager, @Nullable GnssStatus status, int event) {
            int satellites = 0;
            // Once a first fix has been received, the satellite map and timeout stop changing;
            // nothing in SatelliteTracker clears firstFixReceived.
            if (!firstFixReceived) {
                fixAvailable = false;
                // Each status update starts again from a 10000 ms timeout with no fix, and the
                // check below may then raise it.
                fixTimeout = 10000;
                // From Android R the status comes with the callback; getGpsStatus is refused to apps
                // that target S or later.
                gpsStatus = status != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                        ? GpsStatus.create(status, 0) : manager.getGpsStatus(gpsStatus);
                int timeToFirstFix = gpsStatus.getTimeToFirstFix();
                for (GpsSatellite sat : gpsStatus.getSatellites()) {
                    ++satellites;
                    if (sat != null)
                        satelliteMap.put(
                                sat.getPrn(),
                                new SatelliteInfo(sat));
                }

                // Example: two satellites and a time to first fix of 4000 ms give fixTimeout 14000
                // and fixAvailable true; a time of 0, or of 60000 or more, keeps the 10000 ms
                // value.
                if (3 >= satellites && 0 < timeToFirstFix && 60000 > timeToFirstFix) {
                    fixTimeout = timeToFirstFix + 10000;
                    fixAvailable = true;
                }
            }
        }
    };

    @Override
    public Map<Integer, SatelliteInfo> getSatellites() {
        return tracker.getSatellites();
    }

    @Override
    public synchronized boolean hasFix() {
        return tracker.hasFix();
    }

    @Override
    public synchronized long getFixTimeout() {
        return tracker.getFixTimeout();
    }


    @Override
    public void onStarted() {
        super.onStarted();
        tracker.onStarted(null, GpsStatus.GPS_EVENT_STARTED);
    }

    @Override
    public void onStopped() {
        super.onStopped();
        tracker.onStopped(null, GpsStatus.GPS_EVENT_STOPPED);
    }

    @Override
    public void onFirstFix(int ttffMillis) {
        super.onFirstFix(ttffMillis);
        tracker.onFirstFix(null, GpsStatus.GPS_EVENT_FIRST_FIX, ttffMillis);
    }

    @Override
    public void onSatelliteStatusChanged(GnssStatus status) {
        super.onSatelliteStatusChanged(status);
        tracker.onSatelliteStatus((LocationManager) ContextHolder.getSystemServiceByName(Context.LOCATION_SERVICE), status, GpsStatus.GPS_EVENT_SATELLITE_STATUS);
    }
}
