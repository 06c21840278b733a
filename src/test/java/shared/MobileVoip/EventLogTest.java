/*
 * Checks the EventLog activity's list. Each row shows the date, a three-letter type label, the
 * info text and a colour for the type, with the newest first. Events logged while the list is open
 * are added at the top, but not once its first load has failed. EventDatabase.instance is shared
 * by both tests and keeps earlier rows, so each test tags its events with a nanoTime run string.
 * awaitNewest polls getRecentEvents until the writer has stored the tagged event.
 */
package shared.MobileVoip;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class EventLogTest {

    /**
     * Renders one adapter position and joins date, type, info and background colour hex, using the
     * view ids from MobileApplication.
     */
    private static String row(ListAdapter adapter, int position) {
        View row = adapter.getView(position, null, null);
        return ((TextView) row.findViewById(MobileApplication.eventDateViewId)).getText() + " "
                + ((TextView) row.findViewById(MobileApplication.eventTypeViewId)).getText() + " "
                + ((TextView) row.findViewById(MobileApplication.eventInfoViewId)).getText() + " "
                + Integer.toHexString(((ColorDrawable) row.findViewById(MobileApplication.eventBackgroundViewId).getBackground()).getColor());
    }

    /** Waits until the writer has stored the event, after handing it to the listeners. */
    private static void awaitNewest(String info) throws InterruptedException {
        // Gives up silently after about 5 s; the assertions that follow then report the failure.
        for (int i = 0; i < 500; i++) {
            ArrayList<EventDatabase.Event> events = EventDatabase.instance.getRecentEvents(1);
            // getRecentEvents may give null, so that case is guarded before the list is read.
            if (events != null && !events.isEmpty() && events.get(0).info.equals(info)) {
                break;
            }
            Thread.sleep(10);
        }
    }

    @Test
    public void showsEventsNewestFirstAndAddsLoggedOnesAtTheTop() throws Exception {
        ((MobileApplication) RuntimeEnvironment.getApplication()).initialize();
        String run = "run " + System.nanoTime();
        EventDatabase.instance.log(EventDatabase.EventType.User, run + " first");
        EventDatabase.instance.log(EventDatabase.EventType.Connectivity, run + " second");
        awaitNewest(run + " second");

        EventLog log = Robolectric.buildActivity(EventLog.class).setup().get();
        ListAdapter adapter = log.getListView().getAdapter();
        // Expects a MEDIUM US-locale date for today, so the check assumes the rows use that format
        // and that the test does not run across midnight.
        String today = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.US).format(new Date());
        // Each type has its own label and colour: Connectivity shows CON on cyan, User shows USR
        // on magenta, and Application below shows APP on red.
        assertEquals(today + " CON " + run + " second " + Integer.toHexString(Color.CYAN), row(adapter, 0));
        assertEquals(today + " USR " + run + " first " + Integer.toHexString(Color.MAGENTA), row(adapter, 1));

        // The live event arrives through work posted to the main looper, so the loop idles it
        // until the count grows, for up to 500 tries 10 ms apart.
        int shown = adapter.getCount();
        EventDatabase.instance.log(EventDatabase.EventType.Application, run + " live");
        for (int i = 0; i < 500 && adapter.getCount() == shown; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The live event takes position 0 and pushes the previous top row down to 1.
        assertEquals(today + " APP " + run + " live " + Integer.toHexString(Color.RED), row(adapter, 0));
        assertEquals(today + " CON " + run + " second " + Integer.toHexString(Color.CYAN), row(adapter, 1));
    }

    @Test
    public void eventLoggedAfterAFailedLoadIsLeftOut() throws Exception {
        ((MobileApplication) RuntimeEnvironment.getApplication()).initialize();
        String run = "run " + System.nanoTime();
        EventDatabase.instance.log(EventDatabase.EventType.User, run);
        awaitNewest(run); // the writer holds no event while the table is away
        // openDatabase is private and called by reflection. Renaming the table makes the
        // activity's first load fail during setup.
        SQLiteDatabase db = ReflectionHelpers.callInstanceMethod(EventDatabase.instance, "openDatabase");
        db.execSQL("ALTER TABLE events RENAME TO events_away");
        EventLog log = Robolectric.buildActivity(EventLog.class).setup().get();
        // The table is restored once the activity exists, so the later log is stored normally.
        db.execSQL("ALTER TABLE events_away RENAME TO events");
        db.close();

        EventDatabase.instance.log(EventDatabase.EventType.User, run + " live");
        awaitNewest(run + " live");
        shadowOf(Looper.getMainLooper()).idle();
        // awaitNewest confirmed the live event was stored and the looper was idled, yet the
        // adapter stays empty: after a failed load, new events are not added.
        assertEquals(0, log.getListView().getAdapter().getCount());
    }
}
