/*
 * Checks RequestMetric: which error codes recordError gives, how collectConnection fills
 * connection type, request type and proxy result, where it may ask the local proxy run through
 * CProxyJNI, and that finish reports to the metricListener of ErrorReporter at most once per
 * metric. Each metric is built with ErrorReporter.getInstance() and 2, and the test reads its
 * fields directly.
 */
package com.ixmelor.sdk;

import static org.junit.Assert.assertEquals;

import com.ixmelor.cproxy.CProxyJNI;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RequestMetricTest {

    /**
     * A fresh metric per exception keeps earlier errors from affecting the code read.
     */
    private static int codeOf(Exception e) {
        RequestMetric metric = new RequestMetric(ErrorReporter.getInstance(), 2);
        metric.recordError(e);
        return metric.errorCode;
    }

    @Test
    public void recordErrorLooksUpTheExactClass() {
        // The lookup is on the exact class: an anonymous IOException subclass gets -1 like an
        // unrelated exception, and SSLHandshakeException, though a subclass of SSLException, gets
        // 214 rather than 115.
        assertEquals(203, codeOf(new ConnectException()));
        assertEquals(214, codeOf(new SSLHandshakeException("handshake")));
        assertEquals(115, codeOf(new SSLException("ssl")));
        assertEquals(104, codeOf(new EOFException()));
        assertEquals(-1, codeOf(new IOException() { }));
        assertEquals(-1, codeOf(new IllegalStateException()));
    }

    @Test
    public void collectConnectionCountsOnlyItsFirstCall() {
        // The second call changes nothing: connection type 200, request type 2 and proxy result 0
        // stay from the first. With proxy result 4 and the last argument true, request type
        // becomes 3 and the result 4 is kept.
        RequestMetric direct = new RequestMetric(ErrorReporter.getInstance(), 2);
        direct.keepAlive = true;
        direct.collectConnection(200, 0, false);
        direct.collectConnection(500, 4, true);
        assertEquals(200, direct.connectionType);
        assertEquals(2, direct.requestType);
        assertEquals(0, direct.proxyResult);

        RequestMetric proxied = new RequestMetric(ErrorReporter.getInstance(), 2);
        proxied.keepAlive = true;
        proxied.collectConnection(200, 4, true);
        assertEquals(3, proxied.requestType);
        assertEquals(4, proxied.proxyResult);
    }

    @Test
    public void withoutAProxyResultTheLocalProxyIsAsked() throws Exception {
        // Proxy result 0 with the last argument true leaves the metric to find the result itself;
        // before the local proxy starts it stays 0 and request type is 1.
        RequestMetric beforeStart = new RequestMetric(ErrorReporter.getInstance(), 2);
        beforeStart.setUrl(new URL("http://localhost/"));
        beforeStart.collectConnection(200, 0, true);
        assertEquals(0, beforeStart.proxyResult);
        assertEquals(1, beforeStart.requestType);

        // Starts the local proxy and sends one CONNECT for the loopback origin, reading the reply
        // so the tunnel exists before the next metric is collected; the https metric for localhost
        // then gets proxy result 2.
        ErrorReporter.getInstance().proxyJni.start();
        try (ServerSocket origin = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket client = new Socket(InetAddress.getLoopbackAddress(), CProxyJNI.f())) {
            OutputStream out = client.getOutputStream();
            out.write(("CONNECT localhost:" + origin.getLocalPort() + " HTTP/1.1\r\n\r\n").getBytes("ISO-8859-1"));
            InputStream in = client.getInputStream();
            in.read(new byte[64]);
        }
        RequestMetric tunnelled = new RequestMetric(ErrorReporter.getInstance(), 2);
        tunnelled.setUrl(new URL("https://localhost/"));
        tunnelled.collectConnection(200, 0, true);
        assertEquals(2, tunnelled.proxyResult);

        // With libraryLoaded false the result is -2; the flag is set back before the assertion so
        // a failed assertion cannot leave it false for later tests.
        CProxyJNI.libraryLoaded = false;
        RequestMetric unloaded = new RequestMetric(ErrorReporter.getInstance(), 2);
        unloaded.setUrl(new URL("https://localhost/"));
        unloaded.collectConnection(200, 0, true);
        CProxyJNI.libraryLoaded = true;
        assertEquals(-2, unloaded.proxyResult);
    }

    @Test
    public void finishReportsAMeasuredRequestOnce() throws Exception {
        AtomicInteger reported = new AtomicInteger();
        // The listener counts reports and replaces any listener set on the shared ErrorReporter
        // instance.
        ErrorReporter.getInstance().metricListener = (metric, extra) -> reported.incrementAndGet();

        RequestMetric measured = new RequestMetric(ErrorReporter.getInstance(), 2);
        measured.setUrl(new URL("http://game.example/scores"));
        // Of the four finish calls only the first on measured reports: a second finish on the same
        // metric, a metric with no URL and one for the keep-alive path are not reported.
        measured.finish();
        measured.finish();
        new RequestMetric(ErrorReporter.getInstance(), 2).finish();
        RequestMetric keepAlive = new RequestMetric(ErrorReporter.getInstance(), 2);
        keepAlive.setUrl(new URL("http://game.example/_ixmelor_/_keepalive_"));
        keepAlive.finish();

        assertEquals(1, reported.get());
    }
}
