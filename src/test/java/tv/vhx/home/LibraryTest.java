package tv.vhx.home;

import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.vhx.R;
import tv.vhx.browse.HomeActivity;
import tv.vhx.browse.HomeScreens;
import tv.vhx.host.AppHost;
import tv.vhx.item.PackageFragment;

/**
 * B2: the library and a package. The branded build never shows the library (HomeActivity makes it the root only
 * when svod_id is 0), so it is put on the home the way HomeActivity puts its screens there.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    private AppHost host;
    private HomeActivity home;

    @After
    public void stop() {
        host.stop();
    }

    /** Ada's library: the product and her two packages. */
    private View openLibrary() throws Exception {
        host = new AppHost("phone");
        host.signIn("ada@example.com", "ada-pass");
        // Autoplay off: this job ends at the detail screen, the player is playback's (B5).
        tv.vhx.Preferences.with(host.app).setAutoplay(false);
        home = HomeScreens.open(host);
        home.navigateToFragment(LibraryFragment.newInstance());
        host.idle();
        final View library = HomeScreens.top(home).getView();
        host.waitFor("library", () -> AppHost.findText(library, "Open Mic Archive") != null);
        return library;
    }

    @Test
    public void theLibraryOpensAPackageWhoseVideoOpensInThePackagePlaylist() throws Exception {
        View library = openLibrary();
        assertTrue(AppHost.describe(library).contains("Noize TV"));

        host.clickText(library, "Festival Pass 2019");
        assertTrue(HomeScreens.top(home) instanceof PackageFragment);
        final View pack = HomeScreens.top(home).getView();
        host.waitFor("package videos", () -> AppHost.findText(pack, "Festival 2019: Tent Stage") != null);

        // The package screen passes the package's id as the video id; the playlist and position decide what plays.
        assertTrue(HomeScreens.openVideo(home, pack, "Festival 2019: Tent Stage").endsWith(" in [9, 10] at 1"));
        assertTrue(home.getVideoDetailFragment().getArguments().getBoolean("VHXVideoDetailFragment.noWatchlist"));
    }

    @Test
    public void aPackageLoadsItsNextPageOfVideosOnScroll() throws Exception {
        View library = openLibrary();
        host.clickText(library, "Open Mic Archive");
        final RecyclerView list = (RecyclerView) HomeScreens.top(home).getView().findViewById(R.id.package_list);
        host.waitFor("page 2 of the package", () -> {
            list.scrollBy(0, list.getHeight());
            return AppHost.findText(list, "Open Mic Night 55") != null;
        });
    }
}
