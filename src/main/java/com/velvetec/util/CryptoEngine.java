package com.velvetec.util;

/**
 * Decrypts the body of an encrypted engine response.
 */
public interface CryptoEngine {
    byte[] decrypt(byte[] data) throws Exception;
}
