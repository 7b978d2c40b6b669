/*
 * Adds an X-Ixmelor header holding ErrorReporter's ixmelorHeader value to each OkHttp3 request
 * while reporting is enabled. Otherwise the request passes through untouched.
 */
package com.ixmelor.sdk;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Interceptor that adds the X-Ixmelor header to HTTP requests made through OkHttp3, when enabled.
 */

public final class OkHttp3HeaderInterceptor implements Interceptor {
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();

        if (!ErrorReporter.getInstance().isEnabled()) {
            return chain.proceed(request);
        }

        // If building the modified request throws, the error is reported and the original request
        // is sent without the header.
        try {
            request = request.newBuilder()
                    .addHeader("X-Ixmelor", ErrorReporter.getInstance()
                            .ixmelorHeader)
                    .build();
        } catch (Exception ex) {
            ErrorReporter.getInstance().reportException(getClass(), ex);
        }

        return chain.proceed(request);
    }
}
