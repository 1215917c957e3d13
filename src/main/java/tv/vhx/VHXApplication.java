/*
 * Runs at process start: it stores the application context for static access, starts crash
 * reporting and the player service, and sets up optional integrations. A stored access token
 * reconnects VHXClient at launch. A configured Segment key builds the Analytics singleton that
 * Preferences.setUserID later calls identify on. A Google Analytics tracker is built lazily on
 * request.
 */
package tv.vhx;

import android.content.Context;
import android.support.multidex.MultiDex;

import com.activeandroid.app.Application;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.segment.analytics.Analytics;
import com.segment.analytics.android.integrations.appboy.AppboyIntegration;
import com.segment.analytics.android.integrations.appsflyer.AppsflyerIntegration;
import com.valrebex.player.vhx.VHXClient;

import io.branch.referral.Branch;
import io.fabric.sdk.android.Fabric;

import tv.vhx.video.playback.VHXPlayerService;

public class VHXApplication extends Application {
    private Tracker tracker;
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();

        // Set first so that Preferences.with(null) and getContext work for the rest of startup.
        context = getApplicationContext();

        Fabric.with(this, new Crashlytics());
        VHXPlayerService.start(this);

        // Branch is started only when its key resource is non-empty.
        if (!getString(R.string.branch_key).isEmpty()) {
            Branch.getAutoInstance(this);
        }

        if (Preferences.with(this).getTokenHolder().getAccessToken() != null) {
            // Performs the same reinitialization as Preferences.setToken, using the user's access
            // token or, failing that, the public one.
            VHXClient.initWithAccessToken(this, Preferences.with(this).getTokenHolder().getAccessToken(), Preferences.with(this).getBaseUrl());
        }

        if (!"".equals(this.getResources().getString(R.string.segment_key ))) {
            Analytics analytics = new Analytics.Builder(this, this.getResources().getString(R.string.segment_key))
                    .use(AppboyIntegration.FACTORY)
                    .use(AppsflyerIntegration.FACTORY)
                    .trackApplicationLifecycleEvents() // Enable this to record certain application events automatically!
                    .recordScreenViews() // Enable this to record screen views automatically!
                    .build();

            String id = Preferences.with(getApplicationContext()).getUserID();
            // The default id "0" is skipped because its length is 1.
            if (id != null && id.length() > 1) {
                analytics.identify(id);
            }

            // Registered as the singleton so that Analytics.with elsewhere returns this configured
            // instance.
            Analytics.setSingletonInstance(analytics);
        }
    }

    public synchronized Tracker getDefaultTracker() {
        // Returns null when the app has no global_tracker XML resource; otherwise it builds the
        // tracker once and reuses it, and synchronized keeps concurrent first calls from creating
        // two.
        int id = getResources().getIdentifier("global_tracker", "xml", getPackageName());

        if (tracker == null && id > 0) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            tracker = analytics.newTracker(id);
        }

        return tracker;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed before onCreate so that classes in secondary dex files can load.
        MultiDex.install(this);
    }

    public static Context getContext() {
        return context;
    }
}
