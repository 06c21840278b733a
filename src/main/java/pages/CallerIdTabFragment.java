/*
 * Hosts the caller-ID page in its detail_pane by asking the activity to add it as a child once the
 * view exists.
 */
package pages;

import android.os.Bundle;
import android.view.View;

import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.VoipChief.R;

/**
 * The caller-ID tab: a page whose layout is its detail pane, where the activity shows the
 * caller-ID page as its child.
 */
public class CallerIdTabFragment extends BaseFragment {

    public CallerIdTabFragment() {
        super(R.layout.page_caller_id_tab, "Caller ID");
    }

    /**
     * The hosting activity must implement OnDisplayDetailFragmentListener, or the cast throws
     * ClassCastException; the null check keeps a second child from being added.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The child stays while the tab is on the back stack or recreated.
        if (getChildFragmentManager().findFragmentById(R.id.detail_pane) == null) {
            ((OnDisplayDetailFragmentListener) requireActivity()).onDisplayDetailFragment(null, this, new CallerIdFragment(), null, false);
        }
    }
}
