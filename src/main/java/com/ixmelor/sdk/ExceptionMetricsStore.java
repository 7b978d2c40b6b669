/*
 * Collects exception reports into a persisted, uploadable store and collapses repeats. Each
 * ExceptionMetric is keyed by a hash of four parts: the reporting class, the method and line of
 * the first stack frame from that class, and the exception's simple class name. A repeat of a
 * known key only raises the stored metric's count. toJson sends that hash as the id, along with
 * the count and the details.
 */
package com.ixmelor.sdk;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A metrics store for errors that happened during client execution
 */
public class ExceptionMetricsStore extends MetricsStore {

    public static final String logTag = "r";

    /**
     * Maps each hash() value to the first metric recorded with it, so that later duplicates can
     * find that instance and raise its count.
     */
    public final Map<Integer, ExceptionMetric> exceptionsByHash = new HashMap<>();

    public ExceptionMetricsStore(Context context, String clientKey) {
        // Passes a limit of 50 (inside the 1..100 range the base keeps), the cache file name, the
        // JSON key used for multi-metric uploads and the EXCEPTION upload type.
        super(context, clientKey, "com.ixmelor.NMExceptionsFile.ser", "exceptions", 50,
                MetricsUploader.MetricType.EXCEPTION);
    }

    /**
     * We collate exceptions, if an exception is already recorded we increment its
     * count rather than adding it to the store.
     */
    @Override
    public final void addMetric(Metric metric) {
        // Metrics of any other class are dropped, and so is null, because instanceof is false for
        // it; unlike the base method, this override checks no size.
        if (metric instanceof ExceptionMetric) {
            ExceptionMetric em = (ExceptionMetric) metric;
            // Example: two NullPointerExceptions thrown at the same line of the same method and
            // class, with different messages, give one hash, so the second only raises the first's
            // count to 2.
            int hash = em.hash();
            if (!exceptionsByHash.containsKey(hash)) {
                exceptionsByHash.put(hash, em);
                metrics.add(metric);
            } else {
                ExceptionMetric storedMetric = exceptionsByHash.get(hash);
                storedMetric.count++;
            }
        }
    }

    /**
     * Represents an exception metric
     */
    public static final class ExceptionMetric extends Metric {
        String className;
        /**
         * method and line keep these defaults when no stack frame belongs to className.
         */
        String method = "?";
        int line = -1;
        String message;
        String errorClass;
        int count = 1;

        /**
         * Scans the stack trace from the top and keeps only the first frame whose class name
         * equals getName() exactly, so frames from nested classes, named Outer$Inner, do not
         * match.
         */
        public ExceptionMetric(Class clazz, Exception e) {
            this.className = clazz.getName();
            errorClass = e.getClass().getSimpleName();
            message = e.getMessage();

            for (StackTraceElement el : e.getStackTrace()) {
                if (el.getClassName().equals(className)) {
                    method = el.getMethodName();
                    line = el.getLineNumber();
                    return;
                }
            }
        }

        final int hash() {
            return (className + method + line + errorClass).hashCode();
        }

        @Override
        final JSONObject toJson() {
            // Returns null if a put throws; MetricsStore leaves null JSON out of multi-metric
            // uploads.
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("id", hash());
                jsonObject.put("count", count);
                jsonObject.put("class", className);
                jsonObject.put("method", method);
                jsonObject.put("line", line);
                jsonObject.put("e_class", errorClass);
                jsonObject.put("e_msg", message);

                return jsonObject;
            } catch (Exception ignored) {
                return null;
            }
        }
    }
}
