/*
 * Tests extras of the phone home, each driving a real HomeActivity through AppHost and polling
 * with passUntil because loads are asynchronous. Helpers sign in, switch the shadowed
 * ConnectivityManager between a connected Wi-Fi network and none, and read the top fragment.
 * openLink gets around the app's own Branch setup. It resets the SDK's static state by reflection,
 * answers the session request itself and calls HomeActivity's private initBranch. The last two
 * tests cover a search reaching the bare root and a first launch with no server.
 */
package tv.vhx.browse;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.network.BranchRemoteInterface;
import tv.vhx.LauncherActivity;
import tv.vhx.Preferences;
import tv.vhx.R;
import tv.vhx.collection.CollectionFragment;
import tv.vhx.download.DownloadsFragment;
import tv.vhx.host.AppHost;
import tv.vhx.model.VHXOfflineVideo;
import tv.vhx.video.playback.VHXPlayerService;

/** B11 (enable-notifications cell), B12 (no-network overlay), B13 (deep links) on the phone's home. */
@RunWith(RobolectricTestRunner.class)
public class HomeExtrasTest {

    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    /** ada signs in the way the app does (password grant, token stored). */
    private void signIn() throws Exception {
        host = new AppHost("phone");
        host.createService(VHXPlayerService.class);
        host.signIn("ada@example.com", "ada-pass");
    }

    private void network(boolean up) {
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null active network info means no connection; otherwise a connected Wi-Fi network is
        // reported.
        shadowOf(cm).setActiveNetworkInfo(up ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    private static Fragment top(Activity home) {
        // The last fragment in the manager's list is taken as the one on top, which needs at least
        // one fragment.
        List<Fragment> fragments = ((HomeActivity) home).getSupportFragmentManager().getFragments();
        return fragments.get(fragments.size() - 1);
    }

    @Test
    public void enablingNotificationsRegistersTheDeviceAndTheCellGoesAway() throws Exception {
        signIn();
        Activity home = host.follow(host.start(LauncherActivity.class));
        View root = home.getWindow().getDecorView();
        try {
            host.passUntil("the notifications cell", () -> root.findViewById(R.id.enable_notifications_button) != null);
        } catch (AssertionError e) {
            // On timeout the message gets the view tree's description, showing what was on screen
            // instead.
            throw new AssertionError(e.getMessage() + " in\n" + AppHost.describe(root));
        }

        host.click(root.findViewById(R.id.enable_notifications_button));
        host.passUntil("the push token sent", () -> Preferences.with(host.app).getReceiveNotifications());
        // The test server's device list must hold an Android entry for customer 101, the signed-in
        // account.
        String devices = host.call("GET", "/_stub/devices");
        assertTrue(devices, devices.contains("\"platform\":\"android\"") && devices.contains("\"customer_id\":101"));
        // Once notifications are on, the home must drop the cell.
        host.passUntil("the cell gone", () -> root.findViewById(R.id.enable_notifications_button) == null);
    }

    @Test
    public void theNoNetworkOverlayStaysUntilTheNetworkIsBackAndOpensTheDownloads() throws Exception {
        signIn();
        // A saved offline video, so there is a download on the device while offline.
        VHXOfflineVideo download = new VHXOfflineVideo();
        download.vhxId = 2;
        download.save();
        network(false);
        // Both the network and the server are down before launch, so home starts in the no-network
        // state.
        host.server.stop();

        Activity home = host.follow(host.start(LauncherActivity.class));
        View root = home.getWindow().getDecorView();
        host.passUntil("the overlay", () -> root.findViewById(R.id.refresh_button) != null);

        host.click(root.findViewById(R.id.refresh_button));
        // Retrying while still offline must leave the overlay in place.
        assertNotNull(root.findViewById(R.id.refresh_button));

        host.click(root.findViewById(R.id.videos_button));
        assertTrue(top(home) instanceof DownloadsFragment);
        home.onBackPressed();
        host.idle();
        // Back must pop the downloads screen off again.
        assertFalse(top(home) instanceof DownloadsFragment);

        network(true);
        host.server.start();
        // After the failed retry the button must be enabled again before a second click counts;
        // the rows appear only once the overlay is gone.
        host.passUntil("retry ready again", () -> root.findViewById(R.id.refresh_button).isEnabled());
        host.click(root.findViewById(R.id.refresh_button));
        host.passUntil("the overlay gone", () -> root.findViewById(R.id.refresh_button) == null);
        host.passUntil("the rows", () -> AppHost.describe(root).contains("Continue Watching"));
    }

    /**
     * Branch's server can't be had, and branch_key stays empty, so the app never starts Branch itself. The served
     * SDK is started here with a stand-in for its server (the SDK's own remote interface), which answers the session
     * request with the link's params as Branch's server does; HomeActivity's initBranch (what onStart calls when a
     * key is set) hands them to the app.
     */
    private Activity openLink(final String params) throws Exception {
        signIn();
        // No Play Store here to ask for an install referrer (its client library isn't part of the build).
        Field referrer = Branch.class.getDeclaredField("checkInstallReferrer_");
        referrer.setAccessible(true);
        referrer.set(null, false);
        // The SDK keeps its instance, with the last run's session, for the process.
        Field instance = Branch.class.getDeclaredField("branchReferral_");
        instance.setAccessible(true);
        // Clearing it makes getAutoInstance below build a fresh instance, which then takes the
        // remote interface set next.
        instance.set(null, null);
        Branch branch = Branch.getAutoInstance(host.app, "key_live_standin");
        branch.setBranchRemoteInterface(new BranchRemoteInterface() {
            @Override
            public BranchResponse doRestfulGet(String url) throws BranchRemoteException {
                // GET calls fail as if offline; only the session POST is answered.
                throw new BranchRemoteException(BranchError.ERR_BRANCH_NO_CONNECTIVITY);
            }

            @Override
            public BranchResponse doRestfulPost(String url, JSONObject payload) {
                // JSONObject.quote turns params into a JSON string literal, so data carries the
                // link params as quoted text.
                return new BranchResponse("{\"session_id\":\"1\",\"identity_id\":\"1\",\"device_fingerprint_id\":\"1\","
                        + "\"link\":\"https://noizetv.app.link/a\",\"data\":" + JSONObject.quote(params) + "}", 200);
            }
        });
        // The intent's data is the link URI, as when a link opens the app.
        Activity home = host.start(HomeActivity.class,
                new Intent(host.app, HomeActivity.class).setData(Uri.parse("https://noizetv.app.link/a")));
        Method initBranch = HomeActivity.class.getDeclaredMethod("initBranch");
        initBranch.setAccessible(true);
        initBranch.invoke(home);
        return home;
    }

    @Test
    public void aVideoLinkOpensTheVideo() throws Exception {
        // Param video 5 must open the detail fragment, then show that video's title once loaded.
        Activity home = openLink("{\"+clicked_branch_link\":true,\"video\":5}");
        host.passUntil("the video", () -> ((HomeActivity) home).getVideoDetailFragment() != null);
        host.passUntil("its title", () -> AppHost.describe(home.getWindow().getDecorView()).contains("Backstage: Homecoming"));
    }

    @Test
    public void aCollectionLinkOpensTheCollection() throws Exception {
        // Param collection 300 must put a CollectionFragment on top with that collection's title.
        Activity home = openLink("{\"+clicked_branch_link\":true,\"collection\":300}");
        host.passUntil("the collection", () -> top(home) instanceof CollectionFragment);
        host.passUntil("its title", () -> AppHost.describe(home.getWindow().getDecorView()).contains("The Long Road"));
    }

    @Test
    public void aSearchDeliveredWhileOnlyTheRootShowsIsIgnored() throws Exception {
        host = new AppHost("phone");
        HomeActivity home = HomeRowsTest.openHome(host);
        // The system hands a search to the running home (singleTop) through onNewIntent.
        home.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Backstage"));
        host.idle();
        // With nothing pushed, the search must neither add to the navigation stack nor close the
        // home.
        assertTrue(home.navigationStack.isEmpty());
        assertFalse(home.isFinishing());
    }

    @Test
    public void aFirstLaunchWithoutTheServerShowsTheOverlayAndBrowsePassesTheGateOnceItIsBack() throws Exception {
        host = new AppHost("phone");
        // No sign-in, no network and no server: a first launch with nothing stored.
        network(false);
        host.server.stop();
        Activity home = host.follow(host.start(LauncherActivity.class));
        View root = home.getWindow().getDecorView();
        host.passUntil("the overlay", () -> root.findViewById(R.id.refresh_button) != null);

        network(true);
        host.server.start();
        // The latest dialog is taken as the gate. Browsing from it must get a token once the
        // server is back, and the loading dialog must then close.
        Dialog gate = ShadowDialog.getLatestDialog();
        host.click(gate.findViewById(R.id.branded_start_browse));
        host.passUntil("the token", () -> Preferences.with(host.app).hasToken());
        host.passUntil("the loading dialog gone", () -> !ShadowDialog.getLatestDialog().isShowing());

        // The overlay is still up; its retry must be enabled before the click that loads the rows.
        host.passUntil("retry ready again", () -> root.findViewById(R.id.refresh_button).isEnabled());
        host.click(root.findViewById(R.id.refresh_button));
        host.passUntil("the rows", () -> AppHost.findText(root, "Documentaries") != null);
    }
}
