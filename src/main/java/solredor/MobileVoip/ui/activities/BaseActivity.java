/*
 * Base of the app's activities, with static fields that other code reads: the activity in front,
 * the one paused last and the newest controller dialog. A page is shown by creating its fragment
 * class through reflection and replacing the content of the main or detail pane, and each such
 * step is added to the back stack. Calls are placed through CallManager and then shown on the
 * active-call page.
 */
package solredor.MobileVoip.ui.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import controller.CallManager;
import logging.AppLogger;
import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.EventDatabase;
import shared.MobileVoip.MobileApplicationActivity;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.ui.fragments.details.ActiveCallFragment;
import solredor.VoipChief.R;

/**
 * The app's activities: which one is in front, the last dialog shown, and the panes that pages
 * are shown in.
 */
public abstract class BaseActivity extends MobileApplicationActivity {

    /** The activity in front, null while none is resumed. */
    public static Activity foregroundActivity = null;
    /** The activity that was paused last. */
    public static Activity pausedActivity = null;
    /** The last dialog that the user's controller showed. */
    public static Dialog lastAlertDialog = null;

    public static boolean isCallActive() {
        return CallManager.getInstance().getActiveCallCount() > 0;
    }

    public static boolean isIntentAvailable(Context context, Intent intent) {
        // MATCH_DEFAULT_ONLY counts only activities that accept CATEGORY_DEFAULT, which are the
        // ones an implicit startActivity can reach.
        return !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    public MobileVoipApplication getApp() {
        // The cast holds only when the manifest names MobileVoipApplication as the application
        // class.
        return (MobileVoipApplication) getApplication();
    }

    @Override
    protected void registerSubscriptions(BroadcastSubscription broadcastSubscription) {
    }

    /** Shows notifications that waited for this activity; the main screen overrides it. */
    public void checkForDelayedNotifications() {
    }

    public void hideLastAlertDialog() {
        if (lastAlertDialog != null) {
            lastAlertDialog.dismiss();
            lastAlertDialog = null;
        }
    }

    protected boolean isLoggingEnabled() {
        // True for debuggable builds, read from the installed package's flags.
        return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    protected void completeInitialization() {
        EventDatabase.instance.log(EventDatabase.EventType.Application, getClass().getSimpleName() + " initialized");
    }

    protected long getUsedHeapMemory() {
        Runtime runtime = Runtime.getRuntime();
        // Bytes in use: the heap reserved so far minus its free part, so 64 MB total with 20 MB
        // free gives 44 MB.
        return runtime.totalMemory() - runtime.freeMemory();
    }

    protected void updateViews() {
        invalidateOptionsMenu();
    }

    protected void openActiveCalls() {
        // Clears the whole back stack first, so the active-call page replaces whatever was shown.
        displayDetailView(ActiveCallFragment.class, null, null, true);
    }

    /** Leaves the pages of the logged-off user. */
    protected void onUserLoggedOut() {
        // Popping with a null name and INCLUSIVE removes every entry on the back stack.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    protected void startCall(int callType, String number, String name) {
        CallManager.getInstance().placeCall("Call", callType, number, name, this);
        openActiveCalls();
    }

    /** Shows the page whose class the intent names in its "fragment" extra in the detail pane. */
    protected void switchDetailsView(MainActivity activity, Intent intent) {
        try {
            // The extra must hold a fully qualified class name; all the intent's extras, including
            // that name, become the page's arguments.
            activity.displayDetailView(Class.forName(intent.getStringExtra("fragment")), intent.getExtras(), null, false);
        } catch (ClassNotFoundException e) {
            AppLogger.error("ACTIVITY", "switchDetailsView: " + e.getMessage());
        }
    }

    /** Shows a new page of the class in the main pane under the tag, and closes the drawer. */
    protected boolean displayFragment(Class<?> cls, DrawerLayout drawer, Bundle args, String tag, String backStackName) {
        // Any open controller dialog is dismissed before the page changes.
        hideLastAlertDialog();
        // Without a back-stack name the tag names the entry, so popping by the tag reaches it.
        boolean shown = showPage(R.id.main_pane, cls, args, tag, backStackName != null ? backStackName : tag);
        if (drawer != null) {
            drawer.closeDrawer(GravityCompat.START);
        }
        return shown;
    }

    /** Shows a new page of the class in the detail pane, first emptying its back stack if asked. */
    protected boolean displayDetailView(Class<?> cls, Bundle args, String tag, boolean clearBackStack) {
        if (clearBackStack) {
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        // Without a tag, the class's full name is used as both the tag and the back-stack name.
        String name = tag != null ? tag : cls.getName();
        return showPage(R.id.detail_pane, cls, args, name, name);
    }

    private boolean showPage(int pane, Class<?> cls, Bundle args, String tag, String backStackName) {
        try {
            // Needs a public no-argument constructor; a class that is not a Fragment fails the
            // cast, and every such failure is logged and returns false instead of throwing.
            Fragment fragment = (Fragment) cls.newInstance();
            fragment.setArguments(args);
            // commit is asynchronous, so the page appears after this returns; true only means the
            // transaction was scheduled.
            getSupportFragmentManager().beginTransaction().replace(pane, fragment, tag).addToBackStack(backStackName).commit();
            return true;
        } catch (Exception e) {
            AppLogger.error("ACTIVITY", "Cannot show " + cls.getName() + ": " + e);
            return false;
        }
    }
}
