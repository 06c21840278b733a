/*
 * Checks BroadcastHub's subscribe, register and unregister cycle against real context broadcasts.
 * Each test gets a new hub and an empty received list. send broadcasts and then idles the main
 * looper, so receivers have run before the assertions. Each listener records its subscribed action
 * and the delivered action, so a wrong routing shows up in the text.
 */
package shared.MobileVoip;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BroadcastHubTest {

    private static final String ACTION = "solredor.VoipChief.test.PING";

    private final Context context = RuntimeEnvironment.getApplication();
    private final BroadcastHub hub = new BroadcastHub(context);
    private final List<String> received = new ArrayList<>();

    private void send(String action) {
        context.sendBroadcast(new Intent(action));
        // Without idling, queued broadcasts would not yet have reached the receiver and every list
        // would look empty.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void subscribe(String action) {
        hub.subscribe(action, intent -> received.add(action + ":" + intent.getAction()));
    }

    @Test
    public void listenerGetsBroadcastsOnlyWhileRegistered() {
        subscribe(ACTION);
        // Sent before register and after unregister, these two broadcasts must be dropped; only
        // the middle one counts.
        send(ACTION);
        hub.register();
        send(ACTION);
        hub.unregister();
        send(ACTION);
        assertEquals(List.of(ACTION + ":" + ACTION), received);
    }

    @Test
    public void actionSubscribedAfterAnEmptyRegisterWaitsForTheNextRegister() {
        hub.register();
        // A subscription added after register only takes effect at the next register, and
        // unregister with nothing registered must not throw.
        subscribe(ACTION);
        hub.unregister(); // nothing was registered with the context
        hub.register();
        send(ACTION);
        assertEquals(List.of(ACTION + ":" + ACTION), received);
    }

    @Test
    public void registeringTwiceDeliversOnce() {
        subscribe(ACTION);
        hub.register();
        // A second register must not add a second receiver, or the broadcast would arrive twice.
        hub.register();
        send(ACTION);
        assertEquals(1, received.size());
    }

    @Test
    public void actionWithoutSubscriptionReachesNoListener() {
        subscribe(ACTION);
        hub.register();
        // An action that only starts with the subscribed one is not delivered.
        send(ACTION + ".OTHER");
        assertEquals(List.of(), received);
    }
}
