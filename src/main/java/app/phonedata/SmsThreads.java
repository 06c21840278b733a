/*
 * Groups the phone's SMS messages into one conversation per address, reading them synchronously
 * from the control's SmsStorage. All three requests run the same resolve. It builds the
 * conversations on the calling thread, returns them, and also posts the same list to the listener
 * on the main looper. A caller therefore gets the list twice: directly, and later through
 * onSmsThreadsResolved.
 */
package app.phonedata;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import storage.SmsAddress;

/**
 * The SMS conversations: the messages of the phone control's SMS storage grouped by address. Each
 * request returns them and also answers them to its listener on the main looper.
 */
public class SmsThreads {

    public interface Listener {
        void onSmsThreadsResolved(Object owner, boolean success, ArrayList<SmsConversation> result);
    }

    /** The messages to and from one address, oldest first. */
    public static class SmsConversation {
        private final ArrayList<SmsStorage.SmsMessage> messages = new ArrayList<SmsStorage.SmsMessage>();

        public ArrayList<SmsStorage.SmsMessage> getMessages() {
            return messages;
        }
    }

    private final PhoneDataControl control;

    public SmsThreads(PhoneDataControl control) {
        this.control = control;
    }

    public ArrayList<SmsConversation> getConversations(Object owner, Listener listener) {
        return resolve(owner, listener, null);
    }

    public ArrayList<SmsConversation> getConversationsFor(Object owner, Listener listener, ArrayList<SmsAddress> addresses) {
        return resolve(owner, listener, addresses);
    }

    public void refreshConversations(Object owner, Listener listener) {
        resolve(owner, listener, null);
    }

    private ArrayList<SmsConversation> resolve(final Object owner, final Listener listener, ArrayList<SmsAddress> addresses) {
        // Keeps the conversations in the order of each address's oldest message, because
        // readMessages returns messages oldest first; messages A at 1, B at 2 and A at 3 give A,
        // then B.
        LinkedHashMap<String, SmsConversation> byAddress = new LinkedHashMap<String, SmsConversation>();
        for (SmsStorage.SmsMessage sms : control.getSmsStorage().readMessages(addresses)) {
            SmsConversation conversation = byAddress.get(sms.address.getNumber());
            if (conversation == null) {
                conversation = new SmsConversation();
                byAddress.put(sms.address.getNumber(), conversation);
            }
            conversation.messages.add(sms);
        }
        // Success is always reported as true; with null addresses every message is grouped, and
        // when no message is found the list is empty.
        final ArrayList<SmsConversation> result = new ArrayList<SmsConversation>(byAddress.values());
        new Handler(Looper.getMainLooper()).post(() -> listener.onSmsThreadsResolved(owner, true, result));
        return result;
    }
}
