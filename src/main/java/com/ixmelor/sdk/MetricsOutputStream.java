/*
 * Wraps a request body stream, passing every byte on and adding the count to the RequestMetric.
 */
package com.ixmelor.sdk;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Counts the request body into its RequestMetric.
 */
public class MetricsOutputStream extends FilterOutputStream {
    private final RequestMetric metric;

    public MetricsOutputStream(OutputStream out, RequestMetric metric) {
        super(out);
        this.metric = metric;
    }

    @Override
    public void write(int b) throws IOException {
        // The byte is written first and counted afterwards, so a write that throws is never
        // counted.
        out.write(b);
        metric.addRequestBodySize(1);
    }

    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException {
        // Overriding the bulk write forwards it as one call and adds length once;
        // FilterOutputStream's default would split it into single-byte write(int) calls.
        out.write(buffer, offset, length);
        metric.addRequestBodySize(length);
    }
}
