/*
 * Declares a class holding a static long field and an initially empty list of Objects.
 */
package org.altbeacon.beacon.d;

import java.util.ArrayList;

public class a {

	private static long a = 20000;
	private ArrayList<Object> b = new ArrayList<Object>();
}
