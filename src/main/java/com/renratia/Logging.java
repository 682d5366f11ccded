package com.renratia;

import android.util.Log;

/**
 * The plug-in's log calls, over android.util.Log.
 */
public class Logging {

    /**
     * Debug output (such as web contents debugging) is turned on with
     * {@code adb shell setprop log.tag.Renratia DEBUG}.
     */
    private static final String DEBUG_TAG = "Renratia";

    /**
     * Checks only DEBUG_TAG. log() writes at debug under its caller's tag whether or not this is
     * on.
     */
    public static boolean isDebuggingEnabled() {
        return Log.isLoggable(DEBUG_TAG, Log.DEBUG);
    }

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }

    public static void logWarning(String tag, String message) {
        Log.w(tag, message);
    }

    public static void logError(String tag, String message) {
        Log.e(tag, message);
    }

    public static void logError(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
