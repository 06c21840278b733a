/*
 * Reads and writes the phone's call log through the content resolver. Reads go through resolve,
 * which posts the query to the main looper and hands the rows, newest first, to the listener.
 * addCall inserts a row at once on the caller's thread and notifies no listener.
 */
package storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.CallLog;

import java.util.ArrayList;
import java.util.Date;

import shared.MobileVoip.MobileApplication;

/**
 * The phone's call log (CallLog.Calls): requests are read on the main looper and answered to
 * their listener, newest call first.
 */
public class CallLogStore {

    public static final CallLogStore instance = new CallLogStore();

    public static class CallEntry {
        public String number;
        public String name;
        public Date date;
        public int callType;
        public long duration;
    }

    /** The request that an answer is for. */
    public static class CallLogQuery {
    }

    /** The removal that an answer is for. */
    public static class CallLogRemoval {
    }

    private static final String[] PROJECTION = {CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME,
            CallLog.Calls.DATE, CallLog.Calls.TYPE, CallLog.Calls.DURATION};

    /** Answers with the latest calls, at most max. */
    public void requestCalls(CallLogListener listener, int max) {
        // With no selection every call matches, and max caps how many are returned.
        resolve(listener, null, null, max);
    }

    /** Answers with the calls of the number between the two dates. */
    public void queryCalls(CallLogListener listener, String number, Date from, Date to) {
        // BETWEEN is inclusive at both ends and compares epoch milliseconds: from 1000 and to 2000
        // keep calls at both 1000 and 2000. There is no cap on the count.
        resolve(listener, CallLog.Calls.NUMBER + " = ? AND " + CallLog.Calls.DATE + " BETWEEN ? AND ?",
                new String[]{number, Long.toString(from.getTime()), Long.toString(to.getTime())}, Integer.MAX_VALUE);
    }

    public void addCall(Date date, int type, long duration, String number, String name, String countryIso, String geocodedLocation) {
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.DATE, date.getTime());
        values.put(CallLog.Calls.TYPE, type);
        values.put(CallLog.Calls.DURATION, duration);
        values.put(CallLog.Calls.NUMBER, number);
        values.put(CallLog.Calls.CACHED_NAME, name);
        values.put(CallLog.Calls.COUNTRY_ISO, countryIso);
        values.put(CallLog.Calls.GEOCODED_LOCATION, geocodedLocation);
        MobileApplication.instance.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
    }

    /**
     * The query always goes through the main looper, even when called from it, so a request made
     * there is answered only after the current message has finished.
     */
    private void resolve(final CallLogListener listener, final String selection, final String[] args, final int max) {
        new Handler(Looper.getMainLooper()).post(() -> {
            ArrayList<CallEntry> calls = new ArrayList<CallEntry>();
            Cursor cursor = MobileApplication.instance.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                    PROJECTION, selection, args, CallLog.Calls.DATE + " DESC");
            if (cursor != null) {
                // The size check comes first so the cursor is not advanced past the cap; with max
                // 0 the answer is an empty array.
                while (calls.size() < max && cursor.moveToNext()) {
                    CallEntry entry = new CallEntry();
                    // Column indexes follow the order of PROJECTION, so the two must change
                    // together.
                    entry.number = cursor.getString(0);
                    entry.name = cursor.getString(1);
                    entry.date = new Date(cursor.getLong(2));
                    entry.callType = cursor.getInt(3);
                    entry.duration = cursor.getLong(4);
                    calls.add(entry);
                }
                cursor.close();
            }
            // The listener is answered even when the query gives no cursor, then with an empty
            // array; the CallLogQuery passed is a new object, not one from the caller.
            listener.onCallLogResolved(new CallLogQuery(), calls.toArray(new CallEntry[0]));
        });
    }
}
