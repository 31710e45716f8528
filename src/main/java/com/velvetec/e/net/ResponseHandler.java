package com.velvetec.e.net;

import com.velvetec.client.Error;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a response stream; the error is NONE unless the request failed.
 */
public interface ResponseHandler {
    Object handle(InputStream in, Error error, String errorBody) throws IOException;
}
