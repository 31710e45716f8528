/*
 * Writes Android log entries at debug, info, warn, error and assert levels under one tag. The
 * short and alternate-named methods all forward to the level methods.
 */
package com.velvetec.util;

import android.util.Log;

import java.text.MessageFormat;

/**
 * The SDK's log. Messages take MessageFormat arguments ({0}, {1}).
 */
public class VelveTecLog {
    private static final String TAG = "VelveTecLibrary";

    /**
     * MessageFormat runs only when arguments are given, so a message without them keeps braces and
     * apostrophes literally; with arguments, a single quote starts a quoted section and is dropped
     * from the output.
     */
    private static String format(String message, Object... args) {
        return (args == null || args.length == 0) ? message : MessageFormat.format(message, args);
    }

    public static void debug(String message, Object... args) {
        Log.d(TAG, format(message, args));
    }

    public static void d(String message, Object... args) {
        debug(message, args);
    }

    public static void info(String message, Object... args) {
        Log.i(TAG, format(message, args));
    }

    /**
     * Passes no arguments, so the message is never formatted.
     */
    public static void log(String message) {
        info(message);
    }

    public static void logMessage(String message) {
        info(message);
    }

    public static void logFormat(String message, Object... args) {
        info(message, args);
    }

    public static void warn(String message, Object... args) {
        Log.w(TAG, format(message, args));
    }

    public static void error(String message, Object... args) {
        Log.e(TAG, format(message, args));
    }

    public static void e(String message) {
        error(message);
    }

    public static void errorFormat(String message, Object... args) {
        error(message, args);
    }

    /**
     * Goes straight to Log.wtf without formatting, so braces in the message stay as written.
     */
    public static void fatal(String message) {
        Log.wtf(TAG, message);
    }
}
