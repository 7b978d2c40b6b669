/*
 * Records timing, size, error and proxy details for one HTTP request and hands the finished record
 * to the reporter's metric listener. A caller checks shouldCollect, creates the metric, then feeds
 * it through setUrl, markStart, collectConnection, markResponseStart, the size adders and
 * recordError, and ends with finish. finish does nothing unless setUrl has received a URL, and the
 * native lookup in collectConnection uses the host that setUrl stored. Time stamps hold 0 until
 * set. The mark methods, collectConnection and finish act only on their first call. toJson turns
 * the collected fields into one entry of a stats batch.
 */
package com.ixmelor.sdk;

import android.nfc.TagLostException;
import android.util.Base64DataException;

import com.ixmelor.cproxy.CProxyJNI;

import java.io.CharConversionException;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.InvalidClassException;
import java.io.InvalidObjectException;
import java.io.NotActiveException;
import java.io.NotSerializableException;
import java.io.ObjectStreamException;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;
import java.io.SyncFailedException;
import java.io.UTFDataFormatException;
import java.io.UnsupportedEncodingException;
import java.io.WriteAbortedException;
import java.net.BindException;
import java.net.ConnectException;
import java.net.HttpRetryException;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileLockInterruptionException;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.MalformedInputException;
import java.nio.charset.UnmappableCharacterException;
import java.util.HashMap;
import java.util.InvalidPropertiesFormatException;
import java.util.jar.JarException;
import java.util.zip.ZipException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestMetric {
    private static final String TAG = RequestMetric.class.getSimpleName();
    private static final HashMap<Class, Integer> errorCodeRegistry = new HashMap<>();
    /**
     * Exact exception classes mapped to codes 100 to 123; recordError looks here only after the
     * connection map.
     */
    private static final HashMap<Class, Integer> recoverableErrorCodes = new HashMap<>();
    /**
     * Exact exception classes mapped to codes 200 to 221, checked first by recordError.
     */
    private static final HashMap<Class, Integer> connectionErrorCodes = new HashMap<>();
    private final ErrorReporter client;
    private String url = null;
    String host = null;
    String path = null;
    /**
     * Read by collectConnection to pick requestType, so it must be set before that call to count.
     */
    public boolean keepAlive = false;

    /**
     * Set by collectConnection; stays 0 until then.
     */
    int proxyResult = 0;
    /**
     * Defaults to 1; collectConnection sets 1, 2 or 3 from keepAlive and the kind of request.
     */
    int requestType = 1;
    /**
     * Holds the requestType argument of collectConnection and is reported under the key status.
     */
    int connectionType = 0;
    /**
     * 0 until recordError runs; -1 there means the exception had no mapped code.
     */
    int errorCode = 0;

    /**
     * 0 means not yet marked; markStart fills it only once.
     */
    public long startTime = 0;
    private long responseStartTime = 0;
    long responseTime = 0;
    long requestEndTime = 0;

    long requestBodySize = 0;
    long responseBodySize = 0;
    public long requestHeadersSize = 0;
    public long responseHeadersSize = 0;

    int metricType = 0;
    static {
        // Any exception while filling the maps is swallowed, keeping the entries added before it.
        try {
            recoverableErrorCodes.put(Base64DataException.class, 100);
            recoverableErrorCodes.put(CharConversionException.class, 101);
            recoverableErrorCodes.put(CharacterCodingException.class, 102);
            recoverableErrorCodes.put(ClosedChannelException.class, 103);
            recoverableErrorCodes.put(EOFException.class, 104);
            recoverableErrorCodes.put(FileLockInterruptionException.class, 105);
            recoverableErrorCodes.put(FileNotFoundException.class, 106);
            recoverableErrorCodes.put(HttpRetryException.class, 107);
            recoverableErrorCodes.put(InterruptedIOException.class, 108);
            recoverableErrorCodes.put(InvalidPropertiesFormatException.class, 109);
            recoverableErrorCodes.put(MalformedURLException.class, 110);
            recoverableErrorCodes.put(MalformedURLException.class, 111);
            recoverableErrorCodes.put(ObjectStreamException.class, 112);
            recoverableErrorCodes.put(ProtocolException.class, 113);
            recoverableErrorCodes.put(SSLException.class, 115);
            recoverableErrorCodes.put(SocketException.class, 116);
            recoverableErrorCodes.put(SyncFailedException.class, 117);
            recoverableErrorCodes.put(TagLostException.class, 118);
            recoverableErrorCodes.put(UTFDataFormatException.class, 119);
            recoverableErrorCodes.put(UnknownHostException.class, 120);
            recoverableErrorCodes.put(UnknownServiceException.class, 121);
            recoverableErrorCodes.put(UnsupportedEncodingException.class, 122);
            recoverableErrorCodes.put(ZipException.class, 123);

            connectionErrorCodes.put(AsynchronousCloseException.class, 200);
            connectionErrorCodes.put(BindException.class, 201);
            connectionErrorCodes.put(ClosedByInterruptException.class, 202);
            connectionErrorCodes.put(ConnectException.class, 203);
            connectionErrorCodes.put(ConnectTimeoutException.class, 204);
            connectionErrorCodes.put(InvalidClassException.class, 205);
            connectionErrorCodes.put(InvalidObjectException.class, 206);
            connectionErrorCodes.put(JarException.class, 207);
            connectionErrorCodes.put(MalformedInputException.class, 208);
            connectionErrorCodes.put(NoRouteToHostException.class, 209);
            connectionErrorCodes.put(NotActiveException.class, 210);
            connectionErrorCodes.put(NotSerializableException.class, 211);
            connectionErrorCodes.put(OptionalDataException.class, 212);
            connectionErrorCodes.put(PortUnreachableException.class, 213);
            connectionErrorCodes.put(SSLHandshakeException.class, 214);
            connectionErrorCodes.put(SSLKeyException.class, 215);
            connectionErrorCodes.put(SSLPeerUnverifiedException.class, 216);
            connectionErrorCodes.put(SSLProtocolException.class, 217);
            connectionErrorCodes.put(SocketTimeoutException.class, 218);
            connectionErrorCodes.put(StreamCorruptedException.class, 219);
            connectionErrorCodes.put(UnmappableCharacterException.class, 220);
            connectionErrorCodes.put(WriteAbortedException.class, 221);

        } catch (Exception ignored) {
        }
    }

    /**
     * Keeps only the reporter and the type; the URL, timings and sizes come from later calls.
     */
    public RequestMetric(ErrorReporter client, int metricType) {
        this.client = client;
        this.metricType = metricType;
    }

    /**
     * Decides whether a request gets a metric: never for a null URL or the proxy's own URLs, never
     * while metrics are off, and otherwise for every request when collectAllRequests is set, or
     * else only for URLs routed through the HTTP proxy.
     */
    public static boolean shouldCollect(URL url) {
        if (url == null) {
            return false;
        }
        if (IxmelorProxySelector.isIxmelorUrl(url.toString())) {
            return false;
        }
        if (!ErrorReporter.getInstance().metricsEnabled) {
            return false;
        }

        return (ErrorReporter.getInstance().collectAllRequests || IxmelorProxySelector.isUsingHttpProxy(url));
    }

    public final void markStart() {
        // The first call wins: a nonzero startTime is kept, so later calls do not move the start.
        this.startTime = startTime == 0 ? System.currentTimeMillis() : startTime;
    }

    public final void collectConnection(int requestType, int proxyResult, boolean isNeuQRequest) {
        try {
            // responseTime doubles as a once-only guard; it is set before anything that can throw,
            // so even a call that fails midway blocks all later ones.
            if (responseTime == 0) {
                responseTime = System.currentTimeMillis();
                // The requestType argument goes to connectionType, not to the field of the same
                // name.
                this.connectionType = requestType;

                // Example: isNeuQRequest false with keepAlive true gives requestType 2, and the
                // passed proxyResult is stored unchanged.
                if (!isNeuQRequest) {
                    this.requestType = this.keepAlive ? 2 : 1;
                } else if (proxyResult != 0) {
                    this.requestType = this.keepAlive ? 3 : 1;
                } else {
                    // no result was passed in, so ask the native proxy for this host
                    CProxyJNI proxyJni = client.proxyJni;
                    // host is null here if setUrl was never called with a URL.
                    // An uninitialized proxy records 0, and an unloaded library records -2. The
                    // native lookup runs only when both checks pass.
                    if (!proxyJni.initialized) {
                        proxyResult = 0;
                    } else if (!CProxyJNI.libraryLoaded) {
                        proxyResult = -2;
                    } else {
                        // Example: with the proxy initialized and the library loaded, the native
                        // side is asked with 1 and this host, and its answer replaces the 0 that
                        // was passed in.
                        proxyResult = CProxyJNI.getValueByString(1, host);
                    }
                    this.requestType = this.keepAlive ? 2 : 1;
                }
                // Stores the parameter after any replacement above, not necessarily the caller's
                // value.
                this.proxyResult = proxyResult;
            }
        } catch (Exception e) {
            // failures while collecting a metric are ignored
        }
    }

    public final void addRequestBodySize(long size) {
        // Adds to a running total, so each chunk counts once per call.
        this.requestBodySize += size;
    }

    /**
     * Maps the exception's exact class to a code, so a subclass of a mapped class gets -1, just
     * like any exception that is not an IOException. Example: a SocketTimeoutException gives 218,
     * a plain IOException gives -1. Each call replaces the code an earlier call set.
     */
    public final void recordError(Exception e) {
        int errorCode = -1;
        if (e instanceof IOException) {
            if (connectionErrorCodes.containsKey(e.getClass())) {
                errorCode = connectionErrorCodes.get(e.getClass());
            } else if (recoverableErrorCodes.containsKey(e.getClass())) {
                errorCode = recoverableErrorCodes.get(e.getClass());
            }
        }
        this.errorCode = errorCode;
    }

    public final void setUrl(URL url) {
        // A null URL leaves the previous url, host and path in place.
        if (url != null) {
            this.url = url.toString();
            this.host = url.getHost();
            this.path = url.getPath();
        }
    }

    public final void markResponseStart() {
        // Kept from the first call, like startTime.
        this.responseStartTime = responseStartTime == 0 ? System.currentTimeMillis() : responseStartTime;
    }

    public final void addResponseBodySize(long size) {
        // Accumulated across calls, like the request body size.
        this.responseBodySize += size;
    }

    /**
     * The fields that the stats batch reports, and that the server rules test.
     */
    final JSONObject toJson() throws JSONException {
        // org.json drops a key whose value is null, so url, host and path are missing from the
        // entry when setUrl never got a URL.
        JSONObject json = new JSONObject();
        json.put("url", url);
        json.put("host", host);
        json.put("path", path);
        json.put("status", connectionType);
        json.put("error", errorCode);
        json.put("proxy_result", proxyResult);
        json.put("request_type", requestType);
        json.put("metric_type", metricType);
        json.put("keep_alive", keepAlive);
        json.put("start", startTime);
        json.put("response_start", responseStartTime);
        json.put("response_time", responseTime);
        json.put("end", requestEndTime);
        json.put("req_headers", requestHeadersSize);
        json.put("req_body", requestBodySize);
        json.put("resp_headers", responseHeadersSize);
        json.put("resp_body", responseBodySize);
        return json;
    }

    public final void finish() {
        try {
            // Runs once, with requestEndTime as the guard; a metric without a URL is never sent,
            // and the keep-alive probe path is skipped. path is not null here because setUrl sets
            // it together with url.
            if (requestEndTime == 0 && url != null && !path.contains("_ixmelor_/_keepalive_")) {
                requestEndTime = System.currentTimeMillis();

                MetricListener metricListener = client.metricListener;
                if (metricListener != null) {
                    // Passes the metric itself with a null second argument; without a listener the
                    // end time is still set but nothing is reported.
                    metricListener.onRequestMetric(this, null);
                }
            }
        } catch (Exception e) {
            // Failures here go to the error reporter instead of reaching the request code.
            ErrorReporter.getInstance().reportException(getClass(),e);
        }
    }
}
