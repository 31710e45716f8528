package com.velvetec.location;

/**
 * Integer.MAX_VALUE in mcc, mnc or cid means absent, and the has* methods test for it.
 */
public class WifiAccessPoint {
    private String name = "";
    private int mcc;
    private long timestamp;
    private int mnc;
    private int cid;
    private int rssi;
    private String operator;

    public WifiAccessPoint(String name, int mcc, long timestamp, int mnc, int cid, int rssi, String operator) {
        this.name = name;
        this.mcc = mcc;
        this.timestamp = timestamp;
        this.mnc = mnc;
        this.cid = cid;
        this.rssi = rssi;
        this.operator = operator;
    }

    public int getRssi() {
        return this.rssi;
    }

    public String getOperator() {
        return this.operator;
    }

    public boolean hasName() {
        // A null or empty name counts as absent.
        return this.name != null && !"".equals(this.name);
    }

    public String getName() {
        return this.name;
    }

    public boolean hasMcc() {
        return Integer.MAX_VALUE != this.mcc;
    }

    public int getMcc() {
        return this.mcc;
    }

    public boolean hasTimestamp() {
        // A timestamp equal to Integer.MAX_VALUE reads as absent.
        return 2147483647L != this.timestamp;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public boolean hasMnc() {
        return Integer.MAX_VALUE != this.mnc;
    }

    public int getMnc() {
        return this.mnc;
    }

    public boolean hasCid() {
        return Integer.MAX_VALUE != this.cid;
    }

    public int getCid() {
        return this.cid;
    }
}
