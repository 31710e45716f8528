/*
 * Does the same satellite tracking as GnssStatusProvider, but for the older GpsStatus.Listener
 * API. onGpsStatusChanged receives only an event code, so every piece of data is pulled from
 * LocationManager.getGpsStatus. The listener must be added with addGpsStatusListener, which
 * LocationScanner does below Nougat. Events other than the four handled cases are ignored.
 */
package com.velvetec.location;

import android.content.Context;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.LocationManager;

import com.velvetec.util.ContextHolder;

import java.util.Map;

public class GpsStatusProvider implements GpsStatus.Listener, SatelliteSource {

    private SatelliteTracker tracker = new SatelliteTracker() {

        @Override
        void onFirstFix(LocationManager manager, int event, int ttffMillis) {
            // The legacy event carries no time, so the time to first fix is read from the status;
            // the base handler does not use it.
            gpsStatus = manager.getGpsStatus(gpsStatus);
            super.onFirstFix(manager, event, gpsStatus.getTimeToFirstFix());
        }

        @Override
        void onSatelliteStatus(LocationManager manager, GnssStatus status, int event) {

            int count = 0;

            if (!firstFixReceived) {

                fixAvailable = false;
                fixTimeout = 10000;

                // Passing the previous GpsStatus lets the manager refill that object instead of
                // allocating a new one.
                gpsStatus = manager.getGpsStatus(gpsStatus);

                int ttff = gpsStatus.getTimeToFirstFix();
                for (GpsSatellite sat : gpsStatus.getSatellites()) {
                    ++count;
                    if (sat != null)
                        satelliteMap.put(
                                sat.getPrn(),
                                new SatelliteInfo(sat));
                }

                if (3 >= count && 0 < ttff && 60000 > ttff) {
                    fixTimeout = ttff + 10000;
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
    public void onGpsStatusChanged(int event) {
        LocationManager manager = (LocationManager) ContextHolder.getSystemServiceByName(Context.LOCATION_SERVICE);
        switch (event) {
            case GpsStatus.GPS_EVENT_STARTED:
                tracker.onStarted(manager, event);
                break;
            case GpsStatus.GPS_EVENT_STOPPED:
                tracker.onStopped(manager, event);
                break;
            case GpsStatus.GPS_EVENT_FIRST_FIX:
                // -1 is a placeholder; the overridden onFirstFix fetches the real value.
                tracker.onFirstFix(manager, event, -1);
                break;
            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                // No GnssStatus exists on this path, so the tracker reads getGpsStatus itself.
                tracker.onSatelliteStatus(manager, null, event);
                break;
        }
    }
}
