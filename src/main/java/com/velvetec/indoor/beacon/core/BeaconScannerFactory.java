package com.velvetec.indoor.beacon.core;

import android.content.Context;
import android.os.Build;

/**
 * Creates the beacon scanner that fits the device's API level.
 */
public final class BeaconScannerFactory {

    private BeaconScannerFactory() {
    }

    public static BeaconScanner create(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new LollipopBeaconScanner(context);
        }
        return new LegacyBeaconScanner(context);
    }
}
