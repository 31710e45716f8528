package com.velvetec.client;

/**
 * The errors the SDK reports. The engine answers with the same codes in error_code.
 */
public enum Error {
    NONE(0),
    UNEXPECTED(1),
    SERVER_COMMUNICATION(2),
    NETWORK_CONNECTION(3),
    PERMISSIONS_NOT_GRANTED(4),
    LOCATION_SERVICES_DISABLED(5),
    LICENSE_EXPIRED(6);

    private final int code;

    Error(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
