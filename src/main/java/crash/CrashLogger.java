/*
 * Writes each message to the Android log at warning priority under the tag CRASH.
 */
package crash;

import android.util.Log;

/**
 * Records messages that help to explain a later crash.
 */
public class CrashLogger {

    public static void log(String msg) {
        Log.w("CRASH", msg);
    }
}
