/*
 * Robolectric tests of the TV browse rows and the settings row. The @Before hook starts
 * TVBrowseActivity through a controller and waits for the catalog rows. rows() summarises the
 * adapter as each row's header name with its item count, so the last row, with an empty header and
 * one item, shows as " (1)". toSettings keeps selecting the last row until the settings text
 * appears, because the catalog's second page adds rows on the way. Sign-ins are done with the
 * activity paused, so its resume reloads the rows for the new account.
 */
package tv.vhx.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.vhx.tv.TvScreens.activate;
import static tv.vhx.tv.TvScreens.card;
import static tv.vhx.tv.TvScreens.screen;
import static tv.vhx.tv.TvScreens.text;
import static tv.vhx.tv.TvScreens.tick;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import tv.vhx.Preferences;
import tv.vhx.R;
import tv.vhx.host.AppHost;

/** T1 browse rows and T7 the settings row, on a TV. */
@RunWith(RobolectricTestRunner.class)
public class TVBrowseFragmentTest {

    private AppHost host;
    /**
     * Replaced by tests that start a fresh browse activity after signing in.
     */
    private ActivityController<TVBrowseActivity> controller;

    @Before
    public void startBrowsing() throws Exception {
        host = new AppHost("tv");
        controller = Robolectric.buildActivity(TVBrowseActivity.class).setup();
        host.waitFor("the catalog rows", () -> screen(controller.get()).contains("Live Sessions"));
    }

    @After
    public void stop() {
        host.stop();
    }

    /** The seed's catalog rows, all pages. */
    private static final String CATALOG = "Featured(3) Documentaries(3) Live Sessions(3) Open Mic Nights(11) Jazz(2)"
            + " Blues(2) Folk(2) Punk(2) Soul(2) Funk(2) Reggae(2) Metal(2) Country(2) Classical(2) Electronic(2)"
            + " Hip Hop(2) Gospel(2)";

    /**
     * The browse fragment held in the activity's main frame.
     */
    private TVBrowseFragment browse() {
        return (TVBrowseFragment) controller.get().getFragmentManager().findFragmentById(R.id.main_frame);
    }

    /** Moves down to the last row until it is the settings row (the catalog's second page loads on the way). */
    private String toSettings() throws Exception {
        host.waitFor("the settings row", () -> {
            // The last position is taken again at each check, since later pages grow the adapter.
            browse().setSelectedPosition(browse().getAdapter().size() - 1);
            return screen(controller.get()).contains("Version 3.9.3");
        });
        return screen(controller.get());
    }

    private String rows() {
        ObjectAdapter rows = browse().getAdapter();
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < rows.size(); i++) {
            ListRow row = (ListRow) rows.get(i);
            // Each row is a header name with its item count in brackets, followed by a space; the
            // final trim drops the last space.
            out.append(row.getHeaderItem().getName()).append('(').append(row.getAdapter().size()).append(") ");
        }
        return out.toString().trim();
    }

    @Test
    public void catalogRowsThenContinueWatchingAndMyListOnceSignedIn() throws Exception {
        assertTrue(toSettings().contains("Sign in"));
        // Signed out, the rows are the catalog followed by the settings row.
        assertEquals(CATALOG + " (1)", rows());

        controller.pause();
        activate(host, "ada@example.com");
        // Resuming after the sign-in reloads the rows and adds the customer's own rows.
        controller.resume();
        host.waitFor("the dynamic rows", () -> rows().contains("My List"));

        assertTrue(toSettings().contains("Sign out"));
        // Signed in, Continue Watching and My List come before the catalog.
        assertEquals("Continue Watching(2) My List(2) " + CATALOG + " (1)", rows());
    }

    @Test
    public void theFirstVideoOnAnEmptyMyListGetsItsRowAndTheCatalogRowsStay() throws Exception {
        // Started signed in with nothing watched or listed: those two rows come back empty and get no row.
        controller.pause();
        activate(host, "cleo@example.com");
        // A browse activity started while the new account is already signed in.
        controller = Robolectric.buildActivity(TVBrowseActivity.class).setup();
        host.waitFor("the catalog rows", () -> screen(controller.get()).contains("Live Sessions"));
        controller.pause();
        host.click(card(controller.get(), "Welcome to Noize TV"));
        Activity details = host.follow(controller.get());
        tick(host, 1);
        // The video is added to My List from its details while browse is paused.
        host.click(text(details, "Add to My List"));
        host.waitFor("the remove action", () -> screen(details).contains("Remove from My List"));
        controller.resume();
        host.waitFor("the My List row", () -> rows().startsWith("My List"));
        // On resume the new My List row comes first and the catalog rows are still there after it.
        assertTrue(rows(), rows().startsWith("My List(1) Featured(3) Documentaries(3) Live Sessions(3) Open Mic Nights(11) "));
    }

    @Test
    public void anEmptiedMyListLeavesAndTheNextPageKeepsItsHeaders() throws Exception {
        controller.pause();
        activate(host, "ada@example.com");
        controller = Robolectric.buildActivity(TVBrowseActivity.class).setup();
        host.waitFor("the My List row", () -> rows().contains("My List"));
        controller.pause();
        // Removes each of the two videos on the account's My List.
        for (long video : new long[]{3, 6}) {
            Activity details = host.start(VideoDetailsActivity.class, new Intent(host.app, VideoDetailsActivity.class).putExtra("videoId", video));
            tick(host, 1);
            host.click(text(details, "Remove from My List"));
            host.waitFor("the add action", () -> screen(details).contains("Add to My List"));
        }
        controller.resume();
        host.waitFor("My List to go", () -> !rows().contains("My List"));
        toSettings();
        // With My List empty its row is gone, and Continue Watching then sits after Featured.
        assertEquals(CATALOG.replace("Featured(3)", "Featured(3) Continue Watching(2)") + " (1)", rows());
    }

    @Test
    public void leavingBeforeTheCatalogAnswersIsQuiet() throws Exception {
        // Back at once: the browse answer comes to a screen that is gone.
        Robolectric.buildActivity(TVBrowseActivity.class).create().destroy();
        // Several idle passes let the late catalog answer reach the destroyed screen; the test
        // passes if nothing throws.
        for (int i = 0; i < 10; i++) {
            host.idle();
        }
    }

    @Test
    public void settingsRowSignsInAndOut() throws Exception {
        String settings = toSettings();
        assertTrue(settings.contains("support+noizetv@streamsite.example"));
        assertTrue(settings.contains("Version 3.9.3"));
        host.click(text(controller.get(), "Sign in"));
        // Sign in starts the gate activity.
        Intent gate = shadowOf(host.app).getNextStartedActivity();
        assertEquals(InAppGateActivity.class.getName(), gate.getComponent().getClassName());

        controller.pause();
        activate(host, "ada@example.com");
        controller.resume();
        toSettings();
        host.click(text(controller.get(), "Sign out"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming the sign-out dialog signs the app out.
        host.click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));

        assertFalse(Preferences.with(host.app).isLoggedIn());
        Intent again = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(TVBrowseActivity.class.getName(), again.getComponent().getClassName());
        // The browse activity is started again with the fromSignOut extra set.
        assertTrue(again.getBooleanExtra("fromSignOut", false));
    }
}
