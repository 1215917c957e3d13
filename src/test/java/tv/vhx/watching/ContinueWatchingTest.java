package tv.vhx.watching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import com.valrebex.player.core.VimeoVideoPlayer;
import com.valrebex.player.core.VimeoVideoPlayerListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import tv.vhx.LauncherActivity;
import tv.vhx.R;
import tv.vhx.browse.HomeActivity;
import tv.vhx.host.AppHost;
import tv.vhx.video.playback.VHXPlayerService;
import tv.vhx.video.playback.VHXVideoPlayer;

/**
 * B8: a video played in part comes back in the Continue Watching row with its progress; finished, it leaves the row.
 * The decoder is the device's: the host plays its part by reporting the playback position to the player's listeners,
 * as the player's progress ticks do, so the app saves the play state its own way (local row and analytics events).
 */
@RunWith(RobolectricTestRunner.class)
public class ContinueWatchingTest {

    private AppHost host;
    private HomeActivity home;

    @After
    public void stop() {
        host.stop();
    }

    /** The home row with this title, scrolling the rows to it; null when there is no such row. */
    private View row(String title) {
        RecyclerView rows = (RecyclerView) home.findViewById(R.id.browse_list);
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            rows.scrollToPosition(i);
            host.pass(600);
            View found = AppHost.findText(rows, title);
            if (found != null) {
                return (View) found.getParent();
            }
        }
        return null;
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

    @SuppressWarnings("unchecked")
    private List<VimeoVideoPlayerListener> playerListeners() throws Exception {
        Field field = VimeoVideoPlayer.class.getDeclaredField("videoPlayerListeners");
        field.setAccessible(true);
        VHXVideoPlayer player = VHXPlayerService.getPlayer(home);
        return new ArrayList<>((Collection<VimeoVideoPlayerListener>) field.get(player));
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
        String before = AppHost.describe(row("Continue Watching"));
        assertTrue(before, before.contains("Rain Sessions: Lowlight") && !before.contains("Welcome to Noize TV"));

        openVideo("Welcome to Noize TV");
        List<VimeoVideoPlayerListener> listeners = playerListeners();
        for (VimeoVideoPlayerListener listener : listeners) {
            listener.onVideoPlayerStarted();
        }
        // The player's progress ticks, one a second of device time, to 30 s.
        for (long ms = 1000; ms <= 30000; ms += 1000) {
            for (VimeoVideoPlayerListener listener : listeners) {
                listener.onVideoPlayerProgress(ms);
            }
            host.pass(1000);
        }
        closeVideo();
        View watching = row("Continue Watching");
        String shown = AppHost.describe(watching);
        assertTrue(shown, shown.contains("Welcome to Noize TV"));
        // 30 s of the 60 s video.
        View cell = (View) AppHost.findText(watching, "Welcome to Noize TV").getParent();
        assertEquals(50, ((ProgressBar) cell.findViewById(R.id.browse_cell_continue_progress)).getProgress());

        openVideo("Welcome to Noize TV");
        for (VimeoVideoPlayerListener listener : playerListeners()) {
            listener.onVideoPlayerFinished();
        }
        host.pass(600);
        closeVideo();
        String after = AppHost.describe(row("Continue Watching"));
        assertFalse(after, after.contains("Welcome to Noize TV"));
        assertTrue(after, after.contains("Rain Sessions: Lowlight"));
    }
}
