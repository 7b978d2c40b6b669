/*
 * Decides per host whether TLS goes through the local proxy, and supplies a socket factory for
 * that route. Each socket it makes opens a plain loopback connection to the proxy's TLS port and
 * asks for a tunnel with HTTP CONNECT. It reads the reply head one byte at a time and, on a 200,
 * layers the platform's default TLS over the tunnel. disable sets a volatile flag, after which
 * isAccelerated returns false for every host.
 */
package com.ixmelor.sdk;

import com.ixmelor.cproxy.CProxyJNI;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/**
 * Sends the TLS connections of the config's TLSHosts through the local proxy's TLS port, until a
 * failure disables it for good.
 */
public class SslAccelerator {
    private static final String TAG = "SslAccelerator";
    private final String[] tlsHosts;
    /**
     * Nothing in this class sets the flag back to true once disable runs.
     */
    private volatile boolean enabled = true;

    public SslAccelerator(IxmelorConfig config) {
        this.tlsHosts = config.tlsHosts;
    }

    public boolean isAccelerated(String host) {
        if (!enabled || host == null) {
            return false;
        }
        for (String tlsHost : tlsHosts) {
            // Matching is exact and ignores case; a subdomain of a listed host does not match.
            if (tlsHost.equalsIgnoreCase(host)) {
                return true;
            }
        }
        return false;
    }

    public void disable() {
        Logger.warn(TAG, "Disabling SSL acceleration");
        enabled = false;
    }

    /**
     * @return a factory whose sockets tunnel through the TLS port, null while that port is not open
     */
    public SSLSocketFactory socketFactory() {
        // The port comes from the native layer; zero or a negative value means the TLS port is not
        // open.
        int port = CProxyJNI.h();
        return port > 0 ? new TunnelSocketFactory(port) : null;
    }

    private static final class TunnelSocketFactory extends SSLSocketFactory {
        /**
         * The platform's default TLS factory performs the handshake over the tunnel.
         */
        private final SSLSocketFactory tls = (SSLSocketFactory) SSLSocketFactory.getDefault();
        private final int proxyPort;

        TunnelSocketFactory(int proxyPort) {
            this.proxyPort = proxyPort;
        }

        /**
         * The given socket is replaced by the tunnel.
         */
        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            // The caller's socket is closed only when autoClose is set; it is never used, because
            // a new loopback connection is opened instead.
            if (socket != null && autoClose) {
                socket.close();
            }
            return createSocket(host, port);
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            Socket tunnel = new Socket(InetAddress.getLoopbackAddress(), proxyPort);
            OutputStream out = tunnel.getOutputStream();
            // Host and port go in both the request line and the Host header; ISO-8859-1 encodes
            // each character as one byte.
            out.write(("CONNECT " + host + ":" + port + " HTTP/1.1\r\nHost: " + host + ":" + port + "\r\n\r\n").getBytes("ISO-8859-1"));
            out.flush();

            // the proxy's answer ends with an empty line
            InputStream in = tunnel.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            // The head is read byte by byte so nothing past the blank line is consumed; later
            // bytes belong to the TLS stream. If the stream ends early, the loop stops and the
            // partial head is checked below.
            while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b == -1) {
                    break;
                }
                head.write(b);
            }
            String status = head.toString("ISO-8859-1");
            // Only a 200 status with an HTTP/1.1 or HTTP/1.0 prefix is accepted. Any other reply,
            // such as a 407, closes the tunnel and throws.
            if (!status.startsWith("HTTP/1.1 200") && !status.startsWith("HTTP/1.0 200")) {
                tunnel.close();
                throw new IOException("TLS proxy refused the tunnel to " + host + ": " + status.trim());
            }
            // With autoClose true, closing the TLS socket also closes the tunnel. Host and port
            // tell the TLS layer the server name for the handshake.
            return tls.createSocket(tunnel, host, port, true);
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
            // The local address and port are ignored, so the tunnel binds wherever the OS chooses.
            return createSocket(host, port);
        }

        @Override
        public Socket createSocket(InetAddress address, int port) throws IOException {
            // getHostName can trigger a reverse lookup when the InetAddress was built from a bare
            // IP.
            return createSocket(address.getHostName(), port);
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            return createSocket(address.getHostName(), port);
        }

        @Override
        public String[] getDefaultCipherSuites() {
            return tls.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return tls.getSupportedCipherSuites();
        }
    }
}
