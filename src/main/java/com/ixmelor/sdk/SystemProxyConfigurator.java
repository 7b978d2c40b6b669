/*
 * Points in-process WebView networking at a proxy on proxyHost, choosing the mechanism by Android
 * version. Below KitKat it sends a static message to WebViewCore; from KitKat through N_MR1 it
 * calls onReceive on registered receivers whose class name contains ProxyChangeListener, passing a
 * PROXY_CHANGE intent. On later versions enableProxy only marks the proxy as applied. enableProxy
 * records its outcome in proxyApplied, and applyProxy sends the same messages with a null proxy
 * and port -1. All platform access is reflective, and failures are reported to ErrorReporter
 * rather than thrown.
 */
package com.ixmelor.sdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Parcelable;
import android.util.ArrayMap;

import com.ixmelor.cproxy.CProxyJNI;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SystemProxyConfigurator {
	private static final String TAG = "bg";
	private Context context;
	private String proxyHost;
	private CProxyJNI proxyLib;
	/**
	 * When true, unforced enableProxy calls return early without touching the platform.
	 */
	private boolean proxyApplied = false;

	public SystemProxyConfigurator(Context context, CProxyJNI proxyLib, String proxyHost) {
		this.context = context;
		this.proxyHost = proxyHost;
		this.proxyLib = proxyLib;
	}

	@TargetApi(19)
	private boolean broadcastProxyChange(
			Context context, String proxyHost, int proxyPort) {

		try {
			Field loadedApkField = Class.forName("android.app.Application").getDeclaredField("mLoadedApk");
			loadedApkField.setAccessible(true);
			// The field is declared on Application, so a context that is not an Application
			// instance throws IllegalArgumentException, which is caught and reported, and the
			// method returns false.
			Object loadedApk = loadedApkField.get(context);
			Field receiversField =  Class.forName("android.app.LoadedApk").getDeclaredField("mReceivers");
			receiversField.setAccessible(true);
			ArrayMap receivers = (ArrayMap) receiversField.get(loadedApk);

			// Each value of mReceivers is itself a map whose keys are receiver objects, and every
			// one of them is checked by class name.
			for (Object v : receivers.values()) {
				for (Object r : ((ArrayMap) v).keySet()) {
					Class current = r.getClass();
					if (current.getName().contains("ProxyChangeListener")) {
						Method onReceiveMethod =
								r.getClass().getDeclaredMethod("onReceive", Context.class, Intent.class);

						Intent intent = new Intent("android.intent.action.PROXY_CHANGE");

						String proxyInfoName = "";
						String className = "";

						// KitKat uses ProxyProperties under the extra "proxy", while versions up
						// to N_MR1 use ProxyInfo under the PROXY_INFO extra.
						if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
							className = "android.net.ProxyProperties";
							proxyInfoName = "proxy";
						} else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) { // up to Android N
							className = "android.net.ProxyInfo";
							proxyInfoName = "android.intent.extra.PROXY_INFO";
						} else { // Android O and up
							// Returns false at the first matching receiver; this class's own
							// methods call this only up to N_MR1.
							return false;
						}

						Constructor proxyInfoConstructor =
								Class.forName(className).getConstructor(String.class, int.class, String.class);
						proxyInfoConstructor.setAccessible(true);
						Object proxyInfo = null;
						// A null host leaves the extra null, which is what applyProxy sends.
						if (proxyHost != null) {
							proxyInfo = proxyInfoConstructor.newInstance(proxyHost, proxyPort, null);
						}
						intent.putExtra(proxyInfoName, (Parcelable) proxyInfo);

						onReceiveMethod.invoke(r, context, intent);
					}
				}
			}

			// Also returns true when no receiver matched, since a match is not required.
			return true;

		} catch (ClassNotFoundException
				| NoSuchFieldException
				| IllegalAccessException
				| IllegalArgumentException
				| NoSuchMethodException
				| InvocationTargetException
				| InstantiationException e) {
			ErrorReporter.getInstance().reportException(getClass(), e);
		}

		return false;
	}

	private static boolean sendProxyToWebView(String proxyHost, int proxyPort)
			throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
		Class webViewCore = Class.forName("android.webkit.WebViewCore");
		Class proxyProperties = Class.forName("android.net.ProxyProperties");

		if (webViewCore == null || proxyProperties == null) {
			return false;
		}

		Method sendStaticMessage = webViewCore.getDeclaredMethod("sendStaticMessage", int.class, Object.class);
		Constructor proxyPropertiesConstructor = proxyProperties.getConstructor(String.class, int.class, String.class);

		sendStaticMessage.setAccessible(true);
		proxyPropertiesConstructor.setAccessible(true);

		Object properties = null;
		if (proxyHost != null) {
			properties = proxyPropertiesConstructor.newInstance(proxyHost, proxyPort, null);
		}

		// static WebViewCore message carrying the new proxy properties
		sendStaticMessage.invoke(null, 193, properties);

		return true;
	}

	public final synchronized void applyProxy() {
		// Nothing happens without a host and a context.
		if (proxyHost == null || context == null) return;

		try {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				// The negated result means a successful null-proxy message leaves proxyApplied
				// false, so the next enableProxy call runs again even when unforced.
				proxyApplied = !sendProxyToWebView(null, -1);
			} else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
				proxyApplied = !broadcastProxyChange(context, null, -1);
			}

		} catch (Exception e) {
			ErrorReporter.getInstance().reportException(getClass(), e);
		}
	}

	public final boolean enableProxy(boolean force) {
		if (proxyHost == null || context == null) return false;
		// Once proxyApplied is true, later calls return true without touching the platform unless
		// force is set.
		if (this.proxyApplied && !force) return true;

		try {
			String[] tlsHosts = ErrorReporter.getInstance().config.tlsHosts;
			boolean hasTls = tlsHosts != null && tlsHosts.length > 0;
			// The port comes from CProxyJNI.h() when the config lists TLS hosts and from
			// CProxyJNI.f() otherwise; a null config throws here and is caught below.
			int port = hasTls ? CProxyJNI.h() : CProxyJNI.f();
			// A non-positive port returns false and leaves proxyApplied as it was.
			if (port <= 0) {
				return false;
			}

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				// Stores the call's result in proxyApplied, so a true result makes later unforced
				// calls return early.
				this.proxyApplied = sendProxyToWebView(proxyHost, port);
				return this.proxyApplied;
			}

			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
				this.proxyApplied = broadcastProxyChange(context, proxyHost, port);
				return this.proxyApplied;
			}

			// On Android O and later the proxy is marked as applied without any platform call.
			this.proxyApplied = true;
			return true;

		} catch (Exception e) {
			// Failures are reported and return false, leaving proxyApplied unchanged.
			ErrorReporter.getInstance().reportException(getClass(), e);
			return false;
		}
	}
}
