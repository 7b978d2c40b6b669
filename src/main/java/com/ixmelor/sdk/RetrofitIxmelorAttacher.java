package com.ixmelor.sdk;

import java.lang.reflect.Field;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

/**
 * Find the `callFactory` field from Retrofit.Builder and make sure
 * requests can be attached with the necessary Ixmelor interceptors.
 */
public final class RetrofitIxmelorAttacher {
    public static Retrofit attachIxmelor(Retrofit.Builder builder) {
        try {
            // callFactory is private in Retrofit.Builder. A callFactory that is not an
            // OkHttpClient throws ClassCastException and leaves the builder unchanged.
            Field field = builder.getClass().getDeclaredField("callFactory");
            field.setAccessible(true);
            OkHttpClient client = (OkHttpClient) field.get(builder);
            if (client != null) {
                boolean hasMetricsInterceptor = false;
                for (Interceptor interceptor : client.networkInterceptors()) {
                    if (interceptor instanceof OkHttp3MetricsInterceptor) {
                        hasMetricsInterceptor = true;
                        break;
                    }
                }

                // A client that already has the metrics interceptor is reused unchanged, so the
                // interceptor is not added twice. Otherwise the client is rebuilt from newBuilder
                // and keeps the app's settings.
                if (!hasMetricsInterceptor) {
                    client = OkHttp3ClientFactory.createClient(client.newBuilder());
                }
            } else {
                client = OkHttp3ClientFactory.createClient();
            }

            builder.client(client);
        } catch(NoSuchFieldException e) {
            // builder left unchanged
        } catch (ClassCastException e) {
            // unsupported callFactory, builder left unchanged
        } catch (Exception e) {
            // unable to attach, builder left unchanged
        }

        // build() runs in every case, so its own exceptions reach the caller.
        return builder.build();
    }
}
