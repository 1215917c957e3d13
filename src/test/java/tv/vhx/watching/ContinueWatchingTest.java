package tv.vhx.watching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.vhx.LauncherActivity;
import tv.vhx.R;
import tv.vhx.api.DBManager;
import tv.vhx.browse.HomeActivity;
import tv.vhx.browse.HomeScreens;
import tv.vhx.host.AppHost;
import tv.vhx.model.PlayState;
import tv.vhx.video.playback.VHXPlayerService;
import tv.vhx.video.playback.VHXVideoPlayer;

/**
 * B8: a video played in part comes back in the Continue Watching row with its progress; finished, it leaves the row.
 * The player plays the stand-in's stream (Auto, HLS) and the app saves the play state its own way (local row and
 * analytics events).
 */
@RunWith(RobolectricTestRunner.class)
public class ContinueWatchingTest {

    private AppHost host;
    private HomeActivity home;

    @After
    public void stop() {
        host.stop();
    }

    private void openVideo(String title) throws Exception {
        ((RecyclerView) home.findViewById(R.id.browse_list)).scrollToPosition(0);
        host.pass(600);
        host.clickText(home.getWindow().getDecorView(), title);
        host.pass(600);
        if (VHXPlayerService.getPlayer(home) == null) {
            host.click(home.findViewById(R.id.play_button));
        }
        host.passUntil("the player", () -> VHXPlayerService.getPlayer(home) != null
                && VHXPlayerService.getPlayer(home).getPlaybackInfo() != null);
    }

    private void closeVideo() {
        for (int i = 0; i < 3 && home.getVideoDetailFragment() != null; i++) {
            home.onBackPressed();
            host.pass(600);
        }
    }

    @Test
    public void aVideoPlayedInPartIsListedWithItsProgressUntilFinished() throws Exception {
        host = new AppHost("phone");
        host.signIn("ada@example.com", "ada-pass");
        home = (HomeActivity) host.follow(host.start(LauncherActivity.class));
        host.runStartedServices();
        host.pass(600);
        String before = AppHost.describe(HomeScreens.row(host, home, "Continue Watching"));
        assertTrue(before, before.contains("Rain Sessions: Lowlight") && !before.contains("Welcome to Noize TV"));

        openVideo("Welcome to Noize TV");
        // played to the 30 s mark, where the app saves its play state
        host.passUntil("30 s played", () -> DBManager.get(PlayState.class, 1) != null
                && DBManager.get(PlayState.class, 1).getTimecode() >= 30000);
        VHXPlayerService.getPlayer(home).pause();
        closeVideo();
        View watching = HomeScreens.row(host, home, "Continue Watching");
        String shown = AppHost.describe(watching);
        assertTrue(shown, shown.contains("Welcome to Noize TV"));
        // 30 s of the 60 s video.
        View cell = (View) AppHost.findText(watching, "Welcome to Noize TV").getParent();
        assertEquals(50, ((ProgressBar) cell.findViewById(R.id.browse_cell_continue_progress)).getProgress());

        openVideo("Welcome to Noize TV");
        VHXVideoPlayer player = VHXPlayerService.getPlayer(home);
        host.passUntil("playing", player::isPlaying);
        player.seekToTime(player.getVideoDuration() - 5000); // its "seeked" event (sent 2 s on) comes before the end
        host.passUntil("the end", player::isFinished);
        host.pass(600);
        closeVideo();
        String after = AppHost.describe(HomeScreens.row(host, home, "Continue Watching"));
        assertFalse(after, after.contains("Welcome to Noize TV"));
        assertTrue(after, after.contains("Rain Sessions: Lowlight"));
    }
}
