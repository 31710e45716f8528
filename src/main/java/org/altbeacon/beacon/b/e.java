package org.altbeacon.beacon.b;

import android.content.Context;

// Model specific calculator: no model list is fetched, every device uses the default curve.
public class e extends b {

	public e(Context context, String modelUpdateUrl) {
		super(0.42093, 6.9476, 0.54992);
	}
}
