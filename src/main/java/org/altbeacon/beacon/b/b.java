package org.altbeacon.beacon.b;

// Curve-fitted distance: c1 * (rssi/txPower)^c2 + c3, or ratio^10 close to the beacon.
public class b implements DistanceCalculator {

	private final double c1;
	private final double c2;
	private final double c3;

	public b(double c1, double c2, double c3) {
		this.c1 = c1;
		this.c2 = c2;
		this.c3 = c3;
	}

	@Override
	public double a(int txPower, double rssi) {
		if (rssi == 0) {
			return -1.0;
		}
		double ratio = rssi / txPower;
		if (ratio < 1.0) {
			return Math.pow(ratio, 10);
		}
		return c1 * Math.pow(ratio, c2) + c3;
	}
}
