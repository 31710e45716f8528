package com.velvetec.indoor.beacon.core;

/**
 * This interface provides basic control unit for the beacon scanner. Sub-classes may inherit from
 * this in case more control functions are needed.
 *
 */
public interface ScanControl {

    /**
     * Set the scan listener, the scan result will be notified through its
     * <code>onScanResult()</code>.
     *
     * @param listener the scan listener.
     */
    void setScanListener(ScanListener listener);

    /**
     * Start scanning beacons, the scan result will be notified through its
     * <code>onScanResult()</code>.
     *
     * @param scanPeriod
     *          How long the scan will last.
     * @see #stopScan()
     */
    void startScan(int scanPeriod);

    /**
     * Stop the on-going scanning.
     *
     * @see #startScan(int)
     */
    void stopScan();

}
