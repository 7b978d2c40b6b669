/*
 * Sends the wrapped alert JSON through a MetricsUploader of type ALERT, using the client key from
 * the ErrorReporter singleton. The upload runs synchronously on the thread that calls run.
 */
package com.ixmelor.sdk;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

class AlertFallbackTask implements Serializable, Runnable {
    public static final String TAG = "am";

    private JSONObject alertJson;

    AlertFallbackTask(JSONObject alertJson) {
        this.alertJson = alertJson;
    }

    @Override
    public void run() {
        // A task built with null JSON does nothing when run.
        if (this.alertJson == null) {
            return;
        }

        Log.d(TAG, "Executing alert fallback for: " + this.alertJson.toString());

        MetricsUploader cloudUploader = new MetricsUploader(MetricsUploader.MetricType.ALERT,
                ErrorReporter.getInstance().clientKey,
                this.alertJson,
                null,
                null);

        cloudUploader.run();
    }
}
