package com.ixmelor.sdk;

import android.util.Log;

/**
 * The SDK's log, written to android.util.Log. Lines below level (an android.util.Log priority)
 * are left out.
 */
public final class Logger {
    /**
     * The field is volatile so a level set on one thread applies to logging on all threads; the
     * default of INFO drops debug lines.
     */
    public static volatile int level = Log.INFO;

    public static void debug(String tag, String msg) {
        log(Log.DEBUG, tag, msg, null);
    }

    public static void debug(String tag, String msg, Throwable t) {
        log(Log.DEBUG, tag, msg, t);
    }

    public static void info(String tag, String msg) {
        log(Log.INFO, tag, msg, null);
    }

    public static void info(String tag, String msg, Throwable t) {
        log(Log.INFO, tag, msg, t);
    }

    public static void warn(String tag, String msg) {
        log(Log.WARN, tag, msg, null);
    }

    public static void warn(String tag, String msg, Throwable t) {
        log(Log.WARN, tag, msg, t);
    }

    public static void error(String tag, String msg) {
        log(Log.ERROR, tag, msg, null);
    }

    public static void error(String tag, String msg, Throwable t) {
        log(Log.ERROR, tag, msg, t);
    }

    private static void log(int priority, String tag, String msg, Throwable t) {
        // Android priorities rise from DEBUG (3) through INFO (4) and WARN (5) to ERROR (6). With
        // level at WARN, warn and error lines print while info and debug lines are dropped.
        if (priority >= level) {
            Log.println(priority, tag, t == null ? msg : msg + '\n' + Log.getStackTraceString(t));
        }
    }
}
