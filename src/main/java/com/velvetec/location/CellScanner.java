/*
 * Builds a HomeNetwork from the neighboring cells that TelephonyManager reports, for GSM phones
 * only. scanCellTowers checks the phone type, reads the neighbor list, splits the network operator
 * string into country and network codes, and adds one CellRecord per neighbor with its cell id,
 * area code and signal in dBm. isGsmPhone gives callers the same type check, which LocationScanner
 * runs before it scans.
 */
package com.velvetec.location;

import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;

import com.velvetec.client.PermissionNotGrantedException;
import com.velvetec.util.DeviceInfo;
import com.velvetec.util.ContextHolder;
import com.velvetec.util.VelveTecLog;

import java.util.Iterator;
import java.util.List;

/**
 * Reads neighboring GSM cells into a HomeNetwork. Other phone types give null.
 */
public class CellScanner {
    public CellScanner() {
    }

    public static boolean isGsmPhone() {
        TelephonyManager mgr = (TelephonyManager) ContextHolder.getSystemServiceByName("phone");
        return mgr.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM;
    }

    public static HomeNetwork scanCellTowers() throws PermissionNotGrantedException {
        HomeNetwork networkInfo = null;
        TelephonyManager mgr = (TelephonyManager) ContextHolder.getSystemServiceByName("phone");
        List<NeighboringCellInfo> cellTowers;
        switch (mgr.getPhoneType()) {
            case TelephonyManager.PHONE_TYPE_GSM:
                VelveTecLog.debug("The Phone Type is GSM.");

                try {
                    cellTowers = mgr.getNeighboringCellInfo();
                } catch (SecurityException e) {
                    // Needed for definite assignment: the compiler cannot know that the next call
                    // leaves the method, so cellTowers must get a value on this path too.
                    cellTowers = null;
                    DeviceInfo.throwPermissionNotGranted();
                }

                if (cellTowers == null) {
                    VelveTecLog.error("Couldn't get a list of Cell Towers. The list is NULL.");
                } else if (cellTowers.size() == 0) {
                    VelveTecLog.error("Couldn't get a list of Cell Towers. The list is empty.");
                } else {
                    String network = mgr.getNetworkOperatorName();
                    if (network == null) {
                        VelveTecLog.debug("The telephony manager couldn't get a Network Operator Name.");
                    } else {
                        // Integer.MAX_VALUE marks an unknown code; it stays when the operator
                        // string is null or shorter than three characters, or when a parse fails.
                        int mcc = Integer.MAX_VALUE;
                        int mnc = Integer.MAX_VALUE;
                        // The string is MCC then MNC: for 12345, mcc is 123 and mnc is 45. With
                        // exactly three characters substring(3) is empty, the parse throws and mnc
                        // stays unknown.
                        String opot = mgr.getNetworkOperator();
                        if (opot != null && opot.length() >= 3) {
                            try {
                                mcc = Integer.parseInt(opot.substring(0, 3));
                            } catch (Exception e) {
                                VelveTecLog.errorFormat("An exception while parsing Mobile Country Code from network operator (MCC+MNC). Details: {0}", e.getMessage());
                            }

                            try {
                                mnc = Integer.parseInt(opot.substring(3));
                            } catch (Exception e) {
                                VelveTecLog.errorFormat("An exception while parsing Mobile Network Code from network operator (MCC+MNC). Details: {0}", e.getMessage());
                            }
                        }

                        networkInfo = new HomeNetwork(mcc, mnc, "gsm", network);
                        cellTowers = mgr.getNeighboringCellInfo();
                        Iterator<NeighboringCellInfo> iter = cellTowers.iterator();

                        while (iter.hasNext()) {
                            NeighboringCellInfo gsmCellInfo = iter.next();
                            // getRssi is in GSM ASU, where 99 means unknown and leaves sdbm at
                            // Integer.MAX_VALUE; otherwise dBm = 2 * ASU - 113, so ASU 20 gives
                            // -73 dBm.
                            int sdbm = Integer.MAX_VALUE;
                            if (99 != gsmCellInfo.getRssi()) {
                                sdbm = gsmCellInfo.getRssi() * 2 - 113;
                            }

                            // Every neighbor record shares the operator's mcc and mnc.
                            networkInfo.addCell(new CellRecord(gsmCellInfo.getCid(), gsmCellInfo.getLac(), mcc, mnc, Integer.MAX_VALUE, sdbm, Integer.MAX_VALUE, 300000L));
                        }
                    }
                }
                break;
            // Only the log message differs between CDMA and the other unsupported phone types.
            case TelephonyManager.PHONE_TYPE_CDMA:
                VelveTecLog.error("The telephony manager has a CDMA Type, but this type is not supported by the system.");
                networkInfo = null;
                break;
            default:
                VelveTecLog.error("The telephony manager has no support of any Radio Type.");
                networkInfo = null;
        }

        return networkInfo;
    }
}
