/*
 * Receives each geolocation outcome: the engine's answer as JSON, or an error.
 */
package com.velvetec.client;

public interface VelveTecClientListener {

    void onGeolocationAvailable(String data);

    void onGeolocationFailed(Error error, String message);
}
