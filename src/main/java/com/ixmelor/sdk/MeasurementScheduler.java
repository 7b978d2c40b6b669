/*
 * Runs PingWorker on one background thread at a fixed rate. The first run comes 5 seconds after
 * start(), then runs repeat every popMeasurementFrequency milliseconds. The started flag stops
 * start from scheduling twice. stop cancels the task but keeps the executor, so start can schedule
 * again. disable blocks every later start but leaves a task that is already running untouched.
 */
package com.ixmelor.sdk;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Schedules and manages the execution of mobile performance measurements
 * for Network POPs
 *
 * @see PingWorker
 */
public class MeasurementScheduler {
    private static final String logTag = "q";
    private ScheduledFuture<?> pingTask;

    private boolean started = false;
    private boolean stopped = false;

    private final int intervalMs;
    final int maxTargets;
    final String userAgent;

    private ScheduledExecutorService executor;

    public MeasurementScheduler(IxmelorConfig config) {
        // Example: a frequency of 0 or less gives 3600000 ms, one run per hour.
        this.intervalMs = config.popMeasurementFrequency > 0 ? config.popMeasurementFrequency : 3600000;
        this.maxTargets = config.popMeasurementMaxTargets;
        this.executor = Executors.newSingleThreadScheduledExecutor();

        String userAgent = System.getProperty("http.agent");
        // Appends the keepAlive and passthrough config values to the http.agent system property;
        // if that property is unset, the string starts with "null".
        this.userAgent = userAgent + " " + config.keepAlive + "/" + config.passthrough + "/3.5.3";
    }

    public final synchronized void start() {
        if (stopped) return;
        // A target limit of zero or less means nothing is ever scheduled.
        if (maxTargets <= 0) {
            return;
        }

        if (!started) {
            // Measure after a short initial delay and then at the configured interval
            pingTask = executor.scheduleAtFixedRate(new PingWorker(this, userAgent), 5000L, intervalMs, TimeUnit.MILLISECONDS);
            started = true;
        }
    }

    public final synchronized void stop() {
        if (started) {
            if (pingTask != null) {
                // cancel(true) also interrupts a run in progress.
                pingTask.cancel(true);
            }
            started = false;
        }
    }

    public final synchronized void disable() {
        this.stopped = true;
    }
}
