/*
 * A client exception kind that callers catch apart from other failures.
 */
package com.velvetec.client;

public class PermissionNotGrantedException extends VelveTecClientException {

    public PermissionNotGrantedException(Error code, String message) {
        super(code, message);
    }
}
