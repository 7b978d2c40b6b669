/*
 * Each accepted connection gets its own thread, which reads the request head byte by byte up to
 * the blank line. A CONNECT request is answered with 200 and then relayed as raw bytes in both
 * directions. Any other request is rewritten to origin form with Connection: close before its
 * reply is relayed. start() has to run before f() and h() give nonzero ports.
 */
package com.ixmelor.cproxy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-IN for the SDK's native local proxy library, which cannot be had. It is a plain Java
 * forwarding proxy on loopback with two ports: f(), the HTTP proxy port, forwards absolute-URI
 * requests and tunnels CONNECT requests to the origin; h(), the TLS proxy port, tunnels CONNECT
 * requests. getValueByString(1, host) answers how the proxy last carried that host: 1 forwarded,
 * 2 tunnelled, 3 tunnelled through the TLS port, 0 not yet. No native library is loaded.
 */
public class CProxyJNI {
    public static volatile boolean libraryLoaded = true;
    private static volatile int httpPort;
    private static volatile int tlsPort;
    private static final Map<String, Integer> lastCarried = new ConcurrentHashMap<>();

    public volatile boolean initialized = false;

    public static int f() {
        return httpPort;
    }

    public static int h() {
        return tlsPort;
    }

    public static int getValueByString(int key, String host) {
        Integer value = key == 1 && host != null ? lastCarried.get(host.toLowerCase()) : null;
        return value != null ? value : 0;
    }

    /**
     * Opens both ports; a second call changes nothing.
     */
    public synchronized void start() throws IOException {
        if (initialized) {
            return;
        }
        httpPort = listen(2);
        tlsPort = listen(3);
        initialized = true;
    }

    private static int listen(final int tunnelMethod) throws IOException {
        final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    final Socket client = server.accept();
                    new Thread(() -> serve(client, tunnelMethod), "cproxy-conn").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "cproxy-" + server.getLocalPort());
        acceptor.setDaemon(true);
        acceptor.start();
        return server.getLocalPort();
    }

    private static void serve(Socket client, int tunnelMethod) {
        try (Socket clientSocket = client) {
            InputStream in = clientSocket.getInputStream();
            String head = readHead(in);
            int lineEnd = head.indexOf("\r\n");
            String[] requestLine = head.substring(0, lineEnd).split(" ");
            Socket origin;
            if (requestLine[0].equals("CONNECT")) {
                int colon = requestLine[1].lastIndexOf(':');
                String host = requestLine[1].substring(0, colon);
                origin = new Socket(host, Integer.parseInt(requestLine[1].substring(colon + 1)));
                lastCarried.put(host.toLowerCase(), tunnelMethod);
                clientSocket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            } else {
                URI uri = new URI(requestLine[1]);
                origin = new Socket(uri.getHost(), uri.getPort() == -1 ? 80 : uri.getPort());
                lastCarried.put(uri.getHost().toLowerCase(), 1);
                StringBuilder request = new StringBuilder(requestLine[0]).append(' ')
                        .append(uri.getRawPath().isEmpty() ? "/" : uri.getRawPath())
                        .append(uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "")
                        .append(' ').append(requestLine[2]).append("\r\n");
                // one request for each connection
                for (String header : head.substring(lineEnd + 2).split("\r\n")) {
                    String name = header.toLowerCase();
                    if (!header.isEmpty() && !name.startsWith("connection:") && !name.startsWith("proxy-connection:")) {
                        request.append(header).append("\r\n");
                    }
                }
                request.append("Connection: close\r\n\r\n");
                origin.getOutputStream().write(request.toString().getBytes(StandardCharsets.ISO_8859_1));
            }
            try (Socket originSocket = origin) {
                Thread upstream = new Thread(() -> {
                    try {
                        copy(in, originSocket.getOutputStream());
                        originSocket.shutdownOutput();
                    } catch (IOException ignored) {
                        // either side closed
                    }
                }, "cproxy-up");
                upstream.start();
                copy(originSocket.getInputStream(), clientSocket.getOutputStream());
            }
        } catch (Exception ignored) {
            // the client or the origin dropped the connection
        }
    }

    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int matched = 0;
        while (matched < 4) {
            int b = in.read();
            if (b == -1) {
                throw new IOException("Connection closed before the request head ended");
            }
            head.write(b);
            matched = (b == '\r' && matched % 2 == 0) || (b == '\n' && matched % 2 == 1) ? matched + 1 : (b == '\r' ? 1 : 0);
        }
        return head.toString("ISO-8859-1");
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
            out.flush();
        }
    }
}
