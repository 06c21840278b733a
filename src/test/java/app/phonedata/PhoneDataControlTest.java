/*
 * Drives PhoneDataControl through the application against PhoneProvider content providers for
 * contacts, the call log and SMS, under Robolectric. Each test fills the providers through the
 * content resolver, then checks what the control loads and which broadcasts it sends, as collected
 * by setUp's receiver. Most answers come on the main looper, so tests run it with idle or await
 * before asserting. Contact reloads run on a timer thread, which is why await also sleeps and
 * retries. The user account and the providers are shared state that tearDown resets.
 */
package app.phonedata;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import JavaVoipCommonCodebaseItf.Notibox.NotiboxMessage;
import JavaVoipCommonCodebaseItf.Overview.StateRegister;
import JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;
import JavaVoipCommonCodebaseItf.UserAccount.UserAccount;
import app.phonedata.IPhoneDataControl.ContactView;
import contacts.ContactInfo;
import hostproviders.PhoneProvider;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.VoipChief.R;
import storage.CallLogStore;
import storage.SmsAddress;
import tasks.PushMessagesTask;

@RunWith(RobolectricTestRunner.class)
public class PhoneDataControlTest {

    /**
     * The prefix of every broadcast action the control sends; setUp and await append the action
     * name to it.
     */
    private static final String ID = "solredor.MobileVoip.BroadCastId.";
    /**
     * The numbers keep their spaces and country prefixes, so lookups by the bare digits show that
     * matching ignores how a number is written.
     */
    private static final String BOB = "0475 12 34 56", ANN = "+32 2 555 0101", ANN_UK = "+44 20 7946 0000";

    private MobileVoipApplication app;
    private PhoneDataControl control;
    private ContentResolver resolver;
    /**
     * Filled by the receiver on the main looper, so it grows only while idle runs; await clears it
     * when it finds a match.
     */
    private final ArrayList<Intent> broadcasts = new ArrayList<Intent>();
    /**
     * Kept so that tearDown can shut each provider down.
     */
    private final ArrayList<PhoneProvider> providers = new ArrayList<PhoneProvider>();

    @Before
    public void setUp() {
        app = (MobileVoipApplication) RuntimeEnvironment.getApplication();
        // One PhoneProvider per authority that the control reads: contacts, the call log and SMS.
        for (String authority : new String[]{ContactsContract.AUTHORITY, CallLog.AUTHORITY, "sms"}) {
            providers.add(Robolectric.setupContentProvider(PhoneProvider.class, authority));
        }
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"CONTACTS_CHANGED", "CONTACTS_CONTACT_FILTER_CHANGED", "DIALER_CONTACT_FILTER_CHANGED",
                "CALL_LOG_CHANGED", "SMS_LOADED", "PUSH_MESSAGE_REMOVED"}) {
            filter.addAction(ID + action);
        }
        // Registered before initialize, so broadcasts sent while the application starts are
        // collected too.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        app.initialize();
        // The control that initialize set up on the application; each test uses that instance.
        control = app.phoneDataControl;
        resolver = app.getContentResolver();
    }

    @After
    public void tearDown() {
        control.stop();
        // UserAccount is a singleton, so without this a logon in one test would carry into the
        // next.
        UserAccount.getInstance().LogOff();
        for (PhoneProvider provider : providers) {
            provider.shutdown();
        }
    }

    private static void idle() {
        // Runs every message queued on the main looper, including broadcast deliveries and posted
        // answers.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the action is broadcast (the contacts reload on a timer thread). */
    private Intent await(String action, long millis) throws InterruptedException {
        // The loop is a do-while, so a timeout of 0 still idles and checks once.
        long end = System.currentTimeMillis() + millis;
        do {
            idle();
            for (Intent intent : broadcasts) {
                if (intent.getAction().equals(ID + action)) {
                    // Clears every collected broadcast, not only the match, so the next await sees
                    // only newer ones.
                    broadcasts.clear();
                    return intent;
                }
            }
            // The short sleeps give the timer thread time to post its reload.
            Thread.sleep(5);
        } while (System.currentTimeMillis() < end);
        // Returns null when the action did not arrive in time; callers either assert on it or
        // retry.
        return null;
    }

    /**
     * Inserts the contact row, then one mobile Phone row per number, linked by the returned id;
     * with no numbers the contact has no phone rows.
     */
    private long contact(String name, boolean starred, byte[] photo, String... numbers) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        values.put(ContactsContract.Contacts.STARRED, starred ? 1 : 0);
        values.put(ContactsContract.Contacts.Photo.PHOTO, photo);
        long id = ContentUris.parseId(resolver.insert(ContactsContract.Contacts.CONTENT_URI, values));
        for (String number : numbers) {
            ContentValues phone = new ContentValues();
            phone.put(Phone.CONTACT_ID, id);
            phone.put(Phone.NUMBER, number);
            phone.put(Phone.TYPE, Phone.TYPE_MOBILE);
            resolver.insert(Phone.CONTENT_URI, phone);
        }
        return id;
    }

    private byte[] photo() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4 by 4 PNG, so a photo that is found can be recognised by its width of 4.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    private static String names(ContactInfo[] contacts) {
        // A null array stays null, so an expected null in the cases means that getContacts gave no
        // array.
        if (contacts == null) {
            return null;
        }
        StringBuilder names = new StringBuilder();
        for (ContactInfo contact : contacts) {
            // Joins the names with commas in list order, so two contacts A and B give "A,B".
            names.append(names.length() > 0 ? "," : "").append(contact.getName());
        }
        return names.toString();
    }

    /** Shows the view with the filter and returns what the screen's broadcast announced. */
    private String load(ContactView view, boolean simple, String filter, String action) throws InterruptedException {
        // A request made while the last reload is still running is dropped: it is made again.
        for (int attempt = 0; attempt < 5; attempt++) {
            // Cleared first, so that an earlier broadcast for another view cannot satisfy this
            // attempt.
            broadcasts.clear();
            // a new String each time, as the control compares filters by reference
            control.setFilterMode(new String(filter), simple);
            control.setContactView(view);
            // Waits up to 1 s per attempt, so the five attempts bound the wait at about 5 s.
            Intent intent = await(action, 1000);
            // The view is compared by identity, and only a broadcast for this view counts, because
            // one for an earlier request may arrive first.
            if (intent != null && intent.getSerializableExtra("SelectedFilterView") == view) {
                return names(control.getContacts());
            }
        }
        throw new AssertionError("no " + action + " for " + view);
    }

    @Test
    public void contactsJob() throws Exception {
        // A starred contact with two numbers, a contact with a photo, and a contact with no
        // numbers at all.
        long ann = contact("Ann Lee", true, null, ANN, ANN_UK);
        contact("Bob Stone", false, photo(), BOB);
        contact("Dan", false, null);
        // The VoIP contact lives in the app's own database, with one VoIP address and one phone
        // address for id 7.
        SQLiteDatabase db = app.openOrCreateDatabase("scydoDbs", Context.MODE_PRIVATE, null);
        db.execSQL("INSERT INTO voip_contacts (id, first_name, last_name) VALUES (7, 'Carl', 'Voss')");
        db.execSQL("INSERT INTO voip_addresses VALUES (7, 'carl.voss', 'Voip'), (7, '+32 3 555 0202', 'Phone')");
        db.close();

        // Loading starts once the control is started for a screen, and the screen decides which
        // broadcast actions are sent.
        control.start(PhoneDataControl.ScreenKind.Contacts);
        // view, simple filter mode, filter, the names loaded (full mode lists favourites first when unfiltered)
        Object[][] cases = {
                {ContactView.All, false, "", "Ann Lee,Ann Lee,Bob Stone,Carl Voss"},
                {ContactView.Favorites, false, "", "Ann Lee"},
                {ContactView.Phone, false, "", "Ann Lee,Bob Stone"},
                {ContactView.Voip, false, "", "Carl Voss"},
                {ContactView.All, false, "o", "Bob Stone,Carl Voss"},
                {ContactView.Favorites, false, "o", null},
                {ContactView.Phone, false, "o", "Bob Stone"},
                {ContactView.Voip, false, "o", "Carl Voss"},
                {ContactView.All, true, "", null},
                {ContactView.Favorites, true, "", null},
                {ContactView.Phone, true, "", null},
                {ContactView.Voip, true, "", null},
                {ContactView.All, true, "555", "Ann Lee,Carl Voss"},
                {ContactView.Favorites, true, "555", "Ann Lee,Carl Voss"},
                {ContactView.Phone, true, "555", "Ann Lee"},
                {ContactView.Voip, true, "555", "Carl Voss"},
        };
        // In these cases the contact without numbers is never listed, and filter "o" matches
        // names. Simple mode matches numbers: it lists nothing for an empty filter, and for "555"
        // its Favorites view also lists the unstarred VoIP contact.
        for (Object[] c : cases) {
            String action = ((String) c[2]).isEmpty() ? "CONTACTS_CHANGED" : "CONTACTS_CONTACT_FILTER_CHANGED";
            // Arrays.toString(c) names the failing case in the assertion message.
            assertEquals(Arrays.toString(c), c[3], load((ContactView) c[0], (Boolean) c[1], (String) c[2], action));
        }
        control.stop();
        control.setContactView(ContactView.Phone); // a reload asked for while stopped does not hold up later ones
        control.start(PhoneDataControl.ScreenKind.Dialer);
        // After a restart on the Dialer screen, the same load sends DIALER_CONTACT_FILTER_CHANGED
        // instead.
        assertEquals("Bob Stone", load(ContactView.Phone, false, "b", "DIALER_CONTACT_FILTER_CHANGED"));

        // Resets the filter that the last load set.
        control.setFilter("");
        ContactInfo byId = control.findContactById(Long.toString(ann));
        // The numbers come back in the order they were inserted.
        assertEquals(Arrays.asList(ANN, ANN_UK), byId.getNumbers());
        // Lookup by name ignores case.
        assertEquals("Bob Stone", control.findContactByName("bob stone").getName());
        // Lookup by phone ignores spaces and dashes: this call finds the VoIP contact's phone
        // address and the next finds a phone contact's spaced number, while an unknown number
        // gives null.
        assertEquals("Carl Voss", control.findContactByPhone("+32 3 555-0202").getName());
        assertEquals("Bob Stone", control.findContactByPhone("0475123456").getName());
        assertNull(control.findContactByPhone("112"));

        // Headless loading lists only the phone contacts, sorted by name and including the one
        // without numbers; the VoIP contact is left out.
        ArrayList<ContactInfo> headless = control.loadHeadlessContacts();
        assertEquals("Ann Lee,Bob Stone,Dan", names(headless.toArray(new ContactInfo[0])));
        // mainNumber is the first number inserted; with no numbers it is an empty string, not
        // null.
        assertEquals(ANN, ReflectionHelpers.getField(headless.get(0), "mainNumber"));
        assertEquals("", ReflectionHelpers.getField(headless.get(2), "mainNumber"));

        // the number is found however it is written
        assertEquals(4, control.getContactPhoto("0475123456").getWidth());
        // A contact without a photo gives null.
        assertNull(control.getContactPhoto(ANN));

        // A change of the phone contacts reloads the view shown, here Phone.
        assertEquals("Ann Lee,Bob Stone", load(ContactView.Phone, false, "", "DIALER_CONTACT_FILTER_CHANGED"));
        // Inserting through the resolver changes the contacts, and the reload runs on the timer
        // thread, hence the 5 s wait.
        contact("Eve Hart", false, null, "0476 00 00 01");
        assertNotNull(await("DIALER_CONTACT_FILTER_CHANGED", 5000));
        assertEquals("Ann Lee,Bob Stone,Eve Hart", names(control.getContacts()));
    }

    /**
     * Inserts one call log row with no duration set.
     */
    private void call(String number, String name, long date, int type) {
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NUMBER, number);
        values.put(CallLog.Calls.CACHED_NAME, name);
        values.put(CallLog.Calls.DATE, date);
        values.put(CallLog.Calls.TYPE, type);
        resolver.insert(CallLog.Calls.CONTENT_URI, values);
    }

    private String groups() {
        StringBuilder text = new StringBuilder();
        for (IPhoneDataControl.GroupCallInfo g : control.getHistoryCallSequence()) {
            // Each group reads as name/number, then x and the count, then the call types it holds,
            // then +avatar when an avatar was resolved. A number called twice, outgoing and then
            // incoming, gives x2[2, 1].
            text.append(g.name).append('/').append(g.number).append('x').append(g.count).append(g.callTypes.values())
                    .append(g.avatar != null ? "+avatar" : "").append(' ');
        }
        return text.toString().trim();
    }

    @Test
    public void callLogJob() throws Exception {
        contact("Bob Stone", false, photo(), BOB);
        call(BOB, "Bob Stone", 1000, CallLog.Calls.INCOMING_TYPE);
        call(BOB, "Bob Stone", 2000, CallLog.Calls.OUTGOING_TYPE);
        // An empty number is a private call, grouped under the name Private.
        call("", null, 3000, CallLog.Calls.MISSED_TYPE);
        call(ANN_UK, null, 4000, CallLog.Calls.INCOMING_TYPE);
        call(BOB, "Bob Stone", 5000, CallLog.Calls.MISSED_TYPE);

        // The first request answers later; the grouping is announced, then again with the avatars.
        control.refreshCallLog();
        // Still null, because the call log is read on the main looper and no grouping exists
        // before idle.
        assertNull(control.getHistoryCallSequence());
        idle();
        // Groups run newest first, and only consecutive calls of the same number merge: the two
        // oldest calls of BOB form one group, while his missed call at 5000 stands alone because
        // other calls came between them. A number without a cached name is used as its own name.
        assertEquals("Bob Stone/0475 12 34 56x1[3]+avatar +44 20 7946 0000/+44 20 7946 0000x1[1] Private/x1[3] "
                + "Bob Stone/0475 12 34 56x2[2, 1]+avatar", groups());
        // Timeout 0 is enough because the refresh has already queued the broadcast, so a single
        // idle and check finds it.
        assertNotNull(await("CALL_LOG_CHANGED", 0));

        // By name and number, all three calls of BOB are returned.
        assertEquals(3, control.getHistoryCalls("Bob Stone", BOB).size());
        // the calls of that name to another address are left out, other names' calls to the address not
        assertEquals(ANN_UK, control.getHistoryCalls("Bob Stone", ANN_UK).get(0).number);
        // With a null number the name alone selects the calls, here a number used as a name and
        // then Private.
        assertEquals(1, control.getHistoryCalls(ANN_UK, null).size());
        assertEquals(3000, control.getHistoryCalls("Private", null).get(0).date.getTime());

        // Removed calls are gone after the refresh that the removal asks for.
        int removed = resolver.delete(CallLog.Calls.CONTENT_URI, CallLog.Calls.NUMBER + " = ?", new String[]{BOB});
        control.onCallLogRemoved(new CallLogStore.CallLogRemoval(), removed);
        idle();
        assertEquals("+44 20 7946 0000/+44 20 7946 0000x1[1] Private/x1[3]", groups());

        // A change of the call log adds the local access call that the activity in front keeps.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.getPreferences(Context.MODE_PRIVATE).edit().putString("ActiveLocalAccessNumber", "+32 78 000 000")
                .putString("ActiveLocalAccessName", "Local access").commit();
        // Once started for the Dialer screen, the control reloads the history when the call log
        // changes.
        control.start(PhoneDataControl.ScreenKind.Dialer);
        call(ANN, null, 6000, CallLog.Calls.INCOMING_TYPE);
        idle();
        // The local access call comes first, as an outgoing call, ahead of the new incoming one.
        assertTrue(groups().startsWith("Local access/+32 78 000 000x1[2] +32 2 555 0101/+32 2 555 0101x1[1]"));
        // After the call is added, the stored number is cleared to an empty string.
        assertEquals("", activity.getPreferences(Context.MODE_PRIVATE).getString("ActiveLocalAccessNumber", null));
    }

    /**
     * The avatar of a later group is still resolved when the newest group has no number to look
     * up.
     */
    @Test
    public void callLogAvatarsComeWhenTheNewestCallIsPrivate() throws Exception {
        contact("Bob Stone", false, photo(), BOB);
        call(BOB, "Bob Stone", 1000, CallLog.Calls.INCOMING_TYPE);
        call("", null, 2000, CallLog.Calls.MISSED_TYPE);
        control.refreshCallLog();
        idle();
        assertEquals("Private/x1[3] Bob Stone/0475 12 34 56x1[1]+avatar", groups());
    }

    /**
     * Inserts one SMS row; its type decides whether it counts as sent or received.
     */
    private void sms(String address, long date, int type) {
        ContentValues values = new ContentValues();
        values.put(Telephony.Sms.ADDRESS, address);
        values.put(Telephony.Sms.DATE, date);
        values.put(Telephony.Sms.TYPE, type);
        resolver.insert(Telephony.Sms.CONTENT_URI, values);
    }

    private int smsStatus(String selection, String... args) {
        Cursor c = resolver.query(Telephony.Sms.CONTENT_URI, new String[]{Telephony.Sms.STATUS}, selection, args, null);
        // Returns -2 when no row matches.
        int status = c.moveToFirst() ? c.getInt(0) : -2;
        c.close();
        return status;
    }

    @Test
    public void smsJob() throws Exception {
        sms(BOB, 1000, Telephony.Sms.MESSAGE_TYPE_INBOX);
        sms(ANN, 1500, Telephony.Sms.MESSAGE_TYPE_INBOX);
        sms(BOB, 2000, Telephony.Sms.MESSAGE_TYPE_SENT);

        // Two conversations, because the messages are grouped by address.
        assertEquals(2, control.getSmsConversations().size());
        assertNotNull(await("SMS_LOADED", 0));
        // Thread 0 holds the two messages with BOB, the address with the newest message.
        assertEquals(2, control.getSmsThreads().get(0).getMessages().size());

        SmsAddress bob = new SmsAddress(BOB, false), ann = new SmsAddress(ANN, false);
        // From date 1500 on, inclusive, for both addresses: BOB's message at 1000 is left out.
        ArrayList<SmsStorage.SmsMessage> history = control.getSmsHistory(new Date(1500), new ArrayList<SmsAddress>(Arrays.asList(bob, ann)));
        assertEquals(2, history.size());
        // Oldest first: ANN's message at 1500, then BOB's at 2000.
        assertEquals(ANN, history.get(0).address.getNumber());
        // The direction comes from the stored message type, not from the SmsAddress passed in,
        // which said not outgoing.
        assertTrue(history.get(1).address.isOutgoing());
        // An address with no messages gives null, not an empty list.
        assertNull(control.getSmsHistory(null, new ArrayList<SmsAddress>(Arrays.asList(new SmsAddress("999", false)))));

        // The result written before the insert answers waits for it.
        SmsStorage.SmsMessage sms = new SmsStorage.SmsMessage(new SmsAddress(BOB, true), new Date(3000), "Hi");
        // insertSms is answered on the main looper, so the update below is made before the row
        // exists.
        control.insertSms(sms);
        sms.result = Telephony.Sms.STATUS_PENDING;
        control.updateSms(sms);
        idle();
        // The insert has filled in the message id.
        assertTrue(sms.id > 0);
        assertEquals(Telephony.Sms.STATUS_PENDING, smsStatus(Telephony.Sms._ID + " = " + sms.id));
        sms.result = Telephony.Sms.STATUS_COMPLETE;
        control.updateSms(sms);
        idle();
        assertEquals(Telephony.Sms.STATUS_COMPLETE, smsStatus(Telephony.Sms._ID + " = " + sms.id));

        // Removes ANN's message by its time, then all of BOB's messages.
        control.deleteSmsAt(ann, 1500);
        control.deleteSms(bob);
        idle();
        // With no selection any row would match, so -2 shows that the table is empty.
        assertEquals(-2, smsStatus(null));
        assertNull(ShadowToast.getTextOfLatestToast());
        // Deleting when nothing matches shows a toast asking the user to use the default SMS app;
        // the earlier deletes showed none.
        control.deleteSms(bob);
        idle();
        assertEquals(app.getString(R.string.LayoutHistoryDetailsSMS_Remove_UseDefaultApp), ShadowToast.getTextOfLatestToast());
    }

    /**
     * The timestamp is the id times 1000, so id 3 gives 3000, which GetOutboxStatus needs together
     * with the id.
     */
    private NotiboxMessage push(int id, String user, String text) {
        NotiboxMessage message = new NotiboxMessage();
        message.m_MessageSatusID = id;
        message.m_MessageStatusCreatedTimestamp = 1000 * id;
        message.m_UserName = user;
        message.m_Message = text;
        control.insertPushMessage(message);
        return message;
    }

    @Test
    public void pushMessagesJob() throws Exception {
        // Logs on as the user of the first three messages; tearDown logs off.
        UserAccount.getInstance().LogOn("alice", "secret");
        NotiboxMessage first = push(1, "alice", "Welcome");
        push(2, "alice", "Credit added");
        NotiboxMessage third = push(3, "alice", "Promotion");
        push(4, "bob", "For Bob");
        // This message has the same id and timestamp as the first one, so the cache keeps four
        // messages, not five.
        push(1, "alice", "Same id and time");
        idle();
        assertEquals(4, control.getCachedPushMessages().size());

        control.updatePushMessageStatus(first, IUserAccount.OutboxStatus.Read);
        control.deletePushMessage(third);
        idle();
        assertNotNull(await("PUSH_MESSAGE_REMOVED", 0));
        // The removal is stored in the user account under the message's id and timestamp.
        assertEquals(IUserAccount.OutboxStatus.Removed, UserAccount.getInstance().GetOutboxStatus(3, 3000));

        // The main screen's badge shows the unread count; its inbox lists the loaded messages.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        NavigationView navigation = activity.findViewById(R.id.nav_view);
        // The badge shows 1: of the logged-on user's messages, one is read and one removed, which
        // leaves one unread.
        assertEquals("1", ((TextView) navigation.getMenu().findItem(R.id.nav_notifications).getActionView()).getText().toString());

        activity.onNavigationItemSelected(navigation.getMenu().findItem(R.id.nav_notifications));
        idle();
        ListView list = activity.findViewById(R.id.push_messages);
        // The inbox lists the user's two remaining messages, newest first; the other user's
        // message is not shown.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Credit added", list.getAdapter().getItem(0));
        assertEquals(IUserAccount.OutboxStatus.Read, control.getCachedPushMessages().get(1).m_Status);
        // A new message reaches the list only after PushMessagesTask asks for the messages again.
        push(5, "alice", "Newest");
        new PushMessagesTask(app).execute();
        idle();
        assertEquals("Newest", list.getAdapter().getItem(0));
    }

    @Test
    public void countryAndRoamingJob() {
        // The SIM and network operators are set through the shadow, and the control reads them on
        // each call.
        ShadowTelephonyManager telephony = shadowOf(app.getSystemService(TelephonyManager.class));
        telephony.setSimCountryIso("be");
        telephony.setSimOperator("20601");
        telephony.setNetworkOperator("20610");
        assertEquals(206, control.getSimCountryCodeValue());
        assertEquals(1, control.getNetworkCode());
        // The SIM operator 20601 is also stored in the state register under Phone and Operator.
        assertEquals("20601", StateRegister.instance.Get("Phone", "Operator"));
        // Roaming compares the SIM and network operators: the same leading digits 206 mean not
        // roaming and different ones mean roaming. An empty network operator gives no mobile
        // network, and a SIM operator of only three digits gives no valid operator.
        assertEquals(IPhoneDataControl.RoamingState.not_roaming, control.getRoamingState());
        telephony.setNetworkOperator("310260");
        assertEquals(IPhoneDataControl.RoamingState.roaming, control.getRoamingState());
        telephony.setNetworkOperator("");
        assertEquals(IPhoneDataControl.RoamingState.no_mobile_network, control.getRoamingState());
        telephony.setSimOperator("206");
        telephony.setNetworkOperator("20610");
        assertEquals(IPhoneDataControl.RoamingState.no_valid_Operator, control.getRoamingState());

        // With SIM country be, the +32 and 0032 forms and the national 02 form are domestic, but a
        // +44 number is not.
        assertTrue(control.isDomesticNumber("+32 2 555 0101"));
        assertTrue(control.isDomesticNumber("0032 2 555 0101"));
        assertTrue(control.isDomesticNumber("02 555 0101"));
        assertFalse(control.isDomesticNumber(ANN_UK));
        // with a SIM country the countries file lacks, every number is domestic
        telephony.setSimCountryIso("zz");
        // updateCountryPrefix reads the SIM country again, so the new value takes effect.
        control.updateCountryPrefix();
        assertTrue(control.isDomesticNumber(ANN_UK));
    }
}
