package com.ixmelor.sdk;

import okhttp3.OkHttpClient;

/**
 * OkHttp 3 clients that carry the X-Ixmelor header and are measured by the SDK.
 */
public final class OkHttp3ClientFactory {
    public static OkHttpClient createClient() {
        return createClient(new OkHttpClient.Builder());
    }

    public static OkHttpClient createClient(OkHttpClient.Builder builder) {
        ErrorReporter reporter = ErrorReporter.getInstance();
        return builder.addInterceptor(new OkHttp3HeaderInterceptor())
                .addInterceptor(new OkHttp3SslInterceptor(reporter))
                .addNetworkInterceptor(new OkHttp3MetricsInterceptor(reporter))
                .build();
    }
}
