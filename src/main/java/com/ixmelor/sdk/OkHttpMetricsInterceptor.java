/*
 * Measures each request on the older com.squareup OkHttp client that RequestMetric.shouldCollect
 * accepts. It records header and body sizes, timing from markStart to finish, the response code,
 * and the server-reported proxy method. Bookkeeping before and after proceed never changes the
 * response handed back. Transport failures are recorded on the metric, finished, and rethrown.
 * Here request.url() already yields a java.net.URL, so no conversion is needed.
 */
package com.ixmelor.sdk;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.net.URL;

public final class OkHttpMetricsInterceptor implements Interceptor {
    private final ErrorReporter config;

    public OkHttpMetricsInterceptor(ErrorReporter config) {
        this.config = config;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request originalRequest = chain.request();
        URL url = originalRequest.url();

        if (!RequestMetric.shouldCollect(url)) {
            Logger.debug("OkHttpMetricsInterceptor",
                    "Not collecting metrics for request, url: "
                            + url.toString());
            return chain.proceed(originalRequest);
        }
        Logger.debug("OkHttpMetricsInterceptor",
                "Collecting metrics for request, url: " + url.toString());
        RequestMetric metric = new RequestMetric(config, 3);
        RequestBody requestBody = originalRequest.body();

        if (originalRequest.headers() != null) {
            // Measured as the byte length of the headers' text form in the platform default
            // charset, which approximates the wire size.
            metric.requestHeadersSize =
                    originalRequest.headers().toString().getBytes().length;
        }

        metric.setUrl(url);
        // keepAlive mirrors whether the request uses HTTPS.
        metric.keepAlive = originalRequest.isHttps();

        if (requestBody != null) {
            // contentLength may be -1 for an unknown size; it is forwarded unchanged.
            metric.addRequestBodySize(requestBody.contentLength());
        }

        // Set immediately before proceed, so elapsed time covers the downstream chain and the
        // network round trip.
        metric.markStart();

        try {
            // Make request using rest of interceptor chain to collect metrics on network.
            Response originalResponse = chain.proceed(originalRequest);
            try {
                // Collect metrics for response
                ResponseBody responseBody = originalResponse.body();

                if (responseBody != null) {
                    metric.addResponseBodySize(responseBody.contentLength());
                }

                if (originalResponse.headers() != null) {
                    metric.responseHeadersSize =
                            originalResponse.headers().toString().getBytes().length;
                }

                boolean actualPop = config.actualPop;
                // A set config.actualPop forces method 1. Otherwise the header is parsed, e.g. "3"
                // gives 3, while an absent or unparsable header gives 0.
                int cloudProxyMethod = actualPop ? 1 : getProxyMethod(originalResponse);

                metric.collectConnection(originalResponse.code(), cloudProxyMethod, actualPop);
                metric.finish();
            } catch (Exception ex) {
                Logger.debug("OkHttpMetricsInterceptor",
                        "Failed to collect metrics, Error:" + ex.getMessage());
            }
            return originalResponse;
        } catch (Exception ex) {
            // Reached only when proceed fails; the inner block handles its own errors. Precise
            // rethrow keeps this inside the IOException signature.
            Logger.debug("OkHttpMetricsInterceptor", "Interceptor exception: ", ex);
            metric.recordError(ex);
            metric.finish();
            throw ex;
        }
    }

    private int getProxyMethod(Response responseWithBody) {
        try {
            return Integer.parseInt(responseWithBody.header("X-Ixmelor-CProxy-Method",
                    "0"));
        } catch (Exception e) {
            return 0;
        }
    }
}
