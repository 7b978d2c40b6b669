/*
 * Adds an X-Ixmelor header holding ErrorReporter's ixmelorHeader value to each request on the
 * older com.squareup OkHttp client while reporting is enabled. Otherwise the request is forwarded
 * as it came.
 */
package com.ixmelor.sdk;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

/**
 * Interceptor that adds the X-Ixmelor header to HTTP requests made through OkHttp, when enabled.
 */

public final class OkHttpHeaderInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();

        if (!ErrorReporter.getInstance().isEnabled()) {
            return chain.proceed(request);
        }
        // A failure while rebuilding the request is reported, and the unmodified request is sent
        // instead.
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
