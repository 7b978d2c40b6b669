package com.ixmelor.sdk;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A simple metric store used for recording and storing metrics
 * It takes care of persisting and uploading collected metrics
 * to the backend
 *
 *
 * @see Metric
 * @see MetricsUploader
 */
public class MetricsStore {

    private static final String logTag = "v";

    public volatile boolean disabled = false;
    public final int maxSize;

    final ArrayList<Metric> metrics = new ArrayList<>();

    private ExecutorService executor;
    private final MetricsUploader.MetricType type;
    private final String clientKey;
    private final String fileName;
    private final String metricsName;
    private final Context context;

    /**
     * The constructor
     * @param context the application context
     * @param clientKey the Ixmelor client key
     * @param fileName The file name of the storage file
     * @param metricsName The name of the metrics key to which the metrics will be stored
     * @param maxSize The maximum amount of metrics to store
     * @param type The {@link MetricsUploader.MetricType} of the stored metrics
     */
    MetricsStore(Context context, String clientKey, String fileName, String metricsName, int maxSize,
                 MetricsUploader.MetricType type) {
        // Only a null context is rejected; fileName and metricsName are not checked.
        if (context == null) {
            throw new IllegalArgumentException("Invalid filename (" + fileName + ")  or key (" + metricsName + ")");
        }

        // Setup store size. sizes outside 1..100 fall back to 100
        if (maxSize <= 0 || maxSize > 100) {
            maxSize = 100;
        }

        this.clientKey = clientKey;

        this.context = context;
        this.fileName = fileName;
        this.metricsName = metricsName;
        this.maxSize = maxSize;
        this.type = type;
    }

    /**
     * Merge the passed metrics into the local store
     *
     * @param passedMetrics the metrics to be merged
     */
    private synchronized void mergeMetrics(ArrayList<Metric> passedMetrics) {
        // Goes through addMetric, so subclass collation and the maxSize cap apply. Merged metrics
        // beyond the cap are dropped.
        for (Metric m : passedMetrics) {
            addMetric(m);
        }
    }

    /**
     * Retrieves and clears the metric store
     * Used to pass the metrics store for sending without any metric collisions
     *
     * @return the drained metrics store
     */
    private synchronized ArrayList<Metric> drainMetrics() {
        // Copy and clear happen under the lock. Metrics recorded during an upload land in the
        // emptied list and are not sent twice.
        ArrayList<Metric> metricList = new ArrayList<>();
        metricList.addAll(metrics);
        metrics.clear();
        return metricList;
    }

    /**
     * Sends the collected metrics for this store to the backend
     */
    private void sendMetrics() {
        // Returns early when disabled or empty. Otherwise the executor is created here if
        // loadStoredMetrics has not done so.
        if (disabled || metrics.size() <= 0) {
            return;
        }

        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }

        JSONObject data = new JSONObject();
        final ArrayList<Metric> metricsArray = drainMetrics();

        try {
            if (metricsArray.size() == 0) {
                return;
            }
            // Prep result object
            if (metricsArray.size() == 1 && metricsArray.get(0) != null) {
                // A lone metric is sent as its own object; two or more go into an array under
                // metricsName. If the lone toJson returns null, the uploader gets null and sends
                // only device fields.
                data = metricsArray.get(0).toJson();
            } else {
                JSONArray results = new JSONArray();
                for (Metric metric : metricsArray) {
                    if (metric != null) {
                        JSONObject json = metric.toJson();
                        if (json != null) {
                            results.put(json);
                        }
                    }
                }
                data.put(metricsName, results);
            }
        } catch (Exception e) {
            // The store is disabled, yet the upload below still runs with whatever data holds.
            ErrorReporter.getInstance().reportException(getClass(), e);
            disable();
        }

        // On success, persisting writes the current list, which no longer holds the drained
        // metrics. On failure they are merged back, subject to maxSize, and written again.
        executor.submit(new MetricsUploader(type, clientKey, data, () -> {
            persistMetrics();
        }, () -> {
            mergeMetrics(metricsArray);
            persistMetrics();
        }));
    }

    /**
     * Disabling the metrics store will deactivate its metric collection features
     * It will not disable sending and persisting already collected data
     */
    public void disable() {
        // Once set, sendMetrics and persistMetrics both return early, and loadStoredMetrics does
        // nothing.
        disabled = true;
    }

    /**
     * Adds a metric to the store
     * @param metric The metric to be added
     */
    public void addMetric(Metric metric) {
        // Metrics beyond maxSize are silently dropped.
        if (metric != null && metrics.size() < maxSize) {
            metrics.add(metric);
        }
    }

    /**
     * Loads persisted metrics
     */
    public void loadStoredMetrics() {
        if (disabled) return;

        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }

        if (context != null) {
            FileInputStream inputStream = null;
            ObjectInputStream objectInputStream = null;

            try {
                // The file lives in the app cache directory, which the system may clear.
                inputStream = new FileInputStream(context.getCacheDir().getPath() + "/" + fileName);
                objectInputStream = new ObjectInputStream(inputStream);
                Object obj = objectInputStream.readObject();

                // An empty list, or any other stored type, counts as no stored metrics.
                if (obj instanceof ArrayList && ((ArrayList) obj).size() > 0) {
                    mergeMetrics((ArrayList) obj);
                }

                inputStream.close();
                objectInputStream.close();
            } catch (Exception e) {
                try {
                    if (inputStream != null) inputStream.close();
                    if (objectInputStream != null) objectInputStream.close();
                } catch (IOException ignored) {
                }

                // A missing file is the normal first-run case. Any other failure, such as a
                // corrupt file or class mismatch, disables the store.
                if (!(e instanceof FileNotFoundException)) {
                    ErrorReporter.getInstance().reportException(getClass(), e);
                    disabled = true;
                }
            }
        }

        // Runs even after a failed load, but a disabled store sends nothing.
        sendMetrics();

    }

    /**
     * Records a new metric to the metrics store
     *
     * @param metric The metric to be recorded
     */
    public synchronized void recordMetric(Metric metric) {
        // The size check runs before addMetric. Once the list is full, a duplicate ExceptionMetric
        // is rejected rather than counted.
        if (metric != null && metrics.size() < maxSize) {
            addMetric(metric);
            persistMetrics();
        }
    }

    /**
     * Persists the current metrics to disk
     *
     */
    private void persistMetrics() {
        // Does nothing until an executor exists, i.e. before loadStoredMetrics or a send. Writes
        // share the single upload thread, so writes and uploads run in submission order.
        if (disabled || context == null || executor == null) return;
        executor.submit(new Runnable() {
            @Override
            public void run() {
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(context.getCacheDir().getPath() + "/" + fileName);
                    ObjectOutputStream oos = new ObjectOutputStream(fos);
                    // Writes the whole list as it stands when this task runs, under the lock that
                    // recordMetric, mergeMetrics and drainMetrics take.
                    synchronized (MetricsStore.this) {
                        oos.writeObject(metrics);
                    }
                    oos.close();
                } catch (Exception e) {
                    try {
                        if (fos != null) fos.close();
                    } catch (IOException ignored) {
                    }
                    ErrorReporter.getInstance().reportException(getClass(), e);
                    // sendMetrics must come before disable(), because a disabled store returns
                    // from sendMetrics without sending.
                    sendMetrics();
                    disable();
                }
            }
        });
    }
}
