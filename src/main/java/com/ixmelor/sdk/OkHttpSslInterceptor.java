/*
 * Acts only on requests that RequestMetric.shouldCollect accepts, using the older com.squareup
 * OkHttp client. A request counts as accelerated only if it is HTTPS, config has an accelerator,
 * and isAccelerated is true for its host; this is decided before sending. On failure, acceleration
 * is switched off through config.sslAccelerator.disable(), and the response or exception is passed
 * on unchanged.
 */
package com.ixmelor.sdk;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.URL;

import javax.net.ssl.SSLException;

/**
 * Interceptor that disables SSL acceleration when a request to an accelerated host
 * fails with a 503 response or an SSL error.
 */

public final class OkHttpSslInterceptor implements Interceptor {
    private final ErrorReporter config;

    public OkHttpSslInterceptor(ErrorReporter config) {
        this.config = config;
    }

    @SuppressWarnings({ "checkstyle:avoidnestedblocks" })
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request originalRequest = chain.request();
        URL url = originalRequest.url();

        if (!RequestMetric.shouldCollect(url)) {
            return chain.proceed(originalRequest);
        }

        String host = url.getHost();
        SslAccelerator sslAccelerator = config.sslAccelerator;
        boolean sslAccelerating = false;

        // Without HTTPS or a configured accelerator, sslAccelerating stays false, so neither
        // failure path below disables anything.
        if (originalRequest.isHttps() && sslAccelerator != null) {
            if (sslAccelerator.isAccelerated(host)) {
                sslAccelerating = true;
            }
        }

        try {
            Response response = chain.proceed(originalRequest);

            if (sslAccelerating && response.code() == 503) {
                Logger.debug("OkHttpSSLInterceptor",
                        "SSL acceleration failed, disabling SSL acceleration");
                disableSslAcceleration();
            }
            return response;
        } catch (SSLException ex) {

            // Other IOExceptions are not caught and leave acceleration as it was.
            if (sslAccelerating) {
                Logger.warn("OkHttpSSLInterceptor", "SSLInterceptor SSLException", ex);
                disableSslAcceleration();
            }
            throw ex;
        }
    }

    private void disableSslAcceleration() {
        // Reads the config field again rather than using the value from intercept, and does
        // nothing when it is null.
        SslAccelerator sslAccelerator = config.sslAccelerator;

        if (sslAccelerator != null) {
            sslAccelerator.disable();
        }
    }
}
