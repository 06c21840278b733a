/*
 * An immutable pair of a number and a direction flag, set once in the constructor and read through
 * the getters.
 */
package storage;

/**
 * The other party of an SMS, and whether the message went to it (outgoing) or came from it.
 */
public class SmsAddress {

    private final String number;
    private final boolean outgoing;

    public SmsAddress(String number, boolean outgoing) {
        this.number = number;
        this.outgoing = outgoing;
    }

    public String getNumber() {
        return number;
    }

    public boolean isOutgoing() {
        return outgoing;
    }
}
