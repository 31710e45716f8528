package com.velvetec.util;

// Formats digests as hex; see HexUtil.toHex.
public class ByteFormatter {

    public static String format(byte[] data, boolean separated) {
        return HexUtil.toHex(data, separated);
    }
}
