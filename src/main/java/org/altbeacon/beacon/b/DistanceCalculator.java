package org.altbeacon.beacon.b;

// Turns a beacon's calibrated tx power and a measured rssi into metres.
public interface DistanceCalculator {

	double a(int txPower, double rssi);
}
