/*
 * Runs the app's main screen: a navigation drawer, two action-bar items (active calls and
 * balance), and fragments in a main pane and a detail pane. Dial and view intents with a tel
 * scheme go through placeCallByUserState. A logged-on user gets a confirmation dialog. In other
 * states the number waits in postponedNumber behind a progress dialog until a user-state-changed
 * broadcast reports LoggedOn, which then calls startPostponedCall. Broadcast listeners registered
 * in registerSubscriptions rebuild the options menu and refresh the drawer header, badge and
 * login-dependent drawer items. Most UI updates from listeners and receivers run between CLock
 * myLock and myUnlock, with the unlock in a finally block.
 */
package solredor.MobileVoip.ui.activities;

import JavaVoipCommonCodebaseItf.CLock;
import JavaVoipCommonCodebaseItf.ConfigurationStorage.IConfigurationStorage;
import JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;
import JavaVoipCommonCodebaseItf.UserAccount.UserAccount;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;

import controller.CallManager;
import controller.Features;
import controller.PostponedCalls;
import controller.UserControlTypes;
import controller.UserController;

import logging.AppLogger;
import logging.ScopeLogger;

import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.enums.PushNotificationViewType;
import solredor.MobileVoip.ui.fragments.details.ActiveCallFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.MobileVoip.ui.widgets.KeyboardDrawerLayout;
import solredor.VoipChief.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;
import java.util.Locale;

import account.LoginFragment;
import account.VerifiedNumberListener;

import pages.NotificationsFragment;
import pages.FragmentIds;

import shared.MobileVoip.BroadcastHub;
import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.MobileApplication;

import crash.CrashLogger;
import tasks.PushMessagesTask;
import footer.FooterVisibility;
import drawer.DrawerToggle;

public class MainActivity extends BaseActivity implements
		BaseFragment.OnDisplayDetailFragmentListener,
		BaseFragment.OnDetailChangeListener,
		BaseFragment.OnContainerItemChangedListener, BaseFragment.OnFooterVisibilityListener, BaseFragment.OnUpdateVerifiedNumberListener, NavigationView.OnNavigationItemSelectedListener {
	/**
	 * Number from a tel intent that waits for the user to log on; non-null means a call is
	 * pending. It is cleared after dispatch or when the progress dialog is cancelled, and a later
	 * postponement overwrites it.
	 */
	private String postponedNumber = null;
	/**
	 * Read only by the dialog's cancel listener to choose the toast text, and set back to null
	 * there.
	 */
	private PostponedCalls.PostponedSms postponedSms = null;
	/**
	 * Filled from the hello string resource in onCreate. It fills the postponed-call message and
	 * is compared, ignoring case, to pick the forgot-password and forgot-username links.
	 */
	protected String brandName;
	/**
	 * At most one postponed-call dialog exists at a time. It is created only when this is null,
	 * and both dismissProgressDialog and the cancel listener reset it to null so the next
	 * postponement builds a new one.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Only written to and read back from the saved instance state in this class.
	 */
	private boolean permissionsChecked = false;
	/**
	 * Last state applied to the drawer by handleUserState; onResume compares it with the
	 * controller's current state and skips the refresh when they are equal.
	 */
	private IUserAccount.UserState userState = IUserAccount.UserState.Unknown;
	/**
	 * Last count passed to updateBadgeCount, kept so handleUserState can apply it again after a
	 * state change.
	 */
	private	int	badgeCount;
	private KeyboardDrawerLayout drawerLayout;
	private NavigationView navigationView;
	/**
	 * Header view at index 0 of the navigation view. It is set only when both an action bar and
	 * the drawer layout exist, which is why other methods check it for null.
	 */
	private View headerView;
	/**
	 * Created in initSlideMenu under the same conditions as headerView; updateBadgeCount,
	 * onOptionsItemSelected and onPostCreate all check it for null.
	 */
	private DrawerToggle drawerToggle;
	// Pointer to object instance (singleton) in case it was started

	public static MainActivity mainInstance = null;
	/**
	 * Click handler for the active-calls action view. updateActiveCallsMenu attaches it only while
	 * the active call count is not zero.
	 */
	private View.OnClickListener activeCallsClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The lock is taken before the logger scope opens and is released in the outer finally
			// block, so it is freed even if openActiveCalls or the analytics call throws.
			CLock.getInstance().myLock();
			try {
				ScopeLogger.begin();
				try {
					MainActivity.this.openActiveCalls();

					// The analytics event is sent only when the application instance exists; the
					// active calls view opens either way.
					MobileApplication app = MobileApplication.instance;
					if(app!=null) {
						app.getAnalytics().sendEvent(getResources().getString(R.string.AnalyticsCategories_TitleBar),
								getResources().getString(R.string.AnalyticsEventAction_ActiveCall),
								getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
					}
				}
				finally {
					ScopeLogger.end();
				}
			}
			finally {
				CLock.getInstance().myUnlock();
			}
		}
	};
	/**
	 * Click handler for the balance action view. A logged-on user with the buy_credit feature gets
	 * two analytics events and the buy-credit flow. A logged-on user without the feature gets
	 * nothing. Anyone else gets the login fragment.
	 */
	private View.OnClickListener balanceClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			CLock.getInstance().myLock();
			try {
				ScopeLogger.begin();
				try {
					MobileApplication app = MobileApplication.instance;
					// A null application instance also falls through to the else branch and opens
					// the login view.
					if(app!=null && app.userControl.getUserState()==IUserAccount.UserState.LoggedOn) {
						if(getApp().features.isEnabled(Features.Feature.buy_credit)) {
							MobileApplication.instance.getAnalytics().sendEvent(getResources().getString(R.string.AnalyticsCategories_TitleBar),
									getResources().getString(R.string.AnalyticsEventAction_BuyCredit),
									getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
							// The buy-credit URL is passed as a parameter of the analytics event
							// before buyCredit runs.
							String url = MobileApplication.instance.getBuyCreditValue();
							MobileApplication.instance.getAnalytics().logEvent(getResources().getString(R.string.FirebaseAnalyticsEvent_BuyCredits),
									getResources().getString(R.string.AnalyticsEventAction_BuyCreditTitleBar), url);
							MobileApplication.instance.userControl.buyCredit();
						}
					}
					else {
						MainActivity.this.displaySlideView(LoginFragment.class);
					}
				}
				finally {
					ScopeLogger.end();
				}
			}
			finally {
				CLock.getInstance().myUnlock();
			}
		}
	};

	/**
	 * Only logs; all view setup waits for onCreate, because no layout or resources are attached at
	 * construction time.
	 */
	public MainActivity() {
		AppLogger.info("ACTIVITY", "Constructing MainActivity");
	}

	/**
	 * Called from onCreate only when the main pane is empty, and from onNewIntent every time. An
	 * intent with a missing or empty action or scheme is ignored.
	 */
	private void handleIncomingIntent(Intent intent) {
		if (intent != null) {
			Uri data = intent.getData();

			final String action = intent.getAction();
			final String scheme = intent.getScheme();
			if ((action == null) || action.isEmpty() || (scheme == null) || scheme.isEmpty())
				return;
			// The whole data URI is percent-decoded before the prefix checks, so the prefixes
			// below are matched against the decoded text.
			final String payload = decodeUrl(data.toString());
			/**
			 * Intent to start call
			 */
			if ((action.contentEquals("android.intent.action.CALL_PRIVILEGED") || action.contentEquals(Intent.ACTION_DIAL) || action
				.contentEquals(Intent.ACTION_VIEW)) && scheme.contentEquals("tel")) {
				if ((payload != null) && !payload.isEmpty()) {
					if (payload.startsWith("tel:")) {
						// Cuts the four characters of "tel:". For example, "tel:%2B441234" decodes
						// to "tel:+441234" and becomes "+441234".
						final String phonenumber = payload.substring(4);
						AppLogger.debug("ACTIVITY", "Start background call to "+phonenumber);

						// If not logged on, store the number until the user is logged on
						placeCallByUserState(phonenumber);
					}
				}
				/**
				 * Intent to send sms
				 */
			}
			else if (action.contentEquals(Intent.ACTION_SENDTO)) {
				// The prefix decides where the number starts: 4 characters are cut for "sms:" and
				// 6 for "smsto:". A payload that starts with "sms" but matches neither prefix
				// leaves phonenumber null.
				if ((payload != null) && payload.startsWith("sms")) {
					String phonenumber = null;
					if (payload.startsWith("sms:")) {
						phonenumber = payload.substring(4);
					}
					else if (payload.startsWith("smsto:")) {
						phonenumber = payload.substring(6);
					}
					new PostponedCalls.PostponedSms();
					final String message = intent.getStringExtra("sms_body");
				}
			}
		}
	}

	/**
	 * Dismisses the dialog only when it is showing, but always drops the reference so
	 * showPostponedCallDialog creates a new dialog next time.
	 */
	private void dismissProgressDialog() {
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			progressDialog = null;
		}
	}

	/**
	 * Order matters: the dialog closes first, then the call is dispatched with the saved number,
	 * and only then is the number cleared. Clearing it afterwards means a second state broadcast
	 * finds nothing left to dial.
	 */
	private void startPostponedCall() {
		dismissProgressDialog();
		dispatchCall(postponedNumber);
		postponedNumber = null;
	}

	/**
	 * When logging is enabled, runs logcat with an empty -P argument and blocks until that process
	 * ends. Any failure is printed and logged. completeInitialization runs in every case, after
	 * the process has finished.
	 */
	private void clearLogcatAndInit() {
		if (isLoggingEnabled()) {
			try {
				Runtime.getRuntime().exec("logcat -P \"\"").waitFor();
			} catch (Exception e) {
				e.printStackTrace();
				AppLogger.error("MOBILEAPPLICATION", "[" + getClass().getName() + "] Exception: " + e.getMessage());
			}
		}
		completeInitialization();
	}

	/**
	 * @brief  Finds a parent fragment by class
	 *
	 * @param fragment Fragment to begin the search
	 * @param clsName  Class to search
	 */
	private BaseFragment findParentFragmentOfClass(BaseFragment fragment, Class<?> clsName) {
		// Walks up from the direct parent and returns the first ancestor whose class equals
		// clsName exactly; a subclass does not match. Returns null when there is no parent or no
		// ancestor matches.
		BaseFragment result = null;
		Fragment parent = fragment.getParentFragment();
		if (parent != null) {
			for (;;) {
				if (parent.getClass() == clsName) {
					result = (BaseFragment)parent;
					break;
				}
				else {
					parent = parent.getParentFragment();
					if (parent == null) {
						break;
					}
				}
			}
		}
		return result;
	}


	/**
	 * Handle the user state
	 * @param state user state
	 */
	private void handleUserState(IUserAccount.UserState state) {
		// For LoggedOn, fills the drawer header with account data and shows logout instead of
		// login. Every other state clears the header and shows login. Exceptions are logged rather
		// than thrown, so a broadcast receiver calling this keeps running.
		ScopeLogger.begin();
		try
		{
			AppLogger.info("MAINACTIVITY", String.format(Locale.US,"[handleUserState] state (%s)", state.toString()));

			MenuItem menuLogout = navigationView.getMenu().findItem(R.id.nav_logout);
			MenuItem menuLogin = navigationView.getMenu().findItem(R.id.nav_login);
			MenuItem menuBuyCredit = navigationView.getMenu().findItem(R.id.nav_credit);
			// The field is stored before the views change, so onResume's comparison sees the new
			// state even if a later step throws and is caught below.
			userState = state;
			switch(state)
			{
				// Java matches case labels regardless of their order, so LoggedOn still reaches
				// its own case although default is listed first.
				default:
				{
					updateHeaderView(headerView, true);
					// Applies the stored badge count again, because the drawer's notifications
					// item may have been redrawn for the new state.
					updateBadgeCount(badgeCount);
					if(menuLogout != null)
					{
						menuLogout.setVisible(false);
					}
					if(menuLogin != null)
					{
						menuLogin.setVisible(true);
					}
				}
				break;
				case LoggedOn:
				{
					AppLogger.info("MAINACTIVITY", String.format(Locale.US, "[handleUserState] Setting drawer for logged on state (%s)", state.toString()));
					// Get balance
					updateHeaderView(headerView, false);
					updateBadgeCount(badgeCount);
					if(menuLogout != null)
					{
						menuLogout.setVisible(true);
					}
					if(menuLogin != null)
					{
						menuLogin.setVisible(false);
					}
				}
			}

			// The buy-credit item is hidden when the feature is off, and nothing here makes it
			// visible again.
			if(!getApp().features.isEnabled(Features.Feature.buy_credit))
			{
				menuBuyCredit.setVisible(false);
			}
			updateViews();
		}
		catch (Exception e) {
			AppLogger.error("MAINACTIVITY", "Error: "+e.getMessage());
		}
		finally {
			ScopeLogger.end();
		}
	}

	/**
	 * @brief Checks whether the main pane holds no fragment
	 */
	private boolean isMainPaneEmpty() {
		// onCreate uses this so that the launch intent is handled only while no fragment occupies
		// the main pane.
		boolean result = false;
		if (getSupportFragmentManager().findFragmentById(R.id.main_pane) == null) {
			result = true;
		}
		return result;
	}

	private boolean hasPostponedNumber() {
		return postponedNumber != null;
	}

	/**
	 * Starts the push messages task only when no call is active. Errors from the task start are
	 * logged and not passed on. The drawer's notifications item calls this just before showing the
	 * notifications fragment.
	 */
	private void openNotibox() {
		AppLogger.info("MAINACTIVITY", "[openNotiboxAction] ");
		// Activate the messages task
		try {
			// Check if existing call
			if (!BaseActivity.isCallActive()) {
				new PushMessagesTask((MobileVoipApplication)getApplication()).execute();
			} else {
				AppLogger.info("MAINACTIVITY", "[openNotiboxAction] CONNECTED: isCallActive -> YES, Skip getting pushnotifications");
			}
		}
		catch(Exception ex) {
			AppLogger.error("MAINACTIVITY", "[openNotiboxAction] PushMessages Task error: " + ex.getMessage());
		}
	}

	/**
	 * Four application names, compared ignoring case, select one policy link resource, and any
	 * other name selects the other. A null name, no activity for the intent, or
	 * ActivityNotFoundException each show the same warning dialog with a single OK button.
	 */
	private void openPrivacyPolicy(String appName) {
		if (appName != null) {
			Uri policyUri;
			// compareToIgnoreCase returns 0 only for equal text ignoring case, so a name that
			// differs only in letter case still selects the first link.
			if ((appName.compareToIgnoreCase("sipgo") == 0)
					|| (appName.compareToIgnoreCase("softdialer") == 0)
					|| (appName.compareToIgnoreCase("yourdialer") == 0)
					|| (appName.compareToIgnoreCase("mobicalls") == 0)) {
				policyUri = Uri.parse(getResources().getString(R.string.PolicyLink_Dellmont));
			}
			else
			{
				policyUri = Uri.parse(getResources().getString(R.string.PolicyLink_Solredor));
			}

			Intent policyIntent = new Intent(android.content.Intent.ACTION_VIEW, policyUri);
			// startActivity can still throw ActivityNotFoundException after this check, so both
			// paths end in the same warning dialog.
			if (BaseActivity.isIntentAvailable(this, policyIntent)) {
				try {
					startActivity(policyIntent);
				} catch (ActivityNotFoundException e) {
					getApp().userControl.showDialog(getString(R.string.Global_DialogTitleWarning),
							getString(R.string.AppUserControl_OpenWebsiteFailed),
							new UserControlTypes.Dialog.Button(getResources().getString(R.string.Global_ButtonTextOk), null),
							null);
				}
			} else {
				getApp().userControl.showDialog(getString(R.string.Global_DialogTitleWarning),
						getString(R.string.AppUserControl_OpenWebsiteFailed),
						new UserControlTypes.Dialog.Button(getResources().getString(R.string.Global_ButtonTextOk), null),
						null);
			}
		}
		else {
			getApp().userControl.showDialog(getString(R.string.Global_DialogTitleWarning),
					getString(R.string.AppUserControl_OpenWebsiteFailed),
					new UserControlTypes.Dialog.Button(getResources().getString(R.string.Global_ButtonTextOk), null),
					null);
		}
	}

	/**
	 * Show post-poned call dialog
	 * @param title
	 * @param message
	 */
	private void showPostponedCallDialog(String title, String message) {
		// The first call builds the dialog and shows it. Later calls reuse it, show it again if it
		// was hidden, and replace its message. The back key cancels it, but a touch outside does
		// not.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this, R.style.AlertDialogCustom);
			progressDialog.setTitle(title);
			progressDialog.setMessage(message);
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
			// Picks one of three toasts: for a postponed SMS and call, for an SMS alone, or
			// otherwise for a call. It then clears both postponed items and the dialog reference,
			// so a later login broadcast finds no number to dial.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					final String content;
					if ((postponedSms != null) && (postponedNumber != null)) {
						content = getResources().getString(R.string.MobileApplicationTabActivity_OnCancelMessageSMSAndCall);
						((MobileVoipApplication) getApplication()).userControl.showToast(content, Toast.LENGTH_LONG,
								Gravity.CENTER);
					} else if ((postponedSms != null) && (postponedNumber == null)) {
						content = getResources().getString(R.string.MobileApplicationTabActivity_OnCancelMessageSMS);
						((MobileVoipApplication) getApplication()).userControl.showToast(content, Toast.LENGTH_LONG,
								Gravity.CENTER);
					} else {
						content = getResources().getString(R.string.MobileApplicationTabActivity_OnCancelMessageCall);
						((MobileVoipApplication) getApplication()).userControl.showToast(content, Toast.LENGTH_LONG,
								Gravity.CENTER);
					}
					postponedSms = null;
					postponedNumber = null;
					progressDialog = null;
				}
			});

			progressDialog.show();
		}
		// Only matters when an existing dialog was reused but had been hidden; a newly built
		// dialog is already showing.
		if (!progressDialog.isShowing()) {
			progressDialog.show();
		}
		// Set again on every call, so a reused dialog shows the newest number.
		progressDialog.setMessage(message);
	}

	/**
	 * @param number
	 *            the number to dispatch.
	 */
	private void dispatchCall(String number) {
		// The call type comes from this activity's private preferences and defaults to the VoIP
		// button id. The number is saved under "nr" before dialing. Local-access calls go through
		// CallManager, callback and VoIP calls go through startCall, and any other stored value
		// starts no call.
		SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
		int iCalltype = sharedPreferences.getInt("iCalltype", R.id.fab_voip_type);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("nr", number);
		// commit writes synchronously, so the number is on disk before the call starts.
		editor.commit();
		switch (iCalltype) {
			case R.id.fab_local_access_type: {
					CallManager.getInstance().placeCall("Posponed", iCalltype, number,
							"", this);
					break;
			}
			case R.id.fab_call_back_type:
			case R.id.fab_voip_type: {
				startCall(iCalltype, number, null);
				break;
			}
		}
	}

	/**
	 * LoggedOn asks for confirmation before dialing. LoggedOff and LoggedOnFailed postpone the
	 * call only when the CallVoip feature is enabled, and otherwise show a short toast. NoInternet
	 * and every other state postpone the call. A missing application or user controller is logged,
	 * and the call is postponed as well.
	 */
	private void placeCallByUserState(String phoneNumber)
	{
		if((getApplication() != null) && (((MobileVoipApplication)getApplication()).userControl != null))
		{
			switch (((MobileVoipApplication)getApplication()).userControl.getUserState()) {
				case LoggedOn: {
					// The OK button's listener captures this copy and dials it. The cancel button
					// has no listener, so it only closes the dialog.
					final String number = phoneNumber;
					((MobileVoipApplication)getApplication()).userControl.showDialog(getString(R.string.app_name),
							String.format(Locale.US, "Call %s?", number),
							new UserControlTypes.Dialog.Button(getResources().getString(R.string.Global_ButtonTextOk),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dispatchCall(number);
										}
									}),
							new UserControlTypes.Dialog.Button(getString(android.R.string.cancel), null));
					break;
				}
				case LoggedOff:
				case LoggedOnFailed: {
					if (((MobileVoipApplication)getApplication()).userControl.isFeatureEnabled(UserControlTypes.Feature.CallVoip)) {
						showPostponedCall(phoneNumber);
					} else {
						final String text = getResources().getString(
								R.string.MobileApplicationTabActivity_OnCancelMessageCall);
						((MobileVoipApplication)getApplication()).userControl.showToast(text, Toast.LENGTH_SHORT, Gravity.CENTER);
					}
					break;
				}
				case NoInternet:
				{
					((MobileVoipApplication)getApplication()).userControl.isFeatureEnabled(UserControlTypes.Feature.CallVoip);
					showPostponedCall(phoneNumber);
					break;
				}
				default:
				{
					showPostponedCall(phoneNumber);
					break;
				}
			}
		}
		else
		{
			AppLogger.error("ACTIVITY", "[" + getClass().getName() + "] >>>>>>>>  Could not retreive user status <<<<<<<<<<");
			showPostponedCall(phoneNumber);
		}
	}

	/**
	 * @param phoneNumber
	 */
	private void showPostponedCall(String phoneNumber) {
		// The dialog is shown or updated first, and postponedNumber is set afterwards under the
		// shared lock. A second postponement replaces the first number and the dialog message.
		CLock.getInstance().myLock();
		try {
			ScopeLogger.logFormat(this, "startPostponedAnyTypeCall - phoneNumber='%s'",
					phoneNumber);
			// The message resource is formatted with two arguments in this order: brand name, then
			// phone number.
			showPostponedCallDialog(getResources().getString(R.string.MobileApplicationTabActivity_PostPoneCallTitle),
					String.format(Locale.US,
							getResources().getString(R.string.MobileApplicationTabActivity_PostPoneCallMessage),
							brandName, phoneNumber));
			postponedNumber = phoneNumber;
		}
		finally {
			CLock.getInstance().myUnlock();
		}
	}

	/**
	 * The count is turned into text and the item is visible unless that text is "0". For example,
	 * 2 active calls show "2" with the click handler attached, while 0 hides the layout, icon and
	 * text and disables the item. Nothing changes when the menu item has no action view.
	 */
	private void updateActiveCallsMenu(Menu menu)
	{
		AppLogger.info("ACTIVITY", "Setting menu active calls");
		String value = Integer.toString(CallManager.getInstance().getActiveCallCount());
		AppLogger.info("ACTIVITY", " - Value: "+value);

		// Integer.toString never returns null or an empty string, so in practice visibility
		// depends only on whether the count is zero.
		boolean bMenuVisible = (value != null) && !value.isEmpty() && !value.equalsIgnoreCase("0");
		if(menu != null) {
			final MenuItem menuItem = menu.findItem(R.id.item_active_call);

			final RelativeLayout layout = (RelativeLayout) menuItem.getActionView();

			if(layout!=null) {
				ImageView icon = layout.findViewById(R.id.actionbar_notifcation_imageview);
				TextView text = layout.findViewById(R.id.actionbar_notifcation_textview);
				text.setText(value);

				if (bMenuVisible) {
					layout.setVisibility(View.VISIBLE);
					// The click handler is attached only in the visible branch; a layout marked
					// GONE cannot receive clicks.
					layout.setOnClickListener(activeCallsClickListener);
					text.setVisibility(View.VISIBLE);
					icon.setVisibility(View.VISIBLE);
				} else {
					layout.setVisibility(View.GONE);
					text.setVisibility(View.GONE);
					icon.setVisibility(View.GONE);
				}
				menuItem.setVisible(bMenuVisible);
				menuItem.setEnabled(bMenuVisible);
			}
		}
		else {
			ScopeLogger.logMessage("updateActiveCalls skipped, MENU is not yet created?");
		}
	}

	/**
	 * The item starts out visible and enabled. When logged on, the balance text is shown (empty if
	 * there is none) in the low or normal color, the login icon is hidden, and the text is visible
	 * only with show_balance. When not logged on, the text is cleared, and the login icon is shown
	 * unless the login fragment is already present, in which case the whole item is hidden.
	 */
	private void updateBalanceMenu(Menu menu)
	{
		AppLogger.info("ACTIVITY", "Setting menu balance");
		if(menu != null) {
			final MenuItem menuItem = menu.findItem(R.id.item_action_balance);
			// Be aware balance information is coded here
			menuItem.setVisible(true);
			menuItem.setEnabled(true);
			final RelativeLayout layout = (RelativeLayout) menuItem.getActionView();

			if(layout!=null) {
				final TextView tvBalance = layout.findViewById(R.id.actionbar_balance);
				final ImageView imageViewLogin = layout.findViewById(R.id.actionbar_login);
				layout.setOnClickListener(balanceClickListener);
				// Get balance from user

				if (((MobileVoipApplication) getApplication()).userControl.getUserState() == IUserAccount.UserState.LoggedOn) {
					UserController userController = ((MobileVoipApplication) getApplication()).userControl;
					// Handle Balance
					if (userController.getBalance().text != null) {
						tvBalance.setText(userController.getBalance().text);
					} else {
						tvBalance.setText("");
					}
					if (userController.getBalance().isLow) {
						tvBalance.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.BalanceLow));
					} else {
						tvBalance.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.Balance));
					}
					imageViewLogin.setVisibility(View.GONE);
					if (getApp().features.isEnabled(Features.Feature.show_balance)) {
						tvBalance.setVisibility(View.VISIBLE);
					} else {
						tvBalance.setVisibility(View.GONE);
					}
				} else {
					// The tag lookup works because displaySlideView and the drawer's login entry
					// both add the login fragment tagged with its class name.
					Fragment fragment = getSupportFragmentManager().findFragmentByTag(LoginFragment.class.getName());

					tvBalance.setText("");
					tvBalance.setVisibility(View.GONE);
					if (fragment != null) {
						imageViewLogin.setVisibility(View.GONE);
						menuItem.setVisible(false);
					} else {
						imageViewLogin.setVisibility(View.VISIBLE);
					}
				}
			}
		}
		else {
			ScopeLogger.logMessage("updateBalanceInfo skipped, MENU is not yet created?");

		}
	}

	/**
	 * Runs under the shared lock. It sets the version label, hides the account label for two
	 * application types, and then either writes the not-logged-on defaults or the user's name,
	 * label and balance.
	 */
	private void updateHeaderView(View view, boolean bClearData)
	{
		AppLogger.info("MAINACTIVITY", "[updateHeaderView] clear: "+bClearData);
		CLock.getInstance().myLock();
		try
		{
			if (view != null)
			{
				TextView tvName = headerView.findViewById(R.id.name);
				TextView tvEmail = headerView.findViewById(R.id.label);
				TextView tvBalance = headerView.findViewById(R.id.balance);
				TextView tvVersion = headerView.findViewById(R.id.version);
				UserController userController = ((MobileVoipApplication) getApplication()).userControl;

				try {
					PackageManager manager = getPackageManager();
					PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
					String version = info.versionName;
					if (!version.isEmpty()) {
						// For example, a versionName of "3.1" shows "v3.1"; an empty name leaves
						// the label unchanged.
						tvVersion.setText("v" + version);
					}
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				// Hide label
				if ((getApp().userControl.getApplicationType() == IConfigurationStorage.ApplicationType.YourDialer) || (getApp().userControl.getApplicationType() == IConfigurationStorage.ApplicationType.Callmi))
				{
					// INVISIBLE keeps the label's space in the header layout, unlike GONE.
					tvEmail.setVisibility(View.INVISIBLE);
				}

				if (bClearData)
				{
					// Default data for state not logged on
					tvName.setText(getResources().getString(R.string.AppUserControl_Credit_NotLoggedOn));
					tvEmail.setText("");
					tvBalance.setText("");
				}
				else
				{
					// A null name or label leaves whatever the view showed before.
					String value = userController.getDisplayName();
					if (value != null)
					{
						tvName.setText(value);
					}

					value = userController.getAccountLabel();
					if (value != null)
					{
						tvEmail.setText(value);
					}

					// Handle Balance
					if (userController.getBalance().text != null) {
						tvBalance.setText(userController.getBalance().text);
					} else {
						tvBalance.setText("");
					}
					if (userController.getBalance().isLow) {
						tvBalance.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.BalanceLow));
					} else {
						tvBalance.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.Balance));
					}
				}
			}
		}
		finally {
			CLock.getInstance().myUnlock();
		}
	}

	/**
	 * Shows the push notification carried by the current intent once, then sets the extra to false
	 * so later resumes do not show it again. onResume calls this after a one-second delay.
	 */
	@Override
	public void checkForDelayedNotifications() {
		/**
		 * Delegated action from another activity.
		 */
		if (getIntent().getBooleanExtra("PushNotification", false)) {
			AppLogger.info("PUSH",
					"[" + getClass().getName() + "] > checkForDelayedNotifications: Show Push Notification Dialog");
			getApp().pushNotifications.showPushNotification(getIntent());
			getIntent().putExtra("PushNotification", false);
		} else {
			AppLogger.info("PUSH",
					"[" + getClass().getName() + "] > checkForDelayedNotifications: No postponed Notifications found");
		}
	}

	//
	// Must be executed in GUI thread, alert dialog
	//

	public void buyCreditRequest() {
		// Nothing happens for a null state or one that is handled, pending or cancelled. A web
		// purchase opens the website with the account label when one exists, and otherwise
		// requests credit. Error and PurchaseFailed show a dialog whose OK button requests credit
		// again. PurchaseOk shows a plain notification dialog. The BUY_CREDIT_UPDATE broadcast
		// calls this.
		CLock.getInstance().myLock();
		try {
			String strTitle = null;
			String strMsg = null;
			final String positiveButtonText = getResources()
					.getString(R.string.SettingsActivity_BuyCreditRequest_Alert_Ok);
			final String negativeButtonText = getResources().getString(R.string.SettingsActivity_BuyCreditRequest_Alert_Cancel);
			MobileApplication app = (MobileVoipApplication)getApplication();
			final UserControlTypes.BuyCreditState state = app.userControl.getBuyCreditState();
			if (state != null) {
				ScopeLogger.logFormat(this, "[MainActivity] buyCreditRequest state = %s", state.getStatus().name());
				if (!state.isHandled() && !state.isPending() && !state.isCancelled()) {
					if (state.isWebPurchase()) {
						final UserController user = ((MobileVoipApplication)getApplication()).userControl;
						if (user.getAccountLabel() != null && !user.getAccountLabel().isEmpty()) {
							app.userControl.openBuyCreditWebsite(String.format(Locale.US,
									getBaseContext().getResources().getString(R.string.AppUserControl_OpenWebsiteMessage_buycredit), user.getAccountLabel()));
						} else {
							app.userControl.requestBuyCredit();
						}
					} else {
					/*
					 *  Presenting a versatile dialog.
					 */
						switch(state.getStatus()) {
						// Error and PurchaseFailed share the rest of the path and differ only in
						// the title resource.
						case Error: {
							strTitle = getResources().getString(R.string.SettingsActivity_BuyCreditRequest_Alert_Title_Error);
							strMsg = state.getMessage();
							break;
						}
						case PurchaseFailed: {
							strTitle = getResources().getString(R.string.SettingsActivity_BuyCreditRequest_Alert_Title_Failure);
							strMsg = state.getMessage();
							break;
						}
						case PurchaseOk:
						{
							// PurchaseOk shows its own dialog and leaves strTitle null, so the
							// dialog below is skipped. Without a break it continues into default,
							// which only breaks.
							app.userControl.showDialog(getResources().getString(R.string.SettingsActivity_BuyCreditRequest_Alert_Title_Notification),
									getResources().getString(R.string.SettingsActivity_BuyCreditRequest_Alert_Message_Notification),
									new UserControlTypes.Dialog.Button(positiveButtonText, null), null);
						}
						default:
							break;
						}
						if (strTitle!=null) {
							// The buy-credit hint is added after the state message with a space.
							// For example, a message "Payment refused" becomes "Payment refused "
							// followed by that text.
							strMsg = strMsg + " " + getResources()
									.getString(R.string.SettingsActivity_BuyCreditRequest_Buy_Credit);
							app.userControl.showDialog(strTitle, strMsg,
									new UserControlTypes.Dialog.Button(positiveButtonText,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													((MobileVoipApplication) getApplication()).userControl.requestBuyCredit();
												}
											}),
									new UserControlTypes.Dialog.Button(negativeButtonText, null));
						}
					}
					// Runs after both the web path and the dialog path, so the same state is not
					// processed again by the next broadcast.
					state.clear();
				}
			}

			}
			finally {
				CLock.getInstance().myUnlock();
			}
	}



	/**
	 * URLDecoder turns "%2B" into "+" but a raw "+" into a space. Returns null when the UTF-8
	 * charset is reported as unsupported, and handleIncomingIntent then treats the payload as
	 * absent.
	 */
	protected String decodeUrl(String data) {
		String uri = null;
		try {
			uri = URLDecoder.decode(data, "UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			AppLogger.warn("ACTIVITY","checkStartCallIntent - Caught: %s", e);
			uri = null;
		}
		return uri;
	}

	public void displaySlideView(Class<?> clsName)
	{
		// The fragment is tagged with its class name, which is the tag later looked up in
		// updateBalanceMenu.
		AppLogger.info("MAINACTIVITY", "[displaySlideView] item: "+clsName.getName());
		if(displayFragment(clsName, drawerLayout, null, clsName.getName(), null) == false)
		{
			AppLogger.info("MAINACTIVITY", "[displaySlideView] item: "+clsName.getName()+" not found!");
		}
	}

	@Override
	public void hideLastAlertDialog() {
		// The ViewType extra is an integer in string form. A missing extra leaves the type
		// Unknown, so no dialog is hidden; only Login and Register make the base class hide the
		// last alert dialog.
		String viewType = getIntent().getStringExtra("ViewType");
		PushNotificationViewType type = PushNotificationViewType.Unknown;

		AppLogger.info("PUSH", "[" + getClass().getName() + "] > hideLastAlertDialog: Hide Push Notification Dialog -> viewType: " + viewType);

		if (viewType != null)
		{
			type = PushNotificationViewType.fromInt(Integer.parseInt(viewType));
		}

		switch (type)
		{
			default:
			break;

			case Login:
			case Register:
			{
			/* Remove dialog */
				super.hideLastAlertDialog();
			}
			break;
		}
	}

	protected void initSlideMenu()
	{
		// The navigation listener is always set. Everything else runs only when both an action bar
		// and the drawer layout exist: the header is stored and filled with logged-on data, and
		// the toggle is created with its badge off, registered and synced.
		AppLogger.info("MAINACTIVITY", "[initSlideMenu2]");
		/** drawer layout instance to toggle the menu icon to open drawer and back button to close drawer */
		drawerLayout = findViewById(R.id.drawer_layout);
		navigationView  = findViewById(R.id.nav_view);
		navigationView.setNavigationItemSelectedListener(this);

		final ActionBar ab = getSupportActionBar();

		if (ab != null)
		{
			if (drawerLayout != null) {
				drawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
						GravityCompat.START);
				ab.setDisplayHomeAsUpEnabled(true);
				ab.setHomeButtonEnabled(true);

				View view = navigationView.getHeaderView(0);
				headerView = view;
				updateHeaderView(view, false);

				AppLogger.info("MAINACTIVITY", "Setting initial drawer");
				// Build drawer toggle
				drawerToggle = new DrawerToggle(this, drawerLayout, R.string.hello, R.string.app_name);
				AppLogger.info("MAINACTIVITY","mDrawerToggle created, setup badge");
				drawerToggle.setBadgeColor(ContextCompat.getColor(getBaseContext(), R.color.PushInboxBadgeColor));
				drawerToggle.setBadgeEnabled(false);
				drawerLayout.addDrawerListener(drawerToggle);
				// Makes the toolbar icon match whether the drawer is open; onPostCreate syncs it
				// again after state restore.
				drawerToggle.syncState();
				drawerLayout.requestLayout();
			}
		}
	}


	@Override
	public boolean onNavigationItemSelected(MenuItem menuItem) {
		// Every item closes the drawer after its action, and the method always returns true so the
		// item is treated as handled.
		AppLogger.info("MAINACTIVITY", "[onNavigationItemSelected]");
		switch (menuItem.getItemId()) {
			case R.id.nav_home:
				// Remove all the views
				FragmentManager fm = getSupportFragmentManager();
				if(fm.getBackStackEntryCount()>0)
				{
					// Popping with a null name and POP_BACK_STACK_INCLUSIVE removes every entry of
					// this manager's back stack.
					fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				}

				// Each top-level fragment's child back stack is emptied too, so Home also clears
				// nested detail panes.
				for (Fragment frag : fm.getFragments())
				{
					FragmentManager cm = frag.getChildFragmentManager();
					if(cm.getBackStackEntryCount()>0)
					{
						cm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
					}
				}
				break;
			case R.id.nav_login:
				displayFragment(LoginFragment.class,drawerLayout, null, LoginFragment.class.getName(), null);
				break;
			case R.id.nav_credit:
				getApp().userControl.buyCredit();
				break;
			case R.id.nav_logout:
				// The logout request is sent first, then the inherited onUserLoggedOut updates
				// this screen.
				getApp().userControl.logout();
				onUserLoggedOut();
				break;
			case R.id.nav_notifications:
				// The push message fetch starts before the notifications fragment is shown.
				openNotibox();
				displayFragment(NotificationsFragment.class, drawerLayout, null, NotificationsFragment.class.getName(),null);
				break;
			case R.id.nav_privacy_policy:
				openPrivacyPolicy(getString(R.string.app_name));
				break;
			default:
				break;
		}

		drawerLayout.closeDrawer(GravityCompat.START);
		return true;
	}

	public void openForgotPasswordPage() {
		// Does nothing unless the ForgotPassword feature is enabled. The brand name picks one of
		// two web pages. No activity for the intent, or ActivityNotFoundException, shows a long
		// toast.
		if (getApp().userControl.isFeatureEnabled(UserControlTypes.Feature.ForgotPassword))
		{
			if ((brandName != null) && (brandName.equalsIgnoreCase("mobicalls"))) {
				Intent loginIntent = new Intent(android.content.Intent.ACTION_VIEW,
						Uri.parse("https://www.brand-a.example/mobile/retrieve_password"));
				if (BaseActivity.isIntentAvailable(this, loginIntent)) {
					try {
						startActivity(loginIntent);
					} catch (ActivityNotFoundException e) {
						getApp().userControl.showToast(getResources().getString(R.string.AppUserControl_OpenWebsiteFailed),
								Toast.LENGTH_LONG, Gravity.NO_GRAVITY);
					}
				} else {
					getApp().userControl.showToast(getResources().getString(R.string.AppUserControl_OpenWebsiteFailed),
							Toast.LENGTH_LONG, Gravity.NO_GRAVITY);
				}
			}
			else {
				Intent loginIntent = new Intent(android.content.Intent.ACTION_VIEW,
						Uri.parse("https://www.brand-b.example/mobile/forgotpassword/index.php"));
				if (BaseActivity.isIntentAvailable(this, loginIntent)) {
					try {
						startActivity(loginIntent);
					} catch (ActivityNotFoundException e) {
						getApp().userControl.showToast(getResources().getString(R.string.AppUserControl_OpenWebsiteFailed),
								Toast.LENGTH_LONG, Gravity.NO_GRAVITY);
					}
				} else {
					getApp().userControl.showToast(getResources().getString(R.string.AppUserControl_OpenWebsiteFailed),
							Toast.LENGTH_LONG, Gravity.NO_GRAVITY);
				}
			}
		}
	}

	public void openForgotUsernamePage() {
		// Does nothing unless ForgotUsername is enabled. The brand name picks a username page for
		// one brand, and every other brand gets the same page as the forgot-password flow.
		// Failures show the same toast.
		if (getApp().userControl.isFeatureEnabled(UserControlTypes.Feature.ForgotUsername))
		{
			if ((brandName != null) && (brandName.equalsIgnoreCase("mobicalls"))) {
				Intent loginIntent = new Intent(android.content.Intent.ACTION_VIEW,
						Uri.parse("https://www.brand-a.example/mobile/retrieve_username"));
				if (BaseActivity.isIntentAvailable(this, loginIntent)) {
					try {
						startActivity(loginIntent);
					} catch (ActivityNotFoundException e) {
						getApp().userControl.showToast(getResources().getString(R.string.AppUserControl_OpenWebsiteFailed),
								Toast.LENGTH_LONG, Gravity.NO_GRAVITY);
					}
				} else {
					getApp().userControl.showToast(getResources().getString(R.string.AppUserControl_OpenWebsiteFailed),
							Toast.LENGTH_LONG, Gravity.NO_GRAVITY);
				}
			}
			else {
				Intent loginIntent = new Intent(android.content.Intent.ACTION_VIEW,
						Uri.parse("https://www.brand-b.example/mobile/forgotpassword/index.php"));
				if (BaseActivity.isIntentAvailable(this, loginIntent)) {
					try {
						startActivity(loginIntent);
					} catch (ActivityNotFoundException e) {
						getApp().userControl.showToast(getResources().getString(R.string.AppUserControl_OpenWebsiteFailed),
								Toast.LENGTH_LONG, Gravity.NO_GRAVITY);
					}
				} else {
					getApp().userControl.showToast(getResources().getString(R.string.AppUserControl_OpenWebsiteFailed),
							Toast.LENGTH_LONG, Gravity.NO_GRAVITY);
				}
			}
		}
	}


	@Override
	protected void registerSubscriptions(BroadcastSubscription bcs) {
		// The base class subscribes its own listeners first; each listener below is bound to a
		// broadcast id string.
		super.registerSubscriptions(bcs);

		// Captured once so the details-view listener can pass this activity to switchDetailsView.
		final MainActivity activity = MainActivity.this;
		bcs.subscribe("solredor.MobileVoip.BroadCastId.SWITCH_DETAILS_VIEW", new BroadcastHub.BroadcastListener() {
			@Override
			public void receive(Intent intent) {
				switchDetailsView(activity, intent);
			}
		});
		// Update balance
		bcs.subscribe("solredor.Scydo.BroadCastId.USERBALANCE_INFORMATION_MAIN", new BroadcastHub.BroadcastListener() {
			@Override
			public void receive(Intent intent) {
				// The menu is rebuilt only when the boolean extra is true. invalidateOptionsMenu
				// causes onCreateOptionsMenu to run again, which refreshes the balance item.
				if (intent.getBooleanExtra("solredor.MobileVoip.Value.CURRENT_USER_BALANCE", false))
				{
					CLock.getInstance().myLock();
					try {
						invalidateOptionsMenu();
					} finally {
						CLock.getInstance().myUnlock();
					}
				}
			}
		});
		bcs.subscribe("finerae.MobileVoip.BroadcastId.ACTIVE_CALL_COUNT", new BroadcastHub.BroadcastListener() {
			@Override
			public void receive(Intent intent) {
				// Update Menu
				CLock.getInstance().myLock();
				try {
					// Rebuilding the menu updates the active-calls item with the current count
					// from CallManager.
					invalidateOptionsMenu();
				}
				finally {
					CLock.getInstance().myUnlock();
				}
			}
		});
		bcs.subscribe("solredor.MobileVoip.BroadCastId.BUY_CREDIT_UPDATE", new BroadcastHub.BroadcastListener() {
			@Override
			public void receive(Intent intent) {
				buyCreditRequest();
			}
		});

		bcs.subscribe("solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE_CHANGED", new BroadcastHub.BroadcastListener() {
			@Override
			public void receive(Intent intent) {
				// Update Menu
				CLock.getInstance().myLock();
				try {
					// The menu is rebuilt first. After that, if the controller now reports
					// LoggedOn and a number is waiting, the postponed call starts.
					invalidateOptionsMenu();
				}
				finally {
					CLock.getInstance().myUnlock();
				}
				if(((MobileVoipApplication) getApplication()).userControl.getUserState()==IUserAccount.UserState.LoggedOn)
				{
					if (hasPostponedNumber())
					{
						AppLogger.debug("ACTIVITY", "[" + getClass().getName() + "] receive - Starting postponed call after user logged on");
						startPostponedCall();
					}
				}
			}
		});

		// Received user state
		bcs.subscribe("solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE", new BroadcastHub.BroadcastListener() {
			@Override
			public void receive(Intent intent) {
				CLock.getInstance().myLock();
				ScopeLogger.begin();
				try {
					// A missing extra is parsed from the default -1 before the drawer is updated.
					IUserAccount.UserState state = IUserAccount.UserState.parse(intent.getIntExtra("solredor.MobileVoip.Value.CURRENT_USER_STATE", -1));
					handleUserState(state);
				}
				finally {
					ScopeLogger.end();
					CLock.getInstance().myUnlock();
				}
			}
		});

		// Received balance for the drawer header
		bcs.subscribe("solredor.Scydo.BroadCastId.BROADCASTID_USERBALANCE_INFORMATION_DRAWER", new BroadcastHub.BroadcastListener() {
			@Override
			public void receive(Intent intent) {
				// Updates only the drawer header's balance. The text comes from the intent, but
				// the low-balance color comes from the user controller.
				if (intent.getBooleanExtra("solredor.MobileVoip.Value.CURRENT_USER_BALANCE", false))
				{
					CLock.getInstance().myLock();
					try {
						if (headerView != null) {
							TextView tvBalance = headerView.findViewById(R.id.balance);
							String balance = intent.getStringExtra("solredor.Scydo.Value.USERBALANCE_INFORMATION");
							if (tvBalance != null) {
								// Text of one character or less clears the label. For example, "5"
								// is cleared while "$5" is shown.
								if (balance.length() > 1) {
									tvBalance.setText(balance);
									if ((getApp().userControl.getBalance()).isLow) {
										tvBalance.setTextColor(
												ContextCompat.getColor(getBaseContext(), R.color.BalanceLow));
									} else {
										tvBalance.setTextColor(
												ContextCompat.getColor(getBaseContext(), R.color.Balance));
									}
								} else {
									tvBalance.setText("");
								}

								if (getApp().features.isEnabled(Features.Feature.show_balance)) {
									tvBalance.setVisibility(View.VISIBLE);
								} else {
									tvBalance.setVisibility(View.GONE);
								}
							}
						}
					} finally {
						CLock.getInstance().myUnlock();
					}
				}
			}
		});

		// Received caller ID requested
		bcs.subscribe("solredor.MobileVoip.BroadcastId.CALLERID_REQUESTED", new BroadcastHub.BroadcastListener() {
			@Override
			public void receive(Intent intent) {
				// Replaces the main pane with the fragment that BaseFragment.getFragmentById
				// returns for FragmentIds.getLayoutIds(). Its class name is used both as the tag
				// and as the back stack entry name, so Back returns to the previous pane.
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				BaseFragment frag = BaseFragment.getFragmentById(FragmentIds.getLayoutIds());
				transaction.replace(R.id.main_pane, frag, frag.getClass().getName());
				transaction.addToBackStack(frag.getClass().getName());
				transaction.commit();
			}
		});

	}

	public void updateBadgeCount(int count)
	{
		// The count is stored before the feature check, so handleUserState can apply it again
		// later even while notifications are off.
		badgeCount = count;
		AppLogger.info("MAINACTIVITY", "[updateBadgeCount] counter: "+count);

		if (!getApp().features.isEnabled(Features.Feature.notifications)) return;

		// Animate badge count
		if(drawerToggle!=null)
		{
			// A positive count enables the toggle badge with the number as text; zero or a
			// negative count disables it.
			if (count > 0) {
				drawerToggle.setBadgeEnabled(true);
				drawerToggle.setBadgeText(Integer.toString(count));
			} else {
				drawerToggle.setBadgeEnabled(false);
			}
		}
		else
		{
			AppLogger.info("MAINACTIVITY", "mDrawerToggle not created yet -> Skip update, count: "+count);
		}

		// second: Update drawer icon
		MenuItem menuItem = navigationView.getMenu().findItem(R.id.nav_notifications);
		TextView inbox = (TextView) menuItem.getActionView();
		// Same rule for the drawer's notifications item: for example, 3 shows a bold "3" in the
		// badge color, and 0 makes the label INVISIBLE.
		if(count > 0)
		{
			inbox.setGravity(Gravity.CENTER_VERTICAL);
			inbox.setTypeface(null, Typeface.BOLD);
			inbox.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.PushInboxBadgeColor));
			inbox.setText(Integer.toString(count));
			inbox.setVisibility(View.VISIBLE);
		}
		else
		{
			inbox.setVisibility(View.INVISIBLE);
		}

	}

	@Override
	public void onBackPressed()
	{
		AppLogger.info("MAINACTIVITY", "[onBackPressed]");
		// Handle drawer first
		if(drawerLayout!=null  && (drawerLayout.isDrawerOpen(GravityCompat.START)))
		{
			drawerLayout.closeDrawer(GravityCompat.START);
			return;
		}

		// The size is checked after the base class has handled the back press. When exactly one
		// fragment remains, it is cast to BaseFragment, and its title and page are restored.
		super.onBackPressed();

		if (getSupportFragmentManager().getFragments().size() == 1) {
			BaseFragment fragment = (BaseFragment)getSupportFragmentManager().getFragments().get(0);

			// Update the title and actionbar
			ActionBar ab = getSupportActionBar();
			ab.setTitle(fragment.mTitle);
			fragment.refreshPage(true);
			AppLogger.info("MAINACTIVITY", "[onBackPressed] updateActionBarTitle : " + fragment.mTitle);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Singleton
		mainInstance = this;
		badgeCount = 0;
		brandName = getResources().getString(R.string.hello);

		AppLogger.info("MAINACTIVITY", "[" + getClass().getName() + "] >>>>>>>>  onCreate()  <<<<<<<<<<");

		super.onCreate(savedInstanceState);
		((MobileApplication) getApplication()).initialize();
		// The content view must be set before isMainPaneEmpty and initSlideMenu, because both look
		// up views by id.
		setContentView(R.layout.activity_main);

		if (isMainPaneEmpty()) {
			handleIncomingIntent(getIntent());
		}

		initSlideMenu();
		// Runs after initSlideMenu, so the drawer exists before completeInitialization is called.
		clearLogcatAndInit();

		// Check if we have been interrupted by an ongoing call.
		if (getIntent().getBooleanExtra("activecall", false)) {
			AppLogger.info("CALL", "Restoring active call");
			displayDetailView(ActiveCallFragment.class, null, null, true);
		}
		AppLogger.info("ACTIVITY", "[" + getClass().getName() + "] > onCreate: used heap memory: " + getUsedHeapMemory());
	}



	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		AppLogger.info("ACTIVITY", "Setting menu");
		// Both menus are inflated on every rebuild. The lock then covers filling in the
		// active-calls and balance items, and returning true shows the menu.
		MenuInflater menuInflater = getMenuInflater();

		menuInflater.inflate(R.menu.active_calls, menu);
		menuInflater.inflate(R.menu.balance, menu);

		CLock.getInstance().myLock();
		try {
			updateActiveCallsMenu(menu);
			updateBalanceMenu(menu);
		}
		finally {
			CLock.getInstance().myUnlock();
		}

		return true;
	}

	@Override
	protected void onDestroy() {
		AppLogger.info("ACTIVITY", "[" + getClass().getName() + "] >>>>>>>>  onDestroy() <<<<<<<<<<");
		super.onDestroy();
	}

	@Override
	public void onDetailChanged(Boolean left, BaseFragment fragment) {
		if (fragment != null) {
			// The parent normally comes from the fragment tree. If there is none and the back
			// stack is not empty, the second-to-last top-level fragment is used; for example, with
			// fragments [A, B], A becomes the parent.
			BaseFragment parent = (BaseFragment)fragment.getParentFragment();
			if (parent == null) {
				// paranoia
				FragmentManager fm = getSupportFragmentManager();
				if (fm.getBackStackEntryCount() > 0) {
					if (fm.getFragments().size() > 1) {
						List<Fragment> fragments = fm.getFragments();
						parent = (BaseFragment)fragments.get(fragments.size() - 2);
					}
				}
			}
			if (parent != null) {
				// True hides the parent's main pane and false shows it; nothing happens without a
				// parent or fragment.
				if (left) {
					parent.hideMainPane();
				}
				else {
					parent.showMainPane();
				}
			}
		}
	}

	/**
	 * Callback to handle incoming wide layout fragments.
	 */
	@Override
	public void onDisplayDetailFragment(Bundle args, BaseFragment caller, BaseFragment externalFragment, Class<?> tabClass, Boolean clearBackStack) {
		// Skipped while finishing. With no tabClass, the caller's child manager holds the detail
		// fragment. Otherwise the nearest ancestor of exactly tabClass provides the manager, and
		// nothing is shown when there is no such ancestor.
		if (!isFinishing()) {
			FragmentManager fragmentManager = null;
			if (tabClass == null) {
				fragmentManager = caller.getChildFragmentManager();
			}
			else {
				Fragment parent = findParentFragmentOfClass(caller, tabClass);
				if (parent != null) {
					fragmentManager = parent.getChildFragmentManager();
				}
			}
			if (fragmentManager != null) {
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

				if (args!=null) {
					externalFragment.setArguments(args);
				}

				// When clearBackStack is set and a fragment with this class-name tag already
				// exists, one entry is popped at once, before the new replace is queued.
				if (clearBackStack && fragmentManager.findFragmentByTag(externalFragment.getClass().getName()) != null) {
					try {
						fragmentManager.popBackStackImmediate();
					}
					catch(Exception ex) {
						AppLogger.error("MAIN", "Error: "+ex.getMessage());
					}
				}
				try {
					// The detail pane is replaced and the change is added to the back stack, so
					// Back restores the previous detail. Failures are logged and not passed on.
					fragmentTransaction.replace(R.id.detail_pane, externalFragment,
							externalFragment.getClass().getName());

					fragmentTransaction.addToBackStack(externalFragment.getTag());
					fragmentTransaction.commit();
				}
				catch (Exception ex) {
					AppLogger.error("MAIN", "Error: " + ex.getMessage());
				}
			}
		}
	}

	@Override
	protected void onNewIntent(Intent i) {
		// This is called, if we got interrupted from running in background.
		AppLogger.debug("ACTIVITY", "[" + getClass().getName() + "] >>>>>>>>  onNewIntent() - Returning from background <<<<<<<<<<");
		super.onNewIntent(i);
		// setIntent makes later getIntent calls (delayed notifications, dialog hiding, onStart
		// logging) see the new intent. Unlike onCreate, the intent here is handled whatever the
		// main pane holds.
		setIntent(i);
		handleIncomingIntent(i);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		AppLogger.info("MAINACTIVITY", "[onOptionsItemSelected]");
		// The toggle consumes clicks on the home button to open or close the drawer; other items
		// go to the base class.
		if ((drawerToggle != null) && (drawerToggle.onOptionsItemSelected(item))) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {

		AppLogger.info("ACTIVITY","[" +getClass().getName()+"] >>>>>>>>  onPause() <<<<<<<<<<");
		// The foreground reference is cleared and this activity is recorded as the last paused one
		// before the base class pauses.
		BaseActivity.foregroundActivity = null;

		// Remember this as the last paused activity.
		BaseActivity.pausedActivity = this;

		super.onPause();

	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		AppLogger.info("DRAWERACTIVITY", "[onPostCreate]");
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		if (drawerToggle != null) {
			drawerToggle.syncState();
		}
	}

	/**
	 * Called after onStop() when the activity is being re-displayed
	 * to the user (the user has navigated back to it).  It will
	 * be followed by onStart() and then onResume().
	 */
	@Override
	protected void onRestart() {
		AppLogger.info("ACTIVITY", "[" + getClass().getName() + "] >>>>>>>>  onRestart() <<<<<<<<<<");
		super.onRestart();
	}

	/**
	 * This method is called after {@link #onStart} when the activity is
	 * being re-initialized from a previously saved state, given here in
	 * <var>savedInstanceState</var>.  Most implementations will simply use {@link #onCreate}
	 * to restore their state, but it is sometimes convenient to do it here
	 * after all the initialization has been done or to allow subclasses to decide
	 * where in the sequence to do their own state restore.  This method is called
	 * between {@link #onStart} and {@link #onPostCreate}.
	 * <p>
	 * This method is called only when recreating an activity; the method will not be called
	 * if the activity is restarted when onDestory was called before.
	 * </p>
	 *
	 * @param savedInstanceState
	 *            The data most recently supplied in {@link #onSaveInstanceState}.
	 * @see #onCreate
	 * @see #onPostCreate
	 * @see #onResume
	 * @see #onSaveInstanceState
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		CrashLogger.log("[" + getClass().getName() + "::onRestoreInstanceState()]");

		if (savedInstanceState != null) {
			// The keys match those written in onSaveInstanceState, and a null bundle resets both
			// fields. This runs before onResume, so if the restored state equals the current one,
			// onResume skips the drawer refresh.
			permissionsChecked = savedInstanceState.getBoolean("PermissionsChecked", false);
			userState = IUserAccount.UserState.parse(savedInstanceState.getInt("CurrentUserState", -1));
		} else {
			permissionsChecked = false;
			userState = IUserAccount.UserState.Unknown;
		}
		AppLogger.info("MAINACTIVITY", "[" + getClass().getName() +
				"] >>>>>>>>  onRestoreInstanceState() <<<<<<<<<< mPermissionsChecked: "+permissionsChecked+
				", mUserState: "+userState);
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {

		AppLogger.info("MAINACTIVITY","[" +getClass().getName()+ "] >>>>>>>>  onResume() <<<<<<<<<<");

		// Becoming the foreground activity closes the splash and permissions activities if their
		// static instances exist.
		BaseActivity.foregroundActivity = this;

		//Close startSplashActivity, if present...
		if (SplashScreenActivity.instance != null) {
			SplashScreenActivity.instance.finish();
		}

		if (PermissionsActivity.instance != null) {
			PermissionsActivity.instance.finish();
		}

		// All steps from here on depend on the drawer header existing: refresh the balance,
		// refresh push messages, compare user states, then either schedule the notification check
		// or try to reconnect.
		if (headerView != null) {
			// Handle Balance
			AppLogger.info("MAINACTIVITY", "[onResume] Setup balance");
			TextView tvBalance = headerView.findViewById(R.id.balance);
			// Get balance from user
			UserController userController = ((MobileVoipApplication) getApplication()).userControl;

			if (userController.getBalance().text != null) {
				tvBalance.setText(userController.getBalance().text);
			} else {
				tvBalance.setText("");
			}
			if (userController.getBalance().isLow) {
				tvBalance.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.BalanceLow));
			} else {
				tvBalance.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.Balance));
			}

			if (getApp().features.isEnabled(Features.Feature.show_balance)) {
				tvBalance.setVisibility(View.VISIBLE);
			} else {
				tvBalance.setVisibility(View.GONE);
			}

			AppLogger.info("MAINACTIVITY", "[onResume] Get push messages");
			getApp().pushMessages.refresh(false);

			AppLogger.info("MAINACTIVITY", "[onResume] Get user state: previous state: " + userState);
			CLock.getInstance().myLock();
			// The state is read and compared under the lock; handleUserState runs only when it
			// differs from the last applied state.
			IUserAccount.UserState state = getApp().userControl.getUserState();
			if(state != userState){
				// Update user state after change
				handleUserState(state);
			} else
			{
				AppLogger.info("MAINACTIVITY", "[onResume] No need to update state: "+state);
			}
			CLock.getInstance().myUnlock();
			// Delay the detection, because of other methods
			if(!(state==IUserAccount.UserState.NoInternet)) {
				// The notification check is posted to the main looper one second later, and is
				// skipped entirely while the state is NoInternet.
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
					@Override
					public void run() {
						checkForDelayedNotifications();
					}
				}, 1000L);

			}
			else {
				// With no internet, a long toast is shown and the connection is asked to reconnect
				// instead of checking notifications.
				getApp().userControl.showToast("Connection is lost, trying to reconnect ...",Toast.LENGTH_LONG,Gravity.NO_GRAVITY);

				// Reconnect
				getApp().connection.reconnect();
			}
		}

		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		// Saves the controller's current state, not the userState field, together with the
		// permissions flag.
		final IUserAccount.UserState currentUserState = ((MobileVoipApplication) getApplication()).userControl.getUserState();
		// Store latest state
		outState.putInt("CurrentUserState", currentUserState.getId());
		outState.putBoolean("PermissionsChecked", permissionsChecked);

		super.onSaveInstanceState(outState);
		AppLogger.info("MAINACTIVITY","[" +getClass()
				.getName()+ "] >>>>>>>>  onSaveInstanceState() <<<<<<<<<< currentUserState: "+currentUserState);
	}

	@Override
	protected void onStart() {
		AppLogger.info("ACTIVITY",
				"[" + getClass().getName() + "] >>>>>>>>  onStart() <<<<<<<<<< ( Title: " + getIntent().getStringExtra("Title") + " )");

		super.onStart();
	}

	@Override
	protected void onStop() {
		AppLogger.info("ACTIVITY", "[" + getClass().getName() + "] >>>>>>>>  onStop() <<<<<<<<<<");
		super.onStop();
	}

	// Notify updated check number progress dialog, if open
	@Override
	public void onUpdateVerifiedNumber(BaseFragment caller, UserAccount.PhoneNumberInfo phoneNumberInfo) {
		// Only the first child fragment that implements VerifiedNumberListener is notified; the
		// loop stops after it. A null or empty list notifies no one.
		List<Fragment> fragments = caller.getChildFragmentManager().getFragments();
		if ((fragments != null) && !fragments.isEmpty()) {
			for (Fragment fragment : fragments) {
				// Notify the fragment we are standing on.
				if (fragment instanceof VerifiedNumberListener) {
					((VerifiedNumberListener)fragment).updateVerifiedNumber(phoneNumberInfo);

					break;
				}
			}
		}
	}


	@Override
	public void onViewFooterVisibilityListener(
			BaseFragment caller, int visibility) {

		// A null caller is ignored. A caller that does not implement FooterVisibility is logged as
		// an error and its footer is left unchanged.
		if (caller!=null) {
			if (caller instanceof FooterVisibility) {
				FooterVisibility footer = (FooterVisibility) caller;
				footer.setFooterVisibility(visibility);
			}
			else {
				AppLogger.error("ACTIVITY", "onViewFooterVisibilityListener received '"+caller.getClass().getName()+"' instead of '"
						+FooterVisibility.class.getName()+"'");
			}
		}
	}

	/**
	 * Required by the listener interface; container changes need no action here.
	 */
	@Override
	public void onContainerItemChanged(int containerId, BaseFragment mainPane) {
	}

}
