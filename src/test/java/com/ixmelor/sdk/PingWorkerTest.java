/*
 * Checks PingWorker: which protocol strings it accepts, and one full run against local servers. An
 * HTTPS server hands out a ping job at /work naming one UDP target and collects the results posted
 * to /results, while a loopback UDP socket answers the pings. The run goes job request, pings to
 * the target, then a POST to the job's result URL, which the test reads from a queue filled by the
 * /results handler.
 */
package com.ixmelor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PingWorkerTest {

    @Test
    public void protocolParseTakesVersionsUpToOne() {
        // The version after the last slash must be a number no greater than 1; a missing or
        // non-numeric version, or tcp, gives null.
        assertEquals(PingWorker.Protocol.UDP, PingWorker.Protocol.parse("rping/udp/1"));
        assertEquals(PingWorker.Protocol.UDP, PingWorker.Protocol.parse("rping/udp/0"));
        assertNull(PingWorker.Protocol.parse("rping/udp/2"));
        assertNull(PingWorker.Protocol.parse("rping/udp"));
        assertNull(PingWorker.Protocol.parse("rping/udp/x"));
        assertNull(PingWorker.Protocol.parse("rping/tcp/1"));
    }

    private static void respond(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // sendResponseHeaders takes -1 for no body and 0 for chunked content, so the empty 204
        // reply maps length 0 to -1.
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Test
    public void repliesBeyondATargetsCountAreDroppedAndTheResultsStillPosted() throws Exception {
        // a POP that first answers each ping with a sequence number past the count, then rightly
        DatagramSocket pop = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        // Answers two pings. For each it first sends a reply whose sequence is two past the
        // ping's, which lies beyond the count of 2 for a ping numbered 0 or 1, and then the right
        // reply, so the worker must drop the first and keep waiting.
        Thread answers = new Thread(() -> {
            try {
                for (int i = 0; i < 2; i++) {
                    DatagramPacket ping = new DatagramPacket(new byte[256], 256);
                    pop.receive(ping);
                    int sequence = new JSONObject(new String(ping.getData(), 0, ping.getLength(), StandardCharsets.UTF_8))
                            .getJSONObject("rping").getInt("s");
                    for (int s : new int[]{sequence + 2, sequence}) {
                        byte[] reply = ("{\"rping\":{\"s\":" + s + "}}").getBytes(StandardCharsets.UTF_8);
                        pop.send(new DatagramPacket(reply, reply.length, ping.getSocketAddress()));
                    }
                }
            } catch (Exception e) {
                // A failure here only ends this thread; the test then sees no posted results or
                // the wrong count.
                throw new AssertionError(e);
            }
        });
        answers.start();

        // Loads the same PKCS12 key store and password the backend process is given and uses its
        // keys for this server's TLS.
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("target/backend.p12")) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        // Binding port 0 took a free port, so the base URL is known only after create; it goes
        // into the job body and into ixmelor.api.
        String base = "https://localhost:" + server.getAddress().getPort();
        BlockingQueue<String> posted = new LinkedBlockingQueue<>();
        // The job names one target, pop, with count 2, protocol rping/udp/1 and the UDP socket's
        // address and port, and its result-url points back at this server.
        server.createContext("/work", exchange -> respond(exchange, 200, "{\"summary\":\"OK\",\"work-id\":\"w\","
                + "\"rping-body\":\"pop\",\"result-url\":\"" + base + "/results\",\"targets\":{\"pop\":{\"count\":2,"
                + "\"protocol\":\"rping/udp/1\",\"IPv4\":\"" + pop.getLocalAddress().getHostAddress() + "\",\"port\":" + pop.getLocalPort() + "}}}"));
        server.createContext("/results", exchange -> {
            posted.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            respond(exchange, 204, "");
        });
        server.start();
        System.setProperty("ixmelor.api", base);

        // run executes on this thread; the poll still allows up to 10 s for the results to arrive.
        new PingWorker(new MeasurementScheduler(new IxmelorConfig(IxmelorConfigTest.minimalConfig())), "game").run();

        String results = posted.poll(10, TimeUnit.SECONDS);
        server.stop(0);
        assertNotNull(results);
        // Two results for pop, one per ping, show that the out-of-range replies were dropped
        // rather than counted.
        JSONArray rtts = new JSONObject(results).getJSONObject("targets").getJSONObject("pop").getJSONArray("results");
        assertEquals(2, rtts.length());
    }
}
