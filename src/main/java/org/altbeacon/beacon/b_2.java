package org.altbeacon.beacon;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Beacon layout parser. Offsets count from the first byte after the AD type: bytes 0-1 are the
// company id (little endian) of manufacturer data (0xff) or the 16-bit uuid of service data (0x16).
public class b_2 {

	private static final Pattern TERM = Pattern.compile("([misdp]):(\\d+)-(\\d+)(v?)(?:=([0-9a-fA-F]+))?(?::(-?\\d+))?");

	private int[] matcher;
	private byte[] matcherValue;
	private int typeCode;
	private int[] service;
	private int serviceUuid = -1;
	private int[] power;
	private int powerCorrection;
	private final List<int[]> identifiers = new ArrayList<int[]>();
	private final List<int[]> dataFields = new ArrayList<int[]>();

	// Terms: m:S-E=hex type code, s:S-E=hex service uuid, i:S-E[v] identifier (v: may be cut short),
	// p:S-E[:corr] tx power plus correction, d:S-E data field, x extra frame (read like any other).
	public b_2 a(String layout) {
		for (String term : layout.split(",")) {
			term = term.trim();
			if (term.equals("x")) {
				continue;
			}
			Matcher m = TERM.matcher(term);
			if (!m.matches()) {
				throw new IllegalArgumentException("Bad beacon layout term: " + term);
			}
			int[] range = {Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)), m.group(4).isEmpty() ? 0 : 1};
			String value = m.group(5);
			switch (m.group(1).charAt(0)) {
				case 'm':
					matcher = range;
					long code = Long.parseLong(value, 16);
					typeCode = (int) code;
					matcherValue = new byte[range[1] - range[0] + 1];
					for (int i = matcherValue.length - 1; i >= 0; i--, code >>>= 8) {
						matcherValue[i] = (byte) code;
					}
					break;
				case 's':
					service = range;
					serviceUuid = (int) Long.parseLong(value, 16);
					break;
				case 'i':
					identifiers.add(range);
					break;
				case 'p':
					power = range;
					powerCorrection = m.group(6) == null ? 0 : Integer.parseInt(m.group(6));
					break;
				default:
					dataFields.add(range);
			}
		}
		if (matcher == null) {
			throw new IllegalArgumentException("Beacon layout has no matcher: " + layout);
		}
		return this;
	}

	// Returns the beacon of the first AD section of the scan record that fits this layout, or null.
	public Beacon a(byte[] scanRecord, int rssi, BluetoothDevice device) {
		int adType = service != null ? 0x16 : 0xff;
		for (int i = 0; i + 1 < scanRecord.length; ) {
			int length = scanRecord[i] & 0xff;
			if (length == 0) {
				break;
			}
			int end = Math.min(i + 1 + length, scanRecord.length);
			if ((scanRecord[i + 1] & 0xff) == adType) {
				byte[] payload = new byte[end - i - 2];
				System.arraycopy(scanRecord, i + 2, payload, 0, payload.length);
				Beacon beacon = match(payload, rssi, device);
				if (beacon != null) {
					return beacon;
				}
			}
			i = end;
		}
		return null;
	}

	private Beacon match(byte[] p, int rssi, BluetoothDevice device) {
		if (!fits(p, matcher)) {
			return null;
		}
		for (int i = 0; i < matcherValue.length; i++) {
			if (p[matcher[0] + i] != matcherValue[i]) {
				return null;
			}
		}
		if (service != null && (!fits(p, service) || littleEndian(p, service) != serviceUuid)) {
			return null;
		}
		if (power != null && !fits(p, power)) {
			return null;
		}
		List<Identifier> ids = new ArrayList<Identifier>();
		for (int[] r : identifiers) {
			int last = r[2] == 1 ? Math.min(r[1], p.length - 1) : r[1];
			if (r[0] > last || last >= p.length) {
				return null;
			}
			byte[] id = new byte[last - r[0] + 1];
			System.arraycopy(p, r[0], id, 0, id.length);
			ids.add(new Identifier(id));
		}
		List<Long> data = new ArrayList<Long>();
		for (int[] r : dataFields) {
			if (!fits(p, r)) {
				return null;
			}
			long v = 0;
			for (int i = r[0]; i <= r[1]; i++) {
				v = (v << 8) | (p[i] & 0xff);
			}
			data.add(v);
		}
		int txPower = 0;
		if (power != null) {
			txPower = p[power[0]];
			for (int i = power[0] + 1; i <= power[1]; i++) {
				txPower = (txPower << 8) | (p[i] & 0xff);
			}
			txPower += powerCorrection;
		}
		int manufacturer = service != null ? serviceUuid : littleEndian(p, new int[]{0, 1});
		return new Beacon(ids, data, typeCode, serviceUuid, manufacturer, txPower, rssi,
				device == null ? null : device.getAddress());
	}

	private static boolean fits(byte[] p, int[] r) {
		return r[1] < p.length;
	}

	private static int littleEndian(byte[] p, int[] r) {
		if (r[1] >= p.length) {
			return -1;
		}
		int v = 0;
		for (int i = r[1]; i >= r[0]; i--) {
			v = (v << 8) | (p[i] & 0xff);
		}
		return v;
	}
}
