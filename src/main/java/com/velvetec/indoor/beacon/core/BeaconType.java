/*
 * Describes each supported beacon format by a numeric code, the value its advertisement is matched
 * on, an optional 16-bit service UUID, a parser layout expression and the key its results are
 * reported under. fromCode maps a stored code back to a constant and falls back to UNKNOWN.
 */
package com.velvetec.indoor.beacon.core;

// Known beacon types. Parsers are tried in declaration order, so the generic KONTAKT layout
// (any company id) comes after the Apple (0x004c) and Samsung (0x0075) ones.
public enum BeaconType {

    UNKNOWN(0, -1, -1, null, "unknown"),
    ALTBEACON(1, 0xbeac, -1, "m:2-3=beac,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25", "altbeacon"),
    IBEACON(2, 0x4c000215, -1, "m:0-3=4c000215,i:4-19,i:20-21,i:22-23,p:24-24", "ibeacon"),
    SAMSUNG(4, 0x75000215, -1, "m:0-3=75000215,i:4-19,i:20-21,i:22-23,p:24-24", "samsung"),
    KONTAKT(3, 0x0215, -1, "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25", "kontakt"),
    EDDYSTONE_TLM(5, 0x20, 0xfeaa, "x,s:0-1=feaa,m:2-2=20,d:3-3,d:4-5,d:6-7,d:8-11,d:12-15", "eddystoneTlm"),
    EDDYSTONE_UID(6, 0x00, 0xfeaa, "s:0-1=feaa,m:2-2=00,p:3-3:-41,i:4-13,i:14-19", "eddystoneUid"),
    EDDYSTONE_URL(7, 0x10, 0xfeaa, "s:0-1=feaa,m:2-2=10,p:3-3:-41,i:4-21v", "eddystoneUrl");

    /**
     * Codes are not in declaration order (SAMSUNG is 4, KONTAKT 3), so lookups compare this value
     * and never use the ordinal.
     */
    private final int code;
    private final int beaconTypeCode;
    /**
     * Holds -1 for the manufacturer-data formats and 0xfeaa for the three Eddystone ones.
     */
    private final int serviceUuid;
    private final String layout;
    private final String resultKey;

    BeaconType(int code, int beaconTypeCode, int serviceUuid, String layout, String resultKey) {
        this.code = code;
        this.beaconTypeCode = beaconTypeCode;
        this.serviceUuid = serviceUuid;
        this.layout = layout;
        this.resultKey = resultKey;
    }

    /**
     * Scans every constant for a matching code: fromCode(3) returns KONTAKT, while an unlisted
     * code such as 9 returns UNKNOWN, whose layout is null.
     */
    public static BeaconType fromCode(int code) {
        for (BeaconType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return UNKNOWN;
    }

    public int getCode() {
        return code;
    }

    public int getBeaconTypeCode() {
        return beaconTypeCode;
    }

    public int getServiceUuid() {
        return serviceUuid;
    }

    public String getLayout() {
        return layout;
    }

    public String getResultKey() {
        return resultKey;
    }
}
