/*
 * Creates the route chooser and controller dialog fragments used for casting, using the custom
 * fragments and handing each one this factory's dismiss listener. getDefault returns one shared
 * instance with no listener, while newInstance builds a separate factory for each listener given.
 */
package tv.vhx.util.chromecast;

import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.v7.app.MediaRouteChooserDialogFragment;
import android.support.v7.app.MediaRouteControllerDialogFragment;
import android.support.v7.app.MediaRouteDialogFactory;

public class CustomMediaRouteDialogFactory extends MediaRouteDialogFactory {

    /**
     * This is the shared instance returned by getDefault; its listener stays null, so fragments it
     * creates notify no one when dismissed.
     */
    private static final CustomMediaRouteDialogFactory defaultInstance = new CustomMediaRouteDialogFactory();
    private DialogInterface.OnDismissListener onDismissListener;

    /**
     * The constructor is private, so instances come only from getDefault or newInstance.
     */
    private CustomMediaRouteDialogFactory() {}

    @NonNull
    public static CustomMediaRouteDialogFactory getDefault() {
        return defaultInstance;
    }

    @NonNull
    public static CustomMediaRouteDialogFactory newInstance(DialogInterface.OnDismissListener onDismissListener) {
        CustomMediaRouteDialogFactory mediaRouteDialogFactory = new CustomMediaRouteDialogFactory();
        mediaRouteDialogFactory.onDismissListener = onDismissListener;

        return mediaRouteDialogFactory;
    }

    @NonNull
    @Override
    public MediaRouteControllerDialogFragment onCreateControllerDialogFragment() {
        CustomMediaRouteControllerDialogFragment controllerDialogFragment = new CustomMediaRouteControllerDialogFragment();
        // A null listener is passed on as is, and the fragment then skips the callback.
        controllerDialogFragment.setOnDismissListener(onDismissListener);
        return controllerDialogFragment;
    }

    @NonNull
    @Override
    public MediaRouteChooserDialogFragment onCreateChooserDialogFragment() {
        CustomMediaRouteChooserDialogFragment mediaRouteChooserDialogFragment =  new CustomMediaRouteChooserDialogFragment();
        mediaRouteChooserDialogFragment.setOnDismissListener(onDismissListener);
        return mediaRouteChooserDialogFragment;
    }

}
