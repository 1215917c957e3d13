/*
 * A custom prompt view that inflates a tablet or phone layout, chosen by SizeHelper.isTablet. It
 * wires the layout's enable and dismiss buttons, and each click is forwarded as a DialogAction to
 * the one listener set through setActionListener. Every constructor runs initViews, so both
 * layouts must contain both button ids. Otherwise findViewById returns null and setting the click
 * listener throws.
 */
package tv.vhx.util.notifications;

import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import tv.vhx.R;
import tv.vhx.util.SizeHelper;

public class EnableNotificationsDialog extends RelativeLayout {

    /**
     * ENABLE comes from the enable button and DISMISS from the dismiss button.
     */
    public enum DialogAction {
        ENABLE,
        DISMISS
    }

    private EnableNotificationsDialogActionListener enableNotificationsDialogActionListener;

    public EnableNotificationsDialog(Context context) {
        super(context);

        initViews();
    }

    public EnableNotificationsDialog(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews();
    }

    public EnableNotificationsDialog(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initViews();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public EnableNotificationsDialog(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        initViews();
    }

    private void initViews() {
        // Inflating with this as root attaches the chosen layout directly as this view's child.
        inflate(getContext(), SizeHelper.isTablet(getContext()) ? R.layout.dialog_tablet_enable_notifications : R.layout.dialog_phone_enable_notifications, this);

        findViewById(R.id.enable_notifications_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                callListenerWithAction(DialogAction.ENABLE);
            }
        });

        findViewById(R.id.dismiss_notifications_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                callListenerWithAction(DialogAction.DISMISS);
            }
        });
    }

    /**
     * Clicks that arrive while no listener is set are dropped silently.
     */
    private void callListenerWithAction(DialogAction dialogAction) {
        if (enableNotificationsDialogActionListener != null) {
            enableNotificationsDialogActionListener.onDialogAction(dialogAction);
        }
    }

    /**
     * Holds only one listener; a later call replaces the earlier one, and null stops delivery.
     */
    public void setActionListener(EnableNotificationsDialogActionListener enableNotificationsDialogActionListener) {
        this.enableNotificationsDialogActionListener = enableNotificationsDialogActionListener;
    }

    public interface EnableNotificationsDialogActionListener {
        void onDialogAction(DialogAction dialogAction);
    }

}
