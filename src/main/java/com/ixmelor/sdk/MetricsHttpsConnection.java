/*
 * HTTPS counterpart of the HTTP wrapper. It forwards calls to an HttpsURLConnection while filling
 * in a RequestMetric, keeping the same order as the HTTP wrapper. That order is header
 * measurement, markStart, one-time recordResponse, stream wrapping, and recordError before
 * rethrowing. It adds the SSL accelerator read from the ErrorReporter: at construction, if the
 * accelerator accepts the host and supplies a socket factory, the delegate uses that factory and
 * sslEnabled is set. While sslEnabled is true, an SSLException from connect, getContent, either
 * stream getter or getResponseCode disables the accelerator, and so does a 503 status. The
 * exception still reaches the caller.
 */
package com.ixmelor.sdk;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLStreamHandler;
import java.security.Permission;
import java.security.Principal;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

final public class MetricsHttpsConnection extends HttpsURLConnection {

   /**
    * The tag is the platform class's simple name, "HttpsURLConnection", not this class's.
    */
   private static final String logTag = HttpsURLConnection.class.getSimpleName();
   private RequestMetric metrics = null;
   private MetricsOutputStream outputStream = null;
   private MetricsInputStream inputStream = null;
   /**
    * True only when this connection's delegate got the accelerator's socket factory. It gates both
    * the SSL error logging and handleSslError, so SSL failures on non-accelerated connections
    * leave the accelerator alone.
    */
   private boolean sslEnabled = false;
   private boolean metricsRecorded = false;
   private HttpsURLConnection delegate;
   /**
    * Kept after construction because handleSslError reads sslAccelerator from it again at failure
    * time.
    */
   private final ErrorReporter context;

   /**
    * Used by the factory with its default HTTPS handler, and the cast relies on that handler
    * returning an HttpsURLConnection. The socket factory is swapped before any request, so the
    * handshake uses it.
    */
   MetricsHttpsConnection(URL url, URLStreamHandler handler, Proxy proxy, ErrorReporter ctx) throws IOException {
       super(url);
       context = ctx;
       metrics = new RequestMetric(context, 2);
       metrics.setUrl(url);
       // Both constructors mark every HTTPS metric as keep-alive.
       metrics.keepAlive = true;
       delegate = (HttpsURLConnection) IxmelorURLStreamHandlerFactory.open(url, handler, proxy);
       final SslAccelerator accelerator = context.sslAccelerator;
       // A null accelerator, a declined host or a null socket factory leaves the delegate's own
       // factory in place and sslEnabled false.
       if (accelerator != null && accelerator.isAccelerated(url.getHost())) {
           SSLSocketFactory socketFactory = accelerator.socketFactory();
           if (null != socketFactory) {
               delegate.setSSLSocketFactory(socketFactory);
               sslEnabled = true;
           }
       }
   }

   /**
    * Wraps a caller's connection and records with metric argument 3 instead of 2. The same
    * accelerator setup runs on that connection, replacing any socket factory the caller had set
    * when the host is accelerated.
    */
   public MetricsHttpsConnection(URL url, HttpsURLConnection connection, ErrorReporter ctx) {
       super(url);
       context = ctx;
       metrics = new RequestMetric(context, 3);
       metrics.setUrl(url);
       metrics.keepAlive = true;
       delegate = connection;
       final SslAccelerator accelerator = context.sslAccelerator;
       if (accelerator != null && accelerator.isAccelerated(url.getHost())) {
           SSLSocketFactory socketFactory = accelerator.socketFactory();
           if (null != socketFactory) {
               delegate.setSSLSocketFactory(socketFactory);
               sslEnabled = true;
           }
       }
   }

   //just in case something goes wrong calculating the stats never crash anything
    private void recordResponse(){
        // The flag is set before the try, so a failing status read is never retried by later
        // getters.
        if (metricsRecorded) return;

        metricsRecorded = true; //dont double count!
        // see if we got a downstream method
        int cProxyMethod = 1;
        try{
            if (usingProxy()) {
                // Falls back to 0 when the header is absent or not a number. Without a proxy the
                // value stays 1.
                cProxyMethod = delegate.getHeaderFieldInt("X-Ixmelor-CProxy-Method", 0);
            }
            metrics.collectConnection(delegate.getResponseCode(), cProxyMethod, usingProxy());
            // Byte length of the header map's toString in the default charset. Any exception is
            // swallowed, leaving the metric partly filled.
            metrics.responseHeadersSize = delegate.getHeaderFields().toString().getBytes().length;
        }catch (Exception e){}
    }

    /**
     * Always throws, so each catch that calls it ends the method with the original exception.
     */
    private void recordFailure(IOException err) throws IOException {
        metrics.recordError(err);
        //pass along what was actually thrown.
        throw err;
    }

    /**
     * Disables the accelerator held by the shared ErrorReporter, not just this connection. This
     * delegate keeps the socket factory it was already given.
     */
    private void handleSslError() {
        final SslAccelerator accelerator = context.sslAccelerator;
        if (accelerator != null) {
            accelerator.disable();
        }
    }

   @Override
    final public void addRequestProperty(String field, String newValue) {
        delegate.addRequestProperty(field, newValue);
    }

    @Override
    final public void connect() throws IOException {
        try {
            // measure the request headers once, before the request starts
            if (0 == metrics.requestHeadersSize){
                metrics.requestHeadersSize = delegate.getRequestProperties().toString().getBytes().length;
            }
            metrics.markStart();
            delegate.connect();
        } catch (SSLException err) {
            if (sslEnabled) {
                Logger.error(logTag, "Connect SSLException", err);
                handleSslError();
            }
            // The error is recorded and rethrown whether or not the accelerator was in use.
            recordFailure(err);
        } catch (IOException err) {
            recordFailure(err);
        }
    }

    @Override
    final public void disconnect() {
        // The metric is finished before the delegate is disconnected.
        metrics.finish();
        delegate.disconnect();
    }

    @Override
    final public boolean getAllowUserInteraction() {
        return delegate.getAllowUserInteraction();
    }

    @Override
    final public String getCipherSuite() {
        return delegate.getCipherSuite();
    }

    @Override
    final public int getConnectTimeout() {
        return delegate.getConnectTimeout();
    }

    @Override
    final public Object getContent() throws IOException {
        Object value = null;
        try {
            value = delegate.getContent();
            // finish runs only when content was read. An SSLException on an accelerated connection
            // also disables the accelerator before being rethrown.
            metrics.finish();
        } catch (SSLException err) {
            if (sslEnabled) {
                Logger.error(logTag, "getContent SSLException", err);
                handleSslError();
            }
            recordFailure(err);
        } catch (IOException err) {
            recordFailure(err);
        }
        return value;
    }

    @Override
    final public Object getContent(Class[] classes) throws IOException {
        Object value = null;
        try {
            value = delegate.getContent(classes);
            metrics.finish();
        } catch (SSLException err) {
            if (sslEnabled) {
                Logger.error(logTag, "getContent SSLException", err);
                handleSslError();
            }
            recordFailure(err);
        } catch (IOException err) {
            recordFailure(err);
        }
        return value;
    }

    @Override
    final public String getContentEncoding() {
        return delegate.getContentEncoding();
    }

    @Override
    final public int getContentLength() {
        return delegate.getContentLength();
    }

    @Override
    final public String getContentType() {
        return delegate.getContentType();
    }

    @Override
    final public long getDate() {
        return delegate.getDate();
    }

    @Override
    final public boolean getDefaultUseCaches() {
        return delegate.getDefaultUseCaches();
    }

    @Override
    final public boolean getDoInput() {
        return delegate.getDoInput();
    }

    @Override
    final public boolean getDoOutput() {
        return delegate.getDoOutput();
    }

    @Override
    final public InputStream getErrorStream() {
        // The error stream is returned unwrapped, so bytes read from it are not counted.
        return delegate.getErrorStream();
    }

    @Override
    final public long getExpiration() {
        return delegate.getExpiration();
    }

    @Override
    final public String getHeaderField(int pos) {
        return delegate.getHeaderField(pos);
    }

    @Override
    final public String getHeaderField(String name) {
        return delegate.getHeaderField(name);
    }

    @Override
    final public long getHeaderFieldDate(String field, long defaultValue) {
        return delegate.getHeaderFieldDate(field, defaultValue);
    }

    @Override
    final public int getHeaderFieldInt(String field, int defaultValue) {
       return delegate.getHeaderFieldInt(field, defaultValue);
    }

    @Override
    final public String getHeaderFieldKey(int posn) {
       return delegate.getHeaderFieldKey(posn);
    }

    @Override
    final public Map<String,List<String>> getHeaderFields() {
       return delegate.getHeaderFields();
    }

    @Override
    final public HostnameVerifier getHostnameVerifier() {
        return delegate.getHostnameVerifier();
    }

    @Override
    final public long getIfModifiedSince() {
        return delegate.getIfModifiedSince();
    }

    @Override
    final public InputStream getInputStream() throws IOException {
        try {
            // Only the first successful call wraps the stream and records the response. A failed
            // first call leaves it null, so the next call tries again.
            if (null == inputStream){
                // measure the request headers once, before the request starts
                if (0 == metrics.requestHeadersSize){
                    metrics.requestHeadersSize = delegate.getRequestProperties().toString().getBytes().length;
                }
                metrics.markStart();
                inputStream = new MetricsInputStream(delegate.getInputStream(), metrics);
                // Runs once the delegate has produced its stream, so the response code is already
                // available.
                recordResponse();
            }
        } catch (SSLException err) {
            if (sslEnabled) {
                Logger.error(logTag, "getInputStream SSLException", err);
                handleSslError();
            }
            recordFailure(err);
        } catch (IOException err) {
            recordFailure(err);
        }
        return inputStream;
    }

    @Override
    final public boolean getInstanceFollowRedirects() {
        return delegate.getInstanceFollowRedirects();
    }

    @Override
    final public long getLastModified() {
        // Triggers recordResponse outside any try, so this getter never reaches recordError.
        long value = delegate.getLastModified();
        recordResponse();
        return value;
    }

    @Override
    final public Certificate[] getLocalCertificates() {
        return delegate.getLocalCertificates();
    }

    @Override
    final public Principal getLocalPrincipal() {
        return delegate.getLocalPrincipal();
    }

    @Override
    final public OutputStream getOutputStream() throws IOException {
        try {
            // measure the request headers once, before the request starts
            if (0 == metrics.requestHeadersSize){
                metrics.requestHeadersSize = delegate.getRequestProperties().toString().getBytes().length;
            }
            // Runs on every call, before the cached-stream check, unlike getInputStream.
            metrics.markStart();
            if (outputStream == null) {
                outputStream = new MetricsOutputStream(delegate.getOutputStream(), metrics);
            }
        } catch (SSLException err) {
            if (sslEnabled) {
                Logger.error(logTag, "getOutputStream SSLException", err);
                handleSslError();
            }
            recordFailure(err);
        } catch (IOException err) {
            recordFailure(err);
        }
        return outputStream;
    }

    @Override
    final public Principal getPeerPrincipal() throws SSLPeerUnverifiedException {
        // Certificate and principal lookups pass straight through. An SSLPeerUnverifiedException
        // here is neither recorded nor allowed to disable the accelerator.
        return delegate.getPeerPrincipal();
    }

    @Override
    final public Permission getPermission() throws IOException {
        Permission perm = null;
        try{
            perm = delegate.getPermission();
        }catch (IOException err){
            // Failures are recorded, but even an SSLException here leaves the accelerator enabled.
            recordFailure(err);
        }
        return perm;
    }

    @Override
    final public int getReadTimeout() {
        return delegate.getReadTimeout();
    }

    @Override
    final public String getRequestMethod() {
        return delegate.getRequestMethod();
    }

    @Override
    final public Map<String,List<String>> getRequestProperties() {
        return delegate.getRequestProperties();
    }

    @Override
    final public String getRequestProperty(String field) {
        return delegate.getRequestProperty(field);
    }

    @Override
    final public int getResponseCode() throws IOException {
        int status = 0;
        try{
            if (0 == metrics.requestHeadersSize){
                metrics.requestHeadersSize = delegate.getRequestProperties().toString().getBytes().length;
            }
            metrics.markStart();
            status = delegate.getResponseCode();
            // Example: an accelerated request answered with 503 is recorded with that status, then
            // the accelerator is disabled. 503 is still returned to the caller, with no exception
            // thrown.
            recordResponse();

            // a 503 on an accelerated connection is reported as an SSL failure
            if (sslEnabled && status == 503) {
                handleSslError();
            }
        } catch (SSLException err) {
            if (sslEnabled) {
                Logger.error(logTag, "getResponseCode SSLException", err);
                handleSslError();
            }
            recordFailure(err);
        } catch (IOException err) {
            recordFailure(err);
        }
        return status;
    }

    @Override
    final public String getResponseMessage() throws IOException {
        // A failure here propagates without being recorded or checked for SSL.
        String value = delegate.getResponseMessage();
        recordResponse();
        return value;
    }

    @Override
    final public SSLSocketFactory getSSLSocketFactory() {
        // Returns the accelerator's factory when one was installed at construction.
        return delegate.getSSLSocketFactory();
    }

    @Override
    final public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException {
        return delegate.getServerCertificates();
    }

    @Override
    final public URL getURL() {
        return delegate.getURL();
    }

    @Override
    final public boolean getUseCaches() {
        return delegate.getUseCaches();
    }

    @Override
    final public void setAllowUserInteraction(boolean newValue) {
        delegate.setAllowUserInteraction(newValue);
    }

    @Override
    final public void setChunkedStreamingMode(int chunklen) {
        delegate.setChunkedStreamingMode(chunklen);
    }

    @Override
    final public void setConnectTimeout(int timeoutMillis) {
        delegate.setConnectTimeout(timeoutMillis);
    }

    @Override
    final public void setDefaultUseCaches(boolean newValue) {
        delegate.setDefaultUseCaches(newValue);
    }

    @Override
    final public void setDoInput(boolean newValue) {
        delegate.setDoInput(newValue);
    }

    @Override
    final public void setDoOutput(boolean newValue) {
        delegate.setDoOutput(newValue);
    }

    @Override
    final public void setFixedLengthStreamingMode(int contentLength) {
        delegate.setFixedLengthStreamingMode(contentLength);
    }

    @Override
    final public void setFixedLengthStreamingMode(long contentLength) {
        delegate.setFixedLengthStreamingMode(contentLength);
    }

    @Override
    final public void setHostnameVerifier(HostnameVerifier hostnameVerifier) {
        delegate.setHostnameVerifier(hostnameVerifier);
    }

    @Override
    final public void setIfModifiedSince(long lastModified) {
        delegate.setIfModifiedSince(lastModified);
    }

    @Override
    final public void setInstanceFollowRedirects(boolean followRedirects) {
        delegate.setInstanceFollowRedirects(followRedirects);
    }

    @Override
    final public void setReadTimeout(int timeoutMillis) {
        delegate.setReadTimeout(timeoutMillis);
    }

    @Override
    final public void setRequestMethod(String method) throws ProtocolException {
        delegate.setRequestMethod(method);
    }

    @Override
    final public void setRequestProperty(String field, String newValue) {
        delegate.setRequestProperty(field, newValue);
    }

    @Override
    final public void setSSLSocketFactory(SSLSocketFactory sf) {
        delegate.setSSLSocketFactory(sf);
    }

    @Override
    final public void setUseCaches(boolean newValue) {
        delegate.setUseCaches(newValue);
    }

    @Override
    final public String toString() {
        return delegate.toString();
    }

    @Override
    final public boolean usingProxy() {
        // recordResponse uses this to decide whether to read the proxy method header.
        return delegate.usingProxy();
    }
}
