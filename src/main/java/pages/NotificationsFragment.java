package pages;

import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.VoipChief.R;

/**
 * The inbox of push messages.
 */
public class NotificationsFragment extends BaseFragment {

    public NotificationsFragment() {
        super(R.layout.page_notifications, "Notifications");
    }
}
