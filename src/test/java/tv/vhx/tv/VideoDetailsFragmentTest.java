/*
 * Checks what a tile opens: video details with a toggle for the user's list, collection details
 * with season rows and a continue or start watching action, or the grid for a playlist. Setup
 * mimics a fresh process, activates the account with the on-screen code, and waits for the browse
 * rows. Each test opens screens through open, which clicks a card by its title, follows to the new
 * activity and lets one second pass. Play actions are checked through the intents they start,
 * without running the player.
 */
package tv.vhx.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.vhx.tv.TvScreens.activate;
import static tv.vhx.tv.TvScreens.card;
import static tv.vhx.tv.TvScreens.screen;
import static tv.vhx.tv.TvScreens.text;
import static tv.vhx.tv.TvScreens.tick;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tv.vhx.R;
import tv.vhx.host.AppHost;
import tv.vhx.tv.player.PlaybackOverlayActivity;

/** T2: a tile opens video details (My List), collection details (continue/start watching) or the grid. */
@RunWith(RobolectricTestRunner.class)
public class VideoDetailsFragmentTest {

    private AppHost host;
    /**
     * The starting activity for open in most tests. It is signed in, with its catalog rows already
     * drawn.
     */
    private TVBrowseActivity browse;

    @Before
    public void browseSignedIn() throws Exception {
        host = new AppHost("tv");
        // Clears Glide and the analytics client's static service, so nothing built for an earlier
        // test reaches this one. It runs before activation starts any screen.
        TvScreens.newProcess();
        // Activation comes before browse starts, so browse and every details screen opened from it
        // run signed in.
        activate(host, "ada@example.com");
        browse = host.start(TVBrowseActivity.class);
        host.waitFor("the catalog rows", () -> screen(browse).contains("Live Sessions"));
    }

    @After
    public void stop() {
        host.stop();
    }

    private Activity open(Activity from, String tile) throws Exception {
        host.click(card(from, tile));
        Activity opened = host.follow(from);
        // One simulated second lets the opened screen's first requests answer before a test reads
        // it.
        tick(host, 1);
        return opened;
    }

    @Test
    public void videoDetailsAddToAndRemoveFromMyList() throws Exception {
        Activity details = open(browse, "Welcome to Noize TV");
        assertTrue(screen(details).contains("A two-minute tour of what is on the channel."));
        // text returns the clickable parent of the action's label. Each click flips the action, so
        // waitFor polls until the opposite label shows rather than asserting at once.
        host.click(text(details, "Add to My List"));
        host.waitFor("the remove action", () -> screen(details).contains("Remove from My List"));
        host.click(text(details, "Remove from My List"));
        host.waitFor("the add action", () -> screen(details).contains("Add to My List"));
    }

    @Test
    public void seriesContinuesWatchingAndMovieStartsWatching() throws Exception {
        Activity series = open(browse, "Backstage");
        // The details fragment's adapter holds its rows. The waitFor reads its size again on each
        // poll.
        androidx.leanback.widget.ObjectAdapter rows =
                ((androidx.leanback.app.DetailsFragment) series.getFragmentManager().findFragmentById(R.id.details_fragment)).getAdapter();
        // The season rows join the adapter after it first draws. With three rows, index 2 must be
        // the row headed "Season 2".
        host.waitFor("the season rows", () -> rows.size() == 3);
        assertEquals("Season 2", ((androidx.leanback.widget.ListRow) rows.get(2)).getHeaderItem().getName());
        host.click(text(series, "Continue watching"));
        // The series starts playback for a result, while the movie below uses a plain start, so
        // each is read from its own shadow queue.
        Intent play = shadowOf(series).getNextStartedActivityForResult().intent;
        assertEquals(PlaybackOverlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(2L, play.getLongExtra("videoId", 0));
        // Each extra's default differs from the expected value (0 against -1 here, -1 against 0
        // for the movie). So a missing extra fails the check instead of passing by chance.
        assertEquals(-1, play.getIntExtra("position", 0));

        Activity movie = open(browse, "The Long Road");
        host.click(text(movie, "Start watching"));
        play = shadowOf(movie).getNextStartedActivity();
        assertEquals(6L, play.getLongExtra("videoId", 0));
        assertEquals(0, play.getIntExtra("position", -1));
    }

    @Test
    public void leavingAMovieBeforeItsWatchingAnswerIsQuiet() throws Exception {
        // Back at once: the watching answer comes to a screen that is gone.
        Robolectric.buildActivity(CollectionDetailsActivity.class,
                new Intent(host.app, CollectionDetailsActivity.class).putExtra("collectionId", 300L)).create().destroy();
        // Ten idle passes give that late answer time to arrive. The test passes as long as
        // handling it throws nothing.
        for (int i = 0; i < 10; i++) {
            host.idle();
        }
    }

    @Test
    public void aPlaylistTileOpensTheGrid() throws Exception {
        // The grid for collection 102 is started directly, with no browse tile in between.
        Activity grid = host.start(VerticalGridActivity.class, new Intent(host.app, VerticalGridActivity.class).putExtra("collectionId", 102L));
        tick(host, 1);
        Activity playlist = open(grid, "Chill Mix");
        // A playlist tile inside a grid opens another VerticalGridActivity, not a details screen.
        assertEquals(VerticalGridActivity.class, playlist.getClass());
        host.waitFor("the playlist's videos", () -> screen(playlist).contains("Rain Sessions: Lowlight"));
        assertTrue(screen(playlist).contains("Welcome to Noize TV"));
    }
}
