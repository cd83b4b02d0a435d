/*
 * Writes error-level messages under one fixed tag, either as a formatted string or as a throwable
 * with its message and stack trace.
 */
package com.lantalio.tools.log;

import android.util.Log;

/**
 * Error log of the app, written to android.util.Log.
 */
public class QLog {

    private final static String TAG = "QLog";

    public static void e(String format, Object... args) {
        Log.e(TAG, String.format(format, args));
    }

    public static void e(Throwable t) {
        Log.e(TAG, t.getMessage(), t);
    }
}
