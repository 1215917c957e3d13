package tv.vhx.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import tv.vhx.R;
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
        View category = openCollection(home, home.getWindow().getDecorView(), "Documentaries", "Rain Sessions: Lowlight");
        View series = openCollection(home, category, "Backstage", "Backstage: The First Gig");
        assertTrue(AppHost.describe(series), AppHost.findText(series, "Backstage: On the Road") != null);

        host.clickText(series, "Season 1");
        Dialog picker = ShadowDialog.getLatestDialog();
        host.clickText(picker.getWindow().getDecorView(), "Season 2");
        host.waitFor("season 2", () -> AppHost.findText(series, "Backstage: Homecoming") != null);

        assertEquals("5 in [4, 5] at 1", HomeScreens.openVideo(home, series, "Backstage: Homecoming"));
    }

    @Test
    public void sortOrdersTheItemsAndAboutShowsTheDescription() throws Exception {
        host = new AppHost("phone");
        HomeActivity home = HomeScreens.open(host);
        View playlist = openCollection(home, home.getWindow().getDecorView(), "Chill Mix", "Rain Sessions: Lowlight");
        String before = AppHost.describe(playlist);
        assertTrue(before, before.indexOf("Rain Sessions") < before.indexOf("Welcome to Noize TV"));

        ((Toolbar) playlist.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_sort, 0);
        AlertDialog sort = (AlertDialog) ShadowDialog.getLatestDialog();
        sort.getListView().performItemClick(null, 2, 2); // Z to A
        host.idle();
        String after = AppHost.describe(playlist);
        assertTrue(after, after.indexOf("Welcome to Noize TV") < after.indexOf("Rain Sessions"));

        ((TabLayout) playlist.findViewById(R.id.collection_tabs)).getTabAt(1).select();
        host.idle();
        assertTrue(AppHost.describe(playlist).contains("Quiet sets for late evenings."));
    }
}
