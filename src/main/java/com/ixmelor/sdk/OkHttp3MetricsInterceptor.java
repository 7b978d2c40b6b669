/*
 * Measures each OkHttp3 request that RequestMetric.shouldCollect accepts. It records header and
 * body sizes, timing from markStart to finish, the response code, and the proxy method the server
 * reports. The metric is filled before and after the request goes down the chain, and a failure in
 * that bookkeeping never changes the response returned. Transport failures are recorded on the
 * metric and then rethrown.
 */
package com.ixmelor.sdk;

import java.io.IOException;
import java.net.URL;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class OkHttp3MetricsInterceptor implements Interceptor {
    private final ErrorReporter config;

    public OkHttp3MetricsInterceptor(ErrorReporter config) {
        this.config = config;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request originalRequest = chain.request();
        URL url = originalRequest.url().url();

        if (!RequestMetric.shouldCollect(url)) {
            Logger.debug("OkHttp3MetricsInterceptor",
                    "Not collecting metrics for request, url: "
                            + url.toString());
            return chain.proceed(originalRequest);
        }
        Logger.debug("OkHttp3MetricsInterceptor",
                "Collecting metrics for request, url: " + url.toString());
        RequestMetric requestMetric = new RequestMetric(config, 4);
        RequestBody requestBody = originalRequest.body();

        if (originalRequest.headers() != null) {
            // Size is the byte length of the headers' text form in the platform default charset,
            // not the exact wire size.
            requestMetric.requestHeadersSize =
                    originalRequest.headers().toString().getBytes().length;
        }

        requestMetric.setUrl(url);
        // keepAlive is taken from whether the request uses HTTPS.
        requestMetric.keepAlive = originalRequest.isHttps();

        if (requestBody != null) {
            // contentLength is -1 when OkHttp does not know the body size; the value is passed on
            // unchanged.
            requestMetric.addRequestBodySize(requestBody.contentLength());
        }

        // Marked just before proceeding, so the timing covers the rest of the chain and the
        // network exchange.
        requestMetric.markStart();

        try {
            Response originalResponse = chain.proceed(originalRequest);

            try {
                // Collect metrics for response
                ResponseBody responseBody = originalResponse.body();

                if (responseBody != null) {
                    requestMetric.addResponseBodySize(responseBody.contentLength());
                }

                if (originalResponse.headers() != null) {
                    requestMetric.responseHeadersSize =
                            originalResponse.headers().toString().getBytes().length;
                }

                boolean actualPop = config.actualPop;
                // When config.actualPop is set, the method is forced to 1. Otherwise it comes from
                // the response header: "2" gives 2, and a missing or non-numeric header gives 0.
                int cloudProxyMethod = actualPop ? 1 : getProxyMethod(originalResponse);

                requestMetric.collectConnection(originalResponse.code(), cloudProxyMethod,
                        actualPop);
                requestMetric.finish();
            } catch (Exception ex) {
                Logger.debug("OkHttp3MetricsInterceptor",
                        "Failed to collect metrics, Error:" + ex.getMessage());
            }

            return originalResponse;
        } catch (Exception ex) {
            // Only failures of proceed reach this block, since the inner block catches its own.
            // Precise rethrow keeps this within the IOException signature.
            Logger.debug("OkHttp3MetricsInterceptor", "Interceptor exception: ", ex);
            requestMetric.recordError(ex);
            requestMetric.finish();
            throw ex;
        }
    }

    private int getProxyMethod(Response response) {
        try {
            return Integer.parseInt(
                    response.header("X-Ixmelor-CProxy-Method", "0"));
        } catch (Exception e) {
            return 0;
        }
    }
}
