/*
 * All batch work runs on one scheduled thread, so batch is touched only there and needs no lock.
 * Rule checks, batching and the synchronous StatsDispatchTask upload share that thread, so a slow
 * upload delays later rule checks.
 */
package com.ixmelor.sdk;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's MetricListener: each finished request is tested against the config's rules and joins
 * the batch that goes to the stats endpoint when it is full, and every MetricFrequency ms while
 * it is not empty.
 */
final class RequestMetricsListener implements MetricListener {
    private final IxmelorConfig config;
    /**
     * This single thread is what confines batch; adding threads would need locking around it.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private JSONArray batch = new JSONArray();

    RequestMetricsListener(IxmelorConfig config) {
        this.config = config;
        // A metricFrequency of zero or less makes scheduleAtFixedRate throw
        // IllegalArgumentException, which fails setUp before enabled is set.
        executor.scheduleAtFixedRate(this::dispatch, config.metricFrequency, config.metricFrequency, TimeUnit.MILLISECONDS);
    }

    @Override
    public void onRequestMetric(RequestMetric metric, Object extra) {
        final JSONObject request;
        try {
            // The metric is serialized on the caller's thread; only the resulting JSON crosses to
            // the executor.
            request = metric.toJson();
        } catch (JSONException e) {
            ErrorReporter.getInstance().reportException(getClass(), e);
            return;
        }
        executor.execute(() -> {
            for (ProxyRule rule : config.rules) {
                try {
                    rule.apply(request);
                } catch (Exception e) {
                    // Each rule has its own catch, so one failing rule does not stop the other
                    // rules or the batching.
                    ErrorReporter.getInstance().reportException(getClass(), e);
                }
            }
            batch.put(request);
            // Example: with a batch size of 50, the 50th request dispatches at once instead of
            // waiting for the timer.
            if (batch.length() >= config.metricBatchSize) {
                dispatch();
            }
        });
    }

    private void dispatch() {
        if (batch.length() == 0) {
            return;
        }
        new StatsDispatchTask(batch, ErrorReporter.getInstance().clientKey, DeviceInfo.getAppVersion(),
                DeviceInfo.getDeviceId(), DeviceInfo.getModel(), DeviceInfo.getOsVersion(),
                DeviceInfo.getInstance().clientIp, config.passthrough, config.tlsWarmUpEnabled,
                config.tlsMaxSpareConnections).run();
        // A new array replaces the old one once run returns, so the array handed to the task is
        // not modified afterwards.
        batch = new JSONArray();
    }
}
