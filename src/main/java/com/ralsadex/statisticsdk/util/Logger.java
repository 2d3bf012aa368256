package com.ralsadex.statisticsdk.util;

import android.util.Log;

/**
 * Static wrapper over android.util.Log, with the single tag "statistics". Nothing is logged unless
 * enabled is true, and null messages are always dropped. Callers still build the message string
 * while logging is off.
 */
public class Logger {
    /**
     * Logs a verbose message.
     *
     * @param message message to be logged
     *
     */
    public static void logVerbose(String message) {
        if (enabled && message != null) {
            Log.v(TAG, message);
        }
    }

    /**
     * Logs a verbose message.
     *
     * @param message   message to be logged
     * @param throwable exception to be logged
     *
     */
    public static void logVerbose(String message, Throwable throwable) {
        if (enabled && message != null) {
            Log.v(TAG, message, throwable);
        }
    }

    /**
     * Logs a debug message.
     *
     * @param message message to be logged
     *
     */
    public static void logDebug(String message) {
        if (enabled && message != null) {
            Log.d(TAG, message);
        }
    }

    /**
     * Logs a debug message.
     *
     * @param message   message to be logged
     * @param throwable exception to be logged
     *
     */
    public static void logDebug(String message, Throwable throwable) {
        if (enabled && message != null) {
            Log.d(TAG, message, throwable);
        }
    }

    /**
     * Logs an info message.
     *
     * @param message message to be logged
     *
     */
    public static void logInfo(String message) {
        if (enabled && message != null) Log.i(TAG, message);
    }

    /**
     * Logs an info message.
     *
     * @param message   message to be logged
     * @param throwable exception to be logged
     *
     */
    public static void logInfo(String message, Throwable throwable) {
        if (enabled && message != null) Log.i(TAG, message, throwable);
    }

    /**
     * Logs a warning message.
     *
     * @param message message to be logged
     */
    public static void logWarn(String message) {
        if (enabled && message != null) Log.w(TAG, message);
    }

    /**
     * Logs a warning message.
     *
     * @param message   message to be logged
     * @param throwable exception to be logged
     *
     */
    public static void logWarn(String message, Throwable throwable) {
        if (enabled && message != null) Log.w(TAG, message, throwable);
    }

    /**
     * Logs an error message.
     *
     * @param message message to be logged
     *
     */
    public static void logError(String message) {
        if (enabled && message != null) Log.e(TAG, message);
    }

    /**
     * Logs an error message.
     *
     * @param message   message to be logged
     * @param throwable exception to be logged
     *
     */
    public static void logError(String message, Throwable throwable) {
        if (enabled && message != null) Log.e(TAG, message, throwable);
    }
    /**
     * Defaults to false, so all logging stays silent until some code sets this.
     */
    public static boolean enabled = false;
    public static final String TAG = "statistics";
}
