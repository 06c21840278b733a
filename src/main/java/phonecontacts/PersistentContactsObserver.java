/*
 * A singleton that needs a Context through init before it can register observers or load photos.
 * It names the ContactsContract phone-number table and the columns that contact readers use, maps
 * type codes to labels, and finds a contact's photo by phone number.
 */
package phonecontacts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneNumberUtils;

import java.io.InputStream;

/**
 * The phone's contacts as ContactsContract holds them: one row per phone number, the columns to
 * read, its type labels and the contacts' photos, and the observer of changes.
 */
public class PersistentContactsObserver {

    private static final PersistentContactsObserver instance = new PersistentContactsObserver();

    private Context context;

    public static PersistentContactsObserver getInstance() {
        return instance;
    }

    public void init(Context context) {
        this.context = context;
    }

    /** The observer is told of any change in the contacts. */
    public void registerObserver(ContentObserver observer) {
        // Watching the authority root with descendants set to true reports changes anywhere in the
        // contacts provider, not only in phone rows.
        context.getContentResolver().registerContentObserver(ContactsContract.AUTHORITY_URI, true, observer);
    }

    public Uri contentUri() {
        return Phone.CONTENT_URI;
    }

    public String idColumn() {
        return Phone.CONTACT_ID;
    }

    public String nameColumn() {
        return Phone.DISPLAY_NAME;
    }

    public String numberColumn() {
        return Phone.NUMBER;
    }

    public String typeColumn() {
        return Phone.TYPE;
    }

    public String labelColumn() {
        return Phone.LABEL;
    }

    public String starredColumn() {
        return Phone.STARRED;
    }

    /** Rows are one contact while their contact id is the same. */
    public boolean groupById() {
        return true;
    }

    /**
     * A custom type keeps its text in the label column instead of having a built-in name.
     */
    public boolean isCustomType(int type) {
        return type == Phone.TYPE_CUSTOM;
    }

    /**
     * Uses the resources of the given context, so built-in type names come in that context's
     * locale.
     */
    public String getTypeLabel(int type, Context context) {
        return Phone.getTypeLabel(context.getResources(), type, "").toString();
    }

    /** The photo of the contact that has this number, compared as the platform compares phone numbers, or null. */
    public Bitmap loadPhoto(String address) {
        ContentResolver resolver = context.getContentResolver();
        // Reads every phone row with only the contact id and number, and compares the numbers in
        // code with PhoneNumberUtils.compare, which tolerates differences in formatting.
        Cursor cursor = resolver.query(Phone.CONTENT_URI, new String[]{Phone.CONTACT_ID, Phone.NUMBER}, null, null, null);
        if (cursor == null) {
            return null;
        }
        // A value of -1 means no match yet; the loop stops at the first row that compares equal,
        // so when several contacts match, the earliest row in the cursor wins.
        long contactId = -1;
        while (contactId < 0 && cursor.moveToNext()) {
            if (PhoneNumberUtils.compare(address, cursor.getString(1))) {
                contactId = cursor.getLong(0);
            }
        }
        cursor.close();
        // With no match, no photo is opened and the result is null; a contact without a photo also
        // gives a null stream, and so null.
        InputStream photo = contactId < 0 ? null : ContactsContract.Contacts.openContactPhotoInputStream(resolver,
                ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId));
        return photo == null ? null : BitmapFactory.decodeStream(photo);
    }
}
