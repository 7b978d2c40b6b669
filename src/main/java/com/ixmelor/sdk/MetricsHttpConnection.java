/*
 * Wraps an HttpURLConnection, forwarding almost every call to it while filling in one
 * RequestMetric per connection. The calls that start a request are connect, getInputStream,
 * getOutputStream and getResponseCode. Each first measures the request headers once, then calls
 * markStart. Calls that see the response run recordResponse, which stores the status and response
 * header size at most once. The input and output streams are wrapped so their bytes are counted
 * against the same metric. An IOException is recorded on the metric and then rethrown unchanged;
 * disconnect and a successful getContent call finish. The overridden getters and setters act on
 * the delegate, not on the superclass's own fields.
 */
package com.ixmelor.sdk;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLStreamHandler;
import java.security.Permission;
import java.util.List;
import java.util.Map;

final public class MetricsHttpConnection extends HttpURLConnection {

   /**
    * The second RequestMetric argument depends on the constructor: 3 when wrapping an existing
    * connection, 2 when opening through a handler.
    */
   private RequestMetric metrics = null;
   /**
    * Created by the first successful getOutputStream and reused afterwards, so every write is
    * counted on the same metric.
    */
   private MetricsOutputStream outputStream = null;
   /**
    * Created by the first successful getInputStream and reused afterwards. If that first call
    * fails, it stays null and the next call tries again.
    */
   private MetricsInputStream inputStream = null;
   /**
    * Makes several response getters share one recording, so the response is counted at most once
    * per connection.
    */
   private boolean metricsRecorded = false;
   private HttpURLConnection delegate;

   /**
    * Wraps a connection opened elsewhere without opening anything itself. The caller's settings on
    * that connection stay in effect.
    */
   public MetricsHttpConnection(URL url, HttpURLConnection connection, ErrorReporter ctx) {
       super(url);
       metrics = new RequestMetric( ctx, 3);
       metrics.setUrl(url);
       delegate = connection;
   }

   /**
    * Used by the factory, which passes its default HTTP handler so opening does not re-enter the
    * factory. An IOException from opening propagates before any metric error is recorded.
    */
   MetricsHttpConnection(URL url, URLStreamHandler handler, Proxy proxy, ErrorReporter ctx) throws IOException {
       super(url);
       metrics = new RequestMetric(ctx, 2);
       metrics.setUrl(url);
       delegate = (HttpURLConnection) IxmelorURLStreamHandlerFactory.open(url, handler, proxy);
   }

   //just in case something goes wrong calculating the stats never crash anything
   private void recordResponse(){
       // The flag is set before the try, so a failure partway through still counts as recorded and
       // is never retried.
       if (metricsRecorded) return;

       metricsRecorded = true; //dont double count!
       // see if we got a downstream method
       int cProxyMethod = 1;
       // cProxyMethod stays 1 without a proxy. Through a proxy it is the header's integer value,
       // or 0 when the header is missing or not a number.
       try{
           if (usingProxy()) {
               cProxyMethod = delegate.getHeaderFieldInt("X-Ixmelor-CProxy-Method", 0);
           }
           metrics.collectConnection(delegate.getResponseCode(), cProxyMethod, usingProxy());
           // Size is the byte length of the header map's toString form in the default charset,
           // braces and separators included. For example, {A=[b]} counts 7 bytes. Any exception is
           // swallowed, leaving the metric partly filled.
           metrics.responseHeadersSize = delegate.getHeaderFields().toString().getBytes().length;
       }catch (Exception e){}
   }

    /**
     * Always throws. In the catch blocks that call it, the following return is therefore reached
     * only on success.
     */
    private void recordFailure(IOException err) throws IOException {
        metrics.recordError(err);
        //pass along what was actually thrown.
        throw err;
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
            // Runs on every call to connect, not only the first.
            metrics.markStart();
            delegate.connect();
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
    final public int getConnectTimeout() {
        return delegate.getConnectTimeout();
    }

    @Override
    final public Object getContent() throws IOException {
        Object value = null;
        try {
            // finish runs only when the content was read. On failure the error is recorded and
            // rethrown, so null is never returned.
            value = delegate.getContent();
            metrics.finish();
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
    final public long getIfModifiedSince() {
        return delegate.getIfModifiedSince();
    }

    @Override
    final public InputStream getInputStream() throws IOException {
        try {
            // Only the first successful call wraps the stream and records the response. Later
            // calls return the cached wrapper without touching the delegate or the metric.
            if (null == inputStream){
                // measure the request headers once, before the request starts
                if (0 == metrics.requestHeadersSize){
                    metrics.requestHeadersSize = delegate.getRequestProperties().toString().getBytes().length;
                }

                metrics.markStart();
                inputStream = new MetricsInputStream(delegate.getInputStream(), metrics);
                // Runs after the delegate has produced its stream, when the response has arrived
                // and its code can be read.
                recordResponse();
            }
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
        // Response getters like this one and getResponseMessage trigger recordResponse outside any
        // try. A failure in getResponseMessage therefore propagates without recordError.
        long value = delegate.getLastModified();
        recordResponse();
        return value;
    }

    @Override
    final public OutputStream getOutputStream() throws IOException {
        try {
            // measure the request headers once, before the request starts
            if (0 == metrics.requestHeadersSize){
                metrics.requestHeadersSize = delegate.getRequestProperties().toString().getBytes().length;
            }
            // Unlike getInputStream, this calls markStart on every call, before the cached-stream
            // check.
            metrics.markStart();
            if (outputStream == null) {
                outputStream = new MetricsOutputStream(delegate.getOutputStream(), metrics);
            }
        } catch (IOException err) {
            recordFailure(err);
        }
        return outputStream;
    }

    @Override
    final public Permission getPermission() throws IOException {
        Permission perm = null;
        try{
            perm = delegate.getPermission();
        }catch (IOException err){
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
            // recordResponse then asks the delegate for the code again, so the status returned
            // here and the recorded status both come from the delegate.
            status = delegate.getResponseCode();
            recordResponse();
        } catch (IOException err) {
            recordFailure(err);
        }
        return status;
    }

    @Override
    final public String getResponseMessage() throws IOException {
        String value = delegate.getResponseMessage();
        recordResponse();
        return value;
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
