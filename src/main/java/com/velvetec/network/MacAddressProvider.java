/*
 * Returns the device's Wi-Fi MAC address as text, or an empty string when it cannot be read. On
 * Marshmallow or higher, as reported by SdkCheck, it formats the hardware address of the wlan0
 * interface; on older versions it asks WifiManager for the current connection info. Exceptions are
 * printed and also lead to the empty string.
 */
package com.velvetec.network;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.velvetec.util.ContextHolder;
import com.velvetec.util.SdkCheck;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

public class MacAddressProvider {
    /**
     * Get a MacAddress
     *
     * @return MAC string
     */
    public static String getMacAddress() {
        if (SdkCheck.isMarshmallowOrHigher()) {
            try {
                List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
                for (NetworkInterface nif : all) {
                    // Only the interface named wlan0 (matched ignoring case) is used; if none
                    // exists, the loop ends and the empty string is returned.
                    if (!nif.getName().equalsIgnoreCase("wlan0")) continue;

                    byte[] macBytes = nif.getHardwareAddress();
                    if (macBytes == null) {
                        return "";
                    }

                    StringBuilder mac = new StringBuilder();
                    for (int i = 0; i < macBytes.length; i++) {
                        // Each byte becomes two uppercase hex digits and a colon; a byte of -1
                        // prints as FF, and six bytes give 17 characters once the trailing colon
                        // is removed.
                        mac.append(String.format("%02X:", macBytes[i]));
                    }

                    if (mac.length() > 0) {
                        // The guard handles a zero-length address, which yields an empty string.
                        mac.deleteCharAt(mac.length() - 1);
                    }
                    return mac.toString();
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return "";

        } else {
            try {
                WifiInfo wifiInfo = getWifiInfo();
                // Both a null WifiInfo and a null address give the empty string.
                return wifiInfo != null ? ((wifiInfo.getMacAddress() == null) ? "" : wifiInfo.getMacAddress()) : "";
            } catch (Exception e) {
                // silent catch exception
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Get a WifiInfo
     *
     * @return wifiInfo
     */
    private static WifiInfo getWifiInfo() {
        WifiManager wm = (WifiManager) ContextHolder.getSystemServiceByName(Context.WIFI_SERVICE);
        return wm != null ? wm.getConnectionInfo() : null;
    }
}
