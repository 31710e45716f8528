/*
 * Reads an input stream to its end as UTF-8 text and leaves the stream open for the caller to
 * close.
 */
package com.velvetec.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamUtils {

    /**
     * Reads the whole stream as UTF-8 text.
     */
    public static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        // Bytes are gathered in 4096-byte chunks and decoded only once at the end, so a multibyte
        // character split across two reads still decodes correctly.
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toString("UTF-8");
    }
}
