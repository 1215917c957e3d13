/*
 * Lets a fragment cover its root view with a no-network overlay and remove it again. The overlay
 * field doubles as the showing flag: showNoNetworkOverlay creates and adds an overlay only when
 * none exists, and hideNoNetworkOverlay dismisses it and clears the field. The overlay calls back
 * here when the network returns or when offline videos are requested.
 */
package tv.vhx.util.connectivity;

import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;

import tv.vhx.BaseFragment;
import tv.vhx.browse.HomeActivity;

/**
 * Base class for enabling NoNetworkOverlays on fragments.
 */
public abstract class NoNetworkOverlayBaseFragment extends BaseFragment implements NoNetworkOverlayView.NoNetworkOverlayActionListener {

    private NoNetworkOverlayView noNetworkOverlayView;

    @Nullable
    public ViewGroup getNoNetworkOverlayContainer() {
        View rootView = getRootView();
        // A root that is not a ViewGroup cannot hold the overlay, so null is returned and
        // showNoNetworkOverlay does nothing.
        if (!(rootView instanceof ViewGroup)) {
            rootView = null;
        }
        return (ViewGroup)rootView;
    }

    public boolean isShowingNetworkOverlay() {
        return (noNetworkOverlayView != null);
    }

    /**
     * Synchronized together with hide, so checking and setting the field cannot interleave with
     * clearing it.
     */
    public synchronized void showNoNetworkOverlay() {
        ViewGroup noNetworkContainer = getNoNetworkOverlayContainer();
        if (!isShowingNetworkOverlay() && noNetworkContainer != null && getContext() != null) {
            noNetworkOverlayView = new NoNetworkOverlayView(getContext(), this);
            noNetworkOverlayView.showOnContainer(noNetworkContainer);
        }
    }

    public synchronized void hideNoNetworkOverlay() {
        if (noNetworkOverlayView != null) {
            noNetworkOverlayView.dismiss();
            // The field is cleared at once while the fade-out is still running, so a later show
            // can add a new overlay.
            noNetworkOverlayView = null;
        }
    }

    @Override
    public void onNetworkAvailable() {
        hideNoNetworkOverlay();
    }

    @Override
    public void onOfflineVideosPressed() {
        HomeActivity homeActivity = getHomeActivity();
        if (homeActivity != null) {
            // Asks the home activity to show offline videos, passing null as the argument.
            homeActivity.offlinePressed(null);
        }
    }
}
