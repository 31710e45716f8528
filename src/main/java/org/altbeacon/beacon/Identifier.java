package org.altbeacon.beacon;

import java.util.UUID;

// One beacon identifier: a uuid (16 bytes), a number (2 bytes) or hex (any other length).
public class Identifier {

	private final byte[] value;

	public Identifier(byte[] value) {
		this.value = value;
	}

	// "0x" followed by the bytes in lower case hex.
	public String b() {
		StringBuilder sb = new StringBuilder("0x");
		for (byte v : value) {
			sb.append(String.format("%02x", v & 0xff));
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		if (value.length == 16) {
			long hi = 0;
			long lo = 0;
			for (int i = 0; i < 8; i++) {
				hi = (hi << 8) | (value[i] & 0xff);
				lo = (lo << 8) | (value[i + 8] & 0xff);
			}
			return new UUID(hi, lo).toString();
		}
		if (value.length == 2) {
			return String.valueOf(((value[0] & 0xff) << 8) | (value[1] & 0xff));
		}
		return b();
	}
}
