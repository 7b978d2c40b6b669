/*
 * Installs a process-wide URL stream handler factory that sends http and https connections down
 * one of two paths. Requests that RequestMetric declines get a plain connection from the
 * platform's default handlers. All other requests get a metric-collecting wrapper. initialize
 * builds the single instance, loads both default handlers by reflection, and registers the factory
 * with URL only when both loaded. URL then asks createURLStreamHandler for handlers, and their
 * openConnection calls reach openUrlConnection. The default handlers let every path open its real
 * connection without re-entering this factory.
 */
package com.ixmelor.sdk;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

public final class IxmelorURLStreamHandlerFactory implements URLStreamHandlerFactory
{

	/**
	 * Shared with each wrapper connection it creates. Here it supplies the X-Ixmelor header value,
	 * the config flag and the client IP.
	 */
	private ErrorReporter context = null;

	/**
	 * Set only inside the synchronized initialize, so the first call alone builds an instance.
	 * Later calls do nothing, even when the first call did not register the factory.
	 */
	private static IxmelorURLStreamHandlerFactory instance = null;
	private IxmelorURLStreamHandlerFactory(ErrorReporter ctx) {
		this.context = ctx;
	}

    /**
     * Builds a handler through its public no-argument constructor. A missing class, a missing
     * constructor or a failed cast is logged and reported, and null is returned.
     */
    private URLStreamHandler loadDefaultHandler(String className) {
        URLStreamHandler handler = null;
        try {
            Class<?> clazz = Class.forName(className);
            Constructor<?> cons = clazz.getConstructor();
            handler = (URLStreamHandler) cons.newInstance();
        } catch (Exception err) {
            Logger.error("NMURLStreamHandlerFactory", "Failed to get default handler: " + className + " due to " + err.getClass().getSimpleName());
            ErrorReporter.getInstance().reportException(getClass(), err);
        }
        return handler;
    }

    /**
     * Both stay null if loading failed, and then the factory is never registered with URL.
     */
    private URLStreamHandler httpHandler;
    private URLStreamHandler httpsHandler;

    public static synchronized void initialize(ErrorReporter ctx) {
		if (instance == null) {
            Logger.info("NMURLStreamHandlerFactory", "Initializing URLStreamHandlerFactory");
			instance = new IxmelorURLStreamHandlerFactory(ctx);
            Logger.info("NMURLStreamHandlerFactory", "Initializing default handlers for HTTP & HTTPS");
		    instance.httpHandler = instance.loadDefaultHandler("com.android.okhttp.HttpHandler");
		    instance.httpsHandler = instance.loadDefaultHandler("com.android.okhttp.HttpsHandler");
		    // URL accepts a stream handler factory only once per JVM, so registration happens only
		    // when both protocols can be served.
		    if (instance.httpHandler == null ||
					instance.httpsHandler == null) {
                Logger.error("NMURLStreamHandlerFactory","Not setting URLStreamHandlerFactory");
            } else {
                URL.setURLStreamHandlerFactory(instance);
            }
        }
	}

	/**
	 * Opens url through the given default handler, with the caller's proxy when one was given.
	 */
	static URLConnection open(URL url, URLStreamHandler handler, Proxy proxy) throws IOException {
		// Giving the handler explicitly makes this URL use the default handler instead of the
		// installed factory. Without it, opening would call openUrlConnection again.
		URL target = new URL(null, url.toString(), handler);
		return proxy == null ? target.openConnection() : target.openConnection(proxy);
	}

	final URLConnection openUrlConnection(URL url, Proxy proxy) throws IOException {
		try {
			String protocol = url.getProtocol();
			String urlStr = url.toString();
			// Local and keepalive URLs are kept out of the request logs. isLocalUrl alone also
			// silences the handler-choice logs below.
			boolean isLocalUrl = urlStr.contains("127.0.0.1");
			boolean isNeuTestUrl = urlStr.contains("_ixmelor_/_keepalive_");

			if (!isLocalUrl && !isNeuTestUrl)
				Logger.info("NMURLStreamHandlerFactory", "Opening a connection for URL: " + url.toString());

            // Example: when RequestMetric declines an https URL, the default HTTPS handler opens
            // it and an unwrapped connection is returned.
            if (!RequestMetric.shouldCollect(url)) {
				if (!isLocalUrl && !isNeuTestUrl) {
					Logger.info("NMURLStreamHandlerFactory", "Not collecting metrics for request, url: " + url.toString());
				}

				// open through the default handlers rather than url.openConnection()
                if (protocol.equals("http")) {
					if (!isLocalUrl)
						Logger.info("NMURLStreamHandlerFactory", "Using default HTTP URLStreamHandler to open connection");
					return open(url, httpHandler, proxy);
                }

                if (protocol.equals("https")) {
					if (!isLocalUrl)
						Logger.info("NMURLStreamHandlerFactory", "Using default HTTPS URLStreamHandler to open a connection");
					return open(url, httpsHandler, proxy);
                }

                Logger.error("NMURLStreamHandlerFactory", "Unexpected protocol: " + protocol);
                throw new IllegalArgumentException("Unexpected protocol: " + protocol);
            }

			if (!isLocalUrl && !isNeuTestUrl)
				Logger.info("NMURLStreamHandlerFactory", "Collecting Metrics for request, url: " + url.toString());

			HttpURLConnection result;
			if (protocol.equals("http")) {
				result = new MetricsHttpConnection(url, httpHandler, proxy, context);
			} else if (protocol.equals("https")) {
				result = new MetricsHttpsConnection(url, httpsHandler, proxy, context);
			} else {
				// Never reached through createURLStreamHandler, because it only serves http and
				// https.
				return url.openConnection();
			}


			// The wrapper forwards this header to its delegate, so it is part of the request that
			// actually goes out.
			result.addRequestProperty("X-Ixmelor", context.ixmelorHeader);

            // add client IP headers when a client IP is known
            if (context.config != null && !context.config.disableIxmelorRequestHeader && context.deviceInfo.clientIp.length() > 0) {
				// Reached only when config exists, the header is not disabled and clientIp is
				// non-empty. clientIp must be non-null, because length() is called on it.
				Logger.info("NMURLStreamHandlerFactory", "Adding X-Forwarded-For header and X-Ixmelor-Client-IP for " + url.toString());
				result.setRequestProperty("X-Ixmelor-Client-IP", context.deviceInfo.clientIp);
				result.setRequestProperty("X-Forwarded-For", context.deviceInfo.clientIp);
			}
			return result;
		} catch (Exception err) {
			// Any exception lands here, including the unexpected-protocol
			// IllegalArgumentException. The URL is then reopened through a default handler, and
			// every protocol other than http takes the HTTPS one.
			ErrorReporter.getInstance().reportException(getClass(), err);
			// url.openConnection() would come back to this factory, so the fallback takes the
			// default handler.
			return open(url, url.getProtocol().equals("http") ? httpHandler : httpsHandler, proxy);
		}
    }

    @Override
    public final URLStreamHandler createURLStreamHandler(final String protocol) {
        // null leaves other protocols to URL's built-in handlers.
        if (!(protocol.equals("http") || protocol.equals("https"))) {
            return null;
        }

        Logger.info("NMURLStreamHandlerFactory", "Creating a new URLStreamHandler for protocol: " + protocol);

        // connections opened by this handler go through openUrlConnection
        return new URLStreamHandler() {
            @Override
            protected final int getDefaultPort() {
                // protocol is captured from the enclosing call and is always http or https, so the
                // AssertionError branch cannot run.
                if (protocol.equals("http")) {
                    return 80;
                } else if (protocol.equals("https")) {
                    return 443;
                } else {
                    throw new AssertionError();
                }
            }

            @Override
            protected final URLConnection openConnection(URL url) throws IOException {
                // A null proxy makes open() use the no-proxy openConnection.
                return openUrlConnection(url, null);
            }

            @Override
            protected final URLConnection openConnection(URL url, Proxy proxy) throws IOException {
                return openUrlConnection(url, proxy);
            }
        };
    }
}
