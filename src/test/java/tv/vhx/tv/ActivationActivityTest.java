/*
 * Robolectric tests of the TV activation screen, each on a TV host created in the @Before hook. A
 * code of six characters appears in the code view; the stub server's activate endpoint marks it
 * activated for an account, and TvScreens.tick moves time on so the screen's poll runs.
 * queuedPolls reads the main looper's message queue by reflection and counts entries whose
 * callback is the activity's checkCode runnable. The tests use it to check that one polling chain
 * is queued, and none once the screen has gone.
 */
package tv.vhx.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.vhx.tv.TvScreens.activate;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;

import tv.vhx.Preferences;
import tv.vhx.R;
import tv.vhx.host.AppHost;

/** T5: the TV shows a code; once the customer activates it on the web, the TV is signed in. */
@RunWith(RobolectricTestRunner.class)
public class ActivationActivityTest {

    private AppHost host;

    @Before
    public void tv() throws Exception {
        host = new AppHost("tv");
    }

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void aSubscriberActivatesTheCode() throws Exception {
        ActivationActivity activation = activate(host, "ada@example.com");
        assertTrue(activation.isFinishing());
        // A subscriber's activation finishes the screen with RESULT_OK and leaves the app signed
        // in.
        assertEquals(Activity.RESULT_OK, shadowOf(activation).getResultCode());
        assertTrue(Preferences.with(host.app).isLoggedIn());
    }

    @Test
    public void aCustomerWithoutSubscriptionIsToldSoAndGetsANewCode() throws Exception {
        ActivationActivity activation = host.start(ActivationActivity.class);
        TextView code = activation.findViewById(R.id.activation_code_value);
        host.waitFor("a code", () -> code.getText().length() == 6);
        String used = code.getText().toString();
        // The stub server marks the code shown as activated by an account that has no
        // subscription.
        host.call("POST", "/_stub/activate?code=" + used + "&email=dan@example.com");
        host.waitFor("the answer", () -> {
            // Time is moved on at each check, so the queued poll runs and can bring up the answer
            // dialog.
            TvScreens.tick(host, 1);
            return ShadowDialog.getLatestDialog() != null;
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().startsWith("You are not subscribed to Noize TV."));
        assertFalse(activation.isFinishing());
        assertFalse(Preferences.with(host.app).isLoggedIn());
        // The refused code is replaced by a different six-character code.
        host.waitFor("a new code", () -> code.getText().length() == 6 && !code.getText().toString().equals(used));

        // Dismissed, the TV asks for the new code's token every 2 s: one polling chain (one poll queued), not two.
        host.click(((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE));
        TvScreens.tick(host, 5);
        // Exactly one poll is queued after five ticks, not one per code shown.
        assertEquals(1, queuedPolls(activation));
    }

    @Test
    public void leavingBeforeTheCodeArrivesStartsNoPolling() throws Exception {
        // Back while the code is on its way.
        ActivityController<ActivationActivity> controller = Robolectric.buildActivity(ActivationActivity.class).create();
        ActivationActivity activation = controller.get();
        activation.onBackPressed();
        // The activity is destroyed before its code request answers.
        controller.destroy();
        TextView code = activation.findViewById(R.id.activation_code_value);
        // The late answer still fills the code view of the destroyed activity.
        host.waitFor("the code's late answer", () -> code.getText().length() == 6);
        TvScreens.tick(host, 3);
        // No poll was queued for the screen that has gone.
        assertEquals(0, queuedPolls(activation));
    }

    /** The token polls waiting in the main looper's queue. */
    private static int queuedPolls(ActivationActivity activation) {
        // The poll runnable the activity posts, read from its checkCode field.
        Runnable poll = ReflectionHelpers.getField(activation, "checkCode");
        int queued = 0;
        // Walks the queue's linked list of messages through each message's next field.
        for (Message m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages"); m != null;
             m = ReflectionHelpers.getField(m, "next")) {
            // Compares by identity, so only posts of that very runnable count.
            queued += m.getCallback() == poll ? 1 : 0;
        }
        return queued;
    }
}
