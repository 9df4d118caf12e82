package net.dratero.photostopc;

/**
 * Every log method returns 0 and writes nothing.
 */
public class Logger {
    private static final String TAG = Logger.class.getSimpleName();

    public static int logDebug(String tag, String format, Object ... args) {
        return 0;
    }

    public static int logWarning(String tag, String format, Object ... args) {
        return 0;
    }

    public static int logError(String tag, String format, Throwable tr) {
        return 0;
    }

    public static int logError(String tag, String format, Throwable throwable, Object ... args) {
        return 0;
    }

    /**
     * A null format counts as empty. A bad pattern logs a warning and yields an empty string.
     */
    private static String format(String format, Object... args) {
        try {
            return String.format(format == null ? "" : format, args);
        } catch (RuntimeException e) {
            logWarning(TAG, "format error. reason=%s, format=%s", e.getMessage(), format);
            return String.format("", format);
        }
    }
}
