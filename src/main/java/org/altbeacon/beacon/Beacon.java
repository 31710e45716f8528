package org.altbeacon.beacon;

import java.util.List;

import org.altbeacon.beacon.b.DistanceCalculator;

// A beacon advertisement matched by a b_2 layout.
public class Beacon {

	private static DistanceCalculator distanceCalculator;

	private final List<Identifier> identifiers;
	private final List<Long> dataFields;
	private final int typeCode;
	private final int serviceUuid;
	private final int manufacturer;
	private final int txPower;
	private final int rssi;
	private final String address;

	Beacon(List<Identifier> identifiers, List<Long> dataFields, int typeCode, int serviceUuid,
			int manufacturer, int txPower, int rssi, String address) {
		this.identifiers = identifiers;
		this.dataFields = dataFields;
		this.typeCode = typeCode;
		this.serviceUuid = serviceUuid;
		this.manufacturer = manufacturer;
		this.txPower = txPower;
		this.rssi = rssi;
		this.address = address;
	}

	public static void a(DistanceCalculator calculator) {
		distanceCalculator = calculator;
	}

	public int b() {
		return manufacturer;
	}

	// 16-bit service uuid of a service data beacon, -1 for manufacturer data.
	public int c() {
		return serviceUuid;
	}

	public Identifier d() {
		return id(0);
	}

	public Identifier e() {
		return id(1);
	}

	public Identifier f() {
		return id(2);
	}

	public List<Long> g() {
		return dataFields;
	}

	public int i() {
		return rssi;
	}

	public int j() {
		return txPower;
	}

	public int k() {
		return typeCode;
	}

	// Bluetooth address, null when the advertisement came without a device.
	public String l() {
		return address;
	}

	private Identifier id(int n) {
		return n < identifiers.size() ? identifiers.get(n) : null;
	}
}
