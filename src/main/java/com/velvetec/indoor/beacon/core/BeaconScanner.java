package com.velvetec.indoor.beacon.core;

/**
 * This interface provides basic control unit for the beacon scanner. Sub-classes may inherit from
 * this in case more control functions are needed.
 *
 */
public interface BeaconScanner extends ScanControl {

}
