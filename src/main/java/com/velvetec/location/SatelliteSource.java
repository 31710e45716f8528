/*
 * Satellite view that LocationScanner reads to decide how long to wait for GPS.
 */
package com.velvetec.location;

import java.util.Map;

public interface SatelliteSource {
    Map<Integer, SatelliteInfo> getSatellites();

    boolean hasFix();

    long getFixTimeout();
}
