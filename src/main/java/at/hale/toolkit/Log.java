package at.hale.toolkit;

import java.util.Locale;

/**
 * The toolkit's logger. A message is logged when its priority (android.util.Log.VERBOSE = 2 up to
 * WARN = 5) is at least the configured log_level; log_level 0 logs nothing.
 */
class Log {
    private static final String TAG = "hale-toolkit";

    static int getLogLevel() {
        return Settings.getInt(Settings.LOG_LEVEL);
    }

    static void v(String format, Object... args) {
        if (isLogged(android.util.Log.VERBOSE))
            android.util.Log.v(TAG, String.format(Locale.US, format, args));
    }

    static void i(String message) {
        if (isLogged(android.util.Log.INFO))
            android.util.Log.i(TAG, message);
    }

    static void i(String format, Object... args) {
        if (isLogged(android.util.Log.INFO))
            android.util.Log.i(TAG, String.format(Locale.US, format, args));
    }

    static void w(Throwable t) {
        if (isLogged(android.util.Log.WARN))
            android.util.Log.w(TAG, t);
    }

    private static boolean isLogged(int priority) {
        int level = getLogLevel();
        return level > 0 && priority >= level;
    }
}
