/*
 * A WebViewClient that wraps another client: each overridden callback forwards to the delegate
 * when one was given, otherwise to the WebViewClient default. Page start and page finish also
 * drive a page-load metric. onPageStarted creates and starts a RequestMetric and stores it in
 * pageTracker. onPageFinished completes that metric for http and https pages when
 * webViewMetricsEnabled is set on the ErrorReporter passed in. The metric work runs before
 * forwarding, and its exceptions are caught, so the delegate receives the callback either way.
 */
package com.ixmelor.sdk;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.MalformedURLException;
import java.net.URL;

public class ProxyWebViewClient extends WebViewClient {
    private static final String TAG = "bf";
    /**
     * Its webViewMetricsEnabled flag is read on each page finish, and it is handed to every
     * RequestMetric this client creates.
     */
    private final ErrorReporter ixmelor;
    /**
     * When this is null, each callback falls back to the WebViewClient default behaviour.
     */
    private WebViewClient delegate = null;
    /**
     * Holds only one metric at a time: a new onPageStarted replaces any earlier metric that has
     * not been finished, and the replaced one is never finished.
     */
    private RequestMetric pageTracker = null;

    public ProxyWebViewClient(ErrorReporter ixmelor, WebViewClient delegate) {
        this.ixmelor = ixmelor;
        this.delegate = delegate;
    }

    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        if(this.delegate != null) {
            this.delegate.doUpdateVisitedHistory(view, url, isReload);
        } else {
            super.doUpdateVisitedHistory(view, url, isReload);
        }

    }

    public void onFormResubmission(WebView view, Message dontResend, Message resend) {
        if(this.delegate != null) {
            this.delegate.onFormResubmission(view, dontResend, resend);
        } else {
            super.onFormResubmission(view, dontResend, resend);
        }

    }

    public void onLoadResource(WebView view, String url) {
        if(this.delegate != null) {
            this.delegate.onLoadResource(view, url);
        } else {
            super.onLoadResource(view, url);
        }

    }

    /**
     * Callbacks annotated with TargetApi are invoked by the platform only from that API level up,
     * and they forward to the same-level method on the delegate.
     */
    @TargetApi(23)
    public void onPageCommitVisible(WebView view, String url) {
        if(this.delegate != null) {
            this.delegate.onPageCommitVisible(view, url);
        } else {
            super.onPageCommitVisible(view, url);
        }

    }

    public void onPageFinished(WebView view, String url) {
        try {
            Logger.debug(TAG, "onPageFinished request for URL: " + url);
            if(this.ixmelor.webViewMetricsEnabled) {
                // Schemes that java.net.URL does not recognise throw MalformedURLException, which
                // is caught below and only logged.
                URL pageUrl = new URL(url);
                String protocol = pageUrl.getProtocol();
                // The "http" prefix matches both http and https, so other schemes skip the metric.
                if(protocol != null && protocol.startsWith("http")) {
                    // The metric is completed only if onPageStarted has created a tracker with a
                    // non-zero start time.
                    if(this.pageTracker != null && this.pageTracker.startTime != 0L) {
                        this.pageTracker.setUrl(pageUrl);
                        // https pages are recorded with keepAlive true, and plain http pages with
                        // false.
                        if(protocol.startsWith("https")) {
                            this.pageTracker.keepAlive = true;
                        } else {
                            this.pageTracker.keepAlive = false;
                        }

                        // Status 200 is recorded whatever the page actually returned.
                        this.pageTracker.collectConnection(200, 0, false);
                        this.pageTracker.finish();
                    }
                }
            }
        } catch (MalformedURLException e) {
            Logger.warn(TAG, "MalformedURLException for: " + url);
        } catch (Exception e) {
            Logger.warn(TAG, "Exception occurred in onPageFinished", e);
            // Exceptions are reported through the ErrorReporter singleton, not through the ixmelor
            // field.
            ErrorReporter.getInstance().reportException(this.getClass(), e);
        }

        // Forwarding sits outside the try block, so the delegate is called even when the metric
        // code fails.
        if(this.delegate != null) {
            this.delegate.onPageFinished(view, url);
        } else {
            super.onPageFinished(view, url);
        }

    }

    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        Logger.debug(TAG, "onPageStarted request for URL: " + url);
        // The tracker is started before forwarding, so its timing includes the delegate's own
        // onPageStarted work.
        this.pageTracker = new RequestMetric(this.ixmelor, 5);
        this.pageTracker.markStart();
        if(this.delegate != null) {
            this.delegate.onPageStarted(view, url, favicon);
        } else {
            super.onPageStarted(view, url, favicon);
        }

    }

    @TargetApi(21)
    public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
        if(this.delegate != null) {
            this.delegate.onReceivedClientCertRequest(view, request);
        } else {
            super.onReceivedClientCertRequest(view, request);
        }

    }

    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        if(this.delegate != null) {
            this.delegate.onReceivedError(view, errorCode, description, failingUrl);
        } else {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

    }

    @TargetApi(23)
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if(this.delegate != null) {
            this.delegate.onReceivedError(view, request, error);
        } else {
            super.onReceivedError(view, request, error);
        }

    }

    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        if(this.delegate != null) {
            this.delegate.onReceivedHttpAuthRequest(view, handler, host, realm);
        } else {
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
        }

    }

    @TargetApi(23)
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        if(this.delegate != null) {
            this.delegate.onReceivedHttpError(view, request, errorResponse);
        } else {
            super.onReceivedHttpError(view, request, errorResponse);
        }

    }

    public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
        if(this.delegate != null) {
            this.delegate.onReceivedLoginRequest(view, realm, account, args);
        } else {
            super.onReceivedLoginRequest(view, realm, account, args);
        }

    }

    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        if(this.delegate != null) {
            this.delegate.onReceivedSslError(view, handler, error);
        } else {
            super.onReceivedSslError(view, handler, error);
        }

    }

    public void onScaleChanged(WebView view, float oldScale, float newScale) {
        if(this.delegate != null) {
            this.delegate.onScaleChanged(view, oldScale, newScale);
        } else {
            super.onScaleChanged(view, oldScale, newScale);
        }

    }

    public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
        if(this.delegate != null) {
            this.delegate.onTooManyRedirects(view, cancelMsg, continueMsg);
        } else {
            super.onTooManyRedirects(view, cancelMsg, continueMsg);
        }

    }

    public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
        if(this.delegate != null) {
            this.delegate.onUnhandledKeyEvent(view, event);
        } else {
            super.onUnhandledKeyEvent(view, event);
        }

    }

    @TargetApi(21)
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // The delegate's response is returned unchanged; a null response lets the WebView load the
        // request itself.
        return this.delegate != null?this.delegate.shouldInterceptRequest(view, request):super.shouldInterceptRequest(view, request);
    }

    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        return this.delegate != null?this.delegate.shouldInterceptRequest(view, url):super.shouldInterceptRequest(view, url);
    }

    public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
        return this.delegate != null?this.delegate.shouldOverrideKeyEvent(view, event):super.shouldOverrideKeyEvent(view, event);
    }

    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // The delegate's boolean decides whether the WebView skips loading the URL.
        return this.delegate != null?this.delegate.shouldOverrideUrlLoading(view, url):super.shouldOverrideUrlLoading(view, url);
    }
}
