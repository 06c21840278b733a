/*
 * A single callback, run when the phone's contacts may have changed.
 */
package storage;

/**
 * Told when the phone's contacts may have changed.
 */
public interface ContactsChangedCallback {

    void notifyContactsChanged();
}
