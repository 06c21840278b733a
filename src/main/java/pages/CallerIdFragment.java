/*
 * Puts the number it receives through the verified-number callback into the caller_id_number view.
 */
package pages;

import android.widget.TextView;

import JavaVoipCommonCodebaseItf.UserAccount.UserAccount;
import account.VerifiedNumberListener;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.VoipChief.R;

/**
 * The caller-ID page: shows the number being verified.
 */
public class CallerIdFragment extends BaseFragment implements VerifiedNumberListener {

    public CallerIdFragment() {
        super(R.layout.page_caller_id, "Caller ID");
    }

    /**
     * The fragment's view must exist when this is called, because getView is null before the view
     * is created and after it is destroyed.
     */
    @Override
    public void updateVerifiedNumber(UserAccount.PhoneNumberInfo phoneNumberInfo) {
        ((TextView) getView().findViewById(R.id.caller_id_number)).setText(phoneNumberInfo.number);
    }
}
