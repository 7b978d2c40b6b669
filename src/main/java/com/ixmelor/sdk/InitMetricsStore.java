/*
 * Persisted store for initialization failures, uploaded as INIT_FAILURE, whose inherited addMetric
 * keeps at most 5 entries. Each InitMetric serializes a message and a numeric type under the keys
 * msg and t.
 */
package com.ixmelor.sdk;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class InitMetricsStore extends MetricsStore {

    private static final String logTag = "t";

    public enum InitError {
        /**
         * Each constant carries an explicit code, so reordering the constants does not change the
         * numbers.
         */
        UNKNOWN(0), INVALID_CONFIGURATION(1), API_FETCH_FAILURE(2), CPX_INIT_ERROR(3), RESET_CALLED(4), SETUP_FAILURE(5);

        public final int code;

        InitError(int code) {
            this.code = code;
        }
    }

    public InitMetricsStore(Context context, String clientKey) {
        // 5 lies inside the 1..100 range the base constructor keeps, so it is used as given.
        super(context, clientKey, "com.ixmelor.NMInitMetricsFile.ser", "init_exception", 5, MetricsUploader.MetricType.INIT_FAILURE);
    }

    /**
     * Represents an initialization error metric
     */
    public static final class InitMetric extends Metric {
        String message;
        int type;

        public InitMetric(String message, int type) {
            // A null message is stored as "?", so the msg key is always written.
            this.message = message != null ? message : "?";
            this.type = type;
        }

        @Override
        final JSONObject toJson() {
            // Returns null when JSONObject rejects a put.
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("msg", message);
                jsonObject.put("t", type);

                return jsonObject;
            } catch (JSONException ignored) {
                return null;
            }
        }
    }
}
