/*
 * Holds device and app facts that are read once when the SDK starts, and builds backend URLs from
 * a base re-read on every call. initialize builds a fresh object and swaps the volatile instance,
 * so static getters see either the initial empty values or a complete set.
 */
package com.ixmelor.sdk;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * Facts about this device and app, and the backend's endpoints. The endpoints hang off one base,
 * which the system property ixmelor.api replaces.
 */
public final class DeviceInfo {
    /**
     * Starts as an object with empty strings, so the getters never return null before initialize
     * runs.
     */
    private static volatile DeviceInfo instance = new DeviceInfo();

    /**
     * This field is mutable on the published instance; ErrorReporter.setUp writes the config's
     * client IP into it after initialize.
     */
    public String clientIp = "";
    private String deviceId = "";
    private String appVersion = "";

    public static DeviceInfo getInstance() {
        return instance;
    }

    /**
     * Reads the device id and the app's version name from the application.
     */
    static void initialize(Context context) {
        DeviceInfo info = new DeviceInfo();
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // ANDROID_ID can be null; it is stored as an empty string instead.
        info.deviceId = androidId != null ? androidId : "";
        try {
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            info.appVersion = versionName != null ? versionName : "";
        } catch (Exception e) {
            Logger.warn("DeviceInfo", "No app version", e);
        }
        // The new object is published only after both fields are set.
        instance = info;
    }

    public static String getOsName() {
        return "Android";
    }

    public static int getOsVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getDeviceId() {
        return instance.deviceId;
    }

    public static String getAppVersion() {
        return instance.appVersion;
    }

    private static String getBaseUrl() {
        // The property is read on every call, so setting it later redirects all later requests.
        return System.getProperty("ixmelor.api", "https://accel-api.example");
    }

    public static String getConfigUrl() {
        return getBaseUrl() + "/config";
    }

    public static String getMetricsUrl() {
        return getBaseUrl() + "/metrics";
    }

    public static String getWorkUrl() {
        return getBaseUrl() + "/work";
    }

    public static String getStatsEndpoint() {
        return getBaseUrl() + "/stats";
    }
}
