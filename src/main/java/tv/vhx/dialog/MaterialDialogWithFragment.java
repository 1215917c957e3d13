package tv.vhx.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.afollestad.materialdialogs.MaterialDialog;

/**
 * MaterialDialog whose custom view holds a fragment (a &lt;fragment&gt; tag in the layout). The
 * layout is inflated with the activity's inflater, so the fragment joins the activity's fragment
 * manager; it is removed from there when the dialog goes away, so that the same layout can be
 * inflated again next time.
 */
public class MaterialDialogWithFragment extends MaterialDialog {

    private int fragmentId;
    private FragmentManager fragmentManager;

    protected MaterialDialogWithFragment(MaterialDialog.Builder builder) {
        super(builder);
    }

    /**
     * A builder with the layout as custom view (not wrapped in a scroll view, since the fragment
     * scrolls itself) and the title.
     */
    public static MaterialDialog.Builder dialogFragmentBuilder(Context context, int layoutResId, int titleResId, DialogInterface.OnDismissListener dismissListener) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                .title(titleResId)
                .customView(layoutResId, false);
        if (dismissListener != null) {
            builder.dismissListener(dismissListener);
        }
        return builder;
    }

    /**
     * Names the fragment of the custom view and the manager that holds it, for removal on dismiss.
     */
    public void setFragmentId(int fragmentId, FragmentManager fragmentManager) {
        this.fragmentId = fragmentId;
        this.fragmentManager = fragmentManager;
    }

    @Override
    public void dismiss() {
        if (fragmentManager != null && !fragmentManager.isDestroyed()) {
            Fragment fragment = fragmentManager.findFragmentById(fragmentId);
            if (fragment != null) {
                fragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss();
            }
        }
        super.dismiss();
    }
}
