/*
 * Holds app-wide state behind a static instance set in onCreate, together with the user controller
 * made there. Screens call initialize later, which starts the event database and builds the phone
 * data control once, wiring it to core data, settings and contact storage.
 */
package shared.MobileVoip;

import android.app.Application;

import analytics.Analytics;
import app.phonedata.ContactStorage;
import app.phonedata.CoreData;
import app.phonedata.PhoneDataControl;
import app.phonedata.SettingsStorage;
import controller.UserController;
import solredor.VoipChief.R;

/**
 * The application object shared by every screen: the user's controller, analytics, and the event
 * log's row layout.
 */
public class MobileApplication extends Application {

    public static MobileApplication instance;

    public static int eventRowLayoutId = R.layout.event_row;
    public static int eventDateViewId = R.id.event_date;
    public static int eventTypeViewId = R.id.event_type;
    public static int eventInfoViewId = R.id.event_info;
    public static int eventBackgroundViewId = R.id.event_background;

    public UserController userControl;
    /** The phone's contacts, call log, SMS and push messages; made by initialize(). */
    public PhoneDataControl phoneDataControl;

    private final Analytics analytics = new Analytics();
    private long lastCallDuration = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        // The instance stays null until the system runs onCreate, so static readers must not use
        // it before then.
        instance = this;
        userControl = new UserController(this);
    }

    /**
     * Starts what the screens rely on; called by the main screen's onCreate.
     */
    public void initialize() {
        // The event database is started on every call; only the phone data control is kept from
        // being built a second time.
        EventDatabase.instance.start(this);
        if (phoneDataControl == null) {
            ContactStorage contacts = new ContactStorage(this);
            phoneDataControl = new PhoneDataControl(this, this);
            // The same ContactStorage object fills two dependency slots.
            phoneDataControl.attachDependencies(new CoreData(), new SettingsStorage(this), contacts, contacts);
        }
    }

    public Analytics getAnalytics() {
        return analytics;
    }

    /** Seconds of the last call that ended. */
    public long getLastCallDuration() {
        return lastCallDuration;
    }

    /**
     * Each call overwrites the value, which is held only in memory.
     */
    public void setLastCallDuration(long seconds) {
        lastCallDuration = seconds;
    }

    /**
     * An empty resource selects in-app billing in UserController.buyCredit; any other value is
     * opened as the website.
     */
    public String getBuyCreditValue() {
        return getString(R.string.BuyCreditUrl);
    }
}
