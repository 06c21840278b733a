/*
 * Acts as the central store for phone data: system and voip contacts, the call log with per-number
 * avatars, SMS conversations, push (Notibox) messages, and SIM/network country and roaming
 * information. Most data arrives asynchronously through listener callbacks from ContactStorage,
 * CallLogStore, AvatarResolver, SmsStorage, SmsThreads and PushMessageStore. The results are
 * cached in fields and announced to the UI with broadcast intents. Contact reloads run on a Timer
 * thread through a throttling scheduler keyed by group id. attachDependencies must run before
 * start(), and stop() undoes what start() registered. Shared state is split across contactsLock,
 * callLogLock, the smsStorage monitor and pushLock.
 */
package app.phonedata;

import JavaVoipCommonCodebaseItf.CLock;
import JavaVoipCommonCodebaseItf.ConfigurationStorage.IConfigurationStorage;
import JavaVoipCommonCodebaseItf.Notibox.NotiboxMessage;
import JavaVoipCommonCodebaseItf.Overview.StateRegister;
import JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;
import JavaVoipCommonCodebaseItf.UserAccount.UserAccount;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import contacts.ContactDataListener;
import contacts.ContactInfo;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.VoipChief.R;
import logging.AppLogger;
import logging.DebugTrace;
import phonecontacts.PersistentContactsObserver;
import storage.AvatarResolver;
import storage.CallLogListener;
import storage.CallLogStore;
import storage.ContactsChangedCallback;
import storage.SmsAddress;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.SortedMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import shared.MobileVoip.MobileApplication;

/**
 * Serves as its own listener for contact-storage changes, avatar results, call-log results and
 * contact data, so the instance is handed to the storages it creates and to CallLogStore and
 * AvatarResolver when it asks them for data.
 */
public class PhoneDataControl implements IPhoneDataControl, ContactStorage.ChangeListener, CallLogListener, ContactStorage.AvatarListener, ContactDataListener
{
    /**
     * Watches the system call log between start() and stop(). A change made by this process's own
     * observer path (selfChange true) is ignored.
     */
    private class CallLogObserver extends ContentObserver
    {
        public CallLogObserver(Handler handler)
            {
            // The handler decides which thread onChange runs on; start() passes a Handler bound to
            // the calling thread.
            super(handler);
            }

        @Override
        public void onChange(boolean selfChange)
            {
            if (!selfChange)
                {
                // Forces the state to Idle so that refreshCallLog issues a new request; left in
                // Resolving, refreshCallLog would do nothing and this change would be lost.
                initCallLogState(true);
                // Writes any pending local-access call into the log before the refresh request is
                // made.
                updateLocalAccessCall();
                AppLogger.info("APPPHONECONTROL", "[" + CallLogObserver.class.getName() + "] onChange() -> RefreshCallLog()");
                refreshCallLog();
                }
            }
        }

    /**
     * Every system-contacts change only posts a throttled reload, so a burst of changes, for
     * example during a sync, leads to one reload 2000 ms after the last change.
     */
    private class ContactsObserver extends ContentObserver
    {
        public ContactsObserver(Handler handler)
            {
            super(handler);
            }

        @Override
        public void onChange(boolean selfChange)
            {
            scheduleContactsUpdate();
            }
        }

    /**
     * Runs on the scheduler's Timer thread. view is the kind of contacts that changed: All for
     * system contacts, Voip for ContactStorage changes.
     */
    private class ContactsReloadTask implements Runnable
    {
        private IPhoneDataControl.ContactView view = IPhoneDataControl.ContactView.All;

        public ContactsReloadTask(IPhoneDataControl.ContactView v)
            {
            view = v;
            }

        @Override
        public void run()
            {
            // Checks under contactsLock because stop() nulls the timer under the same lock, so a
            // task that fires after stop() does no work.
            synchronized (contactsLock)
                {
                if (scheduler.isDestroyed())
                    {
                    return;
                    }
                }

            // Reloads only when the change can affect the shown list. For example, a Voip change
            // while the Phone view is shown leaves the cache alone, but any change reloads when
            // either side is All.
            if (view == IPhoneDataControl.ContactView.All || contactView == IPhoneDataControl.ContactView.All || contactView == view)
                {
                // Clearing the cache makes hasLoadedContacts false and makes
                // refreshContactsIfStale and getContacts schedule loads until reloadContacts
                // stores a new list.
                loadedContacts = null;
                CLock.getInstance().myLock();
                try
                    {
                    DebugTrace.trace(this, "AppPhoneDataControl - %s -> run()", screen.toString());
                    }
                finally
                    {
                    CLock.getInstance().myUnlock();
                    }
                // The reload itself is posted to the caching group with a 5 ms delay, so it runs
                // on the Timer thread after this task returns.
                scheduleContactCache();
                }

            // Voip tasks are posted from onContactStorageChanged, so only the system-contacts task
            // notifies the contact storage callback.
            if (view == IPhoneDataControl.ContactView.All)
                {
                contactStorageCallback.notifyContactsChanged();
                }
            }
        }

    /**
     * Common scheduler that throttles multiple post requests into one.
     */
    private static class ThrottleScheduler
    {
        /**
         * Maps a group id to its last scheduled task that has not yet finished. Guarded by its own
         * monitor, because posts come from any thread and removals come from the Timer thread.
         */
        private final HashMap<String, TimerTask> tasks = new HashMap<String, TimerTask>();
        /**
         * Set to null by stop(); isDestroyed tests exactly that, and post checks it before
         * scheduling.
         */
        private Timer timer = new Timer();

        /**
         * @return true when this scheduler was stopped
         */
        public boolean isDestroyed()
            {
            return timer == null;
            }

        /**
         * @param groupId    tasks with the same group id replace each other
         * @param task       the work to run
         * @param throttleTime delay in milliseconds
         */
        @SuppressWarnings("boxing")
        public void post(String groupId, Runnable task, long throttleTime)
            {
            // CLock wraps each trace call so that trace output from several threads is serialised;
            // the same pattern recurs throughout the class.
            CLock.getInstance().myLock();
            try
                {
                DebugTrace.trace(this, "post - groupId=%s,throttleTime=%d", groupId, throttleTime);
                }
            finally
                {
                CLock.getInstance().myUnlock();
                }
            synchronized (tasks)
                {
                // Debounces per group: a pending task is cancelled and replaced, so the work runs
                // once, throttleTime after the last post. For example, posts at 0, 1000 and 1500
                // ms with 2000 ms give one run at 3500 ms.
                TimerTask lastTask = tasks.get(groupId);
                if (null != lastTask)
                    {
                    CLock.getInstance().myLock();
                    try
                        {
                        DebugTrace.trace(this, "Cancel last waiting task %s for groupId=%s", lastTask, groupId);
                        }
                    finally
                        {
                        CLock.getInstance().myUnlock();
                        }
                    // TimerTask.cancel returns false once the task has started running. The map
                    // entry is removed only after the run ends, so a post made during a run
                    // returns here without scheduling anything.
                    if (!lastTask.cancel())
                        {
                        CLock.getInstance().myLock();
                        try
                            {
                            DebugTrace.trace(this, "Task with groupId=%s is running NOW so forget this post", lastTask, groupId);
                            }
                        finally
                            {
                            CLock.getInstance().myUnlock();
                            }
                        return;
                        }
                    if (null != timer)
                        {
                        // drop cancelled tasks from the timer queue
                        timer.purge();
                        }
                    }

                // The wrapper carries the group id so it can remove its own map entry when it
                // finishes.
                ThrottledTask taskToRun = new ThrottledTask(task, groupId);

                CLock.getInstance().myLock();
                try
                    {
                    DebugTrace.trace(this, "Schedule new task %s for groupId=%s, throttleTime=%dms", taskToRun, groupId, throttleTime);
                    }
                finally
                    {
                    CLock.getInstance().myUnlock();
                    }
                // After stop() the timer is null, so the new task is neither recorded nor run: a
                // task that never ran would otherwise block its group after restart().
                if (null != timer)
                    {
                    tasks.put(groupId, taskToRun);
                    // A java.util.Timer runs all its tasks on one background thread, so tasks of
                    // different groups never run at the same time.
                    timer.schedule(taskToRun, throttleTime);
                    }
                }
            }

        /**
         * A cancelled Timer cannot schedule again, so start() installs a fresh one under
         * contactsLock each time.
         */
        public void restart()
            {
            timer = new Timer();
            }

        /**
         * call this when you quit from UI.
         * No task is any more scheduled.
         */
        public void stop()
            {
            // Cancelling discards every scheduled task. Nulling the timer is what isDestroyed and
            // the task checks observe.
            if (null != timer)
                {
                timer.cancel();
                timer.purge();
                timer = null;
                }
            }

        /**
         * TimerTask wrapper that runs the posted work and then clears its group's entry.
         */
        private class ThrottledTask extends TimerTask
        {
            private Runnable task;
            private String groupId;

            public ThrottledTask(Runnable task, String groupId)
                {
                this.task = task;
                this.groupId = groupId;
                }

            @Override
            public void run()
                {
                // The work runs before the entry is removed, so during the run the group counts as
                // busy and new posts for it are dropped.
                task.run();
                synchronized (tasks)
                    {
                    // remove this task from the pending tasks
                    tasks.remove(groupId);
                    }
                }
            }
        }

    /**
     * Holds the local-access number and name read from activity preferences; either one may be
     * null when the key was never written.
     */
    private class LocalAccessEntry
    {
        String number, name;

        public LocalAccessEntry(String i_number, String i_name)
            {
            number = i_number;
            name = i_name;
            }

        public String getName()
            {
            return name;
            }

        public String getNumber()
            {
            return number;
            }
        }

    /**
     * Selects which broadcast reloadContacts sends; Unknown sends none.
     */
    public enum ScreenKind
    {
        Unknown, Dialer, Contacts, Messages
    }

    private CallLogObserver callLogObserver;
    private ContactsObserver contactsObserver;
    private Context context;
    private SettingsStorage settings;
    /**
     * When true, matchesFilter compares the filter with the keypad digits of a name instead of the
     * name text.
     */
    private boolean matchByNumber = false;

    private ContactStorage contactStorage;
    private ContactsChangedCallback contactStorageCallback;
    /**
     * Cached result of the last reload. null means either not loaded or an empty result.
     */
    private ContactInfo[] loadedContacts = null;
    /**
     * The view the UI asked for. loadedContactView records the view loadedContacts was built for,
     * and the two are compared to detect a stale cache.
     */
    private IPhoneDataControl.ContactView contactView = IPhoneDataControl.ContactView.All;
    private IPhoneDataControl.ContactView loadedContactView;
    /**
     * Call-log request state: Idle means no request is pending, Resolving means a request is
     * outstanding, and Resolved means callLogEntries and groupedCalls hold a result. It is read
     * and changed under callLogLock, except in initCallLogState.
     */
    private IPhoneDataControl.CallLogResolveState callLogState = IPhoneDataControl.CallLogResolveState.Idle;

    /**
     * Raw entries of the last resolve, in the order CallLogStore delivered them. getHistoryCalls
     * filters this list.
     */
    private ArrayList<CallLogStore.CallEntry> callLogEntries = new ArrayList<CallLogStore.CallEntry>();
    private final SmsStorage smsStorage;
    private MobileApplication application = null;
    /**
     * Messages with a negative id whose update was requested before their insert finished. Guarded
     * by the smsStorage monitor.
     */
    private ArrayList<SmsStorage.SmsMessage> pendingSmsInserts = new ArrayList<SmsStorage.SmsMessage>();

    /**
     * Runs of consecutive call entries with the same number, built in onCallLogResolved. They are
     * also the input of the avatar lookup chain.
     */
    private ArrayList<IPhoneDataControl.GroupCallInfo> groupedCalls = new ArrayList<IPhoneDataControl.GroupCallInfo>();
    /**
     * Position of the avatar lookup chain in groupedCalls; equals the list size once every number
     * has been handled.
     */
    private int callLogIndex;

    private ThrottleScheduler scheduler = new ThrottleScheduler();
    /**
     * Each id is a separate throttle queue. Contact and voip change reloads wait 2000 ms, and the
     * caching reload waits 5 ms.
     */
    private static final String QUEUE_ID_LOAD_CONTACTS = "TPCU";
    private static final String QUEUE_ID_LOAD_VOIP = "TVCU";
    private static final String QUEUE_ID_CACHING = "CL";

    private ArrayList<SmsThreads.SmsConversation> smsConversations = new ArrayList<SmsThreads.SmsConversation>();

    private SmsThreads smsControl;
    /**
     * Number whose avatar result advances the lookup chain in onAvatarResolved.
     */
    private String currentLookupNumber;
    /**
     * Last number passed to loadAvatar. AVATAR_LOADED is broadcast only when that number's result
     * arrives.
     */
    private String avatarNumber = "";
    /**
     * Filter text the cache was built with. Compared by reference with filter elsewhere, so an
     * equal but different String object counts as a changed filter.
     */
    private String loadedFilter = "";

    private String filter = "";
    /**
     * When true, loaders use loadPhoneContactsSimple and loadVoipAddresses, which return nothing
     * for a null or empty filter.
     */
    private Boolean filterMode = false;			// true = simple

    /**
     * First avatar per number. Guarded by callLogLock and kept across call-log reloads.
     */
    private HashMap<String, ContactStorage.AvatarInfo> avatarCache = new HashMap<String, ContactStorage.AvatarInfo>();

    private final Object callLogLock = new Object();
    private Object smsLock = new Object();
    private final Object contactsLock = new Object();
    private final Object pushLock = new Object();
    private ScreenKind screen = ScreenKind.Unknown;
    /**
     * null until first computed; "" when no country could be determined.
     */
    private String countryPrefix = null;
    private PushMessageStore pushMessageControl;
    private ArrayList<NotiboxMessage> pushMessages = new ArrayList<NotiboxMessage>();
    /**
     * Single instance posted to the caching group, so repeated cache requests replace each other
     * in the scheduler.
     */
    private final Runnable reloadTask = new Runnable()
        {
        @Override
        public void run()
            {
            reloadContacts();
            }
        };

    public PhoneDataControl(Context applicationContext, MobileApplication i_application)
        {
        context = applicationContext;
        application = i_application;
        // Both storages receive this instance as their result listener. settings, contactStorage
        // and the callback stay null until attachDependencies.
        this.smsStorage = new SmsStorage(applicationContext, this);
        this.smsControl = new SmsThreads(this);
        this.pushMessageControl = new PushMessageStore(applicationContext, this);

        PersistentContactsObserver.getInstance().init(applicationContext);

        // With false, a fresh instance stays Idle, so the first call-log read issues a request.
        initCallLogState(false);
        }

    /**
     * Stores the collaborators that start, stop, updateCountryPrefix and the voip loaders
     * dereference. It must be called before any of them.
     */
    public void attachDependencies(CoreData i_coreData, SettingsStorage i_settings, ContactStorage storage, ContactsChangedCallback callback)
        {
        settings = i_settings;
        contactStorage = storage;
        contactStorageCallback = callback;
        }

    /**
     * Runs on the scheduler thread. It snapshots the view and filter first, so a concurrent
     * setFilter or setContactView cannot mix two filters into one result.
     */
    private void reloadContacts()
        {
        IPhoneDataControl.ContactView current = contactView;
        String sFilter = filter;
        ArrayList<ContactInfo> list = new ArrayList<ContactInfo>();
        AppLogger.info("APPPHONEDATACTRL", "[" + PhoneDataControl.class.getName() + " - " + screen.toString() + "] loadContacts() -> loadView: " + current.toString() + " filter: " + sFilter);
        switch (current)
            {

            // In full mode the voip call adds nothing for favorites, because loadVoipContacts
            // returns early when favoritesOnly is set.
            case Favorites:
                loadPhoneContacts(list, sFilter, true);
                loadVoipContactsFor(list, sFilter, true);
                break;
            case Phone:
                loadPhoneContacts(list, sFilter, false);
                break;
            case Voip:
                loadVoipContactsFor(list, sFilter, false);
                break;
            // With an empty, non-null filter, starred phone contacts are listed first and then
            // again inside the full list. For example, starred Ann and unstarred Bob give Ann,
            // Ann, Bob, then the voip contacts.
            case All:
                if ((sFilter != null && sFilter.isEmpty()))
                    {
                    loadPhoneContacts(list, sFilter, true);
                    loadVoipContactsFor(list, sFilter, true);
                    }
                loadPhoneContacts(list, sFilter, false);
                loadVoipContactsFor(list, sFilter, false);
                break;
            default:
                break;
            }

        synchronized (contactsLock)
            {
            // An empty result is stored as null. hasLoadedContacts, getContacts and
            // refreshContactsIfStale all treat null as not loaded, so a view with no contacts
            // schedules a reload on every staleness check.
            if (list.size() > 0)
                {
                loadedContacts = new ContactInfo[list.size()];
                list.toArray(loadedContacts);
                }
            else
                {
                loadedContacts = null;
                }
            // Records what the cache was built for. getContacts, findContacts and
            // refreshContactsIfStale compare against these values.
            loadedContactView = current;
            loadedFilter = sFilter;
            }

        // The broadcast tells the active screen to re-read the contacts. The Contacts screen
        // distinguishes a filtered result from an unfiltered one.
        switch (screen)
            {
            case Contacts:
                if (sFilter != null && !sFilter.isEmpty())
                    broadcastContactsChanged("solredor.MobileVoip.BroadCastId.CONTACTS_CONTACT_FILTER_CHANGED", current);
                else
                    broadcastContactsChanged("solredor.MobileVoip.BroadCastId.CONTACTS_CHANGED", current);
                break;
            case Messages:
                broadcastContactsChanged("solredor.MobileVoip.BroadCastId.MESSAGE_CONTACT_FILTER_CHANGED", current);
                break;
            case Dialer:
                broadcastContactsChanged("solredor.MobileVoip.BroadCastId.DIALER_CONTACT_FILTER_CHANGED", current);
                break;
            default:
                break;
            }
        }

    /**
     * Switches back to full mode. Nothing reloads until findContacts, getContacts or a staleness
     * check schedules it.
     */
    public void setFilter(String filter)
        {
        setFilterMode(filter, false);
        }

    /**
     * In simple mode favoritesOnly is ignored, and an empty filter yields no contacts.
     */
    public void loadPhoneContacts(ArrayList<ContactInfo> list, String filter, boolean favoritesOnly)
        {
        if (filterMode)
            loadPhoneContactsSimple(list, filter);
        else
            loadPhoneContactsFull(list, filter, favoritesOnly, null, null);
        }

    /**
     * Only stores the values; the next reload reads them.
     */
    public void setFilterMode(String filter, boolean simpleFilter)
        {
        this.filter = filter;
        filterMode = simpleFilter;
        }

    /**
     * In simple mode both the ids and favoritesOnly are ignored.
     */
    public void loadPhoneContactsByIds(ArrayList<ContactInfo> list, String filter,
                                       boolean favoritesOnly, String[] ids)
        {
        if (filterMode)
            loadPhoneContactsSimple(list, filter);
        else
            loadPhoneContactsFull(list, filter, favoritesOnly, ids, null);
        }

    /**
     * Reads every system contact with its first phone row, or "" when it has none. It does not
     * touch the cache, the view or the filter. It issues one extra query per contact.
     */
    public ArrayList<ContactInfo> loadHeadlessContacts()
        {
        ArrayList<ContactInfo> list = new ArrayList<ContactInfo>();
        // The runtime permission check applies only from Android 6.0 up. Without the permission,
        // an empty list is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
            if (context != null)
                {

                if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED)
                    {
                    AppLogger.warn("PERMISSION", "[" + PhoneDataControl.class.getName() + "] loadContactsHeadless() -> We've not been granted the READ_CONTACTS permission");
                    return list;
                    }
                }
            }
        try
            {
            ContentResolver cr = context.getContentResolver();
            Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
                    null, null, null, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE NOCASE ASC");
            if (cur != null)
                {
                // moveToFirst followed by do/while visits every row and skips the loop for an
                // empty cursor.
                if (cur.moveToFirst())
                    {
                    do
                        {
                        String contactID = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                        String contactName = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                        // Get the phone number
                        Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                new String[]{contactID}, null);

                        String mainPhone = "";
                        if (pCur != null)
                            {
                            // Only the first phone row of the contact is used as the main number.
                            if (pCur.moveToFirst())
                                {
                                String phone = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                if (phone != null)
                                    {
                                    mainPhone = phone;
                                    }
                                }
                            pCur.close();
                            }
                        ContactInfo newInfo = new ContactInfo();
                        newInfo.setName(contactName);
                        newInfo.setMainNumber(mainPhone);
                        list.add(newInfo);
                        } while (cur.moveToNext());
                    }
                cur.close();
                }
            }
        catch (Exception ex)
            {
            // Failures are reported as an analytics event, and the contacts gathered so far are
            // returned.
            MobileApplication application = MobileApplication.instance;
            if (application != null)
                application.getAnalytics().trackEvent(context.getResources().getString(R.string.AnalyticsCategories_Contacts),
                        context.getResources().getString(R.string.AnalyticsEventAction_LoadContactsHeadless), ex.getMessage(), 1L);
            }
        return list;
        }

    public void start(ScreenKind screenKind)
        {
        // updateCountryPrefix needs settings, which is one reason attachDependencies must come
        // first.
        this.screen = screenKind;
        updateCountryPrefix();

        synchronized (contactsLock)
            {
            // Restarting under contactsLock pairs with stop(), so reload tasks see a consistent
            // isDestroyed state.
            scheduler.restart();
            contactStorage.addListener(this);
            }
        // new Handler() binds to the Looper of the calling thread, so start() must run on a thread
        // that has one, and the observers' onChange runs there.
        callLogObserver = new CallLogObserver(new Handler());
        contactsObserver = new ContactsObserver(new Handler());
        boolean registerOk = true;
        // The call-log observer is registered only with READ_CALL_LOG; otherwise call-log changes
        // are only seen when something calls refreshCallLog.
        if (context != null && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED)
            {
            context.getContentResolver().registerContentObserver(CallLog.Calls.CONTENT_URI, true, callLogObserver);
            }
        else
            {
            AppLogger.warn("PERMISSION", "[" + PhoneDataControl.class.getName() + "] registerContentObserver() -> We've not been granted the READ_CALL_LOG permission");
            }

        if (context == null || ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
            {
            AppLogger.warn("PERMISSION", "[" + PhoneDataControl.class.getName() + "] registerContentObserver() -> We've not been granted the READ_CONTACTS permission");
            registerOk = false;
            }
        // Contact changes are observed through PersistentContactsObserver and only with
        // READ_CONTACTS.
        if (registerOk)
            PersistentContactsObserver.getInstance().registerObserver(contactsObserver);

        if (screenKind == ScreenKind.Contacts)
            {
            try
                {
                // Restores the view that stop() saved. A missing key gives Favorites, and text
                // that matches no view leaves contactView unchanged.
                String ss = settings.getString("contactsView", IPhoneDataControl.ContactView.Favorites.toString());
                if (ss != null && ss.compareTo("") != 0)
                    {
                    if (ss.compareTo(IPhoneDataControl.ContactView.All.toString()) == 0)
                        contactView = IPhoneDataControl.ContactView.All;
                    else if (ss.compareTo(IPhoneDataControl.ContactView.Favorites.toString()) == 0)
                        contactView = IPhoneDataControl.ContactView.Favorites;
                    else if (ss.compareTo(IPhoneDataControl.ContactView.Voip.toString()) == 0)
                        contactView = IPhoneDataControl.ContactView.Voip;
                    else if (ss.compareTo(IPhoneDataControl.ContactView.Phone.toString()) == 0)
                        contactView = IPhoneDataControl.ContactView.Phone;
                    }
                }
            catch (Throwable e)
                {
                AppLogger.error("mobilevoip", "", e);
                }
            }
        else
            contactView = IPhoneDataControl.ContactView.All;
        // Notifies the contact storage callback once per start, on every screen.
        contactStorageCallback.notifyContactsChanged();
        }

    public void stop()
        {
        // Both observers are unregistered whenever they exist, even if start() skipped registering
        // one for lack of permission.
        if (callLogObserver != null)
            context.getContentResolver().unregisterContentObserver(callLogObserver);
        if (contactsObserver != null)
            context.getContentResolver().unregisterContentObserver(contactsObserver);

        synchronized (contactsLock)
            {
            scheduler.stop();
            // Persists the current view under the key that start() reads back for the Contacts
            // screen.
            settings.putString("contactsView", contactView.toString());
            contactStorage.removeListener(this);
            }
        }

    private void addToList(ArrayList<ContactInfo> list, ContactInfo r)
        {
        list.add(r);
        }

    /**
     * The enum view travels as a Serializable extra named "SelectedFilterView".
     */
    private void broadcastContactsChanged(String broadCastEvent, IPhoneDataControl.ContactView eSelectedFilter)
        {
        Intent intent = new Intent(broadCastEvent);
        intent.putExtra("SelectedFilterView", eSelectedFilter);
        AppLogger.info("APPPHONEDATACTRL", "[" + PhoneDataControl.class.getName() + " - " + screen.toString() + "] broadcastContactsChanged() -> broadCastEvent: <" + broadCastEvent + "> eSelectedFilter: " + eSelectedFilter);
        context.sendBroadcast(intent);
        }

    /**
     * Simple mode returns one entry per matching voip address; full mode returns whole voip
     * contacts.
     */
    void loadVoipContactsFor(ArrayList<ContactInfo> list, String filter, boolean favoritesOnly)
        {
        if (filterMode)
            loadVoipAddresses(list, filter);
        else
            loadVoipContacts(list, filter, favoritesOnly, null);
        }

    /**
     * Produces one ContactInfo per phone row, without grouping, and only for a non-empty filter.
     * All rows are queried and then matched in Java against the name (or its keypad digits), the
     * number without spaces, or the number's digits.
     */
    private void loadPhoneContactsSimple(ArrayList<ContactInfo> list, String filter)
        {
        CLock.getInstance().myLock();
        try
            {
            DebugTrace.trace(this, "loadPhoneContactsV2 -> filter=%s ", filter);
            }
        finally
            {
            CLock.getInstance().myUnlock();
            }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
            if (context != null)
                {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED)
                    {
                    AppLogger.warn("PERMISSION", "[" + PhoneDataControl.class.getName() + " - " + screen.toString() + "] loadPhoneContactsV2() -> We've not been granted the READ_CONTACTS permission");
                    return;
                    }
                }
            }

        Cursor cur = null;
        PersistentContactsObserver persistentContactsObserver = PersistentContactsObserver.getInstance();

        String[] projection = new String[]{
                persistentContactsObserver.idColumn(),
                persistentContactsObserver.nameColumn(),
                persistentContactsObserver.numberColumn(),
                persistentContactsObserver.typeColumn()
        };
        // The digit form of the filter is compared with the digit form of each number.
        String filterDigits = ContactInfo.toDigits(filter, true);
        try
            {
            if (filter != null && !filter.isEmpty())
                {
                if (context != null)
                    {
                    // No selection is passed, so every contact phone row is read, sorted by name
                    // then number.
                    cur = context.getContentResolver().query(persistentContactsObserver.contentUri(),
                            projection, null, null,
                            persistentContactsObserver.nameColumn() + "," + persistentContactsObserver.numberColumn() + " ASC");
                    }

                ContactInfo ci = null;
                if (cur != null && cur.getCount() > 0)
                    {

                    while (cur.moveToNext())
                        {
                        String fn = cur.getString(cur.getColumnIndex(persistentContactsObserver.nameColumn()));

                        String groupBy = cur.getString(cur.getColumnIndex(persistentContactsObserver.idColumn()));
                        String lbl = getContactLabel(cur);
                        String pn = cur.getString(cur.getColumnIndex(persistentContactsObserver.numberColumn()));
                        ci = new ContactInfo();
                        ci.setName(fn);
                        // Keypad letters become digits and other characters are dropped, so "Bob"
                        // becomes "262", which matchesFilter uses in number mode.
                        String numName = PhoneNumberUtils.convertKeypadLettersToDigits(fn);

                        if (numName != null && !numName.isEmpty())
                            {
                            numName = numName.replaceAll("[^0-9]", "");
                            ci.setNameDigits(numName);
                            }
                        ci.setId(groupBy);
                        ci.setDomestic(isDomesticNumber(pn));
                        final ContactInfo.NumberEntry entry = ci.addNumber(pn, lbl);
                        // A row is kept if its name, its raw number with spaces removed, or its
                        // digit string contains the filter. An empty digit string never matches.
                        if (matchesFilter(ci.getName(), ci.getNameDigits(), filter)
                                || entry.number.replaceAll(" ", "").contains(filter)
                                || (!entry.digits.isEmpty() && entry.digits.contains(filterDigits))
                                )
                            {
                            ci.setSource(ContactInfo.ContactSource.Phone);
                            addToList(list, ci);
                            }
                        }
                    }
                }
            }
        catch (Throwable e)
            {
            CLock.getInstance().myLock();
            try
                {
                DebugTrace.trace(this, "%s", e);
                }
            finally
                {
                CLock.getInstance().myUnlock();
                }
            AppLogger.error("MobileVoip", "", e);
            }
        finally
            {
            if (cur != null)
                cur.close();
            }
        }

    /**
     * Grouped query of system contacts. The filter and addressFilter become LIKE clauses,
     * favoritesOnly limits rows to starred contacts, and ids limits rows to those contact ids.
     * Rows without a name or number are always excluded.
     */
    public void loadPhoneContactsFull(ArrayList<ContactInfo> list, String filter, boolean favoritesOnly, String[] ids, String addressFilter)
        {
        CLock.getInstance().myLock();
        try
            {
            DebugTrace.trace(this, "loadPhoneContacts > filter=%s, onlyFavorites=%s, ids=%s", filter, favoritesOnly, ids);
            }
        finally
            {
            CLock.getInstance().myUnlock();
            }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
            if (context != null)
                {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED)
                    {
                    AppLogger.warn("PERMISSION", "[" + PhoneDataControl.class.getName() + " - " + screen.toString() + "] loadPhoneContacts() -> We've not been granted the READ_CONTACTS permission");
                    return;
                    }
                }
            }

        Cursor cur = null;
        PersistentContactsObserver persistentContactsObserver = PersistentContactsObserver.getInstance();


        String filtered = null;
        // With filter "an", addressFilter "12" and favorites, the selection reads: name != '' and
        // name like ? and number like ? and starred = 1 and number != '', with the arguments
        // "%an%" and "%12%".
        filtered = ((null == filter || filter.compareTo("") == 0)
                ? ""
                : (persistentContactsObserver.nameColumn() + " like ?  and "));
        filtered = ((null == addressFilter || addressFilter.contentEquals("")) ? filtered : filtered + persistentContactsObserver.numberColumn() + " like ? and ");
        filtered += (favoritesOnly ? persistentContactsObserver.starredColumn() + " = 1 and " : "");
        String selection = persistentContactsObserver.nameColumn() + " != '' and " + filtered + persistentContactsObserver.numberColumn() + " != '' ";
        // the LIKE patterns are bound as arguments in the order of their placeholders
        ArrayList<String> selectionArgs = new ArrayList<String>();
        if (null != filter && filter.compareTo("") != 0)
            selectionArgs.add("%" + filter + "%");
        if (null != addressFilter && !addressFilter.contentEquals(""))
            selectionArgs.add("%" + addressFilter + "%");
        // Ids are written into the selection text, not bound as arguments, so each must already be
        // in the form the id column compares against.
        if (null != ids)
            {
            String idVector = " and " + persistentContactsObserver.idColumn() + " in (";
            boolean first = true;
            for (String id : ids)
                {
                if (!first)
                    {
                    idVector += ", ";
                    }
                idVector += id;
                first = false;
                }
            idVector += ")";
            selection += idVector;
            }

        // The label column is needed by getContactLabel for custom phone types.
        String[] projection = new String[]{
                persistentContactsObserver.idColumn(),
                persistentContactsObserver.nameColumn(),
                persistentContactsObserver.numberColumn(),
                persistentContactsObserver.typeColumn(),
                persistentContactsObserver.labelColumn()
        };

        try
            {
            if (context != null)
                {
                cur = context.getContentResolver().query(persistentContactsObserver.contentUri(),
                        projection, // Which columns to return
                        selection, // WHERE name LIKE ? -> ? = %filter%
                        selectionArgs.isEmpty() ? null : selectionArgs.toArray(new String[0]),
                        persistentContactsObserver.nameColumn() + "," + persistentContactsObserver
                                .numberColumn()
                                + " ASC"); // Order the results by DISPLAY_NAME, NUMBER ASC
                }

            if (cur != null && cur.getCount() > 0)
                {

                String nb = null;
                ContactInfo ci = null;
                String name = null;
                // Rows arrive sorted by name then number. Consecutive rows with the same key (the
                // contact id, or the display name when groupById is false) merge into one
                // ContactInfo. For example, (Ann,111), (Ann,111), (Ann,222), (Bob,333) give Ann
                // with 111 and 222, and Bob with 333.
                while (cur.moveToNext())
                    {
                    String fn = cur.getString(cur.getColumnIndex(persistentContactsObserver.nameColumn()));
                    String groupBy = cur.getString(cur.getColumnIndex(persistentContactsObserver
                            .idColumn()));
                    String lbl = getContactLabel(cur);
                    String key = persistentContactsObserver.groupById() ? groupBy : fn;
                    if (name == null || key.compareTo(name) != 0)
                        {

                        // A new key closes the previous contact and appends it before the next one
                        // starts.
                        if (null != ci)
                            {
                            ci.setSource(ContactInfo.ContactSource.Phone);
                            addToList(list, ci);
                            }

                        ci = new ContactInfo();
                        name = key;
                        ci.setName(fn);
                        ci.setId(groupBy);
                        // A contact is marked favorite only when the query itself was limited to
                        // starred rows.
                        ci.setFavorite(favoritesOnly);
                        nb = null;
                        }

                    String pn = cur.getString(cur.getColumnIndex(persistentContactsObserver.numberColumn()));

                    // skip repeated numbers of the same contact
                    if (nb == null || nb.compareTo(pn) != 0)
                        {
                        if (null != ci)
                            {
                            // Each added number overwrites the domestic flag, so the contact's
                            // last distinct number decides it.
                            ci.setDomestic(isDomesticNumber(pn));
                            ci.addNumber(pn, lbl);
                            }

                        nb = pn;

                        }
                    }
                // The last contact has no following key change, so it is appended here.
                if (null != ci)
                    {
                    ci.setSource(ContactInfo.ContactSource.Phone);
                    addToList(list, ci);
                    }
                }

            }
        catch (Throwable e)
            {
            CLock.getInstance().myLock();
            try
                {
                DebugTrace.trace(this, "%s", e);
                }
            finally
                {
                CLock.getInstance().myUnlock();
                }
            AppLogger.error("MobileVoip", "", e);
            }
        finally
            {
            if (cur != null)
                cur.close();
            }
        }

    /**
     * Voip contacts have no favorites, so a favorites request adds nothing. A contact is kept when
     * its first, middle or last name contains the filter, case-insensitively. With an
     * addressFilter, it is kept only when one of its addresses contains that text, and only
     * matching addresses are added.
     */
    private void loadVoipContacts(ArrayList<ContactInfo> list, String filter, boolean favoritesOnly, String addressFilter)
        {
        if (favoritesOnly)
            return;
        ContactStorage.VoipContact[] vcs = null;
        CLock.getInstance().myLock();
        try
            {
            // The snapshot of voip contacts is taken under CLock; the loop then works on the
            // returned array.
            vcs = contactStorage.getContacts();
            }
        finally
            {
            CLock.getInstance().myUnlock();
            }
        // Matching is case-insensitive. The filter is upper-cased once and compared in voipContactMatches
        // with the upper-cased first, middle and last names.
        String upperFilter = filter != null ? filter.toUpperCase() : null;
        for (ContactStorage.VoipContact vc : vcs)
            {
            if (voipContactMatches(filter, upperFilter, vc))
                {
                boolean contain = true;
                if (addressFilter != null && !addressFilter.contentEquals(""))
                    {
                    contain = false;
                    for (ContactStorage.VoipContact.VoipAddress a : vc.addresses)
                        {
                        boolean containsAddress = a.address.contains(addressFilter);
                        if (containsAddress)
                            contain = true;
                        }
                    }

                if (contain)
                    {
                    ContactInfo ci = new ContactInfo();
                    String fullName = null;
                    // The middle name is included only when it is non-empty, so "Ann", "", "Lee"
                    // gives "Ann Lee".
                    if (vc.middleName != null && vc.middleName.compareTo("") != 0)
                        fullName = vc.firstName + " " + vc.middleName + " " + vc.lastName;
                    else
                        fullName = vc.firstName + " " + vc.lastName;

                    ci.setName(fullName);
                    for (ContactStorage.VoipContact.VoipAddress a : vc.addresses)
                        {
                        if (addressFilter == null || addressFilter.contentEquals("") || a.address.contains(addressFilter))
                            ci.addNumber(a.address, a.type.name());
                        }
                    ci.setSource(ContactInfo.ContactSource.Voip);
                    addToList(list, ci);
                    }
                }
            }
        }

    /**
     * Simple-mode voip search: one ContactInfo per matching address, each with the contact's
     * display name and name digits. A null or empty filter adds nothing.
     */
    private void loadVoipAddresses(ArrayList<ContactInfo> list, String filter)
        {
        ContactStorage.VoipContact[] vcs = null;
        CLock.getInstance().myLock();
        try
            {
            vcs = contactStorage.getContacts();
            }
        finally
            {
            CLock.getInstance().myUnlock();
            }

        String filterDigits = ContactInfo.toDigits(filter, true);
        for (ContactStorage.VoipContact vc : vcs)
            {

            if (filter != null && !filter.contentEquals(""))
                {
                for (ContactStorage.VoipContact.VoipAddress a : vc.addresses)
                    {
                    String addressDigits = ContactInfo.extractDigits(a.address);

                    // Same three-way match as the simple phone search: the name, the address
                    // without spaces, or the address digits against the filter digits.
                    if (matchesFilter(vc.getDisplayName(), vc.getNameDigits(), filter)
                            || a.address.replaceAll(" ", "").contains(filter)
                            || (!addressDigits.isEmpty() && addressDigits.contains(filterDigits)))
                        {
                        ContactInfo ci = new ContactInfo();
                        ci.setName(vc.getDisplayName());
                        ci.setNameDigits(vc.getNameDigits());
                        ci.addNumber(a.address, a.type.name());
                        ci.setSource(ContactInfo.ContactSource.Voip);
                        addToList(list, ci);
                        }
                    }
                }
            }
        }

    /**
     * The network operator string starts with the 3-digit MCC followed by the MNC, so "26201"
     * gives "262". It returns null when the string is shorter than 3 characters, for example with
     * no network.
     */
    private String getNetworkCountryCode()
        {
        TelephonyManager tm = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        String cc = tm.getNetworkOperator();
        if (cc != null && cc.compareTo("") != 0 && cc.length() >= 3) // MCC must be the first 3 chars of the string
            return cc.substring(0, 3);
        return null;
        }

    /**
     * Records the raw SIM operator in StateRegister under "Phone"/"Operator" before parsing, even
     * when it is empty or null.
     */
    private String getSimCountryCode()
        {
        TelephonyManager tm = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        String cc = tm.getSimOperator();
        StateRegister.instance.Set("Phone", "Operator", cc);
        if (cc != null && cc.compareTo("") != 0 && cc.length() >= 3) // MCC must be the first 3 chars of the string
            return cc.substring(0, 3);
        return null;
        }

    /**
     * Returns the characters after the MCC, so "26201" gives "01", which getNetworkCode parses to
     * 1. A string of exactly 3 characters gives null.
     */
    private String getSimNetworkCode()
        {
        TelephonyManager tm = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        String cc = tm.getSimOperator();
        if (cc != null && cc.compareTo("") != 0 && cc.length() > 3) // MNC must be the last n chars of the string
            return cc.substring(3, cc.length());
        return null;
        }

    /**
     * Starts from the localized "unspecified" text. A custom type with a label column uses the
     * stored label; every other type gets the platform's label for the type. On any error the
     * default is returned.
     */
    private String getContactLabel(Cursor cur)
        {
        String ret = context.getResources().getString(R.string.CManagedContactQueryNew_UNSPECIFIED);
        try
            {
            PersistentContactsObserver phoneContactsObserver = PersistentContactsObserver.getInstance();

            int type = cur.getInt(cur.getColumnIndex(phoneContactsObserver.typeColumn()));
            int labelIndex = cur.getColumnIndex(phoneContactsObserver.labelColumn());
            if (!phoneContactsObserver.isCustomType(type) || labelIndex < 0)
                ret = phoneContactsObserver.getTypeLabel(type, context);
            else
                ret = cur.getString(labelIndex);
            }
        catch (Throwable e)
            {
            CLock.getInstance().myLock();
            try
                {
                DebugTrace.trace(this, "%s", e);
                }
            finally
                {
                CLock.getInstance().myUnlock();
                }
            AppLogger.error("MobileVoip", "", e);
            }

        return ret;
        }

    /**
     * A null or empty filter matches every contact. upperFilter must be the upper-cased filter,
     * and first and last names are expected to be non-null.
     */
    private boolean voipContactMatches(String filter, String upperFilter, ContactStorage.VoipContact vc)
        {
        return filter == null || filter.compareTo("") == 0 ||
                vc.firstName.toUpperCase().contains(upperFilter) ||
                vc.lastName.toUpperCase().contains(upperFilter) ||
                (vc.middleName != null && vc.middleName.toUpperCase().contains(upperFilter));
        }

    // matches either the name or, in number mode, the keypad digits of the name
    private boolean matchesFilter(String name, String nameDigits, String filter)
        {
        // In number mode an empty filter matches nothing, while in name mode it matches
        // everything. For example, "262" matches "Bob" only when matchByNumber is set.
        if (matchByNumber)
            return filter != null && !filter.isEmpty() && nameDigits.toUpperCase().contains(filter.toUpperCase());
        return filter == null || filter.isEmpty() || name.toUpperCase().contains(filter.toUpperCase());
        }

    /**
     * Affects the simple loaders only, since they are the only callers of matchesFilter.
     */
    public void setMatchByNumber(boolean byNumber)
        {
        matchByNumber = byNumber;
        }

    /**
     * Picks the prefix of the country whose id equals the SIM country id, and sets "" when none
     * matches or the id is -1. With an empty country list and a known id, the previous value is
     * kept.
     */
    void updateCountryPrefix()
        {
        int cc = getCountryId();
        if (cc == -1)
            countryPrefix = "";
        for (SettingsStorage.CountryInfo ai : settings.getCountries())
            {
            if (ai.id == cc)
                {
                countryPrefix = ai.prefix;
                break;
                }
            else
                countryPrefix = "";
            }
        }

    /**
     * Maps the SIM's ISO country through settings to a country id. It returns -1 when there is no
     * SIM ISO, the country is unknown, or the lookup throws.
     */
    public int getCountryId()
        {
        try
            {
            TelephonyManager tm = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            String iso = tm.getSimCountryIso();
            if (iso != null && !iso.contentEquals(""))
                {
                SettingsStorage.CountryInfo info = settings.findCountryByIso(iso);
                if (info != null)
                    return info.id;
                }
            }
        catch (Throwable e)
            {
            // no country known, fall back to -1
            }
        return -1;
        }

    /**
     * Changes arriving after stop() are ignored; otherwise a Voip reload is posted with the 2000
     * ms throttle.
     */
    @Override
    public void onContactStorageChanged(ContactStorage storage)
        {
        synchronized (contactsLock)
            {
            if (scheduler.isDestroyed())
                return;
            }
        scheduleVoipUpdate();
        }

    /**
     * Caches the first avatar of the result. It broadcasts AVATAR_LOADED when the number is the
     * last one requested through loadAvatar. It moves the call-log lookup chain on when the number
     * is the chain's current one. Java monitors are reentrant, so the nested loadAvatar call does
     * not block on callLogLock.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onAvatarResolved(ContactStorage.AvatarRequest r, ContactStorage.AvatarInfo[] avatars)
        {
        synchronized (callLogLock)
            {
            if ((avatars != null) && (avatars.length > 0))
                avatarCache.put(r.getNumber(), avatars[0]);
            if (r.getNumber() != null)
                {
                if (r.getNumber().contentEquals(avatarNumber))
                    {
                    Intent intent = new Intent("solredor.MobileVoip.BroadCastId.AVATAR_LOADED");
                    context.sendBroadcast(intent);
                    }
                if (currentLookupNumber != null && r.getNumber().contentEquals(currentLookupNumber))
                    resolveNextCachedMatch();
                }
            }
        }

    /**
     * Reads the cache only and never starts a lookup.
     */
    public ContactStorage.AvatarInfo getAvatar(String number)
        {
        synchronized (callLogLock)
            {
            return avatarCache.get(number);
            }
        }

    /**
     * Numbers shorter than 3 characters return null without a lookup, while a null number passes
     * through. The return value is whatever is cached at call time; a fresh result arrives later
     * through onAvatarResolved.
     */
    public ContactStorage.AvatarInfo loadAvatar(String number)
        {
        if (number != null && number.length() < 3)
            return null;
        synchronized (callLogLock)
            {
            avatarNumber = number;
            AvatarResolver.instance.resolve(this, number);
            return avatarCache.get(number);
            }
        }

    /**
     * Moves the chain to the next number of at least 3 characters and requests its avatar. Private
     * entries (number "") and short numbers are skipped. For example, numbers "5551234", "", "12",
     * "5559876" look up the first, skip the next two, look up the last, and then finish.
     */
    private void resolveNextCachedMatch()
        {
        callLogIndex++;
        while (callLogIndex < groupedCalls.size())
            {
            currentLookupNumber = groupedCalls.get(callLogIndex).number;
            if ((currentLookupNumber == null || currentLookupNumber.length() < 3))
                {
                callLogIndex++;
                continue;
                }
            loadAvatar(currentLookupNumber);
            break;
            }
        // Reached only when the chain has just run past the last group. The cached avatars are
        // then copied onto the groups and the call log is broadcast again.
        if (callLogIndex == groupedCalls.size())
            {
            // all numbers looked up: attach the cached avatars
            for (IPhoneDataControl.GroupCallInfo g : groupedCalls)
                {
                ContactStorage.AvatarInfo avatar = getAvatar(g.number);
                if (avatar != null)
                    {
                    g.avatar = avatar.image;
                    }
                }
            AppLogger.info("APPPHONECRTL", "[nextCachedMatchResolve] Sending BROADCASTID_CALL_LOG_CHANGED (" + groupedCalls.size() + ")");
            Intent intent = new Intent("solredor.MobileVoip.BroadCastId.CALL_LOG_CHANGED");
            context.sendBroadcast(intent);
            }
        }

    private void scheduleContactCache()
        {
        // throttled, so that bursts of change notifications reload the contacts only once
        scheduler.post(QUEUE_ID_CACHING, reloadTask, 5);
        }

    private void scheduleContactsUpdate()
        {
        // A new task object per post; the throttle keeps only the latest one per group.
        scheduler.post(QUEUE_ID_LOAD_CONTACTS, new ContactsReloadTask(IPhoneDataControl.ContactView.All), 2000);
        }

    private void scheduleVoipUpdate()
        {
        scheduler.post(QUEUE_ID_LOAD_VOIP, new ContactsReloadTask(IPhoneDataControl.ContactView.Voip), 2000);
        }

    /**
     * Schedules a reload when nothing is cached, when the cache belongs to another view, or when
     * the filter object differs from the one it was built with.
     */
    private void refreshContactsIfStale(IPhoneDataControl.ContactView eSelectedFilter)
        {
        synchronized (contactsLock)
            {
            if (loadedContacts == null ||
                    eSelectedFilter != loadedContactView || loadedFilter != filter)
                {
                CLock.getInstance().myLock();
                try
                    {
                    DebugTrace.trace(this, "AppPhoneDataControl - cacheContacts()");
                    }
                finally
                    {
                    CLock.getInstance().myUnlock();
                    }
                scheduleContactCache();
                }
            }
        }

    /**
     * Rebuilds the raw list and the grouped list under callLogLock. Consecutive entries with the
     * same raw number merge into one group: its count is incremented, the call type is stored
     * under the new count, and the date is taken from the later entry in array order. For example,
     * numbers A, A, B, A give three groups: A, B, A.
     */
    @Override
    public void onCallLogResolved(CallLogStore.CallLogQuery r, CallLogStore.CallEntry[] calls)
        {
        synchronized (callLogLock)
            {
            CLock.getInstance().myLock();
            try
                {
                DebugTrace.trace(this, "(%s) CallLogResolved - calls.size=%d", screen.name(), (calls == null ? 0 : calls.length));
                }
            finally
                {
                CLock.getInstance().myUnlock();
                }

            callLogEntries.clear();
            groupedCalls.clear();
            callLogState = IPhoneDataControl.CallLogResolveState.Resolved;
            String lastNumber = null;

            if (calls != null)
                {
                for (CallLogStore.CallEntry ci : calls)
                    {
                    callLogEntries.add(ci);
                    String number = ci.number;
                    String s = ci.name;
                    // An entry without a name is shown by its number.
                    if (s == null || s.length() == 0)
                        s = ci.number;


                    // A display value that is empty, "-1" or "-2" becomes "Private" with an empty
                    // number. The empty number is later skipped by the avatar chain.
                    if (!(s.length() != 0 && !s.contentEquals("-1") && !s.contentEquals("-2")))
                        {
                        s = "Private";
                        number = "";
                        }
                    // Grouping compares the raw number, not the display text, so private entries
                    // with different raw values form separate groups.
                    if (lastNumber == null || lastNumber.compareTo(ci.number) != 0)
                        {
                        final IPhoneDataControl.GroupCallInfo gci = new IPhoneDataControl.GroupCallInfo(s, number, ci.date, ci.callType, ci.duration);
                        groupedCalls.add(gci);
                        lastNumber = ci.number;
                        }
                    else
                        {
                        IPhoneDataControl.GroupCallInfo gci = groupedCalls.get(groupedCalls.size() - 1);
                        gci.date = ci.date;
                        gci.count++;
                        gci.callTypes.put(gci.count, ci.callType);
                        }
                    }
                }

            // Starts avatar lookups for the new groups. When the chain ends, CALL_LOG_CHANGED is
            // broadcast again with avatars attached.
            restartCachedMatches();
            }
        AppLogger.info("APPPHONECRTL", "[CallLogResolved] Sending BROADCASTID_CALL_LOG_CHANGED -> Calls: " + (calls == null ? 0 : calls.length));


        // This first broadcast lets the UI show the call log at once, without avatars.
        Intent intent = new Intent("solredor.MobileVoip.BroadCastId.CALL_LOG_CHANGED");
        context.sendBroadcast(intent);
        }

    /**
     * Resets the chain to the first group. An empty call log starts no lookup and sends no second
     * broadcast.
     */
    private void restartCachedMatches()
        {
        callLogIndex = 0;
        if (groupedCalls.size() > callLogIndex)
            {
            currentLookupNumber = groupedCalls.get(callLogIndex).number;
            // loadAvatar never resolves a number that resolveNextCachedMatch skips, so the chain
            // starts there instead.
            if (currentLookupNumber == null || currentLookupNumber.length() < 3)
                resolveNextCachedMatch();
            else
                loadAvatar(currentLookupNumber);
            }
        }

    /**
     * A missing READ_CALL_LOG permission is only logged, and the request is still made. A
     * Resolving state sends nothing, since the outstanding result will replace the lists anyway.
     */
    public void refreshCallLog()
        {
        AppLogger.info("APPPHONECONTROL", "[" + PhoneDataControl.class.getName() + "] RefreshCallLog()");
        if (context != null)
            {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_DENIED)
                {
                AppLogger.warn("PERMISSION", "[" + PhoneDataControl.class.getName() + "] RefreshCallLog() -> We've not been granted the READ_CALL_LOG permission");
                }
            }
        synchronized (callLogLock)
            {
            AppLogger.info("APPPHONECONTROL", "RefreshCallLog - mCallLogResolveState= " + callLogState);
            switch (callLogState)
                {
                case Idle:
                    // Requests calls from CallLogStore with 50; the result comes back through
                    // onCallLogResolved.
                    CallLogStore.instance.requestCalls(this, 50);
                    callLogState = IPhoneDataControl.CallLogResolveState.Resolving;
                    break;
                case Resolving:
                    break;
                case Resolved:
                    CallLogStore.instance.requestCalls(this, 50);
                    callLogState = IPhoneDataControl.CallLogResolveState.Resolving;
                    break;
                }
            }
        }

    /**
     * Returns null while nothing is resolved, and issues a request when Idle. Once resolved, it
     * filters the raw entries. For example, name "Ann" and address "555" keep (Ann,555) and
     * (Bob,555), drop (Ann,777), and keep an entry whose number is "Ann".
     */
    public ArrayList<CallLogStore.CallEntry> getHistoryCalls(String name, String address)
        {
        if (context != null)
            {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_DENIED)
                {
                AppLogger.warn("PERMISSION", "[" + PhoneDataControl.class.getName() + "] GetHistoryCalls() -> We've not been granted the READ_CALL_LOG permission");
                }
            }

        synchronized (callLogLock)
            {
            CLock.getInstance().myLock();
            try
                {
                DebugTrace.trace(this, "GetHistoryCalls - name=%s, mCallLogResolveState=%s", name, callLogState.toString());
                }
            finally
                {
                CLock.getInstance().myUnlock();
                }
            switch (callLogState)
                {
                case Idle:
                    CallLogStore.instance.requestCalls(this, 50);
                    callLogState = IPhoneDataControl.CallLogResolveState.Resolving;
                    // falls through: nothing resolved yet
                case Resolving:
                    return null;
                case Resolved:
                    ArrayList<CallLogStore.CallEntry> results = new ArrayList<CallLogStore.CallEntry>();
                    String compName;
                    for (CallLogStore.CallEntry ci : callLogEntries)
                        {
                        String n = ci.name;
                        // An entry with the same name is decided here alone: it is kept only when
                        // its number equals the address.
                        if (n != null && name != null && n.compareTo(name) == 0)
                            {
                            String na = ci.number;
                            if (na != null && address != null && na.compareTo(address) == 0)
                                results.add(ci);
                            continue;
                            }
                        compName = ci.number;
                        if (compName != null && name != null && compName.compareTo(name) == 0)
                            {
                            results.add(ci);
                            continue;
                            }
                        // For "Private", entries whose name and number are both empty, "-1" or
                        // "-2" are kept, matching how onCallLogResolved labels them.
                        if (name != null && name.compareTo("Private") == 0)
                            {
                            String nz = ci.name;
                            if (nz == null || nz.length() == 0 || (nz.contentEquals("-1") || ci.name.contentEquals("-2")))
                                {
                                String nez = ci.number;
                                if (nez == null || nez.length() == 0 || (nez.contentEquals("-1") || ci.number.contentEquals("-2")))
                                    {
                                    results.add(ci);
                                    continue;
                                    }
                                }
                            }
                        if (address != null)
                            {
                            String na = ci.number;
                            if (na != null && na.compareTo(address) == 0)
                                results.add(ci);
                            }
                        }
                    return results;
                }
            return null;
            }
        }

    /**
     * Answers like getHistoryCalls, returning null until resolved.
     */
    @SuppressWarnings("unchecked")
    public ArrayList<IPhoneDataControl.GroupCallInfo> getHistoryCallSequence()
        {
        synchronized (callLogLock)
            {
            CLock.getInstance().myLock();
            try
                {
                DebugTrace.trace(this, "GetHistorySequenceCalls - [%s] mCallLogResolveState=%s", screen.name(), callLogState.toString());
                }
            finally
                {
                CLock.getInstance().myUnlock();
                }
            switch (callLogState)
                {
                case Idle:
                    callLogState = IPhoneDataControl.CallLogResolveState.Resolving;
                    CallLogStore.instance.requestCalls(this, 50);
                    // falls through: nothing resolved yet
                case Resolving:
                    return null;
                case Resolved:
                    // The clone is shallow, so the GroupCallInfo objects are shared with
                    // groupedCalls, and avatars attached later by the lookup chain appear in this
                    // copy.
                    return (ArrayList<IPhoneDataControl.GroupCallInfo>) groupedCalls.clone();
                }
            return null;
            }
        }

    /**
     * Adds an outgoing call for a pending local-access number, with the application's last call
     * duration. Because getRunningLocalAccess clears the stored values, a second call adds
     * nothing.
     */
    @Override
    public void updateLocalAccessCall()
        {
        final LocalAccessEntry ret = getRunningLocalAccess();
        if (ret != null)
            {
            String number = ret.getNumber();
            String name = ret.getName();
            if (number != null && !number.isEmpty())
                {
                AppLogger.info("LOCALACCESS", "UpdateLocalAccessCall() -> insert entry to CallLog, number: " + number + ", name: " + name);
                CallLogStore.instance.addCall(new Date(), CallLog.Calls.OUTGOING_TYPE, application.getLastCallDuration(), number, name, null, null);
                }
            }
        }

    /**
     * Uses the foreground activity, else the paused one. Activity.getPreferences is private to
     * that activity class, so values are found only if that activity wrote them.
     */
    public LocalAccessEntry getRunningLocalAccess()
        {
        Activity activity = BaseActivity.foregroundActivity;
        if (activity == null)
            activity = BaseActivity.pausedActivity;
        AppLogger.info("LOCALACCESS", "getRunningLocalAccessNumber() -> activity: " + activity);

        LocalAccessEntry lae = null; // read the running local access from the activity's shared preferences
        if (activity != null)
            {
            final SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
                {
                // Returns an entry even when both values are null; the caller checks the number.
                lae = new LocalAccessEntry(preferences.getString("ActiveLocalAccessNumber", null), preferences.getString("ActiveLocalAccessName", null));
                SharedPreferences.Editor edit = preferences.edit();
                // Blanking the values right after reading makes the entry consumable once, and
                // commit writes them synchronously.
                edit.putString("ActiveLocalAccessNumber", "");// clear used values
                edit.putString("ActiveLocalAccessName", "");
                edit.commit();
                }
            }
        return lae;
        }

    @Override
    public void onCallLogRemoved(CallLogStore.CallLogRemoval removalEvent, int removed)
        {
        CLock.getInstance().myLock();
        try
            {
            DebugTrace.trace(this, "Deleted %d records from callog", removed);
            }
        finally
            {
            CLock.getInstance().myUnlock();
            }
        // Forcing Idle makes the following refresh request the shortened log even if a request is
        // still outstanding.
        initCallLogState(true);
        refreshCallLog();
        }

    /**
     * Computes the prefix lazily on first use, since settings are only available after
     * attachDependencies.
     */
    String getCountryPrefix()
        {
        if (countryPrefix == null)
            updateCountryPrefix();
        return countryPrefix;
        }

    /**
     * Numbers without a leading "00" or "+" always count as domestic, as does anything shorter
     * than 2 characters. For example, with prefix "49", "+49 30 123" becomes "4930123" and is
     * domestic, while "0033 1" becomes "331" and is not. With prefix "" every number is domestic.
     */
    boolean isDomesticNumber(String number)
        {
        if (number.length() < 2)
            return true;
        String numberFull = number.replaceAll("[^0-9\\+]", ""); // strip non digits
        if (numberFull.length() < 2)
            return true;
        if (numberFull.substring(0, 2).compareTo("00") == 0 || numberFull.substring(0, 1).compareTo("+") == 0)
            if (!numberFull.replaceFirst("00", "").replaceFirst("\\+", "").startsWith(getCountryPrefix()))
                return false;
        return true;
        }

    public Bitmap getContactPhoto(String address)
        {
        return PersistentContactsObserver.getInstance().loadPhoto(address);
        }
// sms
    public ArrayList<SmsThreads.SmsConversation> getSmsConversations()
        {
        // Returns whatever SmsThreads returns at once. When the threads resolve, the listener
        // replaces smsConversations and broadcasts SMS_LOADED.
        AppLogger.info("APPPHONEDATACTRL", "[" + PhoneDataControl.class.getName()  +"] getSmsConversations() -> call mSmsThreads.GetConversations (1)");
        ArrayList<SmsThreads.SmsConversation> cons = smsControl.getConversations(null, new SmsThreads.Listener()
        {
        @Override
        public void onSmsThreadsResolved(Object owner, boolean success, ArrayList<SmsThreads.SmsConversation> result)
            {
            AppLogger.info("APPPHONEDATACTRL","[" + getClass().getName() + "] OnSmsThreadsResolved() -> sendBroadcast [BROADCASTID_SMS_LOADED]" );
            smsConversations = result;

            Intent intent = new Intent("solredor.MobileVoip.BroadCastId.SMS_LOADED");
            context.sendBroadcast(intent);
            }
        });
        return cons;
        }

    public ArrayList<SmsThreads.SmsConversation> getSmsConversationFor(ArrayList<SmsAddress> addresses)
    {
        AppLogger.info("APPPHONEDATACTRL","[" + PhoneDataControl.class.getName() + "] getSmsConversation() -> call mSmsThreads.GetConversations (3)");


        // The listener overwrites smsConversations with the address-specific result, so
        // getSmsThreads afterwards returns that narrower list, and SMSBNR_LOADED is sent.
        ArrayList<SmsThreads.SmsConversation> cons = smsControl.getConversationsFor(null, new SmsThreads.Listener()
        {
        @Override
        public void onSmsThreadsResolved(Object owner, boolean success, ArrayList<SmsThreads.SmsConversation> result)
            {
            AppLogger.info("APPPHONEDATACTRL","[" + getClass().getName()  + "] OnSmsThreadsResolved() -> sendBroadcast [BROADCASTID_SMSBNR_LOADED]");
            smsConversations = result;
            Intent intent = new Intent("solredor.MobileVoip.BroadCastId.SMSBNR_LOADED");
            context.sendBroadcast(intent);
            }
        }, addresses);
        // An empty immediate result is returned as null.
        if (cons != null && cons.size() > 0)
            return cons;
        return null;
    }

    /**
     * Returns the list from whichever SmsThreads listener ran last, without locking.
     */
    public ArrayList<SmsThreads.SmsConversation> getSmsThreads()
    {
        return smsConversations;
    }

    private void onSmsChanged(final SmsAddress address)
        {
        }

    /**
     * Both SMS broadcasts are sent, because the refreshed result serves the conversation list and
     * the per-number view alike.
     */
    public void refreshSmsHistory()
        {
        AppLogger.info("APPPHONECONTROL", "[" + PhoneDataControl.class.getName() + "] RefreshSmsHistory()");
        smsControl.refreshConversations(null, new SmsThreads.Listener()
        {
        @Override
        public void onSmsThreadsResolved(Object owner, boolean success, ArrayList<SmsThreads.SmsConversation> result)
            {
            AppLogger.info("APPPHONECONTROL", "[" + getClass().getName()
                    + "] RefreshSmsHistory() -> "
                    + "result: " + success + ", "
                    + "sendBroadcast: <BROADCASTID_SMS_LOADED / BROADCASTID_SMSBNR_LOADED>, "
                    + "received: " + result.size() + " messages");
            smsConversations = result;
            Intent intent = new Intent("solredor.MobileVoip.BroadCastId.SMS_LOADED");
            Intent intent2 = new Intent("solredor.MobileVoip.BroadCastId.SMSBNR_LOADED");
            context.sendBroadcast(intent);
            context.sendBroadcast(intent2);
            }
        });
        }

    /**
     * Merges the messages of all conversations for the addresses and orders them by date through a
     * TreeMap. Messages with the same date keep the order they arrived in. tailMap includes
     * startDate itself. It returns null for no addresses or no conversations, and may return an
     * empty list when every message is older than startDate.
     */
    public ArrayList<SmsStorage.SmsMessage> getSmsHistory(Date startDate, ArrayList<SmsAddress> addresses)
        {
        if (addresses == null || addresses.size() == 0)
            return null;
        AppLogger.info("APPPHONECONTROL", "[" + PhoneDataControl.class.getName()+ "] getSmsHistory() -> using date: " + (startDate != null ? startDate.toString() : "?") + ", nr(s): " + addresses.size() + " -> getSmsConversation()");
        ArrayList<SmsThreads.SmsConversation> cons = getSmsConversationFor(addresses);
        SortedMap<Date, ArrayList<SmsStorage.SmsMessage>> messagesByDate = new TreeMap<Date, ArrayList<SmsStorage.SmsMessage>>();
        if (cons != null && cons.size() > 0)
            {
            for (SmsThreads.SmsConversation conversation : cons)
                {
                for (SmsStorage.SmsMessage sms : conversation.getMessages())
                    {
                    ArrayList<SmsStorage.SmsMessage> sameDate = messagesByDate.get(sms.date);
                    if (sameDate == null)
                        {
                        sameDate = new ArrayList<SmsStorage.SmsMessage>();
                        messagesByDate.put(sms.date, sameDate);
                        }
                    sameDate.add(sms);
                    }
                }
            ArrayList<SmsStorage.SmsMessage> messages = new ArrayList<SmsStorage.SmsMessage>();
            Collection<ArrayList<SmsStorage.SmsMessage>> selected = startDate == null ? messagesByDate.values() : messagesByDate.tailMap(startDate).values();
            for (ArrayList<SmsStorage.SmsMessage> dateMessages : selected)
                {
                for (SmsStorage.SmsMessage sms : dateMessages)
                    {
                    messages.add(sms);
                    }
                }
            return messages;
            }
        return null;
        }

    /**
     * Returns the storage created in the constructor; it is never replaced.
     */
    public SmsStorage getSmsStorage()
    {
        AppLogger.info("APPPHONECONTROL","[" + PhoneDataControl.class.getName() +"] getSmsStorage()");
        return smsStorage;

    }

    /**
     * A negative id means the message has not been inserted yet, so the update is parked until
     * onSmsInserted delivers an id. Otherwise only the result field is written, with the message
     * as its own owner.
     */
    @Override
    public void updateSms(SmsStorage.SmsMessage sms)
        {
        AppLogger.info("APPPHONECONTROL","[" + PhoneDataControl.class.getName() + "] updateSmsResult() -> sms id: " + sms.id);
        synchronized (smsStorage)
            {
            if (sms.id < 0)
                pendingSmsInserts.add(sms);
            else
                smsStorage.updateSms(sms, sms, new SmsStorage.SmsField[]{SmsStorage.SmsField.result});
            }
        }

    /**
     * owner is the message passed to insertSms as its owner. On success the new id is copied in
     * (narrowed to int) and the history is refreshed. A parked update is then replayed. After a
     * failed insert the id stays negative, so updateSms parks the message again.
     */
    @Override
    public void onSmsInserted(Object owner, boolean success, long id)
        {
        AppLogger.info("APPPHONECONTROL", "[" + PhoneDataControl.class.getName() + "] ISmsStorageInsertSmsResult() ->"
                + " success: " + success);

        synchronized (smsStorage)
            {
            // remove from pending
            SmsStorage.SmsMessage sms = (SmsStorage.SmsMessage) owner;
            boolean wasPending = pendingSmsInserts.remove(sms);
            if (success)
                {
                sms.id = (int) id;
                refreshSmsHistory();
                onSmsChanged(sms.address);
                }
            if (wasPending)
                updateSms(sms);
            }
        }

    /**
     * owner is the address deleteSms passed. When nothing was deleted, a long centred toast is
     * shown using the string resource about the default SMS app.
     */
    @Override
    public void onSmsDeleted(Object owner, int nrDeleted)
        {
        AppLogger.info("APPPHONECONTROL","[" + PhoneDataControl.class.getName() + "] ISmsStorageDeleteSmsResult() -> deleted: " + nrDeleted);
        if (nrDeleted > 0)
            {
            refreshSmsHistory();
            onSmsChanged((SmsAddress) owner);
            }
        else
            {
            application.userControl.showToast(context.getResources().getString(R.string.LayoutHistoryDetailsSMS_Remove_UseDefaultApp), Toast.LENGTH_LONG, Gravity.CENTER);
            }
        }

    /**
     * Incoming messages also go through onSmsChanged; outgoing ones only trigger the refresh.
     */
    @Override
    public void onSmsUpdated(Object owner, boolean success)
        {
        AppLogger.info("APPPHONECONTROL","[" + PhoneDataControl.class.getName() + "] ISmsStorageUpdateSmsResult() -> success: " + success);
        if (success)
            {
            refreshSmsHistory();
            SmsStorage.SmsMessage sms = (SmsStorage.SmsMessage) owner;
            if (sms != null && !sms.address.isOutgoing())
                onSmsChanged(sms.address);
            }
        }

    @Override
    public void onSmsFetched(Object owner, final ArrayList<SmsStorage.SmsMessage> conversations)
        {
        AppLogger.info("APPPHONECONTROL","[" + PhoneDataControl.class.getName() + "] ISmsStorageFetchSmsResult() -> sendBroadcast: <BROADCASTID_SMS_LOADED>");
        // The broadcast is sent only after any thread holding smsLock has released it.
        synchronized (smsLock)
            {
            // only waits for the sms lock
            }
        Intent intent = new Intent("solredor.MobileVoip.BroadCastId.SMSBNR_LOADED");
        context.sendBroadcast(intent);
        }

    /**
     * Replaces the cache with the fetched list and broadcasts PUSH_MESSAGES_LOADED. clear()
     * empties the old list object first, so a list obtained earlier from getCachedPushMessages
     * becomes empty.
     */
    @Override
    public void onPushMessagesFetched(ArrayList<NotiboxMessage> messages)
        {
        synchronized (pushLock)
            {
            pushMessages.clear();
            pushMessages = messages;
            AppLogger.info("APPPHONECONTROL","[" + PhoneDataControl.class.getName()  + "] INotiboxStorageFetchPushMessagesResult() -> success, total: " + pushMessages.size() + " messages stored");
            Intent intent = new Intent("solredor.MobileVoip.BroadCastId.PUSH_MESSAGES_LOADED");
            context.sendBroadcast(intent);
            }
        }

    /**
     * The badge is updated on the UI thread. mainInstance is read again inside the runnable when
     * it runs.
     */
    @Override
    public void onUnreadPushCountResolved(final int count)
        {
        synchronized (pushLock)
            {
            AppLogger.info("APPPHONECONTROL","[" + PhoneDataControl.class.getName() + "] INotiboxStorageNrOfUnreadPushMessagesResult() -> success, total: " + count);
            Activity activity = MainActivity.mainInstance;
            if (activity != null)
                {
                activity.runOnUiThread(new Runnable()
                {
                @Override
                public void run()
                    {
                    AppLogger.info("APPPHONECONTROL","[INotiboxStorageNrOfUnreadPushMessagesResult] Update the Badge -> count: " + count);
                    MainActivity.mainInstance.updateBadgeCount(count);
                    }
                });
                }
            }
        }

    /**
     * A successful insert is appended to the cache without a broadcast.
     */
    @Override
    public void onPushMessageInserted(NotiboxMessage message, boolean success)
        {
        synchronized (pushLock)
            {
            AppLogger.info("APPPHONECONTROL","[" + PhoneDataControl.class.getName() + "] INotiboxStorageInsertPushMessageResult() -> success: " + success);
            if (success)
                pushMessages.add(message);
            }
        }

    /**
     * PUSH_MESSAGE_REMOVED is broadcast whatever the affected row count.
     */
    @Override
    public void onPushMessageDeleted(int affectedRows)
        {
        synchronized (pushLock)
            {
            AppLogger.info("APPPHONECONTROL","[" + PhoneDataControl.class.getName() + "] INotiboxStorageDeletePushMessageResult() -> success: " + affectedRows);
            Intent intent = new Intent("solredor.MobileVoip.BroadCastId.PUSH_MESSAGE_REMOVED");
            context.sendBroadcast(intent);
            }
        }

    @Override
    public void onPushMessageUpdated(boolean success)
        {
        synchronized (pushLock)
            {
            AppLogger.info("APPPHONECONTROL","[" + PhoneDataControl.class.getName() + "] INotiboxStorageUpdatePushMessageResult() -> success: " + success);
            }
        }

// external api calls
    @Override
    public void insertSms(SmsStorage.SmsMessage sms)
        {
        // The message is passed as its own owner, so onSmsInserted receives it back and can set
        // its id.
        AppLogger.info("APPPHONECONTROL","[" + PhoneDataControl.class.getName() + "] insertSms() -> sms: " + sms.toString());
        smsStorage.insertSms(sms, sms);
        }

    public void deleteSms(SmsAddress number)
        {
        // The address is both the conversation to delete and the owner handed back to
        // onSmsDeleted.
        AppLogger.info("APPPHONECONTROL","[" + PhoneDataControl.class.getName() + "] deleteSms() -> bnr: " + number.getNumber());
        smsStorage.deleteConversation(number, number);
        }

    public void deleteSmsAt(SmsAddress number, long time)
        {
        AppLogger.info("APPPHONECONTROL","[" + PhoneDataControl.class.getName() + "] deleteSms() -> bnr: " + number.getNumber());
        smsStorage.deleteMessage(number, time);
        }

    /**
     * Schedules a reload only when the filter object differs from the one the cache was built
     * with; a new view alone does not trigger it.
     */
    public void findContacts()
        {
        AppLogger.info("APPPHONECONTROL", "[" + PhoneDataControl.class.getName() + "] findContacts() -> mCurrentContactView: " + contactView + ", mLoadedContactView: " + loadedContactView);
        if (loadedFilter != filter)
            {
            CLock.getInstance().myLock();
            try
                {
                DebugTrace.trace(this, "AppPhoneDataControl - findContacts()");
                }
            finally
                {
                CLock.getInstance().myUnlock();
                }
            scheduleContactCache();
            }
        }

    /**
     * Returns the SIM's MCC as a number, or -1 when it is absent or not numeric.
     */
    @Override
    public int getSimCountryCodeValue()
        {
        int code = -1;
        try
            {
            String cc = getSimCountryCode();
            if (cc != null)
                code = Integer.parseInt(cc);
            }
        catch (Throwable e)
            {
            // an unreadable code is reported as -1
            }
        return code;
        }

    /**
     * Returns the network's MCC as a number, or -1 when there is no network operator or it is not
     * numeric.
     */
    public int getMobileCountryCode()
        {
        int code = -1;
        try
            {
            String cc = getNetworkCountryCode();
            if (cc != null)
                code = Integer.parseInt(cc);
            }
        catch (Throwable e)
            {
            AppLogger.error("mobilevoip", "getMobileCountryCodeOperator", e);
            }
        return code;
        }

    /**
     * Returns the SIM's MNC as a number, for example "01" as 1, or -1 when it is absent.
     */
    @Override
    public int getNetworkCode()
        {
        int code = -1;
        try
            {
            String cc = getSimNetworkCode();
            if (cc != null)
                code = Integer.parseInt(cc);
            }
        catch (Throwable e)
            {
            AppLogger.error("mobilevoip", "getMobileOperatorCode", e);
            }
        return code;
        }

    /**
     * The results are delivered to this instance as a CallLogStore listener.
     */
    public void queryCallLogs(final String phoneNumber, final Date lastCallLogEntryDate, final Date today)
        {
        CallLogStore.instance.queryCalls(this, phoneNumber, lastCallLogEntryDate, today);
        }

// contact api calls

    public ContactInfo[] getContacts()
        {
        // Returns the cache when it was built for the current view, or when it exists and the
        // filter object is unchanged. Otherwise it schedules a reload and returns null, and the
        // caller learns of the result through the broadcast. For example, the Phone view loaded
        // with filter "a" is still returned after setFilter("b"), because the views match.
        AppLogger.info("APPPHONECONTROL", "[" + PhoneDataControl.class.getName() + "] getContacts() -> mCurrentContactView: " + contactView + ", mLoadedContactView: " + loadedContactView);

        if (loadedContactView == contactView || (loadedContacts != null && loadedFilter == filter))
            return loadedContacts;
        CLock.getInstance().myLock();
        try
            {
            DebugTrace.trace(this, "AppPhoneDataControl - getContacts()");
            }
        finally
            {
            CLock.getInstance().myUnlock();
            }
        scheduleContactCache();
        return null;
        }

    /**
     * An empty reload also stores null, so this is false for a view with no contacts.
     */
    public boolean hasLoadedContacts()
        {
        return (loadedContacts != null);
        }

    // force contact data without guard checks
    public ContactInfo[] getForcedContacts()
        {
        // Ignores the view and returns the cache only for the same filter object; otherwise it
        // schedules a reload and returns null.
        AppLogger.info("APPPHONECONTROL", "[" + PhoneDataControl.class.getName() + "] getForcedContacts() -> mCurrentContactView: " + contactView + ", mLoadedContactView: " + loadedContactView);
        if (loadedContacts != null && loadedFilter == filter)
            return loadedContacts;

        CLock.getInstance().myLock();
        try
            {
            DebugTrace.trace(this, "AppPhoneDataControl - getForcedContacts()");
            }
        finally
            {
            CLock.getInstance().myUnlock();
            }
        scheduleContactCache();
        return null;
        }

    /**
     * Loads system contacts limited to the id and returns one only when exactly one ContactInfo
     * comes back. In simple mode the empty filter loads nothing, so the result is null.
     */
    public ContactInfo findContactById(String id)
        {
        // try find via system contacts
        final ArrayList<ContactInfo> result = new ArrayList<ContactInfo>();
        loadPhoneContactsByIds(result, "", false, new String[]{id});
        if (result.size() == 1)
            return result.get(0);
        return null;
        }

    /**
     * Loads every phone and voip contact unfiltered. A single contact is returned even if its name
     * differs; otherwise it returns the first case-insensitive name match.
     */
    @SuppressWarnings("unchecked")
    public ContactInfo findContactByName(String name)
        {
        ArrayList<ContactInfo> result = new ArrayList<ContactInfo>();
        // try find via system contacts that have phone numbers
        {
            ArrayList<ContactInfo> phones = new ArrayList<ContactInfo>();
            ArrayList<ContactInfo> voips = new ArrayList<ContactInfo>();
            loadPhoneContacts(phones, "", false);
            loadVoipContactsFor(voips, "", false);
            result.addAll(phones);
            result.addAll(voips);
        }

        if (result.size() == 1)
            return result.get(0);
        else if (result.size() > 1)
            for (ContactInfo c : result)
                if (c.getName().compareToIgnoreCase(name) == 0)
                    return c;

        return null;
        }

    /**
     * Keeps only digits, commas and "+", so "+1 (555) 12-34" becomes "+15551234". Voip contacts
     * are skipped for the Callmi application type. A single contact is returned without a number
     * check. Otherwise, after sorting, it returns the first contact whose number normalises the
     * same way.
     */
    public ContactInfo findContactByPhone(String phone)
        {
        final String phoneModified = phone.replaceAll("[^0-9,+]", "");

        final ArrayList<ContactInfo> result = new ArrayList<ContactInfo>();
        final ArrayList<ContactInfo> systemResult = new ArrayList<ContactInfo>();
        final ArrayList<ContactInfo> voipResult = new ArrayList<ContactInfo>();

        loadPhoneContacts(systemResult, "", false);
        result.addAll(systemResult);

        if (application.userControl.getApplicationType() != IConfigurationStorage.ApplicationType.Callmi)
            {
            loadVoipContactsFor(voipResult, "", false);
            result.addAll(voipResult);
            }

        // The sort order of ContactInfo decides which contact wins when several share a number.
        Collections.sort(result);

        if (result.size() == 1)
            return result.get(0);
        else if (result.size() > 1)
            for (ContactInfo c : result)
                for (String cPhone : c.getNumbers())
                    if (cPhone.replaceAll("[^0-9,+]", "").compareToIgnoreCase(phoneModified) == 0)
                        return c;

        return null;
        }

    /**
     * Sets the view and schedules a reload when the cache no longer fits it.
     */
    public void setContactView(IPhoneDataControl.ContactView eSelectedFilter)
        {
        AppLogger.info("APPPHONECONTROL", "[" + PhoneDataControl.class.getName() + "] setContactView() -> mCurrentContactView: " + contactView.toString() + ", contactView: " + eSelectedFilter.toString());
        if (eSelectedFilter != contactView)
            contactView = eSelectedFilter;
        refreshContactsIfStale(eSelectedFilter);
        }

    public IPhoneDataControl.ContactView getContactView()
        {
        return contactView;
        }

    /**
     * force resets any state to Idle. Without force, only an outstanding request is dropped and a
     * Resolved result is kept. It is not synchronised on callLogLock.
     */
    @Override
    public void initCallLogState(boolean force)
        {
        if (force)
            {
            AppLogger.info("AppPhoneData", "[InitCallLogState] -> Force mCallLogResolveState to Idle.");
            callLogState = IPhoneDataControl.CallLogResolveState.Idle;
            }
        else
            {
            if (callLogState == IPhoneDataControl.CallLogResolveState.Resolving)
                callLogState = IPhoneDataControl.CallLogResolveState.Idle;
            }
        }

    /**
     * The account's outbox status is updated first, then the local copy through PushMessageStore.
     */
    public void updatePushMessageStatus(NotiboxMessage pm, IUserAccount.OutboxStatus nStatus)
        {
        AppLogger.info("APPPHONECONTROL","[" + PhoneDataControl.class.getName()+"] updatePushMessage() -> message: " + pm.toString());
        UserAccount.getInstance().updateOutboxStatus(pm.m_MessageSatusID, pm.m_MessageStatusCreatedTimestamp, nStatus);
        pushMessageControl.updateMessage(pm, nStatus);
        }

    /**
     * The local copy is deleted first, then the outbox entry is marked Removed.
     */
    public void deletePushMessage(NotiboxMessage pushMessage)
        {
        AppLogger.info("APPPHONECONTROL","[" + PhoneDataControl.class.getName() + "] deletePushMessage() -> message id: " + pushMessage.m_MessageSatusID);
        pushMessageControl.deleteMessage(pushMessage);
        UserAccount.getInstance().updateOutboxStatus(pushMessage.m_MessageSatusID, pushMessage.m_MessageStatusCreatedTimestamp, IUserAccount.OutboxStatus.Removed);
        }

    public void insertPushMessage(NotiboxMessage pushMessage)
        {
        AppLogger.info("APPPHONECONTROL","[" + PhoneDataControl.class.getName() + "] insertPushMessage() -> message: " + pushMessage.toString());
        pushMessageControl.insertMessage(pushMessage);
        }

    /**
     * Results arrive in onPushMessagesFetched, which replaces the cache.
     */
    public void requestPushMessages()
        {
        AppLogger.info("APPPHONECONTROL","[" + PhoneDataControl.class.getName() + "] requestPushMessages() ");
        pushMessageControl.requestMessages(UserAccount.getInstance().GetCurrentUserName());
        }

    /**
     * Returns the live cache list without locking; later inserts and fetches change or empty it.
     */
    public ArrayList<NotiboxMessage> getCachedPushMessages()
        {
        AppLogger.info("APPPHONECONTROL","[" + PhoneDataControl.class.getName() + "] getAllCachedPushMessages() -> size: " + pushMessages.size());
        return pushMessages;
        }

    /**
     * With acc false the count is requested with an empty user name; the result arrives in
     * onUnreadPushCountResolved.
     */
    public void requestUnreadPushCount(boolean acc)
        {
        AppLogger.info("APPPHONECONTROL","[" + PhoneDataControl.class.getName() + "] getNrOfUnreadPushMessages()");
        String num = acc ? UserAccount.getInstance().GetCurrentUserName() : "";
        pushMessageControl.requestUnreadCount(num);
        }

    /**
     * No network MCC means no mobile network. Matching SIM and network MCCs mean not roaming,
     * unless the SIM's MNC is unreadable. Any other MCC means roaming. For example, SIM 262 on
     * network 262 is not roaming, and SIM 262 on network 208 is roaming. The network MCC is read
     * from TelephonyManager twice.
     */
    @Override
    public IPhoneDataControl.RoamingState getRoamingState()
        {
        if (getMobileCountryCode() == -1)
            return IPhoneDataControl.RoamingState.no_mobile_network;
        else
            {
            // SIM MCC == network MCC
            if (getSimCountryCodeValue()
                    == getMobileCountryCode())
                {
                if (getNetworkCode() == -1)
                    return IPhoneDataControl.RoamingState.no_valid_Operator;
                else
                    return IPhoneDataControl.RoamingState.not_roaming;
                }

                return IPhoneDataControl.RoamingState.roaming;
            }
        }
}
