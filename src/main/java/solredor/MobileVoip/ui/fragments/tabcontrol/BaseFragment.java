/*
 * Base for the app's pages: each subclass passes a layout id and a title, and onCreateView
 * inflates that layout as the page's view. The nested listener interfaces are the callbacks a
 * hosting activity implements, so that pages can ask it to show detail pages, report detail or
 * container changes, change the footer's visibility or pass on a verified number. getFragmentById
 * maps a layout id back to a new page, and hideMainPane and showMainPane toggle the page's root
 * view.
 */
package solredor.MobileVoip.ui.fragments.tabcontrol;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import JavaVoipCommonCodebaseItf.UserAccount.UserAccount;
import pages.CallerIdTabFragment;
import solredor.VoipChief.R;

/**
 * A page of the app, shown from its layout, with the callbacks that its activity implements.
 */
public class BaseFragment extends Fragment {

    public interface OnDisplayDetailFragmentListener {
        void onDisplayDetailFragment(Bundle args, BaseFragment caller, BaseFragment externalFragment, Class<?> tabClass, Boolean clearBackStack);
    }

    public interface OnDetailChangeListener {
        void onDetailChanged(Boolean left, BaseFragment fragment);
    }

    public interface OnContainerItemChangedListener {
        void onContainerItemChanged(int containerId, BaseFragment mainPane);
    }

    public interface OnFooterVisibilityListener {
        void onViewFooterVisibilityListener(BaseFragment caller, int visibility);
    }

    public interface OnUpdateVerifiedNumberListener {
        void onUpdateVerifiedNumber(BaseFragment caller, UserAccount.PhoneNumberInfo phoneNumberInfo);
    }

    public String mTitle;
    private final int layoutId;

    public BaseFragment(int layoutId, String title) {
        this.layoutId = layoutId;
        this.mTitle = title;
    }

    /** The page of a layout id. */
    public static BaseFragment getFragmentById(int layoutId) {
        // Only the caller id tab layout maps to a page; any other id gives null, which callers
        // must handle.
        if (layoutId == R.layout.page_caller_id_tab) {
            return new CallerIdTabFragment();
        }
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(layoutId, container, false);
    }

    /** Reloads what the page shows; pages with content override it. */
    public void refreshPage(boolean force) {
    }

    public void hideMainPane() {
        // getView is null before onCreateView and after onDestroyView, so then this does nothing.
        if (getView() != null) {
            getView().setVisibility(View.GONE);
        }
    }

    public void showMainPane() {
        if (getView() != null) {
            getView().setVisibility(View.VISIBLE);
        }
    }
}
