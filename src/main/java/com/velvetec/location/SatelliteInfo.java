package com.velvetec.location;

import android.location.GpsSatellite;

/**
 * Description of satellites.
 *
 */
public final class SatelliteInfo
{
    /**
     * Values are copied from the GpsSatellite once, at construction. Later changes to that object
     * are not reflected here.
     */
    private int prn;
    private float snr;
    private float elevation;
    private float azimuth;
    private boolean ephemeris;
    private boolean almanac;
    private boolean usedInFix;

    /**
     * sat must not be null. Each of its values is read exactly once here.
     */
    public SatelliteInfo(GpsSatellite sat)
    {
        this.prn = sat.getPrn();
        this.snr = sat.getSnr();
        this.azimuth = sat.getAzimuth();
        this.elevation = sat.getElevation();

        // These three flags reflect the satellite's state at the moment this object was built.
        this.usedInFix = sat.usedInFix();
        this.almanac = sat.hasAlmanac();
        this.ephemeris = sat.hasEphemeris();
    }

    /**
     * @return the PRN number of the satellite
     */
    public int getPrn()
    {
        return prn;
    }

    /**
     * @return the signal to noise ratio of the satellite
     */
    public float getSnr()
    {
        return snr;
    }

    /**
     * @return the elevation of the satellite in degrees
     */
    public float getElevation()
    {
        return elevation;
    }

    /**
     * @return the azimuth of the satellite in degrees
     */
    public float getAzimuth()
    {
        return azimuth;
    }

    /**
     * Ephemeris - exact parameters what describes the orbit of the satellite
     *
     * @return true if the satellite has valid ephemeris data
     */
    public boolean isEphemerisAvailable()
    {
        return ephemeris;
    }

    /**
     * Almanac - approximate parameters what describes the orbit of the satellite
     *
     * @return true if the satellite has valid almanac data
     */
    public boolean isAlmanacAvailable()
    {
        return almanac;
    }

    /**
     * @return true if the satellite was used by the GPS engine for calculating the most recent GPS fix
     */
    public boolean isUsedInFix()
    {
        return usedInFix;
    }

}
