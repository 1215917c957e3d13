/*
 * Robolectric tests for sharing from the video screen, the view pixel and player analytics, and
 * the app review prompt. The video helper builds a fresh host and clears the analytics client's
 * static service through reflection, so the client picks up the new host. It then signs in,
 * launches to home, creates the started services and opens a video by delivering a launch intent
 * to home. The share test registers a single app that accepts plain-text sends and inspects the
 * intent started from the chooser. The review test reaches the fragment's private player by
 * reflection and fires the control layer's start and finish callbacks once per round.
 */
package tv.vhx.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import tv.vhx.LauncherActivity;
import tv.vhx.R;
import tv.vhx.api.analytics.AnalyticsClient;
import tv.vhx.browse.HomeActivity;
import tv.vhx.host.AppHost;
import tv.vhx.util.VHXControlLayer;
import tv.vhx.video.playback.VHXVideoPlayer;

/** B11 (share, app review prompt) and B16 (stats pixel and player analytics) on the video screen. */
@RunWith(RobolectricTestRunner.class)
public class VideoExtrasTest {

    /**
     * Set by video(); stop dereferences it after every test.
     */
    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    /** ada signed in (password grant), the app starts, and a video is opened as a notification would open it. */
    private HomeActivity video(long id) throws Exception {
        host = new AppHost("phone");
        // The stats client keeps its service for the process; a new run of the host has a new stand-in.
        Field service = AnalyticsClient.class.getDeclaredField("apiService");
        service.setAccessible(true);
        // The field is static, so it is set with a null target; clearing it makes the client build
        // a service for this host.
        service.set(null, null);
        host.signIn("ada@example.com", "ada-pass");
        HomeActivity home = (HomeActivity) host.follow(host.start(LauncherActivity.class));
        host.runStartedServices();
        home.onNewIntent(new Intent(home, HomeActivity.class).putExtra(HomeActivity.LAUNCH_VIDEO_EXTRA, id));
        host.passUntil("the video", () -> AppHost.describe(home.getWindow().getDecorView()).contains("Backstage: Homecoming"));
        return home;
    }

    @Test
    public void aVideoIsSharedThroughTheChosenApp() throws Exception {
        HomeActivity home = video(5);
        PackageInfo chat = new PackageInfo();
        chat.packageName = "com.example.chat";
        chat.requestedPermissions = new String[] {Manifest.permission.INTERNET};
        // An installed package is needed for the activity and intent filter registered below to
        // belong to an app.
        shadowOf(host.app.getPackageManager()).installPackage(chat);
        ComponentName share = new ComponentName("com.example.chat", "com.example.chat.Share");
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(share);
        // The filter matches a send action with the default category and text/plain data, so the
        // app's share intent resolves to this activity.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(share, filter);

        host.click(home.findViewById(R.id.share_button));
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        // The share sheet's targets are the first list or grid found in its view tree.
        AbsListView grid = find(sheet.getWindow().getDecorView());
        assertEquals(1, grid.getAdapter().getCount());
        // Clicking position 0 picks the only target, as the adapter shows.
        grid.performItemClick(grid.getChildAt(0), 0, grid.getAdapter().getItemId(0));
        host.idle();

        Intent sent = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The started intent names the chosen app's package explicitly.
        assertEquals("com.example.chat", sent.getPackage());
        assertEquals("Watch \"Backstage: Homecoming\" on Noize TV: https://noizetv.example/videos/5",
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Depth-first, pre-order search that returns the first AbsListView found, or null if none
     * exists in the subtree.
     */
    private static AbsListView find(View view) {
        if (view instanceof AbsListView) {
            return (AbsListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AbsListView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void theStatsPixelAndThePlayerAnalyticsReachTheStandIn() throws Exception {
        video(5);
        // Polls until the view event carries video 5, then reads the log again to check the
        // product and platform fields.
        host.passUntil("the video view", () -> host.call("GET", "/_stub/events?endpoint=pixel&name=view").contains("\"video_id\":\"5\""));
        String pixel = host.call("GET", "/_stub/events?endpoint=pixel&name=view");
        assertTrue(pixel, pixel.contains("\"product_id\":\"1\"") && pixel.contains("\"platform\":\"android\""));
        host.passUntil("a player event", () -> host.call("GET", "/_stub/events?endpoint=player").contains("\"video_id\""));
    }

    /**
     * The media can't be decoded in the JVM, so the player's own reports (started, finished) are made on its
     * control layer, the listener the player calls.
     */
    @Test
    public void theReviewPromptComesAtTheThirdEnd() throws Exception {
        HomeActivity home = video(5);
        VHXVideoDetailFragment detail = home.getVideoDetailFragment();
        // mPlayer is private, so it is opened through reflection and read on every round.
        Field player = VHXVideoDetailFragment.class.getDeclaredField("mPlayer");
        player.setAccessible(true);
        View review = home.findViewById(R.id.app_review_dialog);
        // Three rounds of start and finish: the prompt must stay hidden after the first two ends
        // and appear after the third.
        for (int end = 1; end <= 3; end++) {
            if (end > 1) {
                // From the second round on, onTap is called before waiting for the player again.
                detail.onTap();
            }
            // The player field can be null until the fragment has made a player, so each round
            // waits for it.
            host.passUntil("the player", () -> player.get(detail) != null);
            VHXControlLayer controls = ((VHXVideoPlayer) player.get(detail)).getVHXControlLayer();
            controls.onVideoPlayerStarted();
            controls.onVideoPlayerFinished();
            host.idle();
            assertEquals("end " + end, end == 3, review.getVisibility() == View.VISIBLE);
        }
        assertTrue(AppHost.describe(review).contains("Are you enjoying Noize TV?"));
    }
}
