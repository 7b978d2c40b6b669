/*
 * Tests that a host named in the config's TLSHosts stops counting as accelerated after a 503
 * answer or an SSL failure. Each test's setup builds a fresh SslAccelerator for localhost and
 * installs it on the shared ErrorReporter singleton. The HttpsURLConnection cases wrap a scripted
 * connection in MetricsHttpsConnection, which reports through that singleton. The OkHttp3 case
 * makes a real handshake fail against a plain-text socket. After each outcome the test asks the
 * accelerator whether localhost is still accelerated.
 */
package com.ixmelor.sdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.security.cert.Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import okhttp3.Request;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SslAccelerationTest {
    /**
     * Rebuilt before every test, so a host turned off in one test starts accelerated again in the
     * next.
     */
    private SslAccelerator accelerator;

    @Before
    public void accelerateLocalhost() throws Exception {
        // The SessionInit block lists localhost in TLSHosts, so localhost is the one accelerated
        // host; the other two keys get fixed values.
        IxmelorConfig config = new IxmelorConfig(IxmelorConfigTest.minimalConfig()
                .put("SessionInit", new org.json.JSONObject("{NProxyList: 'a', EpochTime: 1, TLSHosts: 'localhost'}")));
        ErrorReporter reporter = ErrorReporter.getInstance();
        reporter.proxyJni.start();
        accelerator = new SslAccelerator(config);
        // Every MetricsHttpsConnection below is built with ErrorReporter.getInstance(), so it
        // consults and turns off this accelerator and not one left from an earlier test.
        reporter.sslAccelerator = accelerator;
        // The singleton outlives each test, so these flags are set again in every setup.
        reporter.metricsEnabled = true;
        reporter.collectAllRequests = true;
    }

    /**
     * The game's own connection, answering status or failing to connect.
     */
    private static HttpsURLConnection answering(String url, int status, IOException failure) throws Exception {
        // An anonymous subclass must implement every abstract method of HttpsURLConnection; the
        // trivial ones return nothing useful, and no real network I/O happens.
        return new HttpsURLConnection(new URL(url)) {
            @Override
            public void connect() throws IOException {
                // With no failure given, connect succeeds; getResponseCode returns the status
                // whether or not connect was called.
                if (failure != null) {
                    throw failure;
                }
            }

            @Override
            public int getResponseCode() {
                return status;
            }

            @Override
            public void disconnect() {
            }

            @Override
            public boolean usingProxy() {
                return false;
            }

            @Override
            public String getCipherSuite() {
                return null;
            }

            @Override
            public Certificate[] getLocalCertificates() {
                return null;
            }

            @Override
            public Certificate[] getServerCertificates() {
                return null;
            }
        };
    }

    @Test
    public void aServiceUnavailableAnswerFromAnAcceleratedHostTurnsItOff() throws Exception {
        // Control case: a 503 from a host outside TLSHosts must leave localhost accelerated.
        HttpsURLConnection other = answering("https://other.example/", 503, null);
        new MetricsHttpsConnection(other.getURL(), other, ErrorReporter.getInstance()).getResponseCode();
        assertTrue(accelerator.isAccelerated("localhost"));

        HttpsURLConnection own = answering("https://localhost/", 503, null);
        MetricsHttpsConnection connection = new MetricsHttpsConnection(own.getURL(), own, ErrorReporter.getInstance());
        // The wrapped connection's socket factory is no longer the default once the wrapper is
        // built for an accelerated host.
        assertNotSame(HttpsURLConnection.getDefaultSSLSocketFactory(), own.getSSLSocketFactory());
        // Reading the 503 through the wrapper is what turns localhost off.
        connection.getResponseCode();
        assertFalse(accelerator.isAccelerated("localhost"));
    }

    @Test
    public void anSslFailureTurnsItOff() throws Exception {
        // Status 200 is never reached, because connect throws the SSLException first.
        HttpsURLConnection own = answering("https://localhost/", 200, new SSLException("handshake failed"));
        try {
            new MetricsHttpsConnection(own.getURL(), own, ErrorReporter.getInstance()).connect();
            // If connect returns, fail() throws an AssertionError, which the SSLException catch
            // does not swallow.
            fail();
        } catch (SSLException expected) {
            // The wrapper has to record the failure before it rethrows, because the check runs
            // only after the exception arrives.
            assertFalse(accelerator.isAccelerated("localhost"));
        }
    }

    @Test
    public void anSslFailureThroughOkHttp3TurnsItOff() throws Exception {
        // Port 0 takes a free port on loopback, and the server speaks plain HTTP, so a TLS
        // client's handshake cannot succeed.
        try (ServerSocket notTls = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Serves connections until try-with-resources closes the ServerSocket, which makes
            // accept throw and ends the loop.
            new Thread(() -> {
                try {
                    while (true) {
                        notTls.accept().getOutputStream().write("HTTP/1.1 200 OK\r\n\r\n".getBytes());
                    }
                } catch (IOException closed) {
                    // the test is over
                }
            }).start();
            // The SDK's OkHttp3 client must surface the failed handshake as an SSLException. By
            // the time the catch runs, the ServerSocket is already closed.
            OkHttp3ClientFactory.createClient().newCall(new Request.Builder()
                    .url("https://localhost:" + notTls.getLocalPort() + "/").build()).execute();
            fail();
        } catch (SSLException expected) {
            assertFalse(accelerator.isAccelerated("localhost"));
        }
    }
}
