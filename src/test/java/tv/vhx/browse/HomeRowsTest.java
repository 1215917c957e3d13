/*
 * Drives the phone home screen from launch through the rendered rows. Each test builds its own
 * AppHost, and openHome launches through the launcher, taps Browse on the branded gate if it
 * shows, and waits for the featured title. Tests read the view tree as text with AppHost.describe
 * and findText, and check row order by where titles fall in that text. After a tap, the new screen
 * is the top of the home's navigation stack, and its arguments are checked. playlistOf turns a
 * video detail screen's arguments into one string, so the video, its playlist and its position are
 * compared with a single assertEquals.
 */
package tv.vhx.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import tv.vhx.LauncherActivity;
import tv.vhx.R;
import tv.vhx.collection.CollectionFragment;
import tv.vhx.host.AppHost;
import tv.vhx.video.VHXVideoDetailFragment;
import tv.vhx.video.playback.Playlist;

/** B1: the branded home's rows, from the launcher through the gate's Browse button or a signed-in customer. */
@RunWith(RobolectricTestRunner.class)
public class HomeRowsTest {

    private AppHost host;

    @After
    public void stop() {
        // Runs after each test, including failing ones, so no host outlives its test.
        host.stop();
    }

    /** Launches the app as a device would, passes the gate with its Browse button if it shows, waits for the rows. */
    static HomeActivity openHome(AppHost host) throws Exception {
        // The launcher is expected to end on HomeActivity; if it lands anywhere else, the cast
        // throws ClassCastException.
        final HomeActivity home = (HomeActivity) host.follow(host.start(LauncherActivity.class));
        // A signed-in launch may show no gate, or one already hidden, and then the Browse tap is
        // skipped.
        Dialog gate = ShadowDialog.getLatestDialog();
        if (gate != null && gate.isShowing()) {
            host.click(gate.findViewById(R.id.branded_start_browse));
        }
        try {
            // The featured video's title appearing is taken as the sign that the rows have loaded.
            host.waitFor("rows", () -> AppHost.findText(home.getWindow().getDecorView(), "Welcome to Noize TV") != null);
        } catch (AssertionError e) {
            // On timeout the rethrown error appends a dump of the home's view tree, so the failure
            // shows what was drawn in place of the rows.
            throw new AssertionError(e.getMessage() + " on\n" + AppHost.describe(home.getWindow().getDecorView()));
        }
        return home;
    }

    /** The video ids of the playlist the detail screen was opened with, then its position. */
    static String playlistOf(VHXVideoDetailFragment detail) {
        Bundle args = detail.getArguments();
        List<Long> ids = new ArrayList<>();
        // When the playlist extra is absent, the loop guard stops at once and the ids print as
        // "[]", as in "1 in [] at 0".
        Playlist playlist = args.getParcelable(VHXVideoDetailFragment.PLAYLIST_EXTRA);
        for (int i = 0; playlist != null && i < playlist.size(); i++) {
            ids.add(playlist.get(i).id);
        }
        // A video with id 9, opened from a playlist of videos 9 and 10 at index 0, gives "9 in [9,
        // 10] at 0".
        return args.getLong(VHXVideoDetailFragment.VIDEO_ID_EXTRA) + " in " + ids + " at "
                + args.getInt(VHXVideoDetailFragment.POSITION_EXTRA);
    }

    @Test
    public void aGuestBrowsesTheRowsAndTapsIntoACollectionOrAVideo() throws Exception {
        host = new AppHost("phone");
        HomeActivity home = openHome(host);
        View screen = home.getWindow().getDecorView();
        // This waits for a later row's title so that the description below covers the rows being
        // compared.
        host.waitFor("rows", () -> AppHost.findText(screen, "Festival 2019: Main Stage") != null);
        String rows = AppHost.describe(screen);
        // The rows are in order when the first title's index is lower; a missing title gives -1
        // and would also pass this comparison.
        assertTrue(rows, rows.indexOf("Documentaries") < rows.indexOf("Live Sessions"));

        host.clickText(screen, "Backstage");
        // The tapped collection is pushed on the home's own stack, so the top entry is its screen,
        // which carries collection id 200.
        CollectionFragment collection = (CollectionFragment) home.navigationStack.peek();
        assertEquals(200, collection.getArguments().getLong(CollectionFragment.COLLECTION_ID_EXTRA));
        // Going back pops the collection, and idling lets the home redraw before the next tap
        // searches the same decor view.
        home.onBackPressed();
        host.idle();

        assertEquals("9 in [9, 10] at 0", HomeScreens.openVideo(home, screen, "Festival 2019: Main Stage"));
    }

    @Test
    public void aVideoInTheCarouselBeforeCollectionsOpensAtItsPlaylistEntry() throws Exception {
        host = new AppHost("phone");
        HomeActivity home = openHome(host);
        // The featured row holds the video, then two collections.
        assertEquals("1 in [1] at 0", HomeScreens.openVideo(home, home.getWindow().getDecorView(), "Welcome to Noize TV"));
    }

    @Test
    public void aSignedInCustomerSeesContinueWatchingAndMyListAndOpensMyList() throws Exception {
        host = new AppHost("phone");
        // Signing in before launch gives a customer whose personal rows load after the catalog
        // rows.
        host.signIn("ada@example.com", "ada-pass");
        HomeActivity home = openHome(host);
        View screen = home.getWindow().getDecorView();
        // Both titles are waited on, because the personal rows may arrive after the featured title
        // that openHome waited for.
        host.waitFor("my list", () -> AppHost.findText(screen, "Backstage: On the Road") != null
                && AppHost.findText(screen, "Rain Sessions: Lowlight") != null);
        String rows = AppHost.describe(screen);
        assertTrue(rows, rows.indexOf("Continue Watching") < rows.indexOf("My List"));

        host.clickText(screen, "My List");
        CollectionFragment myList = (CollectionFragment) home.navigationStack.peek();
        // The My List screen loads its items after it is pushed, so the wait is on that screen's
        // own view and not on the home.
        host.waitFor("my list items", () -> AppHost.findText(myList.getView(), "The Long Road") != null);
        String shown = AppHost.describe(myList.getView());
        assertTrue(shown, shown.contains("Backstage: On the Road"));
    }

    @Test
    public void scrollingDownTheHomeLoadsTheNextPageOfRows() throws Exception {
        host = new AppHost("phone");
        HomeActivity home = openHome(host);
        final RecyclerView rows = (RecyclerView) home.findViewById(R.id.browse_list);
        // The hero header, then the first 15 of the guest's 17 catalog rows.
        assertEquals(16, rows.getAdapter().getItemCount());
        // Each poll scrolls one list height before checking, so polling keeps scrolling until the
        // last row's title is bound. Reaching the end asks for the next page.
        host.waitFor("the last rows", () -> {
            rows.scrollBy(0, rows.getHeight());
            return AppHost.findText(rows, "Gospel") != null;
        });
        // The 16 items from the first page plus the 2 remaining catalog rows give 18.
        assertEquals(18, rows.getAdapter().getItemCount());
    }

    @Test
    public void seeMoreOnALongRowOpensItsCollectionWhichPagesOnScroll() throws Exception {
        host = new AppHost("phone");
        HomeActivity home = openHome(host);
        final RecyclerView rows = (RecyclerView) home.findViewById(R.id.browse_list);
        // This scrolls 200 pixels per poll until the long row's title is bound.
        host.waitFor("the long row", () -> {
            rows.scrollBy(0, 200);
            return AppHost.findText(rows, "Open Mic Nights") != null;
        });
        View title = AppHost.findText(rows, "Open Mic Nights");
        // A row's title and its horizontal list share a parent, which is how the list is found
        // from the title.
        final RecyclerView row = (RecyclerView) ((View) title.getParent()).findViewById(R.id.browse_list_cell_list);
        host.waitFor("its items", () -> AppHost.findText(row, "Open Mic Night 01") != null);
        // 20 of the row's 50 loaded items, then "See more".
        assertEquals(21, row.getAdapter().getItemCount());
        // Items 0 to 19 are videos, so position 20 is the "See more" cell.
        row.scrollToPosition(20);
        host.waitFor("see more", () -> AppHost.findText(row, "See more") != null);
        host.clickText(row, "See more");

        CollectionFragment collection = (CollectionFragment) home.navigationStack.peek();
        // "See more" opens the row's own collection, with id 103, as a pushed screen.
        assertEquals(103, collection.getArguments().getLong(CollectionFragment.COLLECTION_ID_EXTRA));
        final RecyclerView list = (RecyclerView) collection.getView().findViewById(R.id.collection_list);
        // The row held 50 items, so item 55 can only come from a second page, loaded by scrolling
        // the collection list.
        host.waitFor("page 2 of the collection", () -> {
            list.scrollBy(0, list.getHeight());
            return AppHost.findText(list, "Open Mic Night 55") != null;
        });
    }
}
