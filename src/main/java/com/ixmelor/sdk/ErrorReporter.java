/*
 * A singleton holding the SDK's shared runtime state. initialize stores the key, reloads device
 * info, creates both metric stores and loads what they kept, then runs setUp on a new thread.
 * setUp fetches the config over HTTPS with a bearer key, optionally starts the native local proxy
 * and proxy routing, then sets the metric flags, listener, URL stream handler and image-loader
 * setup. enabled is set only as its last step, so isEnabled() being true implies config and
 * metricListener are set. Any failure leaves enabled false, and the callback runs in a finally
 * block either way.
 */
package com.ixmelor.sdk;

import android.app.Application;

import com.ixmelor.cproxy.CProxyJNI;

import java.io.IOException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's running state, its start, and the reports of its own exceptions and init failures.
 * Usable before the start, with everything off.
 */
public final class ErrorReporter {
    private static final String TAG = "Initialization";
    private static final ErrorReporter instance = new ErrorReporter();

    /**
     * Set at the start of initialize, before setup finishes; AuthHeaders reads it for the bearer
     * token.
     */
    public volatile String clientKey;
    /**
     * Null until a config that parsed successfully arrives.
     */
    public volatile IxmelorConfig config;
    public volatile DeviceInfo deviceInfo = DeviceInfo.getInstance();
    public volatile SslAccelerator sslAccelerator;
    public volatile boolean actualPop;
    public volatile boolean metricsEnabled;
    public volatile boolean collectAllRequests;
    public volatile boolean webViewMetricsEnabled;
    public final CProxyJNI proxyJni = new CProxyJNI();
    public volatile MetricListener metricListener;
    public volatile String ixmelorHeader;
    /**
     * Only the last step of setUp sets this true; nothing in this class resets it.
     */
    private volatile boolean enabled;
    /**
     * Null until initialize runs; reports made before then are only logged.
     */
    private volatile ExceptionMetricsStore exceptionStore;
    private volatile InitMetricsStore initStore;

    public static ErrorReporter getInstance() {
        return instance;
    }

    /**
     * @return whether the SDK is initialized
     */
    public boolean isEnabled() {
        return enabled;
    }

    public void reportException(Class clazz, Exception e) {
        Logger.warn(clazz.getSimpleName(), "Exception", e);
        ExceptionMetricsStore store = exceptionStore;
        IxmelorConfig current = config;
        // While config is null, every exception is recorded; once a config is set, its
        // reportExceptions flag decides.
        if (store != null && (current == null || current.reportExceptions)) {
            store.recordMetric(new ExceptionMetricsStore.ExceptionMetric(clazz, e));
        }
    }

    public void reportInitError(String message, InitMetricsStore.InitError error) {
        Logger.error(TAG, message);
        InitMetricsStore store = initStore;
        if (store != null) {
            store.recordMetric(new InitMetricsStore.InitMetric(message, error.code));
        }
    }

    /**
     * Sends what an earlier run stored, then sets the SDK up off the calling thread. The callback
     * runs once the setup ends, whether it worked or not.
     */
    public void initialize(final Application application, String key, final Runnable callback) {
        clientKey = key;
        ixmelorHeader = key + "/3.5.3";
        DeviceInfo.initialize(application);
        deviceInfo = DeviceInfo.getInstance();
        exceptionStore = new ExceptionMetricsStore(application, key);
        initStore = new InitMetricsStore(application, key);
        // Stored metrics are loaded on the calling thread, before the setup thread starts.
        exceptionStore.loadStoredMetrics();
        initStore.loadStoredMetrics();

        new Thread(() -> {
            try {
                setUp(application);
            } catch (Exception e) {
                // Inside the lambda, getClass() is ErrorReporter's class, because a lambda has no
                // this of its own.
                reportException(getClass(), e);
                reportInitError("Setup failed: " + e, InitMetricsStore.InitError.SETUP_FAILURE);
            } finally {
                if (callback != null) {
                    callback.run();
                }
            }
        }, "IxmelorInit").start();
    }

    private void setUp(Application application) {
        JSONObject json;
        try {
            json = fetchConfig();
        } catch (IOException | JSONException e) {
            reportInitError("Config fetch failed: " + e.getMessage(), InitMetricsStore.InitError.API_FETCH_FAILURE);
            return;
        }
        IxmelorConfig fetched = new IxmelorConfig(json);
        // An unparsed config ends setup: enabled stays false and this method reports nothing.
        if (!fetched.parsed) {
            return;
        }
        config = fetched;
        deviceInfo.clientIp = fetched.clientIp;

        // If the local proxy fails to start, the whole setup stops, so metrics and measurements
        // stay off as well.
        if (fetched.proxyEnabled) {
            try {
                proxyJni.start();
            } catch (IOException e) {
                reportInitError("Local proxy failed: " + e.getMessage(), InitMetricsStore.InitError.CPX_INIT_ERROR);
                return;
            }
            IxmelorProxySelector selector = new ProxySelectorTask(new NetworkState(application), CProxyJNI.f(),
                    fetched.filterMode, fetched.filterRules, fetched.blacklistMobile, fetched.blacklistWifi).createSelector();
            // The flag is set on the selector returned here; isAccelerated reads it from whatever
            // selector is the JVM default.
            selector.routingEnabled = true;
            new SystemProxyConfigurator(application, proxyJni, "127.0.0.1").enableProxy(false);
            // sslAccelerator is created only when the proxy is on and TLS hosts are listed;
            // otherwise it stays null.
            if (fetched.tlsHosts.length > 0) {
                sslAccelerator = new SslAccelerator(fetched);
            }
        }

        // The config's metricCallback drives both metricsEnabled and webViewMetricsEnabled.
        actualPop = fetched.actualPop.length() > 0;
        metricsEnabled = fetched.metricCallback;
        collectAllRequests = fetched.metricsMode;
        webViewMetricsEnabled = fetched.metricCallback;
        metricListener = new RequestMetricsListener(fetched);
        IxmelorURLStreamHandlerFactory.initialize(this);
        PicassoInitializer.initialize(application);
        if (fetched.popMeasurementEnabled) {
            new MeasurementScheduler(fetched).start();
        }
        enabled = true;
        Logger.info(TAG, "Ixmelor initialized");
    }

    private static JSONObject fetchConfig() throws IOException, JSONException {
        // The cast assumes an https base URL. With an http base from ixmelor.api it throws
        // ClassCastException, which setUp does not catch, so initialize's generic catch reports it
        // as SETUP_FAILURE.
        HttpsURLConnection connection = (HttpsURLConnection) new URL(DeviceInfo.getConfigUrl()).openConnection();
        try {
            connection.setUseCaches(false);
            connection.setRequestProperty("Authorization", AuthHeaders.getAuthorization());
            int responseCode = connection.getResponseCode();
            // Any code other than 200, including 3xx, becomes an IOException, which setUp reports
            // as API_FETCH_FAILURE.
            if (responseCode != 200) {
                throw new IOException("Response code: " + responseCode);
            }
            return new JSONObject(NetworkUtils.readStream(connection.getInputStream()));
        } finally {
            connection.disconnect();
        }
    }
}
