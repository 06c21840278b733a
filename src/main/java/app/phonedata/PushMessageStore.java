/*
 * Keeps push messages in a push_messages table in the app's private database, keyed by message
 * status id and creation time. Every request is answered through a ContactDataListener. Each
 * public method posts its work to the main looper and returns at once, so the database work and
 * the listener call both happen later on the main thread, in the order the requests were posted.
 * Each task opens the database and closes it before calling the listener.
 */
package app.phonedata;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

import JavaVoipCommonCodebaseItf.Notibox.NotiboxMessage;
import JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;
import contacts.ContactDataListener;

/**
 * The users' push messages, kept in the app's SQLite database. Requests run on the main looper and
 * are answered to the listener.
 */
public class PushMessageStore {

    /**
     * Matches one message by both key columns; key() supplies the two arguments in this order.
     */
    private static final String WHERE_MESSAGE = "id = ? AND created = ?";

    private final Context context;
    private final ContactDataListener listener;

    public PushMessageStore(Context context, ContactDataListener listener) {
        this.context = context;
        this.listener = listener;
        SQLiteDatabase db = openDatabase();
        // The composite primary key makes a second insert with the same id and creation time fail,
        // which insertMessage reports as unsuccessful.
        db.execSQL("CREATE TABLE IF NOT EXISTS push_messages (id INTEGER, created INTEGER, user VARCHAR, message VARCHAR, status VARCHAR, PRIMARY KEY (id, created))");
        db.close();
    }

    private SQLiteDatabase openDatabase() {
        return context.openOrCreateDatabase("scydoDbs", Context.MODE_PRIVATE, null);
    }

    private static String[] key(NotiboxMessage message) {
        // Both values are passed as strings, the form that selection arguments take.
        return new String[]{Integer.toString(message.m_MessageSatusID), Long.toString(message.m_MessageStatusCreatedTimestamp)};
    }

    public void insertMessage(final NotiboxMessage message) {
        new Handler(Looper.getMainLooper()).post(() -> {
            ContentValues values = new ContentValues();
            values.put("id", message.m_MessageSatusID);
            values.put("created", message.m_MessageStatusCreatedTimestamp);
            values.put("user", message.m_UserName);
            values.put("message", message.m_Message);
            values.put("status", message.m_Status.name());
            SQLiteDatabase db = openDatabase();
            // insert returns -1 on an error such as a duplicate key instead of throwing, so
            // success is tested as row != -1.
            long row = db.insert("push_messages", null, values);
            db.close();
            listener.onPushMessageInserted(message, row != -1);
        });
    }

    public void deleteMessage(final NotiboxMessage message) {
        new Handler(Looper.getMainLooper()).post(() -> {
            SQLiteDatabase db = openDatabase();
            // The listener receives the number of rows removed, which is 0 when the message was
            // not stored.
            int deleted = db.delete("push_messages", WHERE_MESSAGE, key(message));
            db.close();
            listener.onPushMessageDeleted(deleted);
        });
    }

    public void updateMessage(final NotiboxMessage message, final IUserAccount.OutboxStatus status) {
        new Handler(Looper.getMainLooper()).post(() -> {
            ContentValues values = new ContentValues();
            values.put("status", status.name());
            SQLiteDatabase db = openDatabase();
            int updated = db.update("push_messages", values, WHERE_MESSAGE, key(message));
            db.close();
            // The in-memory message takes the new status even when no row matched; only the
            // listener's flag tells whether the table changed.
            message.m_Status = status;
            listener.onPushMessageUpdated(updated > 0);
        });
    }

    /** Answers with the user's messages, newest first. */
    public void requestMessages(final String user) {
        new Handler(Looper.getMainLooper()).post(() -> {
            ArrayList<NotiboxMessage> messages = new ArrayList<NotiboxMessage>();
            SQLiteDatabase db = openDatabase();
            // Only four columns are read; the user comes from the argument, because the query
            // already filters on it.
            Cursor c = db.query("push_messages", new String[]{"id", "created", "message", "status"}, "user = ?",
                    new String[]{user}, null, null, "created DESC");
            while (c.moveToNext()) {
                NotiboxMessage message = new NotiboxMessage();
                message.m_MessageSatusID = c.getInt(0);
                message.m_MessageStatusCreatedTimestamp = c.getLong(1);
                message.m_UserName = user;
                message.m_Message = c.getString(2);
                // The status is stored as the enum's name, so valueOf maps it back; a name the
                // enum does not have throws on the main thread.
                message.m_Status = IUserAccount.OutboxStatus.valueOf(c.getString(3));
                messages.add(message);
            }
            c.close();
            db.close();
            listener.onPushMessagesFetched(messages);
        });
    }

    /** Answers with the number of the user's new messages. */
    public void requestUnreadCount(final String user) {
        new Handler(Looper.getMainLooper()).post(() -> {
            SQLiteDatabase db = openDatabase();
            // Counts only rows whose status is New; the long count is cast to int for the
            // listener.
            long count = DatabaseUtils.queryNumEntries(db, "push_messages", "user = ? AND status = ?",
                    new String[]{user, IUserAccount.OutboxStatus.New.name()});
            db.close();
            listener.onUnreadPushCountResolved((int) count);
        });
    }
}
