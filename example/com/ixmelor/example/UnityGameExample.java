/*
 * Drives the SDK from a test runner the way a game would. It starts initialization and blocks on a
 * latch that the init callback releases, then prints the two state flags. On failure it prints the
 * init-failure records the SDK saved in the cache directory and stops. On success it reports two
 * KPI values, starts a loopback HTTP server, fetches one response from it and keeps the process
 * alive so the SDK's background threads can run before the server stops.
 */
package com.ixmelor.example;

import android.content.Context;
import android.util.Log;

import com.ixmelor.externals.UnityAPI;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays a Unity game's part, with Robolectric as the Android host: it starts the SDK through
 * UnityAPI, reports KPI values and makes one request of its own. example/run.sh runs it against
 * the backend stand-in; it is not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {

    @Test
    public void play() throws Exception {
        // The Robolectric application serves as the Context handed to the SDK.
        Context context = RuntimeEnvironment.getApplication();
        UnityAPI.setLogLevel(Log.INFO);
        CountDownLatch initialized = new CountDownLatch(1);
        // The key comes from the ixmelor.key system property, with a default. The callback counts
        // the latch down whether setup succeeded or failed, so the await below returns early in
        // both cases.
        UnityAPI.initialize(context, System.getProperty("ixmelor.key", "demo-key"), initialized::countDown);
        // The boolean result of await is ignored: after 60 s the code goes on and relies on
        // initialized() instead.
        initialized.await(60, TimeUnit.SECONDS);
        System.out.println("game: initialized() = " + UnityAPI.initialized());
        System.out.println("game: accelerated() = " + UnityAPI.accelerated());

        // When initialization failed, no KPI is reported and no request is made; only the stored
        // failure records are shown.
        if (!UnityAPI.initialized()) {
            printStoredInitFailures(new File(context.getCacheDir(), "com.ixmelor.NMInitMetricsFile.ser"));
            return;
        }

        UnityAPI.reportKPIMetrics("level_completed", "3");
        UnityAPI.reportKPIMetrics("level_completed", "4");

        // the game's own server, and one request to it
        HttpServer origin = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Answers every request under /scores with a fixed 15-byte UTF-8 body. Passing the exact
        // length to sendResponseHeaders makes the response use a fixed length rather than chunked
        // encoding.
        origin.createContext("/scores", exchange -> {
            byte[] body = "top score: 4200".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        origin.start();
        // Binding to port 0 above lets the OS pick a free port, which is read back here to build
        // the URL.
        URL url = new URL("http://localhost:" + origin.getAddress().getPort() + "/scores");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try (InputStream in = connection.getInputStream()) {
            // The connection's simple class name shows which HttpURLConnection implementation
            // served the request, so any change an installed URL stream handler makes to the
            // connection type is visible.
            System.out.println("game: " + url + " -> " + connection.getResponseCode() + " \""
                    + new String(in.readAllBytes(), "UTF-8") + "\" through " + connection.getClass().getSimpleName());
        }

        // the stats batch goes every 2 s, the first POP round after 5 s
        Thread.sleep(10000);
        // A zero delay stops the server at once, without waiting for open exchanges.
        origin.stop(0);
    }

    /**
     * Polls up to 50 × 100 ms = 5 s for the file, then waits 500 ms more before reading so a write
     * in progress can finish. If the file never appears, FileInputStream throws and play() fails.
     */
    private static void printStoredInitFailures(File stored) throws Exception {
        for (int i = 0; i < 50 && !stored.exists(); i++) {
            Thread.sleep(100);
        }
        Thread.sleep(500);
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(stored))) {
            for (Object metric : (List<?>) in.readObject()) {
                // getDeclaredMethod looks only at the element's own class, so this throws
                // NoSuchMethodException if that class only inherits toJson. setAccessible is
                // needed because Metric.toJson is package-private.
                Method toJson = metric.getClass().getDeclaredMethod("toJson");
                toJson.setAccessible(true);
                System.out.println("game: stored INIT_FAILURE " + toJson.invoke(metric));
            }
        }
    }
}
