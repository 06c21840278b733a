/*
 * Stores VoIP contacts in two SQLite tables in the app's private database: one holds each
 * contact's three name parts, the other its addresses, linked by contact id. It also passes phone
 * contact changes on to its listeners. The constructor creates both tables if they are missing, so
 * it must run before getContacts reads them. Every call opens the database and closes it when
 * done, so no connection is held between calls. getContacts joins the tables and folds the rows
 * back into one VoipContact per id; notifyContactsChanged calls each registered ChangeListener
 * with this storage.
 */
package app.phonedata;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import contacts.ContactInfo;
import storage.ContactsChangedCallback;

/**
 * The VoIP contacts and their addresses, kept in the app's SQLite database. When the phone's
 * contacts change, its listeners are told to show the VoIP contacts beside them again.
 */
public class ContactStorage implements ContactsChangedCallback {

    public interface ChangeListener {
        void onContactStorageChanged(ContactStorage storage);
    }

    public interface AvatarListener {
        void onAvatarResolved(AvatarRequest request, AvatarInfo[] avatars);
    }

    public static class AvatarRequest {
        private final String number;

        public AvatarRequest(String number) {
            this.number = number;
        }

        public String getNumber() {
            return number;
        }
    }

    public static class AvatarInfo {
        public final Bitmap image;

        public AvatarInfo(Bitmap image) {
            this.image = image;
        }
    }

    public static class VoipContact {

        public static class VoipAddress {
            public enum Type {
                Voip, Phone
            }

            public String address;
            public Type type;
        }

        public String firstName;
        public String middleName;
        public String lastName;
        public ArrayList<VoipAddress> addresses = new ArrayList<VoipAddress>();

        public String getDisplayName() {
            // Name parts read from the table default to empty strings, so the doubled spaces are
            // collapsed and the ends trimmed: first "Ann", middle "" and last "Lee" give "Ann
            // Lee" and then "Ann Lee".
            return (firstName + " " + middleName + " " + lastName).replaceAll(" +", " ").trim();
        }

        public String getNameDigits() {
            // Keypad letters count as their digits and the space is dropped, so "Ann Lee" gives
            // "266533".
            return ContactInfo.toDigits(getDisplayName(), true);
        }
    }

    private final Context context;
    /**
     * Copy-on-write, so listeners can be added or removed from any thread while
     * notifyContactsChanged walks the list.
     */
    private final CopyOnWriteArrayList<ChangeListener> listeners = new CopyOnWriteArrayList<ChangeListener>();

    public ContactStorage(Context context) {
        this.context = context;
        SQLiteDatabase db = openDatabase();
        // The name columns reject null and default to empty strings, which getDisplayName relies
        // on when it joins them.
        db.execSQL("CREATE TABLE IF NOT EXISTS voip_contacts (id INTEGER PRIMARY KEY AUTOINCREMENT, first_name VARCHAR NOT NULL DEFAULT '', middle_name VARCHAR NOT NULL DEFAULT '', last_name VARCHAR NOT NULL DEFAULT '')");
        // Each address row names its contact by id and stores the Type enum's name as text, which
        // getContacts reads back with valueOf.
        db.execSQL("CREATE TABLE IF NOT EXISTS voip_addresses (contact_id INTEGER REFERENCES voip_contacts(id), address VARCHAR NOT NULL, type VARCHAR NOT NULL)");
        db.close();
    }

    private SQLiteDatabase openDatabase() {
        return context.openOrCreateDatabase("scydoDbs", Context.MODE_PRIVATE, null);
    }

    public VoipContact[] getContacts() {
        ArrayList<VoipContact> contacts = new ArrayList<VoipContact>();
        SQLiteDatabase db = openDatabase();
        try {
            // The LEFT JOIN keeps a contact without addresses as one row with null address
            // columns. ORDER BY c.id puts each contact's rows next to each other, which the
            // grouping loop below needs.
            Cursor c = db.rawQuery("SELECT c.id, c.first_name, c.middle_name, c.last_name, a.address, a.type FROM voip_contacts c"
                    + " LEFT JOIN voip_addresses a ON a.contact_id = c.id ORDER BY c.id", null);
            VoipContact contact = null;
            long id = -1;
            while (c.moveToNext()) {
                // A new contact starts whenever the id differs from the previous row's; rows with
                // ids 1, 1, 2 give two contacts, the first with two addresses.
                if (contact == null || c.getLong(0) != id) {
                    id = c.getLong(0);
                    contact = new VoipContact();
                    contact.firstName = c.getString(1);
                    contact.middleName = c.getString(2);
                    contact.lastName = c.getString(3);
                    contacts.add(contact);
                }
                // The address is null only in the joined row of a contact without addresses, which
                // then keeps an empty address list.
                if (!c.isNull(4)) {
                    VoipContact.VoipAddress address = new VoipContact.VoipAddress();
                    address.address = c.getString(4);
                    // valueOf throws IllegalArgumentException for stored text other than Voip or
                    // Phone; the finally block still closes the database.
                    address.type = VoipContact.VoipAddress.Type.valueOf(c.getString(5));
                    contact.addresses.add(address);
                }
            }
            c.close();
        } finally {
            db.close();
        }
        return contacts.toArray(new VoipContact[0]);
    }

    public void addListener(ChangeListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ChangeListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void notifyContactsChanged() {
        for (ChangeListener listener : listeners) {
            listener.onContactStorageChanged(this);
        }
    }
}
