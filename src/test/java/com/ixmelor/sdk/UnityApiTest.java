/*
 * Starts one loopback HTTP origin and initializes UnityAPI once, keeping both in static fields so
 * every test in the class shares them. The origin records the X-Ixmelor header it receives for
 * each path and answers "ok". Each test drives one SDK entry point against that origin. It then
 * checks what reached the origin, through ixmelorHeaders, or what the SDK uploaded, through the
 * lines Backend waits for. Because the SDK state is shared, no test resets anything, and a test
 * cannot rely on running first.
 */
package com.ixmelor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Log;
import android.webkit.WebView;

import com.ixmelor.cproxy.CProxyJNI;
import com.ixmelor.externals.UnityAPI;
import com.squareup.picasso.Picasso;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.GET;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The SDK started once, as a Unity game starts it, against the backend stand-in; each test follows
 * one feature to what reaches the backend or the game.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityApiTest {
    /**
     * Static so they survive JUnit's new instance per test.
     */
    private static Backend backend;
    private static String origin;
    /**
     * Written by the server's handler thread and read by the test thread. The string "none" marks
     * a missing header, because ConcurrentHashMap rejects null values. A later request to the same
     * path overwrites the entry.
     */
    private static final Map<String, String> ixmelorHeaders = new ConcurrentHashMap<>();

    /**
     * Relative path, resolved against the base URL origin + "/" to /retrofit on the local origin.
     */
    interface GameApi {
        @GET("retrofit")
        Call<ResponseBody> get();
    }

    @Before
    public void startOnce() throws Exception {
        // Setup runs once; later tests reuse the started origin and SDK.
        if (backend != null) {
            return;
        }
        backend = new Backend();
        // Port 0 picks a free port; a backlog of 0 leaves the queue length to the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String header = exchange.getRequestHeaders().getFirst("X-Ixmelor");
            ixmelorHeaders.put(path, header != null ? header : "none");
            // Only /broken answers 500. The length of 2 matches the two bytes of "ok" written
            // below.
            exchange.sendResponseHeaders(path.equals("/broken") ? 500 : 200, 2);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("ok".getBytes());
            }
        });
        server.start();
        origin = "http://localhost:" + server.getAddress().getPort();

        CountDownLatch done = new CountDownLatch(1);
        // The callback counts the latch down, so waiting up to 60 seconds blocks until
        // initialization reports completion; the assertion fails setup on timeout.
        UnityAPI.initialize(RuntimeEnvironment.getApplication(), "demo-key", done::countDown);
        assertTrue(done.await(60, TimeUnit.SECONDS));
    }

    /**
     * Takes the stats upload line that Backend matches for this path. substring(6) drops the six
     * characters of "stats ", leaving the JSON batch. The first entry in "requests" whose path
     * equals the argument is returned; with none, the error lists the whole batch.
     */
    private static JSONObject measured(String path) throws Exception {
        JSONArray requests = new JSONObject(backend.await("stats ", path).substring(6)).getJSONArray("requests");
        for (int i = 0; i < requests.length(); i++) {
            if (requests.getJSONObject(i).getString("path").equals(path)) {
                return requests.getJSONObject(i);
            }
        }
        throw new AssertionError(path + " not among " + requests);
    }

    @Test
    public void initializeFetchesTheConfigAndRoutesThroughTheLocalProxy() throws Exception {
        assertTrue(UnityAPI.initialized());
        assertTrue(UnityAPI.accelerated());
        backend.await("config served for demo-key", "");
    }

    @Test
    public void setLogLevelDecidesWhichLinesAppear() {
        // The level is put back to INFO before asserting, so a failed assertion cannot leave later
        // tests logging at WARN.
        UnityAPI.setLogLevel(Log.WARN);
        Logger.info("LevelTest", "below the level");
        Logger.warn("LevelTest", "at the level");
        UnityAPI.setLogLevel(Log.INFO);

        // Only the warn line passes the WARN threshold, so ShadowLog holds one entry for the tag.
        assertEquals(1, ShadowLog.getLogsForTag("LevelTest").size());
        assertEquals("at the level", ShadowLog.getLogsForTag("LevelTest").get(0).msg);
    }

    @Test
    public void kpiValuesAreUploadedAtMostKpiMetricsMaxPerHour() throws Exception {
        UnityAPI.reportKPIMetrics("level_completed", "3");
        UnityAPI.reportKPIMetrics("level_completed", "4");

        // substring(8) removes the eight characters of "metrics ". The uploaded value is the first
        // report, "3".
        JSONObject kpi = new JSONObject(backend.await("metrics ", "level_completed").substring(8));
        assertEquals(5, kpi.getInt("st"));
        assertEquals("3", kpi.getString("value"));
        // Waiting a second gives a second upload time to appear. A count still at 1 shows the "4"
        // report was held back.
        Thread.sleep(1000);
        assertEquals(1, backend.count("metrics ", "level_completed"));
    }

    @Test
    public void gameRequestsAreMeasuredAndBatchedToTheStatsEndpoint() throws Exception {
        // openConnection already yields the SDK's measured wrapper, as the instanceof check below
        // confirms.
        HttpURLConnection connection = (HttpURLConnection) new URL(origin + "/scores").openConnection();
        try (InputStream in = connection.getInputStream()) {
            assertEquals("ok", NetworkUtils.readStream(in));
        }

        assertTrue(connection instanceof MetricsHttpConnection);
        // The origin saw the header the SDK adds, which starts with the client key "demo-key".
        assertEquals("demo-key/3.5.3", ixmelorHeaders.get("/scores"));
        JSONObject request = measured("/scores");
        assertEquals(200, request.getInt("status"));
        // The metric_type values seen in these tests are 2 for URL connections, 3 for OkHttp2, 4
        // for OkHttp3, Retrofit and Picasso, and 5 for WebView pages.
        assertEquals(2, request.getInt("metric_type"));
        // proxy_result is 1 here and 3 in the TLS test, the same numbers the proxy's
        // getValueByString gives for forwarded and TLS-port carriage.
        assertEquals(1, request.getInt("proxy_result"));
        // resp_body counts the two bytes of "ok".
        assertEquals(2, request.getInt("resp_body"));
    }

    /**
     * Checks that a plain openConnection is routed through the local proxy while Proxy.NO_PROXY
     * bypasses it yet is still measured. It then sets a fixed streaming length of 3,000,000,000
     * bytes, above Integer.MAX_VALUE (2,147,483,647), on an HTTP and an HTTPS wrapper; the long
     * overload must pass through, and the test fails if either call throws.
     */
    @Test
    public void theCallersProxyAndStreamingLengthReachTheMeasuredConnection() throws Exception {
        HttpURLConnection routed = (HttpURLConnection) new URL(origin + "/routed").openConnection();
        HttpURLConnection direct = (HttpURLConnection) new URL(origin + "/direct").openConnection(Proxy.NO_PROXY);
        assertEquals(200, routed.getResponseCode());
        assertEquals(200, direct.getResponseCode());

        assertTrue(direct instanceof MetricsHttpConnection);
        assertTrue(routed.usingProxy());
        assertFalse(direct.usingProxy());

        ((HttpURLConnection) new URL(origin + "/upload").openConnection()).setFixedLengthStreamingMode(3_000_000_000L);
        ((HttpURLConnection) new URL("https://localhost/upload").openConnection()).setFixedLengthStreamingMode(3_000_000_000L);
    }

    @Test
    public void retrofitRequestsGoThroughTheOkHttp3Interceptors() throws Exception {
        // attachIxmelor returns the built Retrofit with the SDK's OkHttp3 interceptors installed,
        // so the call below goes through them.
        Retrofit retrofit = RetrofitIxmelorAttacher.attachIxmelor(new Retrofit.Builder().baseUrl(origin + "/"));
        assertEquals("ok", retrofit.create(GameApi.class).get().execute().body().string());

        assertEquals("demo-key/3.5.3", ixmelorHeaders.get("/retrofit"));
        assertEquals(4, measured("/retrofit").getInt("metric_type"));
    }

    @Test
    public void okHttp2RequestsGoThroughTheOkHttp2Interceptors() throws Exception {
        com.squareup.okhttp.Response response = OkHttp2ClientFactory.createClient()
                .newCall(new com.squareup.okhttp.Request.Builder().url(origin + "/okhttp2").build()).execute();
        assertEquals("ok", response.body().string());

        assertEquals("demo-key/3.5.3", ixmelorHeaders.get("/okhttp2"));
        assertEquals(3, measured("/okhttp2").getInt("metric_type"));
    }

    @Test
    public void picassoDownloadsGoThroughTheSdkClient() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // Picasso's synchronous get() refuses to run on the main thread, so the download runs on
        // its own thread. The body "ok" is not an image, so the decode error is expected and
        // ignored. The join caps the wait at 30 seconds.
        Thread download = new Thread(() -> {
            try {
                Picasso.with(application).load(origin + "/picture.png").get();
            } catch (Exception notAnImage) {
                // the download is what counts here
            }
        });
        download.start();
        download.join(30000);

        assertEquals("demo-key/3.5.3", ixmelorHeaders.get("/picture.png"));
        assertEquals(4, measured("/picture.png").getInt("metric_type"));
    }

    @Test
    public void webViewPageLoadsAreMeasured() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // Calling the two page callbacks by hand stands for a page load; the measurement is made
        // from the start and finish of /page.html.
        ProxyWebViewClient client = new ProxyWebViewClient(ErrorReporter.getInstance(), null);
        WebView view = new WebView(application);
        client.onPageStarted(view, origin + "/page.html", null);
        client.onPageFinished(view, origin + "/page.html");

        assertEquals(5, measured("/page.html").getInt("metric_type"));
    }

    @Test
    public void tlsHostsGoThroughTheProxyTlsPort() throws Exception {
        // The greedy ".*:" removes everything up to the last colon, so "localhost:5000" leaves
        // "5000".
        String port = System.getProperty("ixmelor.api").replaceAll(".*:", "");
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://localhost:" + port + "/game").openConnection();

        // The request reaches the backend itself as origin, which answers 404 for a path it does
        // not serve.
        assertEquals(404, connection.getResponseCode());
        connection.disconnect();
        assertTrue(connection instanceof MetricsHttpsConnection);
        assertTrue(ErrorReporter.getInstance().sslAccelerator.isAccelerated("localhost"));
        // 3 means the proxy last carried localhost through its TLS port.
        assertEquals(3, CProxyJNI.getValueByString(1, "localhost"));
        backend.await("origin GET /game", "");
        assertEquals(3, measured("/game").getInt("proxy_result"));
    }

    @Test
    public void popRoundTripsArePostedToTheResultUrl() throws Exception {
        // "results " is eight characters long; the batch holds one result list per POP target.
        JSONObject results = new JSONObject(backend.await("results ", "loopback-pop").substring(8));
        JSONArray rtts = results.getJSONObject("targets").getJSONObject("loopback-pop").getJSONArray("results");

        // Three round trips match the count of 3 in the work target, and none of them may have
        // timed out.
        assertEquals(3, rtts.length());
        for (int i = 0; i < rtts.length(); i++) {
            assertFalse(rtts.getString(i).equals("timeout"));
        }
    }

    @Test
    public void aServerRuleThatHoldsUploadsItsAlert() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(origin + "/broken").openConnection();
        // The origin answers 500 only for /broken, which is what the server-error rule watches
        // for.
        assertEquals(500, connection.getResponseCode());
        connection.disconnect();

        JSONObject alert = new JSONObject(backend.await("metrics ", "server errors on localhost").substring(8));
        // The alert is uploaded with st 3, where the KPI upload above used st 5.
        assertEquals(3, alert.getInt("st"));
    }
}
