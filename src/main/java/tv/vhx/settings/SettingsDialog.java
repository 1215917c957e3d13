/*
 * Shows the settings screen inside a dialog instead of the activity. It reuses the
 * activity_settings layout titled with drawer_item_1, attaches the settings fragment to its
 * container through the caller's FragmentManager, and hides that layout's toolbar.
 */
package tv.vhx.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;

import tv.vhx.R;
import tv.vhx.dialog.MaterialDialogWithFragment;

public class SettingsDialog extends MaterialDialogWithFragment {

    /**
     * Private, so instances come only from newInstance, which also attaches the fragment.
     */
    private SettingsDialog(MaterialDialog.Builder builder) {
        super(builder);
    }

    public static SettingsDialog newInstance(final Context context, FragmentManager fragmentManager) {
        // Passes no dismiss listener.
        return newInstance(context, fragmentManager, null);
    }

    public static SettingsDialog newInstance(final Context context, FragmentManager fragmentManager, final DialogInterface.OnDismissListener dismissListener) {
        SettingsDialog dialog = new SettingsDialog(dialogFragmentBuilder(context, R.layout.activity_settings, R.string.drawer_item_1, dismissListener));
        dialog.setFragmentId(R.id.settings_fragment, fragmentManager);
        dialog.findViewById(R.id.toolbar).setVisibility(View.GONE);
        return dialog;
    }

}
