/*
 * Checks the exception and init-failure metric stores: how a repeated exception merges into one
 * record with a count, how many records each store keeps, and that records arriving while the list
 * is being written all reach the cache file. thrownAt builds exceptions with one hand-made stack
 * frame, so two of them differ only by line or message.
 */
package com.ixmelor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import java.io.File;
import java.util.concurrent.locks.LockSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MetricsStoreTest {

    /**
     * The exception's only stack frame is set by hand so the line number, which the store uses to
     * tell exceptions apart, is under the test's control.
     */
    private static ExceptionMetricsStore.ExceptionMetric thrownAt(int line, String message) {
        Exception e = new IllegalStateException(message);
        e.setStackTrace(new StackTraceElement[]{
                new StackTraceElement(MetricsStoreTest.class.getName(), "play", "MetricsStoreTest.java", line)});
        return new ExceptionMetricsStore.ExceptionMetric(MetricsStoreTest.class, e);
    }

    @Test
    public void anExceptionSeenAgainIsCountedOnTheFirstRecord() throws Exception {
        ExceptionMetricsStore store = new ExceptionMetricsStore(RuntimeEnvironment.getApplication(), "demo-key");
        store.recordMetric(thrownAt(10, "first"));
        store.recordMetric(thrownAt(10, "second"));
        store.recordMetric(thrownAt(11, "other line"));

        assertEquals(2, store.metrics.size());
        assertEquals(2, store.metrics.get(0).toJson().getInt("count"));
        assertEquals("first", store.metrics.get(0).toJson().getString("e_msg"));
        assertEquals(10, store.metrics.get(0).toJson().getInt("line"));
        assertEquals(1, store.metrics.get(1).toJson().getInt("count"));
    }

    @Test
    public void storesKeepAtMostTheirMaximum() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        ExceptionMetricsStore exceptions = new ExceptionMetricsStore(application, "demo-key");
        for (int line = 1; line <= 60; line++) {
            exceptions.recordMetric(thrownAt(line, null));
        }
        exceptions.recordMetric(thrownAt(1, null));
        assertEquals(50, exceptions.metrics.size());
        assertEquals(1, exceptions.metrics.get(0).toJson().getInt("count"));

        InitMetricsStore initFailures = new InitMetricsStore(application, "demo-key");
        // Seven init failures leave 5 records, the limit for that store.
        for (int i = 0; i < 7; i++) {
            initFailures.recordMetric(new InitMetricsStore.InitMetric(null, InitMetricsStore.InitError.UNKNOWN.code));
        }
        assertEquals(5, initFailures.metrics.size());
    }

    @Test
    public void metricsRecordedWhileTheListIsWrittenAreAllWritten() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        ExceptionMetricsStore store = new ExceptionMetricsStore(application, "demo-key");
        store.loadStoredMetrics();
        // Fifty records spaced 200_000 ns, that is 0.2 ms, apart arrive while earlier writes of
        // the list may still be running; the test then waits until the file holds all 50 and
        // checks that the store has not disabled itself.
        for (int line = 1; line <= 50; line++) {
            store.recordMetric(thrownAt(line, "message " + line));
            // errors come a little apart, as they do while a game runs
            LockSupport.parkNanos(200_000);
        }

        // The store writes this file under the app cache directory; awaitStored polls it for about
        // 10 s.
        NextStartTest.awaitStored(new File(application.getCacheDir(), "com.ixmelor.NMExceptionsFile.ser"), 50);
        assertFalse(store.disabled);
    }
}
