package com.velvetec.util;

/**
 * The tree holds no encoded labels and no encoding for them, so nothing is decoded here.
 */
public class StringDecoder {

    public static String decode(byte[] data) {
        return "";
    }
}
