/*
 * Rebuilds a plain list of message texts from the phone data cache each time the page resumes, and
 * whenever the push-messages-loaded broadcast arrives while the page is in front. The subscription
 * lives only from onResume to onPause, so a load that happens while the page is hidden is picked
 * up by the refresh on the next resume.
 */
package pages;

import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import JavaVoipCommonCodebaseItf.Notibox.NotiboxMessage;
import shared.MobileVoip.BroadcastHub;
import shared.MobileVoip.MobileApplication;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.VoipChief.R;

/**
 * The inbox of push messages: it lists the cached messages when it is shown and each time they
 * are loaded.
 */
public class NotificationsFragment extends BaseFragment {

    private BroadcastHub broadcastHub;

    public NotificationsFragment() {
        super(R.layout.page_notifications, "Notifications");
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new hub is made on each resume and unregistered on pause, so registrations never pile
        // up.
        broadcastHub = new BroadcastHub(requireContext());
        broadcastHub.subscribe("solredor.MobileVoip.BroadCastId.PUSH_MESSAGES_LOADED", intent -> refreshPage(true));
        broadcastHub.register();
        refreshPage(true);
    }

    @Override
    public void onPause() {
        broadcastHub.unregister();
        super.onPause();
    }

    @Override
    public void refreshPage(boolean force) {
        // Each refresh puts a new adapter over just the message texts, in the order the cache
        // gives them.
        ArrayList<String> texts = new ArrayList<String>();
        for (NotiboxMessage message : MobileApplication.instance.phoneDataControl.getCachedPushMessages()) {
            texts.add(message.m_Message);
        }
        ((ListView) requireView().findViewById(R.id.push_messages)).setAdapter(
                new ArrayAdapter<String>(requireContext(), android.R.layout.simple_list_item_1, texts));
    }
}
