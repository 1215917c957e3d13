/*
 * Robolectric tests of searching from the phone home screen. openSearch starts a phone host, opens
 * home, fires the toolbar's search menu action and keeps the top fragment's view in the shared
 * screen field. The tests query through the fragment or through a new ACTION_SEARCH intent, wait
 * for result titles in that view, and read the search pager's current page through page(). Each
 * test must call openSearch first, because page() and the stop hook read the fields it sets.
 */
package tv.vhx.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.vhx.R;
import tv.vhx.browse.HomeActivity;
import tv.vhx.browse.HomeScreens;
import tv.vhx.host.AppHost;

/** B4: search videos and collections from the home toolbar and from a search intent. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    private AppHost host;
    private HomeActivity home;
    /**
     * Root view of the search fragment, set once by openSearch and read by page() and by every
     * wait.
     */
    private View screen;

    @After
    public void stop() {
        host.stop();
    }

    private SearchFragment openSearch() throws Exception {
        host = new AppHost("phone");
        home = HomeScreens.open(host);
        Toolbar toolbar = (Toolbar) home.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.action_list_search, 0);
        // Lets the main-looper work queued by the menu action run, so the search fragment is on
        // top before it is read.
        host.idle();
        SearchFragment search = (SearchFragment) HomeScreens.top(home);
        screen = search.getView();
        return search;
    }

    private int page() {
        // Page 0 holds video results and page 1 holds collection results, as the two tests'
        // asserts show.
        return ((ViewPager) screen.findViewById(R.id.search_pager)).getCurrentItem();
    }

    @Test
    public void aQueryFromTheToolbarFindsVideosAndASearchIntentToo() throws Exception {
        SearchFragment search = openSearch();
        search.search("backstage");
        host.waitFor("videos", () -> AppHost.findText(screen, "Backstage: Homecoming") != null);
        // A query that matches videos leaves the pager on the videos page.
        assertEquals(0, page());

        // Delivered to the same home activity, so the new query's results appear in the view kept
        // by openSearch.
        home.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "lowlight"));
        host.waitFor("intent result", () -> AppHost.findText(screen, "Rain Sessions: Lowlight") != null);
        assertTrue(HomeScreens.openVideo(home, screen, "Rain Sessions: Lowlight").startsWith("8 in"));
    }

    @Test
    public void noVideoSwitchesToCollectionsOnceAndNothingAnywhereSaysSo() throws Exception {
        SearchFragment search = openSearch();
        search.search("chill");
        host.waitFor("collections", () -> AppHost.findText(screen, "Chill Mix") != null);
        // "chill" matches no video, so the pager has moved to the collections page.
        assertEquals(1, page());

        search.search("nothing like this");
        host.waitFor("no result", () -> AppHost.findText(screen, "No collections found") != null);
        // Runs any pending page change before the page is read, so the return to page 0 is not
        // missed.
        host.idle();
        // With nothing found on either page the pager is back on videos, and both empty messages
        // are shown.
        assertEquals(0, page());
        assertTrue(AppHost.describe(screen).contains("No videos found"));
    }
}
