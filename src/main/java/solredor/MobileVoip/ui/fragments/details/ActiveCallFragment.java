/*
 * Shows the call that CallManager last reports, read once when the view is built, and lets the
 * user end it. Ending hands that same call to CallManager.endCall and pops this page off the
 * fragment back stack. Without a call, the page says so and hides the end button.
 */
package solredor.MobileVoip.ui.fragments.details;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import controller.CallManager;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.VoipChief.R;

/**
 * The call in progress, with the button that ends it.
 */
public class ActiveCallFragment extends BaseFragment {

    public ActiveCallFragment() {
        super(R.layout.page_active_call, "Call");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final CallManager.Call call = CallManager.getInstance().getLastCall();
        TextView number = view.findViewById(R.id.active_call_number);
        View endButton = view.findViewById(R.id.active_call_end);
        if (call == null) {
            number.setText(R.string.ActiveCall_None);
            endButton.setVisibility(View.GONE);
            return;
        }
        number.setText(getString(R.string.ActiveCall_InProgress, call.number));
        endButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The call captured when the view was built is the one ended, even if another call
                // has become the last one since.
                CallManager.getInstance().endCall(call);
                getFragmentManager().popBackStack();
            }
        });
    }
}
