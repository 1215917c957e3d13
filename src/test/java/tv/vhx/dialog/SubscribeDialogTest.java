/*
 * Tests the branded gate dialog shown over the phone home after launch. launch builds the host,
 * follows the launcher and keeps the newest dialog as gate, and small helpers find, read and type
 * into its views by id. The flows are: sign-in by an emailed link, with the click simulated by a
 * POST to the test server; refusal of malformed or unknown emails; a purchase that returns to the
 * account step when the store does not pay; restore with no purchase; a free-account build
 * selected by a resource shadow; and browsing without an account. later and waitRunning move the
 * main looper's clock for steps that rely on delays or endless animations.
 */
package tv.vhx.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;
import java.util.concurrent.Callable;

import com.android.vending.billing.StandInPurchaseActivity;

import tv.vhx.LauncherActivity;
import tv.vhx.Preferences;
import tv.vhx.R;
import tv.vhx.host.AppHost;
import tv.vhx.host.BuildResources;

/** A3, A4: the branded gate over the phone's home, on the stand-in API and the unpaid billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SubscribeDialogTest {

    private AppHost host;
    /**
     * The activity the launcher ends on, over which the gate is shown.
     */
    private Activity home;
    /**
     * The newest dialog right after launch; every helper looks up its views inside it.
     */
    private Dialog gate;

    @After
    public void stop() {
        host.stop();
    }

    private void launch() throws Exception {
        host = new AppHost("phone");
        home = host.follow(host.start(LauncherActivity.class));
        gate = ShadowDialog.getLatestDialog();
        // Every test starts with the gate shown.
        assertTrue(gate.isShowing());
    }

    private View view(int id) {
        return gate.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void type(int id, String text) {
        host.type((EditText) view(id), text);
    }

    /** Lets the main looper's clock run on (animations, delayed dismissals). */
    private void later(long ms) {
        // Advancing the paused main looper runs whatever is posted or delayed within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** As host.waitFor, the main looper's clock running on meanwhile. */
    private void waitRunning(String what, Callable<Boolean> condition) throws Exception {
        // Each poll first moves the clock 20 ms, so conditions that wait on delayed work can come
        // true.
        host.waitFor(what, () -> {
            later(20);
            return condition.call();
        });
    }

    private String stub(String path) throws Exception {
        // Calls a test-server endpoint with an empty POST and returns its whole body.
        HttpURLConnection c = (HttpURLConnection) new URL(host.server.getBaseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        // Bodies of 400 and above come from the error stream, and the \A delimiter reads the
        // stream as one token; an empty body would throw NoSuchElementException.
        try (Scanner in = new Scanner(c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()).useDelimiter("\\A")) {
            return in.next();
        }
    }

    private Preferences prefs() {
        // Preferences are read through home, so they see whatever the gate has stored.
        return Preferences.with(home);
    }

    @Test
    public void signInByEmailedLinkClosesTheGateOnceTheLinkIsUsed() throws Exception {
        launch();
        host.click(view(R.id.branded_start_sign_in));
        type(R.id.signin_email, "ada@example.com");
        host.click(view(R.id.signin_continue));
        host.waitFor("check your e-mail", () -> view(R.id.waiting_layout).getVisibility() == View.VISIBLE);
        assertEquals("We sent a sign-in link to ada@example.com. Open it on this device to continue.",
                text(R.id.waiting_email));
        // Waiting for the link does not sign the user in.
        assertFalse(prefs().isLoggedIn());

        // Contact support, from the waiting step: a mail to support.
        host.click(view(R.id.contact_support));
        // The started intent wraps the mail intent in EXTRA_INTENT, so the mail is read from
        // there.
        Intent mail = shadowOf(home.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getDataString().startsWith("mailto:support"));

        // Resend: a second link goes out, and the app now waits on its status URL.
        // The resend spinner spins on for good: frames then come only as the test's clock runs.
        ShadowChoreographer.setPaused(true);
        // Resending stores a new status URL, so a change of URL shows that the second link went
        // out.
        String firstStatusUrl = prefs().getStatusUrl();
        view(R.id.resend_email).performClick();
        waitRunning("second link", () -> !firstStatusUrl.equals(prefs().getStatusUrl()));

        // The endpoint marks the link as clicked, and its reply of 2 counts both links sent.
        assertTrue(stub("/_stub/click?email=ada@example.com").contains("\"clicked\":2"));
        // The app polls the status URL, so time must run for it to see the click.
        waitRunning("signed in", () -> prefs().isLoggedIn());
        assertEquals("You're ready to watch!", text(R.id.success_message));
        assertEquals("ada@example.com", prefs().getUserEmail());
        assertEquals("101", prefs().getUserID());
        // Eight seconds covers the delayed dismissal after the success message, and the home must
        // stay open.
        host.pass(8000);
        assertFalse(gate.isShowing());
        assertFalse(home.isFinishing());
    }

    @Test
    public void aMalformedOrUnknownEmailIsRefused() throws Exception {
        launch();
        host.click(view(R.id.branded_start_sign_in));
        type(R.id.signin_email, "ada@example");
        host.click(view(R.id.signin_continue));
        // An address with no dot after the at sign is refused on the device, and the sign-in step
        // stays in view.
        assertEquals(View.VISIBLE, view(R.id.signin_invalid).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.signin_layout).getVisibility());

        type(R.id.signin_email, "nobody@example.com");
        host.click(view(R.id.signin_continue));
        // An address the server does not know is refused with a toast, and the gate moves to plan
        // selection.
        host.waitFor("not subscribed", () -> "This e-mail has no subscription.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, view(R.id.select_plan_layout).getVisibility());
        assertFalse(prefs().isLoggedIn());
    }

    @Test
    public void buyingAPlanEndsCancelledWhenTheStoreIsNotPaid() throws Exception {
        launch();
        host.click(view(R.id.branded_start_subscribe));
        assertTrue(text(R.id.monthly_description).contains("$4.99"));
        host.click(view(R.id.monthly_plan));
        type(R.id.account_name, "Eve Park");
        type(R.id.account_email, "eve@example.com");
        host.click(view(R.id.account_continue));
        // The buy step is reached once the activity asks to start an IntentSender.
        host.waitFor("the store's buy screen", () -> shadowOf(home).getLastIntentSenderRequest() != null);

        // Following that request opens the store screen, whose result comes back after time
        // passes.
        Activity store = host.followIntentSender(home);
        assertEquals(StandInPurchaseActivity.class, store.getClass());
        later(1000);
        assertFalse(prefs().isLoggedIn());
        // The unpaid purchase ends on the account step, with no sign-in and no other dialog left
        // showing.
        assertEquals(View.VISIBLE, view(R.id.account_layout).getVisibility());
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertTrue("only the gate is left", d == gate || !d.isShowing());
        }
    }

    @Test
    public void restoreWithoutAPurchaseSaysNotFound() throws Exception {
        launch();
        // The drawer's "Restore purchase" (BaseActivity.restorePressed), with no step stored yet.
        assertNull(prefs().getIASGStep());
        // With no step stored, restore has nothing to act on and only toasts.
        home.findViewById(R.id.drawer_restore_button).performClick();
        host.idle();
        assertEquals("No purchase found to restore.", ShadowToast.getTextOfLatestToast());

        // Resetting the toasts means the next assertion can only pass on a new toast.
        ShadowToast.reset();
        host.click(view(R.id.branded_start_subscribe));
        host.click(view(R.id.link_plan));
        assertEquals("No purchase found to restore.", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().isLoggedIn());
    }

    @Test
    @Config(shadows = BuildResources.Avod.class)
    public void anAvodBuildOpensAFreeAccount() throws Exception {
        launch();
        // With the Avod resource shadow, the subscribe option offers a free account.
        assertEquals("Create a free account", text(R.id.bsg_subscribe_title));
        host.click(view(R.id.branded_start_subscribe));
        type(R.id.account_name, "Fay Lin");
        type(R.id.account_email, "fay@example.com");
        host.click(view(R.id.account_continue));
        // That build signs in straight after the account step, with no store step.
        host.waitFor("signed in", () -> prefs().isLoggedIn());
        assertEquals(home.getString(R.string.avod_success_message), text(R.id.success_message));
        assertEquals("Fay Lin", prefs().getUserName());
    }

    @Test
    public void browsingWithoutAnAccountShowsTheRows() throws Exception {
        launch();
        host.click(view(R.id.branded_start_browse));
        later(1000);
        assertFalse(gate.isShowing());
        // Browse stores the BROWSE step and a token, but does not sign in.
        assertEquals(SubscribeDialog.Step.BROWSE, prefs().getIASGStep());
        assertTrue(prefs().hasToken());
        assertFalse(prefs().isLoggedIn());
        RecyclerView rows = home.findViewById(R.id.browse_list);
        // The rows list needs an adapter holding items for browsing to count as shown.
        host.waitFor("rows", () -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0);
    }
}
