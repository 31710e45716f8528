/*
 * A checked exception carrying an Error value with its message, so a catcher can forward both to
 * the listener.
 */
package com.velvetec.client;

public class VelveTecClientException extends Exception {
    private final Error code;

    public VelveTecClientException(Error code, String message) {
        super(message);
        this.code = code;
    }

    public Error getCode() {
        return code;
    }
}
