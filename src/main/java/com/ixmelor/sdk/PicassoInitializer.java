/*
 * Installs a Picasso singleton whose downloader wraps an OkHttp client built by the SDK's client
 * factories. The downloader is chosen by which classes can be loaded: Picasso's own
 * OkHttp3Downloader first, then the com.jakewharton one, then OkHttp 2. Nothing happens if Picasso
 * itself is not on the classpath.
 */
package com.ixmelor.sdk;

import android.content.Context;

import com.jakewharton.picasso.OkHttp3Downloader;
import com.squareup.picasso.Downloader;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;

import okhttp3.OkHttpClient;

public class PicassoInitializer {

    private static final String TAG = "c";

    public static void initialize(Context context) {
        if (!isPicassoAvailable()) {
            return;
        }
        Logger.debug("Initialization", "Initializing Picasso framework");
        try {
            // If okhttp3 is missing, control jumps to the outer ClassNotFoundException catch and
            // then to the OkHttp 2 attempt below.
            Class.forName("okhttp3.OkHttpClient");
            try {
                Class.forName("com.squareup.picasso.OkHttp3Downloader");
                OkHttpClient client = OkHttp3ClientFactory.createClient();
                try {
                    // The class is loaded by name because it may be absent. A failure here only
                    // logs a warning and still reaches the return, so no other downloader is
                    // tried.
                    Downloader downloader = (Downloader) Class
                            .forName("com.squareup.picasso.OkHttp3Downloader")
                            .getConstructor(OkHttpClient.class)
                            .newInstance(client);
                    setDownloader(context, downloader);
                } catch (Exception e) {
                    Logger.warn(TAG, "Failed to initialize Picasso with built-in OkHttp3Downloader", e);
                }
                return;
            } catch(ClassNotFoundException e) {
                // If this class is missing too, the exception reaches the outer catch and the
                // OkHttp 2 attempt runs.
                Class.forName("com.jakewharton.picasso.OkHttp3Downloader");
                OkHttpClient client = OkHttp3ClientFactory.createClient();
                OkHttp3Downloader downloader = new OkHttp3Downloader(client);
                setDownloader(context, downloader);
                return;
            }
        } catch (ClassNotFoundException e) {
            // no OkHttp 3 downloader available, try OkHttp 2 below
        } catch (Exception e) {
            // Other failures are logged and then also fall through to the OkHttp 2 attempt.
            Logger.warn("Initialization", "Failed to initialize Picasso framework", e);
        }
        try {
            // If OkHttp 2 is missing as well, the method ends without installing anything.
            Class.forName("com.squareup.okhttp.OkHttpClient");
            com.squareup.okhttp.OkHttpClient client = OkHttp2ClientFactory.createClient();
            OkHttpDownloader downloader = new OkHttpDownloader(client);
            setDownloader(context, downloader);
        } catch (ClassNotFoundException e1) {
            // no OkHttp client available, Picasso keeps its own setup
        }
    }

    private static void setDownloader(Context context, Downloader downloader) {
        Picasso picasso = new Picasso.Builder(context)
                .downloader(downloader)
                .build();
        try {
            // Picasso throws IllegalStateException when a singleton has already been set, so only
            // the first successful install takes effect.
            Picasso.setSingletonInstance(picasso);
        } catch (IllegalStateException e) {
            Logger.warn(TAG, "Cannot initialize Picasso", e);
        }
    }

    private static boolean isPicassoAvailable() {
        try {
            Class.forName("com.squareup.picasso.Picasso");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

}
