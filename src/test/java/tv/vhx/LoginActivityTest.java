/*
 * The class annotation gives every test the non-branded resources shadow, and each test starts
 * without a token, so the launcher goes to the sign-in form for that device kind. The signIn
 * helper fills the form and clicks. Results come asynchronously, so tests wait on the form
 * finishing or on the message text.
 */
package tv.vhx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import tv.vhx.browse.HomeActivity;
import tv.vhx.host.AppHost;
import tv.vhx.host.BuildResources;
import tv.vhx.tablet.HomeTabletActivity;
import tv.vhx.tablet.LoginTabletActivity;

/** A1 (non-branded, no token) and A2: the launcher opens the sign-in form, a good password opens home. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BuildResources.NonBranded.class)
public class LoginActivityTest {

    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    private Activity launch(String device) throws Exception {
        host = new AppHost(device);
        // Unlike the launch tests, no sign-in happens here, so the launcher has no token to go by.
        return host.follow(host.start(LauncherActivity.class));
    }

    private void signIn(Activity login, String email, String password) {
        host.type((EditText) login.findViewById(R.id.login_email), email);
        host.type((EditText) login.findViewById(R.id.login_password), password);
        host.click(login.findViewById(R.id.login_button));
    }

    @Test
    public void aPhoneSignsInWithAPasswordAndOpensHome() throws Exception {
        Activity login = launch("phone");
        assertEquals(LoginActivity.class, login.getClass());
        signIn(login, "ada@example.com", "ada-pass");
        // The form finishing signals success; follow then yields what it started.
        host.waitFor("home", login::isFinishing);
        assertEquals(HomeActivity.class, host.follow(login).getClass());
        assertTrue(Preferences.with(login).isLoggedIn());
        // The stored user id must be this account's id as a string, 101.
        assertEquals("101", Preferences.with(login).getUserID());
    }

    @Test
    public void aTabletSignsInOnTheTabletFormAndOpensTheTabletHome() throws Exception {
        Activity login = launch("tablet");
        assertEquals(LoginTabletActivity.class, login.getClass());
        signIn(login, "cleo@example.com", "cleo-pass");
        host.waitFor("home", login::isFinishing);
        assertEquals(HomeTabletActivity.class, host.follow(login).getClass());
    }

    @Test
    public void aWrongPasswordOrAnEmptyFieldIsRefusedWithAMessage() throws Exception {
        Activity login = launch("phone");
        TextView message = login.findViewById(R.id.login_message);
        signIn(login, "ada@example.com", "not-her-pass");
        // A wrong password needs a server answer, so the test waits for the message; only then is
        // the logged-in flag checked.
        host.waitFor("message", () -> "Wrong e-mail or password.".equals(message.getText().toString()));
        assertFalse(Preferences.with(login).isLoggedIn());

        signIn(login, "ada@example.com", "");
        // No wait here: the empty-field message must be set during the click itself, and the form
        // must stay open with no token stored.
        assertEquals("Please enter your e-mail and password.", message.getText().toString());
        assertFalse(login.isFinishing());
        assertFalse(Preferences.with(login).hasToken());
    }
}
