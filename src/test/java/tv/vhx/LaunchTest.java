/*
 * Each test builds an AppHost for one device kind, starts LauncherActivity and follows where it
 * goes. It checks the activity class reached and, for phone, TV and the non-branded build, what
 * that screen shows. Each test sets the host field so the After method can stop it.
 */
package tv.vhx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import tv.vhx.browse.HomeActivity;
import tv.vhx.host.AppHost;
import tv.vhx.host.BuildResources;
import tv.vhx.tablet.HomeTabletActivity;
import tv.vhx.tv.TVBrowseActivity;

/** A1: the launcher routes each device kind of the branded build to its home, the gate over the phone's. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    /**
     * The launcher must finish itself after handing off; follow then returns the activity it
     * started.
     */
    private Activity launch(String device) throws Exception {
        host = new AppHost(device);
        Activity launcher = host.start(LauncherActivity.class);
        assertTrue(launcher.isFinishing());
        return host.follow(launcher);
    }

    @Test
    public void aPhoneOpensHomeWithTheGateOverIt() throws Exception {
        Activity home = launch("phone");
        assertEquals(HomeActivity.class, home.getClass());
        // The latest dialog is taken as the gate; its view tree must be showing and contain the
        // sign-in marker.
        Dialog gate = ShadowDialog.getLatestDialog();
        assertTrue(gate.isShowing());
        assertTrue(AppHost.describe(gate.getWindow().getDecorView()).contains("branded_start_sign_in"));
    }

    @Test
    public void aTabletOpensTheTabletHome() throws Exception {
        assertEquals(HomeTabletActivity.class, launch("tablet").getClass());
    }

    @Test
    public void aTvOpensBrowseRowsFromTheCatalog() throws Exception {
        Activity browse = launch("tv");
        assertEquals(TVBrowseActivity.class, browse.getClass());
        // Rows arrive asynchronously, so the test waits for a row labelled Featured instead of
        // asserting at once.
        host.waitFor("rows", () -> AppHost.describe(browse.getWindow().getDecorView()).contains("Featured"));
    }

    @Test
    @Config(shadows = BuildResources.NonBranded.class)
    public void aNonBrandedBuildWithATokenOpensTheLibraryHome() throws Exception {
        host = new AppHost("phone");
        // Signing in before the launcher starts gives it a stored token, so the non-branded
        // launcher goes to home, which must then list the account's library.
        host.signIn("ada@example.com", "ada-pass");
        Activity launcher = host.start(LauncherActivity.class);
        Activity home = host.follow(launcher);
        assertEquals(HomeActivity.class, home.getClass());
        host.waitFor("library", () -> AppHost.describe(home.getWindow().getDecorView()).contains("Festival Pass 2019"));
    }
}
