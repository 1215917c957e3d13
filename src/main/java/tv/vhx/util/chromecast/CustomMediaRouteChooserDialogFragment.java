package tv.vhx.util.chromecast;

import android.content.DialogInterface;
import android.support.v7.app.MediaRouteChooserDialogFragment;

/**
 * Route chooser dialog fragment that forwards its dismissal to an optional listener, like
 * CustomMediaRouteControllerDialogFragment does for the controller.
 */
public class CustomMediaRouteChooserDialogFragment extends MediaRouteChooserDialogFragment {

    private DialogInterface.OnDismissListener onDismissListener;

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialog);
        }
    }
}
