/*
 * Callback pair receiving grouped scan results, or a numeric error code with a message.
 */
package com.velvetec.indoor.beacon.core;

import java.util.List;
import java.util.Map;

public interface ScanListener {

    void onScanResult(Map<String, List<SuperBeacon>> scanResult);

    void onScanError(int errorCode, String errorMessage);
}
