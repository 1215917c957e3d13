/*
 * Tests collection screens pushed from the home. openCollection taps a title, takes the top of the
 * home's navigation stack and waits for a known item, so tests can chain from category to series
 * to episode. The tests cover the seasons picker and the playlist it hands to a video, the sort
 * dialog and the About tab, and a My List screen whose activity is destroyed while a refresh is
 * still pending. The last test is a page request that fails on a dropped connection and is
 * retried. Each test stores its own AppHost in the shared field, which is stopped after every
 * test.
 */
package tv.vhx.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import tv.vhx.R;
import tv.vhx.api.RestClient;
import tv.vhx.browse.HomeActivity;
import tv.vhx.browse.HomeScreens;
import tv.vhx.host.AppHost;

/** B3: a collection's items, nested collections, the seasons picker, sort and the About tab. */
@RunWith(RobolectricTestRunner.class)
public class CollectionScreenTest {

    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    /**
     * Returns the root view of whatever screen is on top after the tap. The wait is on that view,
     * so the expected item must belong to the newly pushed screen.
     */
    private View openCollection(HomeActivity home, View from, String title, String shows) throws Exception {
        host.clickText(from, title);
        final View screen = HomeScreens.top(home).getView();
        host.waitFor(shows, () -> AppHost.findText(screen, shows) != null);
        return screen;
    }

    @Test
    public void aCategoryOpensASeriesWhoseSeasonsPickEpisodesThatOpenInTheirPlaylist() throws Exception {
        host = new AppHost("phone");
        HomeActivity home = HomeScreens.open(host);
        // The returned view is the category screen, so the next tap searches inside it and not the
        // home.
        View category = openCollection(home, home.getWindow().getDecorView(), "Documentaries", "Rain Sessions: Lowlight");
        View series = openCollection(home, category, "Backstage", "Backstage: The First Gig");
        assertTrue(AppHost.describe(series), AppHost.findText(series, "Backstage: On the Road") != null);

        // Tapping the current season's label opens a picker dialog, which is fetched as the newest
        // dialog.
        host.clickText(series, "Season 1");
        Dialog picker = ShadowDialog.getLatestDialog();
        host.clickText(picker.getWindow().getDecorView(), "Season 2");
        // Choosing another season reloads the series screen in place, so the wait is on the same
        // view.
        host.waitFor("season 2", () -> AppHost.findText(series, "Backstage: Homecoming") != null);

        // Season 2's playlist holds videos 4 and 5, and this episode is the second of them, so it
        // opens as video 5 at position 1.
        assertEquals("5 in [4, 5] at 1", HomeScreens.openVideo(home, series, "Backstage: Homecoming"));
    }

    @Test
    public void sortOrdersTheItemsAndAboutShowsTheDescription() throws Exception {
        host = new AppHost("phone");
        HomeActivity home = HomeScreens.open(host);
        View playlist = openCollection(home, home.getWindow().getDecorView(), "Chill Mix", "Rain Sessions: Lowlight");
        String before = AppHost.describe(playlist);
        // Before sorting, the Rain Sessions item comes ahead of the featured video.
        assertTrue(before, before.indexOf("Rain Sessions") < before.indexOf("Welcome to Noize TV"));

        ((Toolbar) playlist.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_sort, 0);
        AlertDialog sort = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 2 of the sort dialog's list is the Z-to-A option, which reverses the order
        // checked below.
        sort.getListView().performItemClick(null, 2, 2); // Z to A
        // Idling lets the re-sorted list bind before it is described again.
        host.idle();
        String after = AppHost.describe(playlist);
        assertTrue(after, after.indexOf("Welcome to Noize TV") < after.indexOf("Rain Sessions"));

        ((TabLayout) playlist.findViewById(R.id.collection_tabs)).getTabAt(1).select();
        // Tab index 1 is the About tab, and the description text only appears once it is shown.
        host.idle();
        assertTrue(AppHost.describe(playlist).contains("Quiet sets for late evenings."));
    }

    /** The cell showing this title: its nearest parent that holds a play badge. */
    private static View cell(View list, String title) {
        View view = AppHost.findText(list, title);
        // Starts at the title's own view and climbs parents until one holds the play badge id, so
        // the title must be on screen.
        while (view.findViewById(R.id.browse_cell_play) == null) {
            view = (View) view.getParent();
        }
        return view;
    }

    @Test
    public void myListShowsPlayOnItsVideosAndLeavingTheAppBeforeItsRefreshReturnsIsSafe() throws Exception {
        host = new AppHost("phone");
        host.signIn("ada@example.com", "ada-pass");
        HomeActivity home = HomeScreens.open(host);
        host.waitFor("my list", () -> AppHost.findText(home.getWindow().getDecorView(), "My List") != null);
        View myList = openCollection(home, home.getWindow().getDecorView(), "My List", "The Long Road");
        // Kept so the last assertion can still reach the fragment after its activity has been
        // destroyed.
        tv.vhx.BaseFragment myListScreen = HomeScreens.top(home);
        // Items in My List that are videos show the play badge.
        assertEquals(View.VISIBLE, cell(myList, "The Long Road").findViewById(R.id.browse_cell_play).getVisibility());

        // Ada empties her list elsewhere while the screen shows it.
        final AtomicInteger removed = new AtomicInteger();
        // Videos 3 and 6 are taken off the watchlist through the API client, not through the
        // screen, so the screen still shows them.
        for (long id : new long[]{3, 6}) {
            RestClient.getApiService().removeFromWatchlist(host.server.getBaseUrl() + "/videos/" + id, new Callback<String>() {
                // Both outcomes count, so the wait below ends once both calls have answered,
                // whatever their result.
                @Override
                public void success(String s, Response response) {
                    removed.incrementAndGet();
                }

                @Override
                public void failure(RetrofitError error) {
                    removed.incrementAndGet();
                }
            });
        }
        // Only after the server has emptied the list does the screen's refresh have something new
        // to fetch.
        host.waitFor("the list emptied", () -> removed.get() == 2);

        // Back from search refreshes My List; Ada leaves the app before the refresh returns.
        ((Toolbar) myList.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_search, 0);
        // Opening search and coming back is what makes My List ask for a refresh.
        host.idle();
        home.onBackPressed();
        // The activity is driven through finish, pause, stop and destroy by hand, before the
        // refresh's reply is handled.
        home.finish();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(home);
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(home);
        // Settling lets the late refresh reply be delivered to a screen that no longer has an
        // activity.
        host.settle();
        // The screen is detached, and the test passes only if handling the reply threw nothing
        // along the way.
        assertTrue(myListScreen.getActivity() == null);
    }

    @Test
    public void aPageThatFailsIsAskedForAgain() throws Exception {
        host = new AppHost("phone");
        HomeActivity home = HomeScreens.open(host);
        final RecyclerView rows = (RecyclerView) home.findViewById(R.id.browse_list);
        // The same route as the home test: scroll to the long row, open its "See more" and land on
        // collection 103.
        host.waitFor("the long row", () -> {
            rows.scrollBy(0, 200);
            return AppHost.findText(rows, "Open Mic Nights") != null;
        });
        final RecyclerView row = (RecyclerView) ((View) AppHost.findText(rows, "Open Mic Nights").getParent()).findViewById(R.id.browse_list_cell_list);
        host.waitFor("its items", () -> AppHost.findText(row, "Open Mic Night 01") != null);
        row.scrollToPosition(20);
        host.waitFor("see more", () -> AppHost.findText(row, "See more") != null);
        host.clickText(row, "See more");
        final RecyclerView list = (RecyclerView) HomeScreens.top(home).getView().findViewById(R.id.collection_list);
        // The first page of the collection holds exactly 50 items.
        host.waitFor("page 1", () -> list.getAdapter().getItemCount() == 50);

        // Page 2 is asked for while the server is away: its port takes the call and drops it.
        int port = java.net.URI.create(host.server.getBaseUrl()).getPort();
        host.server.stop();
        // Address reuse lets the port be bound again right after the server releases it.
        final java.net.ServerSocket away = new java.net.ServerSocket();
        away.setReuseAddress(true);
        away.bind(new java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), port));
        final List<java.net.Socket> calls = new CopyOnWriteArrayList<>();
        // Accepts every connection and keeps it open without answering, so requests hang. accept
        // throws once the socket is closed, which ends the loop.
        Thread taking = new Thread(() -> {
            try {
                while (true) {
                    calls.add(away.accept());
                }
            } catch (java.io.IOException closed) {
                // the server is back
            }
        });
        taking.start();
        // 51 items means 50 videos plus the loading cell, and a recorded connection shows the
        // page-2 request has reached the port.
        host.waitFor("page 2 asked for", () -> {
            list.scrollBy(0, list.getHeight());
            return list.getAdapter().getItemCount() == 51 && !calls.isEmpty(); // the loading cell
        });
        // Dropped while the app's main thread waits: its answer to the failure runs once the server is back.
        away.close();
        // Joining ensures the accept loop has ended before the held connections are closed.
        taking.join();
        for (java.net.Socket call : calls) {
            // Closing each held connection fails the pending page request.
            call.close();
        }
        // The server is restarted before the app's failure handling runs, so the retry reaches it.
        host.server.start();
        host.waitFor("page 2", () -> {
            list.scrollBy(0, list.getHeight());
            return AppHost.findText(list, "Open Mic Night 55") != null;
        });
        // 55 items means page 2 arrived and the loading cell is gone.
        assertEquals(55, list.getAdapter().getItemCount());
    }
}
