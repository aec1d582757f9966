// Stands in for the maker's toolkit library (com.selbetia.toolkit), written from the app's callers.
package com.selbetia.toolkit.utils;

import android.util.Log;

/**
 * The app's log, on android.util.Log under one tag; setEnabled(false) silences it.
 */
public final class iM3Logger {
    private static final String TAG = "iM3";
    private static boolean sEnabled = true;

    private iM3Logger() {
    }

    public static void setEnabled(boolean enabled) {
        sEnabled = enabled;
    }

    /** Verbose trace. */
    public static void verbose(String message) {
        if (sEnabled) Log.v(TAG, message);
    }

    /** Verbose trace of an exception. */
    public static void verbose(Throwable t) {
        if (sEnabled) Log.v(TAG, String.valueOf(t), t);
    }

    public static void debug(String message) {
        if (sEnabled) Log.d(TAG, message);
    }

    public static void log(String message) {
        if (sEnabled) Log.i(TAG, message);
    }

    public static void logInfo(String message) {
        if (sEnabled) Log.i(TAG, message);
    }

    public static void warn(String message) {
        if (sEnabled) Log.w(TAG, message);
    }

    public static void error(String message) {
        if (sEnabled) Log.e(TAG, message);
    }

    public static void error(Throwable t) {
        if (sEnabled) Log.e(TAG, String.valueOf(t), t);
    }

    public static void logError(String message) {
        if (sEnabled) Log.e(TAG, message);
    }

    public static void logException(Throwable t) {
        if (sEnabled) Log.e(TAG, String.valueOf(t), t);
    }
}
