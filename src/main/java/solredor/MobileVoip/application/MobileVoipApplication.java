/*
 * Extends the shared application with the build's features and three helpers, all created in
 * onCreate after the base class has made the user controller. The helpers are inner classes, so
 * they use the application's userControl, phoneDataControl and resources directly. Push
 * notifications become dialogs, push-message refreshes go to the phone data control, and reconnect
 * moves the account out of the no-internet state.
 */
package solredor.MobileVoip.application;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;
import JavaVoipCommonCodebaseItf.UserAccount.UserAccount;
import controller.Features;
import controller.UserControlTypes;
import shared.MobileVoip.MobileApplication;
import solredor.VoipChief.R;

/**
 * The application named in the manifest: the features of this build, push notifications and
 * messages, and the connection.
 */
public class MobileVoipApplication extends MobileApplication {

    public Features features;
    public PushNotifications pushNotifications;
    public PushMessages pushMessages;
    public Connection connection;

    @Override
    public void onCreate() {
        // Must run first, because it sets userControl, which every helper uses.
        super.onCreate();
        features = new Features(this);
        pushNotifications = new PushNotifications();
        pushMessages = new PushMessages();
        connection = new Connection();
    }

    public class PushNotifications {
        /** Shows the push notification that the intent's extras carry. */
        public void showPushNotification(Intent intent) {
            // The title and message come from the intent's extras and may be null; the dialog has
            // only an OK button with no listener.
            userControl.showDialog(intent.getStringExtra("Title"), intent.getStringExtra("Message"),
                    new UserControlTypes.Dialog.Button(getString(R.string.Global_ButtonTextOk), null), null);
        }
    }

    public class PushMessages {
        /** Asks for the number of unread push messages, which the main screen's badge shows. */
        public void refresh(boolean force) {
            // Needs initialize to have built phoneDataControl already; the request says whether
            // the user is logged on.
            phoneDataControl.requestUnreadPushCount(userControl.getUserState() == IUserAccount.UserState.LoggedOn);
        }
    }

    public class Connection {
        /** Leaves the no-internet state once a network is connected, and announces the state. */
        public void reconnect() {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            UserAccount account = UserAccount.getInstance();
            // Only NoInternet changes, and only while a network is connected; every other state
            // stays as it is.
            if (info != null && info.isConnected() && account.GetUserState() == IUserAccount.UserState.NoInternet) {
                account.SetUserState(IUserAccount.UserState.LoggedOff);
            }
            // The state is announced every time, even when nothing changed.
            userControl.announceUserState();
        }
    }
}
