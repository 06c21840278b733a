package analytics;

import android.util.Log;

/**
 * Stand-in for the analytics service: it logs the events it is given and sends nothing.
 */
public class Analytics {

    private static final String TAG = "ANALYTICS";

    public void trackEvent(String category, String action, String label, long value) {
        Log.i(TAG, "track " + category + "/" + action + "/" + label + "=" + value);
    }

    public void sendEvent(String category, String action, String label, long value) {
        Log.i(TAG, "send " + category + "/" + action + "/" + label + "=" + value);
    }

    public void logEvent(String event, String name, String value) {
        Log.i(TAG, "log " + event + ": " + name + "=" + value);
    }
}
