package JavaVoipCommonCodebaseItf.Overview;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the VoIP engine's state register: named values by group, as the app reports them.
 */
public class StateRegister {

    public static final StateRegister instance = new StateRegister();

    private final Map<String, String> values = new HashMap<String, String>();

    public synchronized void Set(String group, String name, String value) {
        values.put(group + "." + name, value);
        Log.d("StateRegister", group + "." + name + " = " + value);
    }

    public synchronized String Get(String group, String name) {
        return values.get(group + "." + name);
    }
}
