/* Stand-in for mediarouter-v7's MediaRouteChooserDialogFragment: a dialog listing the routes other than the device's own; choosing one selects it. */
package android.support.v7.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.media.MediaRouter;

import java.util.ArrayList;
import java.util.List;

public class MediaRouteChooserDialogFragment extends DialogFragment {

    public MediaRouteChooserDialogFragment() {
        setCancelable(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // This stub drops only the default route, while the library chooser also drops disabled
        // routes and routes that don't match its selector.
        final List<MediaRouter.RouteInfo> routes = new ArrayList<>();
        for (MediaRouter.RouteInfo route : MediaRouter.getInstance(getContext()).getRoutes()) {
            if (!route.isDefault()) {
                routes.add(route);
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext()).setTitle("Cast to");
        if (routes.isEmpty()) {
            builder.setMessage("No devices found");
        } else {
            CharSequence[] names = new CharSequence[routes.size()];
            for (int i = 0; i < names.length; i++) {
                names[i] = routes.get(i).getName();
            }
            builder.setItems(names, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    routes.get(which).select();
                    dismiss();
                }
            });
        }
        return builder.create();
    }
}
