/*
 * A narrow view of a hub that only allows adding action listeners.
 */
package shared.MobileVoip;

public interface BroadcastSubscription {
    void subscribe(String broadcast, BroadcastHub.BroadcastListener listener);
}
