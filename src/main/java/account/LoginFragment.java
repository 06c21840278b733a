/*
 * Shows the login page and wires its three controls. The login button reads the user name and
 * password fields, logs on through the UserAccount singleton and shows a toast if that fails. It
 * then announces the user state whatever the result. The two footer links ask MainActivity to open
 * the forgotten password or forgotten user name page. The handlers cast the host to MainActivity
 * and its application to MobileVoipApplication, so the page only works inside those.
 */
package account;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import JavaVoipCommonCodebaseItf.UserAccount.UserAccount;
import controller.UserController;
import footer.FooterVisibility;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.VoipChief.R;

/**
 * The login page: logs on through the account and links to the forgotten password and user name
 * pages, which sit in its footer.
 */
public class LoginFragment extends BaseFragment implements FooterVisibility {

    public LoginFragment() {
        super(R.layout.page_login, "Login");
        // Adding or removing this page rebuilds the action bar menu, whose balance item it hides.
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        view.findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fields are read when the button is clicked, not when the view is created, so
                // the latest text is used; empty text is passed to LogOn as it is.
                String user = ((EditText) view.findViewById(R.id.login_user)).getText().toString();
                String password = ((EditText) view.findViewById(R.id.login_password)).getText().toString();
                UserController userControl = ((MobileVoipApplication) getActivity().getApplication()).userControl;
                if (!UserAccount.getInstance().LogOn(user, password)) {
                    userControl.showToast(getString(R.string.login_failed), Toast.LENGTH_LONG, Gravity.NO_GRAVITY);
                }
                // Runs after a failed log-on too, so listeners learn the user state whatever the
                // result was.
                userControl.announceUserState();
            }
        });
        view.findViewById(R.id.login_forgot_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).openForgotPasswordPage();
            }
        });
        view.findViewById(R.id.login_forgot_username).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).openForgotUsernamePage();
            }
        });
    }

    @Override
    public void setFooterVisibility(int visibility) {
        // The footer is looked up on each call; getView() is null before the view is created and
        // after it is destroyed, so this may only be called while the page has its view.
        getView().findViewById(R.id.login_footer).setVisibility(visibility);
    }
}
