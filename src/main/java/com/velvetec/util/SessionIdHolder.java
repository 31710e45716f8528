package com.velvetec.util;

import java.util.UUID;

public class SessionIdHolder {
    private static final String SESSION_ID = UUID.randomUUID().toString();

    /**
     * The id of this run of the application, sent with the external location requests.
     */
    public static String getSessionId() {
        return SESSION_ID;
    }
}
