package hostproviders;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.List;

/**
 * Stand-in for the device's contacts (com.android.contacts), call log (call_log) and SMS (sms)
 * providers, which the host lacks: it keeps their rows in an in-memory SQLite database under the
 * platform's column names and tells observers of each change. It answers contacts, contacts/#/photo
 * (the photo in data15) and data/phones (the phone rows joined with their contact), calls, and sms.
 * Register it for each of those authorities.
 */
public class PhoneProvider extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // The database lives only in memory, so every row is lost when the process ends, whereas
        // the platform's contacts, call log and SMS providers keep theirs on disk.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, starred INTEGER DEFAULT 0, data15 BLOB)");
        db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, contact_id INTEGER, data1 TEXT, data2 INTEGER, data3 TEXT)");
        db.execSQL("CREATE VIEW phone_view AS SELECT phones._id, contact_id, display_name, starred, data1, data2, data3"
                + " FROM phones JOIN contacts ON contacts._id = contact_id");
        db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, name TEXT, date INTEGER, type INTEGER,"
                + " duration INTEGER, countryiso TEXT, geocoded_location TEXT)");
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, address TEXT, date INTEGER, body TEXT, type INTEGER, status INTEGER DEFAULT -1)");
        return true;
    }

    private static String table(Uri uri) {
        List<String> path = uri.getPathSegments();
        if (!"com.android.contacts".equals(uri.getAuthority())) {
            return "sms".equals(uri.getAuthority()) ? "sms" : "calls";
        }
        return "data".equals(path.get(0)) ? "phones" : "contacts";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        if (path.size() == 3 && "photo".equals(path.get(2))) {
            return db.query("contacts", projection, "_id = ?", new String[]{path.get(1)}, null, null, null);
        }
        String table = table(uri);
        return db.query(table.equals("phones") ? "phone_view" : table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Rows go straight into the contacts table here, while the platform's contacts provider
        // refuses inserts on the contacts URI and builds contacts only from raw contacts.
        long id = db.insert(table(uri), null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return changed(uri, db.update(table(uri), values, selection, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return changed(uri, db.delete(table(uri), selection, selectionArgs));
    }

    private int changed(Uri uri, int count) {
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public void shutdown() {
        db.close();
    }

    @Override
    public String getType(Uri uri) {
        // This always gives null, unlike the platform providers, which return a MIME type such as
        // vnd.android.cursor.dir/contact for contacts.
        return null;
    }
}
