package com.ixmelor.sdk;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Counts the response body into its RequestMetric, marks the response start on the first read and
 * finishes the metric on close.
 */
public class MetricsInputStream extends FilterInputStream {
    private final RequestMetric metric;

    public MetricsInputStream(InputStream in, RequestMetric metric) {
        super(in);
        this.metric = metric;
    }

    @Override
    public int read() throws IOException {
        metric.markResponseStart();
        int b = super.read();
        if (b != -1) {
            metric.addResponseBodySize(1);
        }
        return b;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        metric.markResponseStart();
        int n = super.read(buffer, offset, length);
        if (n > 0) {
            metric.addResponseBodySize(n);
        }
        return n;
    }

    @Override
    public void close() throws IOException {
        try {
            super.close();
        } finally {
            metric.finish();
        }
    }
}
