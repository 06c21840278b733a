/*
 * Logs 153 events through the EventDatabase singleton and checks three things: they reach a
 * listener in order, they land in the events table of scydoDbs with old rows pruned, and
 * getRecentEvents returns them newest first. Writing is asynchronous. The listener is told before
 * the insert, so the latch alone does not prove the table is up to date, and the table is polled
 * directly.
 */
package shared.MobileVoip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import shared.MobileVoip.EventDatabase.Event;
import shared.MobileVoip.EventDatabase.EventType;

/**
 * EventDatabase.instance is process-wide and start takes effect once, and the writer keeps the
 * first context's database: every check runs in this one test.
 */
@RunWith(RobolectricTestRunner.class)
public class EventDatabaseTest {

    private static final int INSERTS = 153;

    @Test
    public void loggedEventsReachListenersAndTableAndOldRowsArePruned() throws Exception {
        EventDatabase db = EventDatabase.instance;
        db.start(RuntimeEnvironment.getApplication());
        CountDownLatch seen = new CountDownLatch(INSERTS);
        List<Event> heard = new ArrayList<>();
        // The listener may run on the writer's thread, so heard is locked, and the latch counts
        // each event.
        EventDatabase.EventListener listener = e -> { synchronized (heard) { heard.add(e); } seen.countDown(); };
        db.addListener(listener);
        try {
            for (int i = 1; i <= INSERTS; i++) {
                // Odd numbers log User and even numbers log Phone, so event 153 is User and event
                // 152 is Phone, as checked at the end.
                db.log(i % 2 == 0 ? EventType.Phone : EventType.User, "event " + i);
            }
            assertTrue("listener heard all events", seen.await(20, TimeUnit.SECONDS));
        } finally {
            // Removed in finally so the process-wide instance does not keep calling this test's
            // listener.
            db.removeListener(listener);
        }
        assertEquals("event 1", heard.get(0).info);
        assertEquals(EventType.User, heard.get(0).type);

        // The listener runs before the insert and the pruning after it: poll until the writer is done.
        // Pruned after inserts 51, 102 and 153: only ids 53..153 remain.
        int[] ids = new int[3];
        // Opens the same database file by name, separate from the writer's own connection.
        SQLiteDatabase dbs = RuntimeEnvironment.getApplication().openOrCreateDatabase("scydoDbs", 0, null);
        try {
            // Polls every 20 ms for up to 20 s. If the loop times out, the last values read go to
            // the final assertion.
            for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20); System.nanoTime() < end; Thread.sleep(20)) {
                try (Cursor c = dbs.rawQuery("SELECT min(id), max(id), count(*) FROM events", null)) {
                    c.moveToFirst();
                    ids = new int[] {c.getInt(0), c.getInt(1), c.getInt(2)};
                }
                if (ids[0] == 53 && ids[1] == INSERTS) break;
            }
        } finally {
            dbs.close();
        }
        // A count of 101 equals 153 - 53 + 1, so no id between the two ends is missing.
        assertArrayEquals(new int[] {53, INSERTS, 101}, ids);

        // getRecentEvents returns newest first: index 0 is the last event logged.
        List<Event> recent = db.getRecentEvents(2);
        assertEquals(2, recent.size());
        assertEquals("event 153", recent.get(0).info);
        assertEquals(EventType.User, recent.get(0).type);
        assertEquals("event 152", recent.get(1).info);
        assertEquals(EventType.Phone, recent.get(1).type);
    }
}
