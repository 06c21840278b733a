/*
 * Wraps the engine's UserAccount singleton for the screens and runs credit purchases. State,
 * balance and name are read from the account on every call and never cached here. Screens learn of
 * changes by broadcast: announceUserState sends two intents, and announceBuyCredit stores the
 * outcome before sending BUY_CREDIT_UPDATE, so receivers fetch it with getBuyCreditState. Dialogs
 * attach to the activity that BaseActivity reports in front.
 */
package controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.widget.Toast;

import java.util.EnumSet;

import JavaVoipCommonCodebaseItf.ConfigurationStorage.IConfigurationStorage;
import JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;
import JavaVoipCommonCodebaseItf.UserAccount.UserAccount;
import billing.BillingService;
import logging.AppLogger;
import shared.MobileVoip.MobileApplication;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.VoipChief.R;

/**
 * The user's side of the app: the engine account's state and balance, dialogs and toasts, and
 * buying credit.
 */
public class UserController {

    /**
     * Receivers must match these action strings and the extra key exactly.
     */
    public static final String CURRENT_USER_STATE_CHANGED = "solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE_CHANGED";
    public static final String CURRENT_USER_STATE = "solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE";
    public static final String CURRENT_USER_STATE_VALUE = "solredor.MobileVoip.Value.CURRENT_USER_STATE";
    public static final String BUY_CREDIT_UPDATE = "solredor.MobileVoip.BroadCastId.BUY_CREDIT_UPDATE";

    private final MobileApplication app;
    private final EnumSet<UserControlTypes.Feature> features = EnumSet.noneOf(UserControlTypes.Feature.class);
    /**
     * Null until the first purchase attempt; each later attempt replaces it.
     */
    private UserControlTypes.BuyCreditState buyCreditState = null;

    /**
     * A name that matches no UserControlTypes.Feature makes valueOf throw, so construction fails.
     */
    public UserController(MobileApplication app) {
        this.app = app;
        for (String name : app.getResources().getStringArray(R.array.user_features)) {
            features.add(UserControlTypes.Feature.valueOf(name));
        }
    }

    public IUserAccount.UserState getUserState() {
        return UserAccount.getInstance().GetUserState();
    }

    public UserControlTypes.Balance getBalance() {
        UserAccount account = UserAccount.getInstance();
        return new UserControlTypes.Balance(account.GetBalance(), account.IsBalanceLow());
    }

    public String getDisplayName() {
        return UserAccount.getInstance().GetCurrentUserName();
    }

    /**
     * Returns the same current user name as getDisplayName.
     */
    public String getAccountLabel() {
        return UserAccount.getInstance().GetCurrentUserName();
    }

    /**
     * The ApplicationType string resource must name an enum constant exactly, or valueOf throws.
     */
    public IConfigurationStorage.ApplicationType getApplicationType() {
        return IConfigurationStorage.ApplicationType.valueOf(app.getString(R.string.ApplicationType));
    }

    public boolean isFeatureEnabled(UserControlTypes.Feature feature) {
        return features.contains(feature);
    }

    /**
     * Shows a dialog on the activity in front, or on the main screen while it is being created; it
     * is the last dialog that BaseActivity can hide.
     */
    public void showDialog(String title, String message, UserControlTypes.Dialog.Button positive, UserControlTypes.Dialog.Button negative) {
        // The resumed activity wins even when the main screen also exists; when neither exists,
        // nothing is shown and only a warning is logged.
        Activity activity = BaseActivity.foregroundActivity != null ? BaseActivity.foregroundActivity : MainActivity.mainInstance;
        if (activity == null) {
            AppLogger.warning("USERCONTROL", "No activity in front for dialog: " + title);
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title).setMessage(message);
        // Either button may be null, which gives a dialog with one button or none.
        if (positive != null) {
            builder.setPositiveButton(positive.text, positive.listener);
        }
        if (negative != null) {
            builder.setNegativeButton(negative.text, negative.listener);
        }
        // Replaces the earlier reference without dismissing that dialog, so hideLastAlertDialog
        // reaches only the newest one.
        BaseActivity.lastAlertDialog = builder.show();
    }

    public void showToast(String text, int duration, int gravity) {
        // Uses the application context, so no activity has to be in front.
        Toast toast = Toast.makeText(app, text, duration);
        toast.setGravity(gravity, 0, 0);
        toast.show();
    }

    public void logout() {
        UserAccount.getInstance().LogOff();
        announceUserState();
    }

    /** Tells the screens the account's state. */
    public void announceUserState() {
        // First a bare change notice, then a second broadcast whose extra holds the state's id as
        // read at that moment.
        app.sendBroadcast(new Intent(CURRENT_USER_STATE_CHANGED));
        app.sendBroadcast(new Intent(CURRENT_USER_STATE).putExtra(CURRENT_USER_STATE_VALUE, getUserState().getId()));
    }

    /** Starts a purchase: on the website when the build has a buy-credit URL, else in the app. */
    public void buyCredit() {
        // An empty URL resource means in-app billing; any other value sends the purchase to the
        // website.
        if (app.getBuyCreditValue().isEmpty()) {
            requestBuyCredit();
        } else {
            // No billing happens here: the outcome is announced as PurchaseOk with webPurchase set
            // and no message.
            announceBuyCredit(new UserControlTypes.BuyCreditState(UserControlTypes.BuyCreditState.Status.PurchaseOk, null, true));
        }
    }

    /** Buys credit in the app through the store's billing. */
    public void requestBuyCredit() {
        UserControlTypes.BuyCreditState state;
        // Only a logged-on user can buy; any other state announces an Error with the not-logged-on
        // text and never reaches billing.
        if (getUserState() != IUserAccount.UserState.LoggedOn) {
            state = new UserControlTypes.BuyCreditState(UserControlTypes.BuyCreditState.Status.Error,
                    app.getString(R.string.AppUserControl_Credit_NotLoggedOn), false);
        } else if (BillingService.purchase(app.getString(R.string.BuyCreditProduct))) {
            // BillingService.purchase returned true for the configured product id, so success is
            // announced with no message.
            state = new UserControlTypes.BuyCreditState(UserControlTypes.BuyCreditState.Status.PurchaseOk, null, false);
        } else {
            // A false result becomes PurchaseFailed with the not-paid text.
            state = new UserControlTypes.BuyCreditState(UserControlTypes.BuyCreditState.Status.PurchaseFailed,
                    app.getString(R.string.AppUserControl_PurchaseNotPaid), false);
        }
        announceBuyCredit(state);
    }

    /** Shows the message and opens the buy-credit website. */
    public void openBuyCreditWebsite(String message) {
        showToast(message, Toast.LENGTH_LONG, Gravity.NO_GRAVITY);
        // NEW_TASK is required because the activity is started from the application context, not
        // from an activity.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(app.getBuyCreditValue())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            app.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showToast(app.getString(R.string.AppUserControl_OpenWebsiteFailed), Toast.LENGTH_LONG, Gravity.NO_GRAVITY);
        }
    }

    /**
     * Returns the same object until the next attempt, so a clear() on it is seen by every later
     * caller.
     */
    public UserControlTypes.BuyCreditState getBuyCreditState() {
        return buyCreditState;
    }

    private void announceBuyCredit(UserControlTypes.BuyCreditState state) {
        // Stored before the broadcast, so a receiver that calls getBuyCreditState sees the new
        // outcome.
        buyCreditState = state;
        app.sendBroadcast(new Intent(BUY_CREDIT_UPDATE));
    }
}
