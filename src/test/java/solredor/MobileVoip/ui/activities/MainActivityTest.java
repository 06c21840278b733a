/*
 * Drives MainActivity under Robolectric through an ActivityController, taps drawer items, action
 * bar items and dialog buttons, and sends broadcasts, then checks views, toasts, dialogs and the
 * next started activity. The app keeps its state in singletons (UserAccount, CallManager,
 * BillingService, BaseActivity's static dialog fields) that outlive one test, so reset() clears
 * them first. Most actions post work to the main looper, which runs only when idle() drains it, so
 * each step idles before asserting. Private state such as the call list, feature sets and the
 * drawer badge is read or changed through the reflection helper field().
 */
package solredor.MobileVoip.ui.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collection;

import JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;
import JavaVoipCommonCodebaseItf.UserAccount.UserAccount;
import account.LoginFragment;
import billing.BillingService;
import controller.CallManager;
import controller.Features;
import controller.UserControlTypes;
import pages.CallerIdFragment;
import pages.CallerIdTabFragment;
import pages.NotificationsFragment;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.ui.fragments.details.ActiveCallFragment;
import solredor.VoipChief.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The page that the balance item and the credit entry are expected to open once the user is
     * logged on.
     */
    private static final String BUY_URL = "https://www.voipchief.example/buycredit";
    private MobileVoipApplication app;
    private ActivityController<MainActivity> controller;

    /**
     * Runs before each test: logs off, clears the balance, makes billing answer unpaid, forgets
     * the last dialog and foreground activity, and empties CallManager's private calls collection,
     * so no test sees calls, dialogs or log-ons left by an earlier one.
     */
    @Before
    public void reset() throws Exception {
        app = (MobileVoipApplication) RuntimeEnvironment.getApplication();
        UserAccount.getInstance().LogOff();
        UserAccount.getInstance().SetBalance(null, false);
        BillingService.answerPaid(false);
        BaseActivity.lastAlertDialog = null;
        BaseActivity.foregroundActivity = null;
        ((Collection<?>) field(CallManager.getInstance(), "calls")).clear();
    }

    /**
     * setup() takes the activity through create, start, resume and visible; the controller is kept
     * so a test can recreate the same activity later.
     */
    private MainActivity start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller.get();
    }

    private MainActivity start() {
        return start(new Intent(Intent.ACTION_MAIN));
    }

    private static Intent dial() {
        // %2B is the escaped plus sign, so the number reaches the dialogs as +4412345.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("tel:%2B4412345"));
    }

    private static void idle() {
        // Runs the tasks already posted to the main looper, such as broadcasts, fragment
        // transactions and dialog clicks, so their results are in place before the next assert.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        idle();
    }

    /**
     * getDeclaredField looks only at the runtime class itself, so the field must be declared there
     * and not in a superclass, or NoSuchFieldException ends the test.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private static Menu actionMenu(MainActivity a) {
        // The activity's toolbar carries AppCompat's action_bar id, so its menu holds the balance
        // and active-call items.
        return ((Toolbar) a.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
    }

    private static Menu drawer(MainActivity a) {
        return ((NavigationView) a.findViewById(R.id.nav_view)).getMenu();
    }

    private static View header(MainActivity a) {
        return ((NavigationView) a.findViewById(R.id.nav_view)).getHeaderView(0);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String texts(View view) {
        // Collects the text of this view and then of every descendant, depth first, one per line,
        // so a message can be found anywhere in a dialog's window.
        StringBuilder s = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "\n" : "");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            s.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return s.toString();
    }

    private static void select(MainActivity a, int id) {
        // Runs the drawer item's action as a tap would, then drains the looper so the page change
        // has happened.
        drawer(a).performIdentifierAction(id, 0);
        idle();
    }

    private static Fragment mainPage(MainActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.main_pane);
    }

    /** The title and message of the dialog the user's controller showed last. */
    private static String lastDialog() {
        // Gives null when no dialog was recorded or it was dismissed, so a test can check that a
        // dialog closed; otherwise title and message are joined as in "VoipChief: Call +4412345?".
        AlertDialog dialog = (AlertDialog) BaseActivity.lastAlertDialog;
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        return shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
    }

    /**
     * Clicks a button of the recorded dialog, such as DialogInterface.BUTTON_POSITIVE, and idles
     * so the click's work runs.
     */
    private static void clickLastDialog(int button) {
        ((AlertDialog) BaseActivity.lastAlertDialog).getButton(button).performClick();
        idle();
    }

    private String startedUrl() {
        // getNextStartedActivity takes the intent off Robolectric's queue, so each call sees a
        // newer start, and null means nothing was started since the last call.
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : intent.getDataString();
    }

    /**
     * Registers an activity for https VIEW intents in the default category, which implicit
     * startActivity needs; until then, opening a website finds no handler and the app warns.
     */
    private void addBrowser() throws Exception {
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);
    }

    private static void logOn() {
        // The header is expected to show this user name after log-on.
        UserAccount.getInstance().LogOn("alice", "secret");
    }

    @Test
    public void startShowsLoggedOffDrawerAndActionBar() {
        MainActivity a = start();
        assertEquals("Not logged on", text(header(a), R.id.name));
        assertEquals("v1.0", text(header(a), R.id.version));
        assertTrue(drawer(a).findItem(R.id.nav_login).isVisible());
        assertFalse(drawer(a).findItem(R.id.nav_logout).isVisible());

        Toolbar bar = a.findViewById(androidx.appcompat.R.id.action_bar);
        assertTrue(bar.getNavigationIcon() instanceof DrawerArrowDrawable);
        assertTrue(bar.getMenu().findItem(R.id.item_action_balance).isVisible());
        View balance = bar.getMenu().findItem(R.id.item_action_balance).getActionView();
        assertEquals(View.VISIBLE, balance.findViewById(R.id.actionbar_login).getVisibility());
        assertEquals(View.GONE, balance.findViewById(R.id.actionbar_balance).getVisibility());
        assertFalse(bar.getMenu().findItem(R.id.item_active_call).isVisible());
    }

    @Test
    public void dialIntentLoggedOnAsksAndOkPlacesTheCall() {
        logOn();
        MainActivity a = start(dial());
        // Logged on, the dial intent asks before calling instead of placing the call right away.
        assertEquals("VoipChief: Call +4412345?", lastDialog());
        clickLastDialog(DialogInterface.BUTTON_POSITIVE);

        assertEquals(1, CallManager.getInstance().getActiveCallCount());
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.detail_pane) instanceof ActiveCallFragment);
        assertEquals("1", text(actionMenu(a).findItem(R.id.item_active_call).getActionView(), R.id.actionbar_notifcation_textview));
        assertTrue(actionMenu(a).findItem(R.id.item_active_call).isVisible());
    }

    @Test
    public void dialIntentLoggedOffWaitsForLogOn() {
        start(dial());
        Dialog waiting = ShadowDialog.getLatestDialog();
        // Logged off, the dial intent shows a progress dialog that waits for log-on instead of
        // calling.
        assertTrue(waiting instanceof ProgressDialog && waiting.isShowing());
        assertTrue(texts(waiting.getWindow().getDecorView()).contains("VoipChief calls +4412345 once you are logged on."));
        assertEquals(0, CallManager.getInstance().getActiveCallCount());

        logOn();
        // After logOn the test calls announceUserState to deliver the new state; once the looper
        // is idle the waiting dialog is closed and the call is placed.
        app.userControl.announceUserState();
        idle();
        assertFalse(waiting.isShowing());
        assertEquals(1, CallManager.getInstance().getActiveCallCount());
    }

    @Test
    public void dialIntentCancelledOrWithoutVoipOnlyShowsToast() throws Exception {
        start(dial());
        // Cancelling the waiting dialog drops the call, so a later log-on places nothing.
        ShadowDialog.getLatestDialog().cancel();
        idle();
        assertEquals("The call was cancelled.", ShadowToast.getTextOfLatestToast());
        logOn();
        app.userControl.announceUserState();
        idle();
        assertEquals(0, CallManager.getInstance().getActiveCallCount());

        UserAccount.getInstance().LogOff();
        ShadowToast.reset();
        // Clearing the recorded toasts and dialogs lets the checks below see only what the second
        // start shows.
        ShadowDialog.reset();
        ((Collection<?>) field(app.userControl, "features")).remove(UserControlTypes.Feature.CallVoip);
        // Without the CallVoip feature in userControl's private feature set, the dial intent shows
        // no dialog at all and goes straight to the cancel toast.
        start(dial());
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("The call was cancelled.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void drawerItemsOpenPagesAndLogOff() {
        logOn();
        MainActivity a = start();
        assertTrue(drawer(a).findItem(R.id.nav_logout).isVisible());
        assertFalse(drawer(a).findItem(R.id.nav_login).isVisible());

        // The log-on page opens from the drawer even while logged on, and the notifications page
        // then replaces it.
        select(a, R.id.nav_login);
        assertTrue(mainPage(a) instanceof LoginFragment);
        select(a, R.id.nav_notifications);
        assertTrue(mainPage(a) instanceof NotificationsFragment);
        select(a, R.id.nav_home);
        // Home empties the back stack and leaves the main pane without a fragment.
        assertEquals(0, a.getSupportFragmentManager().getBackStackEntryCount());
        assertNull(mainPage(a));

        select(a, R.id.nav_logout);
        assertEquals(IUserAccount.UserState.LoggedOff, UserAccount.getInstance().GetUserState());
        assertTrue(drawer(a).findItem(R.id.nav_login).isVisible());
        assertFalse(drawer(a).findItem(R.id.nav_logout).isVisible());
        assertEquals("Not logged on", text(header(a), R.id.name));
    }

    @Test
    public void privacyPolicyOpensLinkOrWarns() throws Exception {
        MainActivity a = start();
        select(a, R.id.nav_privacy_policy);
        // Without a browser the privacy link gives a warning dialog and starts nothing; after
        // addBrowser the same item opens the privacy page.
        assertEquals("Warning: No app can open the website.", lastDialog());
        assertNull(startedUrl());

        addBrowser();
        select(a, R.id.nav_privacy_policy);
        assertEquals("https://www.voipchief.example/privacy", startedUrl());
    }

    @Test
    public void userStateAndBalanceUpdateHeaderMenuAndBalanceItem() throws Exception {
        MainActivity a = start();
        // Logged off, tapping the balance item opens the log-on page and hides the balance item
        // while that page shows.
        actionMenu(a).findItem(R.id.item_action_balance).getActionView().performClick();
        idle();
        LoginFragment login = (LoginFragment) mainPage(a);
        assertFalse(actionMenu(a).findItem(R.id.item_action_balance).isVisible());

        // An empty user name and password fail with a toast; the second tap, with both fields
        // filled, logs on.
        login.getView().findViewById(R.id.login_button).performClick();
        idle();
        assertEquals("The log-on failed: check the user name and password.", ShadowToast.getTextOfLatestToast());
        ((EditText) login.getView().findViewById(R.id.login_user)).setText("alice");
        ((EditText) login.getView().findViewById(R.id.login_password)).setText("secret");
        login.getView().findViewById(R.id.login_button).performClick();
        idle();
        assertEquals("alice", text(header(a), R.id.name));
        assertTrue(drawer(a).findItem(R.id.nav_logout).isVisible());

        UserAccount.getInstance().SetBalance("4.20 EUR", true);
        // The first broadcast gives the drawer header the balance text; the second carries no
        // balance text, yet the action bar item is expected to show it too.
        send(new Intent("solredor.Scydo.BroadCastId.BROADCASTID_USERBALANCE_INFORMATION_DRAWER")
                .putExtra("solredor.MobileVoip.Value.CURRENT_USER_BALANCE", true)
                .putExtra("solredor.Scydo.Value.USERBALANCE_INFORMATION", "4.20 EUR"));
        send(new Intent("solredor.Scydo.BroadCastId.USERBALANCE_INFORMATION_MAIN")
                .putExtra("solredor.MobileVoip.Value.CURRENT_USER_BALANCE", true));
        TextView drawerBalance = header(a).findViewById(R.id.balance);
        View item = actionMenu(a).findItem(R.id.item_action_balance).getActionView();
        TextView barBalance = item.findViewById(R.id.actionbar_balance);
        assertEquals("4.20 EUR", drawerBalance.getText().toString());
        assertEquals("4.20 EUR", barBalance.getText().toString());
        int low = a.getColor(R.color.BalanceLow);
        assertEquals(low, drawerBalance.getCurrentTextColor());
        assertEquals(low, barBalance.getCurrentTextColor());
        assertEquals(View.GONE, item.findViewById(R.id.actionbar_login).getVisibility());

        // Logged on, the balance item opens the buy page; once buy_credit is removed from the
        // app's enabled features, the same tap starts nothing.
        item.performClick();
        idle();
        assertEquals(BUY_URL, startedUrl());
        ((Collection<?>) field(app.features, "enabled")).remove(Features.Feature.buy_credit);
        item.performClick();
        idle();
        assertNull(startedUrl());
    }

    @Test
    public void buyCreditUpdatesShowTheirDialogsOnce() {
        MainActivity a = start();
        // Logged off, the credit entry shows an error that still offers to buy; each positive
        // click retries the purchase, answered first unpaid, then paid.
        select(a, R.id.nav_credit);
        assertEquals("Error: Not logged on Do you want to buy credit?", lastDialog());

        logOn();
        clickLastDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Purchase failed: The purchase was not paid. Do you want to buy credit?", lastDialog());

        BillingService.answerPaid(true);
        clickLastDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Purchase: Your credit was bought.", lastDialog());

        // With the result dialog dismissed and forgotten, a BUY_CREDIT_UPDATE broadcast must not
        // show it again; this is the "once" in the test name.
        BaseActivity.lastAlertDialog.dismiss();
        BaseActivity.lastAlertDialog = null;
        send(new Intent("solredor.MobileVoip.BroadCastId.BUY_CREDIT_UPDATE"));
        assertNull(BaseActivity.lastAlertDialog);

        // Logged on, the credit entry opens the buy page, and a toast names the account to use
        // there.
        select(a, R.id.nav_credit);
        assertEquals(BUY_URL, startedUrl());
        assertEquals("Log on to the website as alice to buy credit.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void badgeCountShowsOnToggleAndNotificationsItem() throws Exception {
        MainActivity a = start();
        // The toolbar's navigation icon is the badge drawable; its private enabled and text
        // fields, read through field(), show whether it draws a count and which one.
        Object badge = ((Toolbar) a.findViewById(androidx.appcompat.R.id.action_bar)).getNavigationIcon();
        TextView inbox = (TextView) drawer(a).findItem(R.id.nav_notifications).getActionView();

        a.updateBadgeCount(3);
        assertEquals(true, field(badge, "enabled"));
        assertEquals("3", field(badge, "text"));
        assertEquals(View.VISIBLE, inbox.getVisibility());
        assertEquals("3", inbox.getText().toString());

        // A count of 0 turns the badge off and makes the notifications counter invisible, so it
        // keeps its space rather than being gone.
        a.updateBadgeCount(0);
        assertEquals(false, field(badge, "enabled"));
        assertEquals(View.INVISIBLE, inbox.getVisibility());
    }

    @Test
    public void fragmentCallbacksReachTheirPanesAndBackClosesDrawerFirst() {
        MainActivity a = start();
        // The caller-ID broadcast opens the tab page, whose own child fragment manager holds the
        // detail page.
        send(new Intent("solredor.MobileVoip.BroadcastId.CALLERID_REQUESTED"));
        CallerIdTabFragment tab = (CallerIdTabFragment) mainPage(a);
        CallerIdFragment detail = (CallerIdFragment) tab.getChildFragmentManager().findFragmentById(R.id.detail_pane);

        // Showing the detail hides the tab page's view, and hiding the detail shows that view
        // again.
        a.onDetailChanged(true, detail);
        assertEquals(View.GONE, tab.getView().getVisibility());
        a.onDetailChanged(false, detail);
        assertEquals(View.VISIBLE, tab.getView().getVisibility());

        UserAccount.PhoneNumberInfo info = new UserAccount.PhoneNumberInfo();
        info.number = "+4412345";
        a.onUpdateVerifiedNumber(tab, info);
        assertEquals("+4412345", text(detail.getView(), R.id.caller_id_number));

        select(a, R.id.nav_login);
        LoginFragment login = (LoginFragment) mainPage(a);
        a.onViewFooterVisibilityListener(login, View.GONE);
        assertEquals(View.GONE, login.getView().findViewById(R.id.login_footer).getVisibility());

        DrawerLayout drawerLayout = a.findViewById(R.id.drawer_layout);
        drawerLayout.openDrawer(GravityCompat.START, false);
        // A one-element array lets the anonymous listener store the last drawer state; -1 means no
        // change was seen.
        final int[] drawerState = {-1};
        drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {
                drawerState[0] = newState;
            }
        });
        // With the drawer open, back only starts closing it (settling) and leaves the log-on page
        // in place; once the drawer is closed, back pops to the caller-ID tab with its detail and
        // title.
        a.onBackPressed();
        assertEquals(DrawerLayout.STATE_SETTLING, drawerState[0]);
        assertSame(login, mainPage(a));
        drawerLayout.closeDrawer(GravityCompat.START, false);
        a.onBackPressed();
        assertSame(tab, mainPage(a));
        assertSame(detail, tab.getChildFragmentManager().findFragmentById(R.id.detail_pane));
        assertEquals("Caller ID", a.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void resumeShowsDelayedPushDialogHiddenByViewType() {
        // A push-notification start shows its dialog only after a delay: there is none right after
        // setup, and there is one once a second of looper time has run.
        MainActivity a = start(new Intent(Intent.ACTION_MAIN).putExtra("PushNotification", true)
                .putExtra("Title", "News").putExtra("Message", "Cheaper calls"));
        assertNull(lastDialog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("News: Cheaper calls", lastDialog());

        // hideLastAlertDialog keeps the dialog while the intent has no ViewType extra and hides it
        // once ViewType is "1".
        a.hideLastAlertDialog();
        assertEquals("News: Cheaper calls", lastDialog());
        a.getIntent().putExtra("ViewType", "1");
        a.hideLastAlertDialog();
        assertNull(lastDialog());
    }

    @Test
    public void resumeWithoutInternetToastsAndReconnects() {
        // Starting with no Internet shows the reconnect toast and leaves the user logged off, with
        // the log-on item offered.
        UserAccount.getInstance().SetUserState(IUserAccount.UserState.NoInternet);
        MainActivity a = start();
        assertEquals("Connection is lost, trying to reconnect ...", ShadowToast.getTextOfLatestToast());
        assertEquals(IUserAccount.UserState.LoggedOff, UserAccount.getInstance().GetUserState());
        assertTrue(drawer(a).findItem(R.id.nav_login).isVisible());
    }

    @Test
    public void forgotPagesOpenByBrandWhenEnabled() throws Exception {
        MainActivity a = start();
        select(a, R.id.nav_login);
        View page = mainPage(a).getView();
        // Without a browser the forgot-password link only toasts; with one it opens the default
        // brand's page, and after brandName is set to "mobicalls" the forgot-user-name link opens
        // the other brand's page.
        page.findViewById(R.id.login_forgot_password).performClick();
        assertEquals("No app can open the website.", ShadowToast.getTextOfLatestToast());

        addBrowser();
        page.findViewById(R.id.login_forgot_password).performClick();
        assertEquals("https://www.brand-b.example/mobile/forgotpassword/index.php", startedUrl());
        a.brandName = "mobicalls";
        page.findViewById(R.id.login_forgot_username).performClick();
        assertEquals("https://www.brand-a.example/mobile/retrieve_username", startedUrl());

        ((Collection<?>) field(app.userControl, "features")).remove(UserControlTypes.Feature.ForgotPassword);
        // Without the ForgotPassword feature in userControl's feature set the link starts nothing.
        page.findViewById(R.id.login_forgot_password).performClick();
        assertNull(startedUrl());
    }

    @Test
    public void userStateAndPermissionsFlagSurviveRecreate() throws Exception {
        logOn();
        MainActivity a = start(dial());
        // permissionsChecked is set by reflection so the test can check that the flag carries over
        // to the recreated activity.
        Field checked = MainActivity.class.getDeclaredField("permissionsChecked");
        checked.setAccessible(true);
        checked.set(a, true);
        select(a, R.id.nav_login);
        // Forgetting the dialog first means the null check after recreation shows that the
        // recreated activity recorded no new dialog.
        BaseActivity.lastAlertDialog = null;

        controller.recreate();
        idle();
        MainActivity b = controller.get();
        assertNotSame(a, b);
        // userState and permissionsChecked are read from the new instance, so they must pass
        // through the recreation.
        assertEquals(IUserAccount.UserState.LoggedOn, field(b, "userState"));
        assertEquals(true, field(b, "permissionsChecked"));
        assertNull(BaseActivity.lastAlertDialog);
    }
}
