/*
 * Sends one batch of request metrics to the stats endpoint as a gzip-compressed JSON POST, as a
 * Runnable that an executor or thread can run. The constructor only stores the batch and the
 * device details. run wraps them in one object, opens an HTTPS connection with the authorization
 * header, writes the body and reads the status. Network failures end the run silently, and other
 * failures go to the error reporter.
 */
package com.ixmelor.sdk;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatsDispatchTask implements Runnable {

	private static final String tag = StatsDispatchTask.class.getSimpleName();
	private JSONArray requests;
	private String model;
	private int osVersion;
	private String appVersion;
	private String deviceId;
	private String clientIp;
	private String clientKey;
	private boolean passthru;
	private boolean tlsWarmup;
	private int spareConnections;

	public StatsDispatchTask(
			JSONArray requests, String clientKey, String appVersion, String deviceId, String model, int osVersion, String clientIp, boolean passthru, boolean tlsWarmup, int spareConnections
	) {
		super();
		this.requests = requests;
		this.clientKey = clientKey;
		this.appVersion = appVersion;
		this.clientIp = clientIp;
		this.deviceId = deviceId;
		this.model = model;
		this.osVersion = osVersion;
		this.passthru = passthru;
		this.tlsWarmup = tlsWarmup;
		this.spareConnections = spareConnections;
	}

	@Override
	public void run() {
        // A missing or empty batch sends nothing.
        if (requests == null || requests.length() == 0) {
            return;
		}
		
		JSONObject obj = new JSONObject();
		try {
			obj.put("requests", requests);
			obj.put("clientkey", clientKey);
			obj.put("os", DeviceInfo.getOsName());
			obj.put("os_ver", Integer.toString(this.osVersion));
			// Only the model is URL-encoded; the other strings go in as given, and os_ver is sent
			// as text.
			obj.put("model", URLEncoder.encode(model, "UTF-8"));
			obj.put("app_ver", appVersion);
			obj.put("sdk_ver", "3.5.3");
			obj.put("device_id", deviceId);
			obj.put("clientip", clientIp);
			obj.put("passthru", passthru);
			obj.put("tls_warmup", tlsWarmup);
			obj.put("spare_conn", spareConnections);
		} catch (JSONException | UnsupportedEncodingException e) {
			// A payload that cannot be built is reported, and nothing is sent.
			ErrorReporter.getInstance().reportException(getClass(),e);
			return;
		}
		
		HttpsURLConnection conn = null;
		try {
			URL url = new URL(DeviceInfo.getStatsEndpoint());
			String auth = AuthHeaders.getAuthorization();
			conn = (HttpsURLConnection)url.openConnection();
			conn.setUseCaches(false);
			conn.setRequestProperty("Authorization", auth);
			conn.setRequestProperty("Content-Type", "application/json");
			conn.setRequestProperty("Content-Encoding", "gzip");
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			
			OutputStream os = conn.getOutputStream();
			GZIPOutputStream gzos = new GZIPOutputStream(os);
			gzos.write(obj.toString().getBytes());
			// Closing the gzip stream writes its trailer, without which the server would get a
			// truncated body.
			gzos.close();
			os.close();
			
			// Reading the code sends the request and waits for the reply; only 200 and 204 count
			// as success.
			int code = conn.getResponseCode();
			if (code != 200 && code != 204) {
				// an unexpected response still has its status message read
				conn.getResponseMessage();
			}
		} catch (IOException e) {
			// network errors are not reported
		} catch (Exception e1) {
			ErrorReporter.getInstance().reportException(getClass(),e1);
		} finally {
			// Releases the connection on every path, failures included.
			if (conn != null) conn.disconnect();
		}
	}

}
