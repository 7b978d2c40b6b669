/*
 * Each exchange runs on a cached thread pool and logs through the synchronized print, so lines
 * from concurrent requests stay whole; gzip bodies are inflated before they are printed, and the
 * /work answer points result-url at the Host the caller used, so results come back to this same
 * server.
 */
package com.ixmelor.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * STAND-IN for the SDK's backend, which cannot be had: one HTTPS server on loopback, with a UDP
 * responder for the POP measurement.
 * <ul>
 * <li>GET /config: the config of the client key in the Authorization header, read from
 * &lt;key&gt;.json in the config folder; other keys are refused (403).</li>
 * <li>POST /metrics and /stats: the gzip JSON uploads, Authorization checked (401), printed.</li>
 * <li>POST /work: POP work with one target at the UDP responder and a result-url at this server.</li>
 * <li>POST /results: the round-trip times, printed.</li>
 * <li>UDP: answers each rping with its sequence number.</li>
 * </ul>
 * Usage: BackendStandIn &lt;keystore.p12&gt; &lt;password&gt; &lt;config folder&gt; [port]. It prints
 * "port &lt;n&gt;" first, then one line for each request it takes.
 */
public final class BackendStandIn {
    private static final Pattern SEQUENCE = Pattern.compile("\"s\"\\s*:\\s*(\\d+)");
    private static final Pattern KEY = Pattern.compile("[A-Za-z0-9_-]+");
    private static Path configFolder;
    private static DatagramSocket responder;

    public static void main(String[] args) throws Exception {
        char[] password = args[1].toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[0])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        configFolder = Paths.get(args[2]);

        responder = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        new Thread(BackendStandIn::answerPings, "rping").start();

        int port = args.length > 3 ? Integer.parseInt(args[3]) : 0;
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", BackendStandIn::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        print("port " + server.getAddress().getPort());
    }

    private static synchronized void print(String line) {
        System.out.println(line);
        System.out.flush();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = readAll(exchange.getRequestBody());
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            body = readAll(new GZIPInputStream(new java.io.ByteArrayInputStream(body)));
        }
        String text = new String(body, StandardCharsets.UTF_8);
        String key = clientKey(exchange);

        switch (path) {
            case "/config":
                if (key == null) {
                    print("config refused");
                    respond(exchange, 403, "");
                } else {
                    print("config served for " + key);
                    respond(exchange, 200, new String(Files.readAllBytes(configFolder.resolve(key + ".json")), StandardCharsets.UTF_8));
                }
                break;
            case "/metrics":
            case "/stats":
                if (key == null) {
                    print(path.substring(1) + " refused");
                    respond(exchange, 401, "");
                } else {
                    print(path.substring(1) + " " + text);
                    respond(exchange, 204, null);
                }
                break;
            case "/work":
                print("work " + text);
                String target = "{\"count\":3,\"protocol\":\"rping/udp/1\",\"IPv4\":\""
                        + responder.getLocalAddress().getHostAddress() + "\",\"port\":" + responder.getLocalPort() + "}";
                respond(exchange, 200, "{\"summary\":\"OK\",\"work-id\":\"" + UUID.randomUUID()
                        + "\",\"rping-body\":\"pop\",\"targets\":{\"loopback-pop\":" + target + "},\"result-url\":\"https://"
                        + exchange.getRequestHeaders().getFirst("Host") + "/results\"}");
                break;
            case "/results":
                print("results " + text);
                respond(exchange, 204, null);
                break;
            default:
                print("origin " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
                respond(exchange, 404, "not found");
        }
    }

    /**
     * @return the key of a "Bearer &lt;key&gt;" header that has a config here, else null
     */
    private static String clientKey(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return null;
        }
        String key = authorization.substring(7);
        return KEY.matcher(key).matches() && Files.isRegularFile(configFolder.resolve(key + ".json")) ? key : null;
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body == null ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void answerPings() {
        byte[] buffer = new byte[512];
        while (true) {
            try {
                DatagramPacket ping = new DatagramPacket(buffer, buffer.length);
                responder.receive(ping);
                Matcher sequence = SEQUENCE.matcher(new String(ping.getData(), 0, ping.getLength(), StandardCharsets.UTF_8));
                if (sequence.find()) {
                    byte[] reply = ("{\"rping\":{\"v\":1,\"t\":\"resp\",\"s\":" + sequence.group(1) + "}}").getBytes(StandardCharsets.UTF_8);
                    responder.send(new DatagramPacket(reply, reply.length, ping.getSocketAddress()));
                }
            } catch (IOException e) {
                print("rping stopped: " + e.getMessage());
                return;
            }
        }
    }
}
