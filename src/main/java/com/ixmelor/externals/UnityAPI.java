package com.ixmelor.externals;

import android.app.Application;
import android.content.Context;

import com.ixmelor.api.Ixmelor;
import com.ixmelor.sdk.Logger;

/**
 * Static entry points for Unity; each call forwards to Ixmelor.
 */
public class UnityAPI
{

	/**
	 * Any failure, including a null context or an application context that is not an Application,
	 * is logged and yields null, which is then passed on to Ixmelor.initialize.
	 */
	private static Application getApplication(Context context) {

		try {
			return (Application) context.getApplicationContext();
		} catch (Throwable initError) {
			Logger.error("Initialization","Error getting application context. Ixmelor will not be initialized.");
		}
		return null;
	}

	/**
	 * @return whether the SDK is accelerated
	 */
	public static boolean accelerated()
	{
		return Ixmelor.isAccelerated();
	}

	/**
	 * Initialize the Ixmelor SDK.
	 *
	 * @param context used to look up the application context
	 * @param ixmelorKey
	 * @param callback passed on to the SDK initialization
	 */
	public static void initialize(Context context, String ixmelorKey, final Runnable callback)
	{
		Ixmelor.initialize(getApplication(context), ixmelorKey, callback);
	}

	/**
	 * Check if SDK is currently initialized
	 *
	 */
	public static boolean initialized() {
		return Ixmelor.isInitialized();
	}

	/**
	 * Report a KPI metric for this user to Ixmelor
	 */
	public static void reportKPIMetrics(final String key, final String value) {
		Ixmelor.reportKPIMetrics(key,value);
	}

	/**
	 * Set log level
	 */
	public static void setLogLevel(int level) {
		Ixmelor.setLogLevel(level);
	}
}
