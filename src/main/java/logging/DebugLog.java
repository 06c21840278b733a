/*
 * Formats the message and logs it at debug priority, with the owner's simple class name as the
 * tag.
 */
package logging;

import android.util.Log;

/**
 * Debug messages of an object, tagged with its class name.
 */
public class DebugLog {

    public static void debug(Object owner, String fmt, Object... args) {
        Log.d(owner.getClass().getSimpleName(), String.format(fmt, args));
    }
}
