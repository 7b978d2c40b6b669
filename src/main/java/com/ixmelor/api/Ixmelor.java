/*
 * A static facade over the ErrorReporter singleton. initialize forwards to it, and the two query
 * methods read its enabled flag and the JVM's default ProxySelector. KPI reports pass through an
 * hourly sliding-window limit, and each accepted one is uploaded on its own thread. setLogLevel
 * writes Logger's shared level directly.
 */
package com.ixmelor.api;

import android.app.Application;

import com.ixmelor.sdk.ErrorReporter;
import com.ixmelor.sdk.InitMetricsStore;
import com.ixmelor.sdk.IxmelorProxySelector;
import com.ixmelor.sdk.Logger;
import com.ixmelor.sdk.MetricsUploader;

import java.net.ProxySelector;
import java.util.ArrayDeque;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's public entry points.
 */
public final class Ixmelor {
    private static final String TAG = "Ixmelor";
    private static final long HOUR_MS = 3600000L;
    /**
     * Holds the times in ms of accepted KPI reports from the last hour, oldest first; every access
     * synchronizes on the deque itself.
     */
    private static final ArrayDeque<Long> kpiReportTimes = new ArrayDeque<>();

    /**
     * Starts the SDK with the client key. A null application is reported and nothing starts. The
     * callback runs once initialization ends, whether it worked or not.
     */
    public static void initialize(Application application, String key, Runnable callback) {
        // Without an application ErrorReporter.initialize never runs. Its stores stay null, so
        // reportInitError only logs, unless an earlier initialize already created them.
        if (application == null) {
            ErrorReporter.getInstance().reportInitError("No application: Ixmelor will not be initialized.",
                    InitMetricsStore.InitError.SETUP_FAILURE);
            if (callback != null) {
                callback.run();
            }
            return;
        }
        ErrorReporter.getInstance().initialize(application, key, callback);
    }

    public static boolean isInitialized() {
        return ErrorReporter.getInstance().isEnabled();
    }

    /**
     * @return whether the installed proxy selector routes the app's traffic through the local proxy
     */
    public static boolean isAccelerated() {
        ProxySelector selector = ProxySelector.getDefault();
        // All four checks must pass: the default selector can be a different class, can have
        // routing switched off, or can have no proxy.
        return isInitialized() && selector instanceof IxmelorProxySelector
                && ((IxmelorProxySelector) selector).routingEnabled
                && ((IxmelorProxySelector) selector).hasProxy();
    }

    /**
     * Uploads a KPI value, at most KPIMetricsMaxPerHour in any hour.
     */
    public static void reportKPIMetrics(String key, String value) {
        ErrorReporter reporter = ErrorReporter.getInstance();
        if (!reporter.isEnabled()) {
            Logger.warn(TAG, "KPI metric dropped: Ixmelor is not initialized");
            return;
        }
        long now = System.currentTimeMillis();
        synchronized (kpiReportTimes) {
            // Drops entries at least an hour old. Example with a limit of 2: reports at 0 and 10
            // min are accepted and one at 30 min is dropped. One at 60 min is accepted because the
            // entry from 0 has aged out (60 − 0 ≥ 60 min).
            while (!kpiReportTimes.isEmpty() && now - kpiReportTimes.peekFirst() >= HOUR_MS) {
                kpiReportTimes.pollFirst();
            }
            // config is non-null here because setUp assigns it before setting enabled. A dropped
            // report is not recorded, so it takes no slot.
            if (kpiReportTimes.size() >= reporter.config.kpiMetricsMaxPerHour) {
                Logger.warn(TAG, "KPI metric dropped: KPIMetricsMaxPerHour reached");
                return;
            }
            // The slot is taken before the upload starts, so a report whose upload later fails
            // still counts toward the hourly limit.
            kpiReportTimes.addLast(now);
        }
        JSONObject kpi = new JSONObject();
        try {
            // A null value makes put remove the key instead of storing it; a null key makes put
            // throw JSONException.
            kpi.put("key", key).put("value", value);
        } catch (JSONException e) {
            reporter.reportException(Ixmelor.class, e);
            return;
        }
        new Thread(new MetricsUploader(MetricsUploader.MetricType.KPI, reporter.clientKey, kpi, null, null), "IxmelorKPI").start();
    }

    public static void setLogLevel(int level) {
        Logger.level = level;
    }
}
