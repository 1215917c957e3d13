/*
 * A signed-in phone host is set up before each test. expireTokens asks the test server, through
 * its control endpoint, to reject current access tokens, so the next API call meets a 401. The
 * tests then read the stored token through Preferences to see whether it was replaced or cleared.
 */
package tv.vhx.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;

import retrofit.RetrofitError;
import tv.vhx.Preferences;
import tv.vhx.host.AppHost;
import tv.vhx.model.VHXListItem;

/** A6: every call carries the bearer token; a 401 refreshes it and retries once; a failed refresh signs out. */
@RunWith(RobolectricTestRunner.class)
public class ExpiredTokenInterceptorTest {

    private static final String SUBSCRIPTION = "https://api.streaming.example/subscriptions/1";

    private AppHost host;

    @Before
    public void signIn() throws Exception {
        host = new AppHost("phone");
        host.signIn("ada@example.com", "ada-pass");
    }

    @After
    public void stop() {
        host.stop();
    }

    private void expireTokens() throws Exception {
        // Fails the test unless the server confirms with 200.
        HttpURLConnection c = (HttpURLConnection) new URL(host.server.getBaseUrl() + "/_stub/expire_tokens").openConnection();
        c.setRequestMethod("POST");
        assertEquals(200, c.getResponseCode());
    }

    private Preferences prefs() {
        return Preferences.with(host.app);
    }

    @Test
    public void anExpiredTokenIsRefreshedAndTheCallRetried() throws Exception {
        String before = prefs().getTokenHolder().getAccessToken();
        expireTokens();
        ListHolder<VHXListItem> hits = RestClient.getApiService().searchForVideos(SUBSCRIPTION, "Road");
        // A non-empty result means the retry after the refresh succeeded; the stored access token
        // must also have changed.
        assertTrue(hits.total > 0);
        assertNotEquals(before, prefs().getTokenHolder().getAccessToken());
        assertTrue(prefs().isLoggedIn());
    }

    @Test
    public void aFailedRefreshSignsOut() throws Exception {
        TokenHolder token = prefs().getTokenHolder();
        // The server will not accept this refresh token, so the refresh after the 401 fails.
        token.setRefreshToken("revoked-refresh-token");
        prefs().setToken(token);
        expireTokens();
        try {
            RestClient.getApiService().searchForVideos(SUBSCRIPTION, "Road");
            // fail throws AssertionError, not RetrofitError, so it passes through the catch below.
            fail("the call went through with an expired token");
        } catch (RetrofitError e) {
            assertEquals(401, e.getResponse().getStatus());
        }
        assertFalse(prefs().isLoggedIn());
        assertFalse(prefs().hasToken());
    }
}
