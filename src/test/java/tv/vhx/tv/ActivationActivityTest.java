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
import android.widget.TextView;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
        assertEquals(Activity.RESULT_OK, shadowOf(activation).getResultCode());
        assertTrue(Preferences.with(host.app).isLoggedIn());
    }

    @Test
    public void aCustomerWithoutSubscriptionIsToldSoAndGetsANewCode() throws Exception {
        ActivationActivity activation = host.start(ActivationActivity.class);
        TextView code = activation.findViewById(R.id.activation_code_value);
        host.waitFor("a code", () -> code.getText().length() == 6);
        String used = code.getText().toString();
        host.call("POST", "/_stub/activate?code=" + used + "&email=dan@example.com");
        host.waitFor("the answer", () -> {
            TvScreens.tick(host, 1);
            return ShadowDialog.getLatestDialog() != null;
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().startsWith("You are not subscribed to Noize TV."));
        assertFalse(activation.isFinishing());
        assertFalse(Preferences.with(host.app).isLoggedIn());
        host.waitFor("a new code", () -> code.getText().length() == 6 && !code.getText().toString().equals(used));

        // Dismissed, the TV asks for the new code's token every 2 s (its only requests to this test's stand-in; each
        // one asks the proxy selector for its route): one polling chain, not two.
        AtomicInteger polls = new AtomicInteger();
        int port = URI.create(host.server.getBaseUrl()).getPort();
        ProxySelector system = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                if ("http".equals(uri.getScheme()) && uri.getPort() == port) {
                    polls.incrementAndGet();
                }
                return system.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
                system.connectFailed(uri, address, e);
            }
        });
        try {
            host.click(((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE));
            TvScreens.tick(host, 10);
        } finally {
            ProxySelector.setDefault(system);
        }
        assertTrue(polls + " polls in 10 s", polls.get() >= 4 && polls.get() <= 6);
    }
}
