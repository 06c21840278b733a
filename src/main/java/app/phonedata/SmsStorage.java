/*
 * Reads and writes the phone's SMS messages through the Telephony.Sms content provider and reports
 * each write to a ContactDataListener. Insert, update and delete build their values on the calling
 * thread and post the provider call to the main looper. The listener therefore hears the outcome
 * later, on the main thread, together with the owner object it was given. readMessages instead
 * queries at once and returns the result. SmsMessage carries a message between these calls, with
 * an id that stays negative until a provider row exists.
 */
package app.phonedata;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Telephony;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import contacts.ContactDataListener;
import storage.SmsAddress;

/**
 * The phone's SMS messages (Telephony.Sms). Writes run on the main looper and are answered to the
 * listener.
 */
public class SmsStorage {

    /** The fields of a message that an update writes. */
    public enum SmsField {
        result
    }

    public static class SmsMessage {
        /** Negative until the message is inserted. */
        public int id = -1;
        public Date date;
        public SmsAddress address;
        public String body;
        /** The delivery result, a Telephony.Sms.STATUS_ value. */
        public int result = Telephony.Sms.STATUS_NONE;

        public SmsMessage(SmsAddress address, Date date, String body) {
            this.address = address;
            this.date = date;
            this.body = body;
        }
    }

    private final Context context;
    private final ContactDataListener listener;

    public SmsStorage(Context context, ContactDataListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void insertSms(SmsMessage sms, final Object owner) {
        final ContentValues values = new ContentValues();
        values.put(Telephony.Sms.ADDRESS, sms.address.getNumber());
        values.put(Telephony.Sms.DATE, sms.date.getTime());
        values.put(Telephony.Sms.BODY, sms.body);
        // The address's direction picks the box: outgoing messages go to sent, all others to the
        // inbox. readMessages reverses this by treating any type other than inbox as outgoing.
        values.put(Telephony.Sms.TYPE, sms.address.isOutgoing() ? Telephony.Sms.MESSAGE_TYPE_SENT : Telephony.Sms.MESSAGE_TYPE_INBOX);
        values.put(Telephony.Sms.STATUS, sms.result);
        // The values are built before posting, so changes made to sms afterwards do not reach this
        // insert.
        new Handler(Looper.getMainLooper()).post(() -> {
            Uri uri = context.getContentResolver().insert(Telephony.Sms.CONTENT_URI, values);
            // A null uri means the insert failed and the listener gets -1; otherwise the new row
            // id is the uri's last path segment, for example 42 for a uri ending in /42.
            listener.onSmsInserted(owner, uri != null, uri != null ? Long.parseLong(uri.getLastPathSegment()) : -1);
        });
    }

    public void updateSms(SmsMessage sms, final Object owner, SmsField[] fields) {
        final ContentValues values = new ContentValues();
        // Only the fields named in the array are copied into the update.
        for (SmsField field : fields) {
            if (field == SmsField.result) {
                values.put(Telephony.Sms.STATUS, sms.result);
            }
        }
        // The id is read now; with the default -1 the update matches no row and the listener
        // reports failure.
        final String[] id = {Integer.toString(sms.id)};
        new Handler(Looper.getMainLooper()).post(() -> listener.onSmsUpdated(owner,
                context.getContentResolver().update(Telephony.Sms.CONTENT_URI, values, Telephony.Sms._ID + " = ?", id) > 0));
    }

    /** Deletes every message to or from the address. */
    public void deleteConversation(SmsAddress address, Object owner) {
        // Matches the exact address text, so the same number written another way is not deleted.
        delete(owner, Telephony.Sms.ADDRESS + " = ?", new String[]{address.getNumber()});
    }

    /** Deletes the message of the address at the time (epoch milliseconds). */
    public void deleteMessage(SmsAddress address, long time) {
        // Both the address and the exact time must match; the address object is passed on as the
        // owner that the listener receives.
        delete(address, Telephony.Sms.ADDRESS + " = ? AND " + Telephony.Sms.DATE + " = ?",
                new String[]{address.getNumber(), Long.toString(time)});
    }

    private void delete(final Object owner, final String selection, final String[] args) {
        // The listener receives the number of rows the provider deleted.
        new Handler(Looper.getMainLooper()).post(() ->
                listener.onSmsDeleted(owner, context.getContentResolver().delete(Telephony.Sms.CONTENT_URI, selection, args)));
    }

    /** The messages of the addresses (all messages for null), oldest first. */
    ArrayList<SmsMessage> readMessages(ArrayList<SmsAddress> addresses) {
        String selection = null;
        String[] args = null;
        if (addresses != null) {
            args = new String[addresses.size()];
            for (int i = 0; i < args.length; i++) {
                args[i] = addresses.get(i).getNumber();
            }
            // Builds one placeholder per address, so three addresses give ADDRESS IN (?,?,?).
            selection = Telephony.Sms.ADDRESS + " IN (" + String.join(",", Collections.nCopies(args.length, "?")) + ")";
        }
        ArrayList<SmsMessage> messages = new ArrayList<SmsMessage>();
        Cursor c = context.getContentResolver().query(Telephony.Sms.CONTENT_URI, new String[]{Telephony.Sms._ID,
                Telephony.Sms.ADDRESS, Telephony.Sms.DATE, Telephony.Sms.BODY, Telephony.Sms.TYPE, Telephony.Sms.STATUS},
                selection, args, Telephony.Sms.DATE + " ASC");
        // A null cursor gives an empty list.
        if (c != null) {
            while (c.moveToNext()) {
                // The direction is rebuilt from the type column: any type other than inbox counts
                // as outgoing.
                SmsMessage sms = new SmsMessage(new SmsAddress(c.getString(1), c.getInt(4) != Telephony.Sms.MESSAGE_TYPE_INBOX),
                        new Date(c.getLong(2)), c.getString(3));
                sms.id = c.getInt(0);
                sms.result = c.getInt(5);
                messages.add(sms);
            }
            c.close();
        }
        return messages;
    }
}
