/*
 * Applies only to requests that RequestMetric.shouldCollect accepts. Whether a request counts as
 * accelerated is fixed before it is sent: it must be HTTPS, an accelerator must exist in config,
 * and isAccelerated must be true for its host. Disabling goes through
 * config.sslAccelerator.disable(), and the failed response or exception still reaches the caller
 * unchanged.
 */
package com.ixmelor.sdk;

import java.io.IOException;
import java.net.URL;

import javax.net.ssl.SSLException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Interceptor that disables SSL acceleration when a request to an accelerated host
 * fails with a 503 response or an SSL error.
 */

public final class OkHttp3SslInterceptor implements Interceptor {
    private final ErrorReporter config;

    public OkHttp3SslInterceptor(ErrorReporter config) {
        this.config = config;
    }

    @SuppressWarnings({ "checkstyle:avoidnestedblocks" })
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request originalRequest = chain.request();
        URL url = originalRequest.url().url();

        if (!RequestMetric.shouldCollect(url)) {
            return chain.proceed(originalRequest);
        }

        String host = url.getHost();
        SslAccelerator sslAccelerator = config.sslAccelerator;
        boolean sslAccelerating = false;

        // Plain HTTP, or no accelerator configured, leaves sslAccelerating false, so neither
        // failure path below disables anything.
        if (originalRequest.isHttps() && sslAccelerator != null) {
            if (sslAccelerator.isAccelerated(host)) {
                sslAccelerating = true;
            }
        }

        try {
            Response response = chain.proceed(originalRequest);

            if (sslAccelerating && response.code() == 503) {
                Logger.debug("OkHttp3SSLInterceptor",
                        "SSL acceleration failed, disabling SSL acceleration");
                disableSslAcceleration();
            }

            return response;
        } catch (SSLException ex) {
            // Other IOExceptions pass straight through without touching acceleration.
            if (sslAccelerating) {
                Logger.warn("OkHttp3SSLInterceptor", "SSLInterceptor SSLException", ex);
                disableSslAcceleration();
            }
            throw ex;
        }
    }

    private void disableSslAcceleration() {
        // Re-reads the config field instead of reusing the value captured in intercept, and skips
        // the call when it is null.
        SslAccelerator sslAccelerator = config.sslAccelerator;
        if (sslAccelerator != null) {
            sslAccelerator.disable();
        }
    }
}
