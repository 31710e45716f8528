/*
 * Sends SDK messages to the Android log under one tag, at debug, info, warning or error level.
 * Several methods are aliases that differ only in name and share the same formatting helper.
 */
package abbi.io.abbisdk;

import android.util.Log;

import java.util.IllegalFormatException;

/**
 * The SDK's static logger. Format strings are applied leniently: a format that does not match its
 * arguments is logged as written, so a bad format never throws into the caller.
 */
public class Logger {

    private static final String TAG = "ABBI";

    /**
     * When formatting fails, the arguments are appended instead: format("a %d", "x") gives "a %d
     * x". With no arguments the message is not formatted at all, so a literal % stays as written.
     */
    private static String format(String msg, Object... args) {
        if (msg == null) {
            return "null";
        }
        if (args == null || args.length == 0) {
            return msg;
        }
        try {
            return String.format(msg, args);
        } catch (IllegalFormatException e) {
            StringBuilder sb = new StringBuilder(msg);
            for (Object arg : args) {
                sb.append(' ').append(arg);
            }
            return sb.toString();
        }
    }

    /**
     * Logs the message unformatted at the given Log level; a null tag falls back to the SDK tag.
     */
    public static void log(String msg, String tag, int level) {
        Log.println(level, tag == null ? TAG : tag, msg == null ? "null" : msg);
    }

    public static void log(String msg, Object... args) {
        Log.d(TAG, format(msg, args));
    }

    public static void log(Throwable t) {
        // The throwable's toString becomes the message, and its stack trace is attached.
        Log.e(TAG, String.valueOf(t), t);
    }

    public static void d(String msg, Object... args) {
        debug(msg, args);
    }

    public static void e(String msg) {
        error(msg);
    }

    public static void debug(String msg, Object... args) {
        Log.d(TAG, format(msg, args));
    }

    public static void info(String msg, Object... args) {
        Log.i(TAG, format(msg, args));
    }

    public static void warn(String msg, Object... args) {
        Log.w(TAG, format(msg, args));
    }

    public static void error(String msg, Object... args) {
        Log.e(TAG, format(msg, args));
    }

    public static void error(Throwable t) {
        Log.e(TAG, String.valueOf(t), t);
    }

    public static void logException(Throwable t) {
        Log.e(TAG, String.valueOf(t), t);
    }

    public static void logError(String msg, String tag) {
        log(msg, tag, Log.ERROR);
    }

    public static void logFormat(String msg, Object... args) {
        Log.d(TAG, format(msg, args));
    }
}
