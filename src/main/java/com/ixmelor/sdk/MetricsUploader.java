/*
 * Uploads one metrics payload and reports the outcome through two callbacks. It adds timestamp,
 * client key and device fields to the given JSON, gzips it and POSTs it over HTTPS with an
 * Authorization header. A 200 or 204 reply runs onSuccess; a failure while building the payload,
 * any other status or an I/O error runs onFailure. MetricsStore uses these callbacks to persist
 * the drained list on success, or to merge it back and persist on failure.
 */
package com.ixmelor.sdk;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Uploads the collected metrics to the backend
 *
 *
 * @see MetricsStore
 * @see Metric
 */
public class MetricsUploader implements Runnable {

    private static final String logTag = "s";

    /**
     * run adds its fields to this same object; a null payload is replaced by a new empty one.
     */
    private JSONObject payload;
    private final String clientKey;
    private final MetricType type;
    private Runnable onSuccess;
    private Runnable onFailure;

    public enum MetricType {
        /**
         * code is sent as the st field; the codes are explicit, so reordering the constants keeps
         * them.
         */
        EXCEPTION(1), RESP_TIME(2), ALERT(3), INIT_FAILURE(4), KPI(5);

        final int code;

        MetricType(int code) {
            this.code = code;
        }
    }

    public MetricsUploader(MetricType type, String clientKey, JSONObject data, Runnable onSuccess, Runnable onFailure) {
        this.type = type;
        this.clientKey = clientKey;
        this.payload = data;
        this.onSuccess = onSuccess;
        this.onFailure = onFailure;
    }

    @Override
    public void run() {
        JSONObject upload = payload != null ? payload : new JSONObject();
        HttpsURLConnection connection = null;

        try {
            upload.put("timestamp", System.currentTimeMillis());
            upload.put("clientkey", clientKey);
            upload.put("os", DeviceInfo.getOsName());
            upload.put("os_ver", Integer.toString(DeviceInfo.getOsVersion()));
            upload.put("sdk_ver", "3.5.3");
            // The model name is URL-encoded before it goes into the JSON, so a space arrives as
            // "+".
            upload.put("model", URLEncoder.encode(DeviceInfo.getModel(), "UTF-8"));
            upload.put("st", type.code);
        } catch (Exception e) {
            if (onFailure != null) onFailure.run();
            return;
        }

        try {
            String metricsUrl = DeviceInfo.getMetricsUrl();
            URL url = new URL(metricsUrl);
            String authorization = AuthHeaders.getAuthorization();

            connection = (HttpsURLConnection) url.openConnection();
            connection.setUseCaches(false);

            connection.setRequestProperty("Authorization", authorization);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Content-Encoding", "gzip");
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);

            OutputStream outputStream = connection.getOutputStream();
            GZIPOutputStream zippedOutputStream = new GZIPOutputStream(outputStream);
            zippedOutputStream.write(upload.toString().getBytes());

            // Closing the gzip stream writes the gzip trailer, which must happen before
            // getResponseCode sends the request; otherwise the body would reach the server
            // truncated.
            zippedOutputStream.close();
            outputStream.close();

            // no need to read response
            int responseCode = connection.getResponseCode();
            // Only 200 and 204 count as success; any other status, including other 2xx codes, runs
            // onFailure.
            switch (responseCode) {
                case 200:
                case 204:
                    if (onSuccess != null) onSuccess.run();
                    break;
                default:
                    connection.getResponseMessage();
                    if (onFailure != null) onFailure.run();
                    break;
            }

            // Throw away response, don't really need it.

        } catch (IOException e) {
            // Connection and stream errors run onFailure; exceptions other than IOException are
            // not caught and leave run with neither callback called.
            if (onFailure != null) onFailure.run();
        } finally {
            // Releases the connection on every path that reaches this block.
            if (connection != null) connection.disconnect();
        }
    }
}
