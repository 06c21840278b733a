/*
 * Like DebugLog but at verbose priority: the owner's simple class name is the tag and the
 * formatted message is the text.
 */
package logging;

import android.util.Log;

/**
 * Verbose trace messages of an object, tagged with its class name.
 */
public class DebugTrace {

    public static void trace(Object owner, String fmt, Object... args) {
        Log.v(owner.getClass().getSimpleName(), String.format(fmt, args));
    }
}
