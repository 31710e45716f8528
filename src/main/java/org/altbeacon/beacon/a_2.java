package org.altbeacon.beacon;

// Distance model settings.
public class a_2 {

	// URL of the distance model updates; this build has none.
	public static String a() {
		return null;
	}
}
