/*
 * Robolectric tests of the TV sign-up and sign-in gate. The @Before hook browses first so the
 * store's plans are loaded, and each test then starts InAppGateActivity. planAndAccount clicks a
 * plan, then fills the Name and E-mail guided fields through fill(); from there the gate either
 * starts the store for a result or, for a known e-mail, waits for the link sent by e-mail. The
 * stub server's click endpoint stands in for following that link. A Config shadow switches the
 * build to a free-account brand, and a system feature flag routes the gate to the activation
 * screen.
 */
package tv.vhx.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.vhx.tv.TvScreens.screen;
import static tv.vhx.tv.TvScreens.text;
import static tv.vhx.tv.TvScreens.tick;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import tv.vhx.Preferences;
import tv.vhx.R;
import tv.vhx.host.AppHost;
import tv.vhx.host.BuildResources;

/** T6: the gate's plans with an unpaid store, sign-in by an e-mailed link, a free account, and restore with no purchase. */
@RunWith(RobolectricTestRunner.class)
public class InAppGateActivityTest {

    private AppHost host;
    private InAppGateActivity gate;

    @Before
    public void openTheGate() throws Exception {
        host = new AppHost("tv");
        // Browsing loads the store's plans, which the gate lists.
        TVBrowseActivity browse = host.start(TVBrowseActivity.class);
        host.waitFor("the catalog rows", () -> screen(browse).contains("Live Sessions"));
    }

    @After
    public void stop() {
        host.stop();
    }

    /** Opens the guided field with this title for editing, types the text and moves on, as the remote's IME does. */
    private void fill(String title, String value) {
        View item = text(gate, title);
        host.click(item);
        // The editable text of a guided action is its description view.
        TextView field = item.findViewById(R.id.guidedactions_item_description);
        field.setText(value);
        // The next action commits the typed value and moves to the following field.
        field.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        host.idle();
    }

    private void planAndAccount(String name, String email) {
        // Plan used by the tests unless they name another.
        planAndAccount(name, email, "Monthly with a 7-day free trial");
    }

    private void planAndAccount(String name, String email, String plan) {
        gate = host.start(InAppGateActivity.class);
        host.click(text(gate, plan));
        fill("Name", name);
        fill("E-mail", email);
    }

    @Test
    public void aPlanWithTheUnpaidStoreLeavesTheGateOpen() throws Exception {
        planAndAccount("Eve Example", "eve@example.studio");
        ShadowActivity.IntentForResult buy = shadowOf(gate).getNextStartedActivityForResult();
        // The store activity the gate started for a result is built and run, and its result code
        // and data are given back to the gate.
        Activity store = Robolectric.buildActivity(Class.forName(buy.intent.getComponent().getClassName()).asSubclass(Activity.class), buy.intent).setup().get();
        shadowOf(gate).receiveResult(buy.intent, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
        host.idle();
        // An unpaid store result leaves the gate open and the app signed out.
        assertFalse(gate.isFinishing());
        assertFalse(Preferences.with(host.app).isLoggedIn());
    }

    @Test
    public void anExistingCustomerSignsInByTheEmailedLink() throws Exception {
        planAndAccount("Ada Lovelace", "ada@example.com");
        host.waitFor("the inbox step", () -> screen(gate).contains("Check your inbox"));
        // The stub server records the link in the e-mail as followed.
        host.call("POST", "/_stub/click?email=ada@example.com");
        host.waitFor("the sign-in", () -> {
            // Time is moved on at each check, so the gate's poll sees the sign-in and finishes.
            tick(host, 1);
            return gate.isFinishing();
        });
        assertTrue(Preferences.with(host.app).isLoggedIn());
        Intent result = shadowOf(gate).getResultIntent();
        // The gate reports the sign-in to its caller in the "logged" extra.
        assertTrue(result.getBooleanExtra("logged", false));
    }

    @Test
    @Config(shadows = BuildResources.Avod.class)
    public void anAvodBrandOpensAFreeAccount() throws Exception {
        planAndAccount("Eve Example", "eve@example.com", "Free account");
        host.waitFor("the sign-in", () -> {
            tick(host, 1);
            return gate.isFinishing();
        });
        assertTrue(Preferences.with(host.app).isLoggedIn());
        assertEquals("eve@example.com", Preferences.with(host.app).getUserEmail());
    }

    @Test
    public void restoreWithNoPurchaseSaysSo() throws Exception {
        gate = host.start(InAppGateActivity.class);
        host.click(text(gate, "Sign in"));
        // Restore is reached from the sign-in step, and with no purchase it shows a toast and
        // keeps the gate open.
        host.click(text(gate, "Restore Google Play purchase"));
        assertEquals("No purchase found to restore.", ShadowToast.getTextOfLatestToast());
        assertFalse(gate.isFinishing());
    }

    @Test
    public void onFireTvTheGateActivatesAndReportsTheSignIn() throws Exception {
        // With this feature set, the first thing the gate starts for a result is the activation
        // screen.
        shadowOf(host.app.getPackageManager()).setSystemFeature("amazon.hardware.fire_tv", true);
        gate = host.start(InAppGateActivity.class);
        ShadowActivity.IntentForResult activation = shadowOf(gate).getNextStartedActivityForResult();
        assertEquals(ActivationActivity.class.getName(), activation.intent.getComponent().getClassName());
        ActivationActivity activated = TvScreens.activate(host, "ada@example.com");
        // The activation screen's result code alone, without data, makes the gate finish with the
        // "logged" extra set.
        shadowOf(gate).receiveResult(activation.intent, shadowOf(activated).getResultCode(), null);
        assertTrue(gate.isFinishing());
        assertTrue(shadowOf(gate).getResultIntent().getBooleanExtra("logged", false));
    }
}
