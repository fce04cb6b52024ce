/*
 * A static logger behind one enabled flag. log, debug and logTagged pass the text unchanged; d and
 * logFormat format it first; everything goes out at debug level except e, which uses error level.
 */
package util;

import android.util.Log;

/**
 * The SDK's one logger. LogManager switches it on (DEBUG) and off (RELEASE); messages with
 * arguments are formatted with String.format.
 */
public class IabLog {

    private static final String TAG = "IabLog";
    /**
     * Logging starts switched on, so messages are written until disable is called.
     */
    private static boolean enabled = true;

    public static void enable() {
        enabled = true;
    }

    public static void disable() {
        enabled = false;
    }

    /**
     * With no arguments the message is used as is, so a '%' in it is not read as a format pattern;
     * with arguments, a bad pattern makes String.format throw.
     */
    private static String format(String message, Object... args) {
        return args.length == 0 ? message : String.format(message, args);
    }

    public static void log(String message) {
        logTagged(TAG, message);
    }

    public static void debug(String message) {
        logTagged(TAG, message);
    }

    /**
     * Formatting happens before logTagged checks the flag, so d and logFormat format, and can
     * throw, even while logging is disabled.
     */
    public static void d(String message, Object... args) {
        logTagged(TAG, format(message, args));
    }

    public static void logFormat(String message, Object... args) {
        logTagged(TAG, format(message, args));
    }

    public static void e(String message, Object... args) {
        if (enabled) {
            Log.e(TAG, format(message, args));
        }
    }

    public static void logTagged(String tag, String message) {
        if (enabled) {
            Log.d(tag, message);
        }
    }
}
