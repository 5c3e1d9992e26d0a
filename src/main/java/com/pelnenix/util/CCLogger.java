package com.pelnenix.util;

import android.util.Log;

/**
 * Writes the app's error logs to android.util.Log.
 */
public final class CCLogger {
    private CCLogger() {
    }

    public static void error(String tag, String message) {
        // Log refuses a null message, and exception messages may be null.
        Log.e(tag, String.valueOf(message));
    }

    public static void error(String tag, String method, String message, Throwable throwable) {
        Log.e(tag, method + ": " + message, throwable);
    }
}
