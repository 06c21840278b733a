/*
 * Static wrappers that map the app's level names onto android.util.Log priorities: log and info
 * both write at info, and severe and both error methods write at error.
 */
package logging;

import android.util.Log;

/**
 * The application's log, written to android.util.Log under the caller's tag.
 */
public class AppLogger {

    public static void log(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void warning(String tag, String msg) {
        Log.w(tag, msg);
    }

    /**
     * Runs String.format first, so a format that does not fit its arguments throws before anything
     * is logged.
     */
    public static void warn(String tag, String fmt, Object... args) {
        Log.w(tag, String.format(fmt, args));
    }

    public static void severe(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void error(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }
}
