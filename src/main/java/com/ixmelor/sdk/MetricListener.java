package com.ixmelor.sdk;

/**
 * Receives each finished RequestMetric.
 */
public interface MetricListener {
    void onRequestMetric(RequestMetric metric, Object extra);
}
