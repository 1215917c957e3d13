/*
 * Starts the TV browse screen: it sets up crash reporting and the REST client, then shows the main
 * layout on a black background. It requests the monthly and yearly subscription products and
 * stores the result in InAppGateActivity's static list. A splash view fades out, or is hidden at
 * once after a sign-out. The activity releases the subscription handler when it is destroyed, and
 * it offers a static helper that builds the sign-out dialog.
 */
package tv.vhx.tv;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

import tv.vhx.R;
import tv.vhx.api.RestClient;
import tv.vhx.inapp.InAppListRequestListener;
import tv.vhx.inapp.Subscription;
import tv.vhx.inapp.SubscriptionHandler;

public class TVBrowseActivity extends LeanbackActivity implements InAppListRequestListener {

    private SubscriptionHandler subscriptionHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Passes null instead of savedInstanceState, so the superclass gets no saved state to
        // restore.
        super.onCreate(null);
        Fabric.with(this, new Crashlytics());
        RestClient.init(getApplication());

        setContentView(R.layout.tv_main);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));

        if (subscriptionHandler == null) {
            subscriptionHandler = new SubscriptionHandler(this);
        }

        // An empty product id is left out, so the request may ask for one id or none.
        String monthlyId = getString(R.string.monthly_id);
        String yearlyId = getString(R.string.yearly_id);
        ArrayList<String> ids = new ArrayList<>();
        if (!monthlyId.isEmpty()) ids.add(monthlyId);
        if (!yearlyId.isEmpty()) ids.add(yearlyId);
        subscriptionHandler.requestList(this, new ArrayList<>(ids));

        if (!getIntent().getBooleanExtra("fromSignOut", false)) {
            // Waits 2000 ms, then fades the splash out over 400 ms; the sign-out path hides it at
            // once instead.
            ViewCompat.animate(findViewById(R.id.splashscreen)).alpha(0f).setStartDelay(2000).setDuration(400);
        } else {
            ViewCompat.setAlpha(findViewById(R.id.splashscreen), 0f);
        }
    }

    @Override
    public void onComplete(ArrayList<Subscription> result) {
        // A null result keeps whatever list was stored before.
        if (result != null) {
            InAppGateActivity.subscriptions = result;
        }
    }

    @Override
    public void onError(Exception e) {
        e.printStackTrace();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (subscriptionHandler != null) {
            subscriptionHandler.onDestroy();
        }
    }

    /**
     * Without showCancel the dialog cannot be dismissed by back or outside touch, so its only exit
     * is the positive button, which signs out. With showCancel a cancel button is added and back
     * closes the dialog without signing out.
     */
    public static void openSignOutDialog(final TVBrowseActivity activity, int titleResId, int messageResId, boolean showCancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DarkDialog)
                .setTitle(titleResId)
                .setMessage(messageResId)
                .setCancelable(false)
                .setPositiveButton(R.string.info_dialog_dismiss, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.signOut();
                    }
                });

        if (showCancel) {
            builder
                    .setCancelable(true)
                    .setNegativeButton(R.string.dialog_cancel, null);
        }

        builder.show();
    }
}
