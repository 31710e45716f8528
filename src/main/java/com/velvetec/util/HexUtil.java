package com.velvetec.util;

// Upper case hex of a byte array, optionally with ':' between the bytes.
public class HexUtil {

    public static String toHex(byte[] data, boolean separated) {
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(data.length * 3);
        for (byte b : data) {
            if (separated && sb.length() > 0) {
                sb.append(':');
            }
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }
}
