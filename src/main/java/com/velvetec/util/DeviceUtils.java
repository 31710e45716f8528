/*
 * Answers two device questions: whether the OS version has runtime permissions (API 23 and up) and
 * whether location is switched on.
 */
package com.velvetec.util;

import android.content.Context;
import android.location.LocationManager;
import android.os.Build;

// Device state checks used by the beacon scanner.
public class DeviceUtils {

    public static boolean isRuntimePermissionSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // A missing location service gives false; either the GPS or the network provider being
        // enabled is enough for true.
        return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }
}
