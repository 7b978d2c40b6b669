package com.ixmelor.sdk;

import com.squareup.okhttp.OkHttpClient;

/**
 * OkHttp 2 clients that carry the X-Ixmelor header and are measured by the SDK.
 */
public final class OkHttp2ClientFactory {
    public static OkHttpClient createClient() {
        ErrorReporter reporter = ErrorReporter.getInstance();
        OkHttpClient client = new OkHttpClient();
        client.interceptors().add(new OkHttpHeaderInterceptor());
        client.interceptors().add(new OkHttpSslInterceptor(reporter));
        client.networkInterceptors().add(new OkHttpMetricsInterceptor(reporter));
        return client;
    }
}
