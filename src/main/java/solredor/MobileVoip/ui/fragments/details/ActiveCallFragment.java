package solredor.MobileVoip.ui.fragments.details;

import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.VoipChief.R;

/**
 * The call in progress.
 */
public class ActiveCallFragment extends BaseFragment {

    public ActiveCallFragment() {
        super(R.layout.page_active_call, "Call");
    }
}
