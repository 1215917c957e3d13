package tv.vhx.util.chromecast;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.valrebex.player.chromecast.CastManager;

import tv.vhx.browse.HomeActivity;
import tv.vhx.tablet.HomeTabletActivity;
import tv.vhx.util.SizeHelper;

/**
 * Activity that opens when the Cast Expanded Controller is displayed. We use it to attempt to return to our application in the
 * last-known video on display.
 */
public class CastExpandedControllerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Check for a currently-casting video
        try {
            // Creating the CastManager throws when Google Play Services is unavailable; the catch
            // still lets this activity finish.
            CastManager castManager = new CastManager(this);
            if (castManager.isConnected() && castManager.getPlaybackInfo() != null) {
                long videoID = castManager.getPlaybackInfo().getVideoId();
                // Only a positive id is relaunched; otherwise this activity simply closes without
                // opening anything.
                if (videoID > 0) {
                    // We know which video we have in Cast, try to relaunch
                    Class activityClass = SizeHelper.isTablet(this) ? HomeTabletActivity.class : HomeActivity.class;
                    Intent intent = new Intent(this, activityClass);
                    // Phone and tablet home activities both receive the cast video id under the
                    // same extra key.
                    intent.putExtra(HomeActivity.LAUNCH_VIDEO_EXTRA, videoID);
                    startActivity(intent);
                }
            }
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        }

        // Close this immediate Activity
        finish();
    }
}
