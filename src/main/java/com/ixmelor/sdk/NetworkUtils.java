/*
 * Shared network-type enum and a helper that reads a stream fully into a string.
 */
package com.ixmelor.sdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class NetworkUtils {

    public enum NetworkType {
        NONE, WIFI, MOBILE
    }

    /**
     * Reads the stream to its end as UTF-8 text.
     */
    public static String readStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // read returns -1 only at end of stream, so the loop copies every chunk until then.
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        // This method closes the stream only after a complete read; if read throws, the stream is
        // not closed here.
        in.close();
        return out.toString("UTF-8");
    }
}
