/*
 * Keeps a nesting depth for each thread. begin logs an opening brace and then goes one level
 * deeper; end goes one level up and then logs a closing brace, so both braces line up with the
 * outer level. Every message is prefixed with two spaces per level.
 */
package logging;

import android.util.Log;

/**
 * Logs nested scopes of the calling thread: messages between begin() and end() are indented by the
 * depth of the scope.
 */
public class ScopeLogger {

    private static final String TAG = "SCOPE";
    private static final ThreadLocal<Integer> depth = new ThreadLocal<Integer>() {
        @Override
        protected Integer initialValue() {
            return 0;
        }
    };

    public static void begin() {
        logMessage("{");
        depth.set(depth.get() + 1);
    }

    public static void end() {
        // Clamped at zero, so an unmatched end never makes the depth negative.
        depth.set(Math.max(0, depth.get() - 1));
        logMessage("}");
    }

    public static void logFormat(Object owner, String fmt, Object... args) {
        logMessage(owner.getClass().getSimpleName() + ": " + String.format(fmt, args));
    }

    public static void logMessage(String msg) {
        StringBuilder indent = new StringBuilder();
        for (int i = 0; i < depth.get(); i++) {
            indent.append("  ");
        }
        Log.d(TAG, indent + msg);
    }
}
