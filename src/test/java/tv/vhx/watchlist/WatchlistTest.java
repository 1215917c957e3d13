/*
 * Runs the signed-in phone app on an AppHost to check My List: the top-bar button on a video's
 * screen adds and removes the video, and the home's My List row follows. Each test builds its own
 * host, turns autoplay off, starts LauncherActivity and follows it to HomeActivity, then runs the
 * started services before it reads any rows by title through HomeScreens. The helpers open a video
 * by scrolling the browse list to its top and clicking the title, and they go back home by
 * pressing back. The press helper clears Robolectric's toast record, clicks, and waits for the
 * next toast.
 */
package tv.vhx.watchlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import tv.vhx.LauncherActivity;
import tv.vhx.Preferences;
import tv.vhx.R;
import tv.vhx.browse.HomeActivity;
import tv.vhx.browse.HomeScreens;
import tv.vhx.host.AppHost;

/** B7: My List from the video screen's top bar, and the home row that follows it. */
@RunWith(RobolectricTestRunner.class)
public class WatchlistTest {

    private AppHost host;
    private HomeActivity home;

    @After
    public void stop() {
        host.stop();
    }

    /** What the home row with this title shows; null when there is no such row. */
    private String row(String title) {
        View row = HomeScreens.row(host, home, title);
        return row == null ? null : AppHost.describe(row);
    }

    private View openVideo(String title) {
        rowsToTop();
        host.clickText(home.getWindow().getDecorView(), title);
        host.pass(600);
        // The lookup is scoped to video_content, so it returns the add_to_playlist_button inside
        // the video screen and not some other view in the window with the same id.
        return home.findViewById(R.id.video_content).findViewById(R.id.add_to_playlist_button);
    }

    private void rowsToTop() {
        ((RecyclerView) home.findViewById(R.id.browse_list)).scrollToPosition(0);
        host.pass(600);
    }

    private void closeVideo() {
        // Back is pressed at most three times. The loop stops as soon as no video detail fragment
        // is left, and the bound ends it even if back never closes the screen.
        for (int i = 0; i < 3 && home.getVideoDetailFragment() != null; i++) {
            home.onBackPressed();
            host.pass(600);
        }
    }

    /** Presses the button and returns the toast it brings. */
    private String press(View button) throws Exception {
        // The record is cleared first so the wait below ends only on a toast raised by this click,
        // not on one left over from an earlier press.
        ShadowToast.reset();
        host.click(button);
        host.passUntil("a toast", () -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast().toString();
    }

    @Test
    public void aVideoIsAddedFromItsScreenAndRemovedAgain() throws Exception {
        host = new AppHost("phone");
        host.signIn("ada@example.com", "ada-pass");
        Preferences.with(host.app).setAutoplay(false); // the video screen opens without starting the player
        home = (HomeActivity) host.follow(host.start(LauncherActivity.class));
        host.runStartedServices();
        host.pass(600);
        String before = row("My List");
        assertTrue(before, before.contains("The Long Road") && !before.contains("Welcome to Noize TV"));

        View button = openVideo("Welcome to Noize TV");
        assertFalse(button.isSelected());
        assertEquals("Added to My List", press(button));
        assertTrue(button.isSelected());
        closeVideo();
        String added = row("My List");
        assertTrue(added, added.contains("Welcome to Noize TV"));

        button = openVideo("Welcome to Noize TV");
        assertTrue(button.isSelected());
        assertEquals("Removed from My List", press(button));
        closeVideo();
        String removed = row("My List");
        assertFalse(removed, removed.contains("Welcome to Noize TV"));
        assertTrue(removed, removed.contains("The Long Road"));

        // When the server cannot be reached the button goes back and says so.
        button = openVideo("Welcome to Noize TV");
        // The server is stopped only after the video screen is open, so the video has already
        // loaded and only the add request fails.
        host.server.stop();
        assertEquals("Could not add to My List.", press(button));
        assertFalse(button.isSelected());
        assertTrue(button.isEnabled());
    }

    @Test
    public void aVideoAddedWhileNeitherOwnRowShowsGetsMyListRightAfterTheFeaturedRow() throws Exception {
        host = new AppHost("phone");
        host.signIn("cleo@example.com", "cleo-pass");
        Preferences.with(host.app).setAutoplay(false);
        home = (HomeActivity) host.follow(host.start(LauncherActivity.class));
        host.runStartedServices();
        host.pass(600);
        host.passUntil("the notifications cell", () -> home.findViewById(R.id.enable_notifications_button) != null);
        // Cleo has watched nothing and listed nothing: back from a video, the home drops both empty rows.
        openVideo("Welcome to Noize TV");
        closeVideo();
        assertNull(row("My List"));

        assertEquals("Added to My List", press(openVideo("Welcome to Noize TV")));
        closeVideo();
        RecyclerView rows = (RecyclerView) home.findViewById(R.id.browse_list);
        View myList = HomeScreens.row(host, home, "My List");
        assertTrue(AppHost.describe(myList).contains("Welcome to Noize TV"));
        // getChildAdapterPosition gives adapter positions, so this checks that My List sits
        // directly before Documentaries in the list, however far the rows are scrolled.
        int at = rows.getChildAdapterPosition(myList);
        assertEquals(at + 1, rows.getChildAdapterPosition(HomeScreens.row(host, home, "Documentaries")));
    }
}
