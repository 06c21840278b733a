package JavaVoipCommonCodebaseItf.KeyValueDataMessageBuilder;

import android.util.Log;

/**
 * Stand-in for the VoIP engine's statistics message builder: it gathers key/value pairs under a
 * category, and Send() logs the whole message instead of sending it to the statistics server.
 */
public class KeyValueDataMessageBuilder {

    private final StringBuilder message;

    private KeyValueDataMessageBuilder(String category) {
        message = new StringBuilder(category);
    }

    public static KeyValueDataMessageBuilder Create(String category) {
        return new KeyValueDataMessageBuilder(category);
    }

    public void Add(String key, String value) {
        message.append(' ').append(key).append('=').append(value).append(';');
    }

    public void Add(String key, int value) {
        Add(key, Integer.toString(value));
    }

    public void Send() {
        Log.i("Statistics", message.toString());
    }

    public void Release() {
        message.setLength(0);
    }
}
