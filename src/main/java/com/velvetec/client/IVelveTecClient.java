/*
 * Declares the kinds of location service the client reports as disabled.
 */
package com.velvetec.client;

public interface IVelveTecClient {

    enum LocationServiceType {
        GPS,
        WIRELESS_NETWORK
    }
}
