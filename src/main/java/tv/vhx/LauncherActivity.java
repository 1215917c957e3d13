/*
 * Acts as an invisible start screen that sets up the app and hands off to one next screen. On
 * create it locks non-tablets to portrait and starts crash reporting and the REST client. It then
 * picks the next screen from the device type (TV, tablet or phone), whether the app is branded,
 * and whether a token is stored. After starting that screen, it configures the analytics tracker
 * when the resource flag enables it and runs the offline video check before finishing.
 */
package tv.vhx;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.Tracker;

import io.fabric.sdk.android.Fabric;

import tv.vhx.api.RestClient;
import tv.vhx.branded.BrandedManager;
import tv.vhx.browse.HomeActivity;
import tv.vhx.download.OfflineVideoAvailabilityChecker;
import tv.vhx.tablet.HomeTabletActivity;
import tv.vhx.tablet.LoginTabletActivity;
import tv.vhx.tv.TVBrowseActivity;
import tv.vhx.util.SizeHelper;

public class LauncherActivity extends AppCompatActivity {

    // ---------------------------------------------------------------------------------------------
    // Activity Methods
    // ---------------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Tablets keep their free orientation; the portrait lock applies only when the device is
        // not a tablet.
        if (!SizeHelper.isTablet(this)) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Fabric.with(this, new Crashlytics());

        // Runs on every launch, before the next activity is started below.
        RestClient.init(getApplication());

        Class nextActivity;

        // The build type is universal, so TV devices always go to TV browse, ahead of the
        // branding and login checks.
        if (SizeHelper.isTV(this) && BuildConfig.BUILD_TYPE.contains("universal")) {
            nextActivity = TVBrowseActivity.class;
        } else if (BrandedManager.isBranded(this)) {
            // Branded apps go straight to home without checking for a stored token, using the
            // tablet home on tablets.
            nextActivity = SizeHelper.isTablet(this) ? HomeTabletActivity.class : HomeActivity.class;
        } else {
            if (Preferences.with(this).hasToken()) {
                nextActivity = SizeHelper.isTablet(this) ? HomeTabletActivity.class : HomeActivity.class;
            } else {
                // Unbranded users without a token land on the login screen for their device type.
                nextActivity = SizeHelper.isTablet(this) ? LoginTabletActivity.class : LoginActivity.class;
            }
        }

        startActivity(new Intent(this, nextActivity));

        // Tracker setup is skipped when the resource flag is false or the application returns no
        // default tracker.
        if (getResources().getBoolean(R.bool.has_google_analytics)) {
            VHXApplication application = (VHXApplication) getApplication();
            Tracker tracker = application.getDefaultTracker();

            if (tracker != null) {
                tracker.enableAutoActivityTracking(true);
                tracker.setAppName(getString(R.string.svod_title));
            }
        }

        // onResume never runs for an activity finished in onCreate, so the check runs here.
        OfflineVideoAvailabilityChecker.check(this);

        // Finishing removes this activity from the back stack, so back from the next screen does
        // not return here.
        finish();
    }
}
