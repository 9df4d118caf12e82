/*
 * Static wrappers over android.util.Log that build every message with String.format through one
 * helper. A null pattern is treated as an empty one, and any RuntimeException from formatting,
 * such as a pattern that doesn't match its arguments, is logged as a warning under this class's
 * tag and yields an empty message instead of propagating.
 */
package net.dratero.photostopc;

import android.util.Log;

/**
 * Writes through android.util.Log, formatting the message with format, and returns what Log returns.
 */
public class Logger {
    private static final String TAG = Logger.class.getSimpleName();

    public static int logDebug(String tag, String format, Object ... args) {
        return Log.d(tag, format(format, args));
    }

    public static int logWarning(String tag, String format, Object ... args) {
        return Log.w(tag, format(format, args));
    }

    /**
     * Formats with no arguments, so a % in the message must be doubled, or formatting fails and
     * the logged message is empty.
     */
    public static int logError(String tag, String format, Throwable tr) {
        return Log.e(tag, format(format), tr);
    }

    public static int logError(String tag, String format, Throwable throwable, Object ... args) {
        return Log.e(tag, format(format, args), throwable);
    }

    private static String format(String format, Object... args) {
        try {
            return String.format(format == null ? "" : format, args);
        } catch (RuntimeException e) {
            logWarning(TAG, "format error. reason=%s, format=%s", e.getMessage(), format);
            return "";
        }
    }
}
