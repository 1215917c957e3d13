/*
 * Covers offline downloads in the phone app. setUp mimics a fresh process, gives the device free
 * space, Wi-Fi and a download manager, creates the player service and signs in with a fetched
 * token. Tests press the video screen's sync button, then act as the system downloader: requests
 * marks new DownloadManager requests pending, and runDownloads fetches each allowed one over HTTP
 * to its destination and broadcasts completion. DRM videos go through the Kaltura download-to-go
 * content manager instead and leave no DownloadManager request. Later checks cover the downloads
 * list, offline playback, sign-out, licence expiry and the failure paths.
 */
package tv.vhx.util.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashSet;

import tv.vhx.Preferences;
import tv.vhx.R;
import tv.vhx.api.RestClient;
import tv.vhx.browse.HomeActivity;
import tv.vhx.download.DownloadsFragment;
import tv.vhx.host.AppHost;
import tv.vhx.host.WidevineCdm;
import tv.vhx.model.VHXOfflineSubtitle;
import tv.vhx.model.VHXOfflineVideo;
import tv.vhx.video.VHXVideoDetailFragment;
import tv.vhx.video.playback.VHXPlayerService;

/** B9: downloads for offline, from the video screen's sync button to the downloads list and back to playback. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidevineCdm.class)
public class DownloadJobsTest {

    private AppHost host;
    /**
     * Shared by requests and runDownloads, which read and change its shadow's request records.
     */
    private DownloadManager downloadManager;
    /**
     * Replaced by openVideo and by every test that restarts HomeActivity. syncLabel and screen
     * read whichever instance is current.
     */
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        host = new AppHost("phone");
        // A fresh process: the app's singletons start empty.
        ReflectionHelpers.setStaticField(DLManager.class, "instance", null);
        ReflectionHelpers.setStaticField(CustomContentManager.class, "contentManager", null);
        ReflectionHelpers.setStaticField(VHXVideoDownloadRequest.class, "videoDownloadRequestSet", new HashSet<>());
        System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android 15)");
        Context app = host.app;
        // The device: free space, a Wi-Fi network, a download manager whose ids start at 1.
        ShadowStatFs.registerStats(app.getExternalFilesDir(Environment.DIRECTORY_MOVIES), 1000000, 1000000, 1000000);
        // Wi-Fi by default. setNetwork swaps the active network later, and runDownloads reads it
        // to decide what counts as metered.
        setNetwork(ConnectivityManager.TYPE_WIFI);
        downloadManager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // The first id goes to a throwaway request, so the app's requests start at 1, the first id
        // requests and runDownloads scan.
        downloadManager.remove(downloadManager.enqueue(new DownloadManager.Request(Uri.parse("http://127.0.0.1/"))));
        host.createService(VHXPlayerService.class);
        // Signed in as a monthly subscriber, the way the sign-in screen does it.
        RestClient.init(app);
        Preferences.with(app).setUserEmail("ada@example.com");
        Preferences.with(app).setToken(RestClient.getApiService().fetchToken(RestClient.getLoginMap(app, "ada-pass")));
    }

    @After
    public void stop() {
        host.stop();
    }

    private void setNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Replaces the active network with a connected one of the given type. Later calls
        // overwrite earlier ones.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
                true, NetworkInfo.State.CONNECTED));
    }

    /** The device's DownloadManager: a new request is pending until it runs. */
    private int requests() {
        ShadowDownloadManager shadow = shadowOf(downloadManager);
        // Only ids 1 to 49 are looked at. A status of 0 marks a request nothing has touched yet,
        // and it becomes pending so runDownloads will take it.
        for (long id = 1; id < 50; id++) {
            DownloadManager.Request request = shadow.getRequest(id);
            if (request != null && shadowOf(request).getStatus() == 0) {
                shadowOf(request).setStatus(DownloadManager.STATUS_PENDING);
            }
        }
        // The count covers every request the shadow holds, whatever its status, so finished
        // requests still count.
        return shadow.getRequestCount();
    }

    /** The device's DownloadManager: runs each pending request its network allows, then reports it complete. */
    private int runDownloads() throws Exception {
        // Calls requests first so requests enqueued since the last look are pending and can run.
        requests();
        ShadowDownloadManager shadow = shadowOf(downloadManager);
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Any network but Wi-Fi counts as metered. A request not allowed over metered is then
        // skipped and left pending. In the Wi-Fi-only test, on mobile the one request is skipped
        // and 0 is returned; after switching to Wi-Fi the same request runs and 1 is returned.
        boolean metered = cm.getActiveNetworkInfo().getType() != ConnectivityManager.TYPE_WIFI;
        int done = 0;
        for (long id = 1; id < 50; id++) {
            DownloadManager.Request request = shadow.getRequest(id);
            if (request == null || shadowOf(request).getStatus() != DownloadManager.STATUS_PENDING
                    || (metered && !shadowOf(request).getAllowedOverMetered())) {
                continue;
            }
            File file = new File(shadowOf(request).getDestination().getPath());
            // The destination's folders are created first, since FileOutputStream cannot create a
            // file in a missing directory.
            file.getParentFile().mkdirs();
            try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream();
                 FileOutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            // Sizes and status are set before the broadcast, so when the app queries the request
            // on completion it sees a finished download with its full length.
            shadowOf(request).setBytesSoFar(file.length());
            shadowOf(request).setTotalSize(file.length());
            shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
            // The completion broadcast carries the request id, as the system's does. The idle at
            // the end lets the receivers run before the count is returned.
            host.app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            done++;
        }
        host.idle();
        return done;
    }

    private VHXVideoDetailFragment openVideo(long id) throws Exception {
        home = host.start(HomeActivity.class);
        // The detail fragment is pushed onto a fresh HomeActivity. The fragment is then looked up
        // by its tag, once the sync label shows one of its settled states.
        home.navigateToFragment(VHXVideoDetailFragment.newInstance(null, id, null, -1));
        host.waitFor("the sync button", () -> syncLabel().equals("Download") || syncLabel().equals("Downloaded"));
        return (VHXVideoDetailFragment) home.getSupportFragmentManager().findFragmentByTag("VIDEO_DETAIL_FRAGMENT");
    }

    private String syncLabel() {
        TextView label = home.findViewById(R.id.sync_state_label);
        // Before the detail view is inflated there is no label. An empty string keeps the waits
        // polling instead of throwing.
        return label == null ? "" : label.getText().toString();
    }

    private String screen() {
        return AppHost.describe(home.getWindow().getDecorView());
    }

    @Test
    public void aPlainVideoDownloadsThroughTheSystemDownloadManagerWithItsSubtitles() throws Exception {
        openVideo(2);
        host.click(home.findViewById(R.id.sync_button));
        host.waitFor("queued", () -> syncLabel().equals("Queued"));
        // Video 2 yields three requests, the video plus its subtitle files, and runDownloads must
        // run all three on Wi-Fi.
        host.waitFor("the video and subtitle requests", () -> requests() == 3);
        assertEquals(3, runDownloads());
        host.waitFor("downloaded", () -> syncLabel().equals("Downloaded"));

        VHXOfflineVideo offline = DLManager.instance().getOfflineVideoForId(host.app, 2);
        assertTrue(offline.isCompleted());
        File file = DLManager.instance().getFile(host.app, offline);
        assertTrue(file.length() > 0);
        VHXOfflineSubtitle subtitle = new com.activeandroid.query.Select().from(VHXOfflineSubtitle.class).executeSingle();
        assertNotNull(subtitle.srtPath);
        // The stored subtitle keeps an SRT path and a VTT file whose first line carries the WEBVTT
        // header.
        assertTrue(Files.readAllLines(new File(subtitle.vttPath).toPath()).get(0).startsWith("WEBVTT"));
    }

    @Test
    public void signingOutRemovesTheDownloadedVideo() throws Exception {
        openVideo(3);
        host.click(home.findViewById(R.id.sync_button));
        host.waitFor("the request", () -> requests() == 1);
        runDownloads();
        host.waitFor("downloaded", () -> syncLabel().equals("Downloaded"));
        File file = DLManager.instance().getFile(host.app, DLManager.instance().getOfflineVideoForId(host.app, 3));
        assertTrue(file.exists());

        // Signing out must delete both the file on disk and the offline record.
        home.signout();
        assertFalse(file.exists());
        assertEquals(null, DLManager.instance().getOfflineVideoForId(host.app, 3));
    }

    @Test
    public void wifiOnlyHoldsADownloadOnAMeteredNetwork() throws Exception {
        Preferences.with(host.app).setSyncOverWifiOnly(true);
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        openVideo(3);
        host.click(home.findViewById(R.id.sync_button));
        host.waitFor("waiting for Wi-Fi", () -> requests() == 1 && syncLabel().equals("Waiting for Wi-Fi"));
        // On mobile with Wi-Fi-only set, the request exists but stays pending, so nothing runs.
        assertEquals(0, runDownloads());

        setNetwork(ConnectivityManager.TYPE_WIFI);
        assertEquals(1, runDownloads());
        host.waitFor("downloaded", () -> syncLabel().equals("Downloaded"));
    }

    @Test
    public void theDownloadsListShowsStatesRemovesAfterConfirmingAndPlaysTheOfflineCopy() throws Exception {
        openVideo(3);
        host.click(home.findViewById(R.id.sync_button));
        host.waitFor("queued", () -> requests() == 1 && syncLabel().equals("Queued"));
        // Opens the downloads list, where the still-queued row is expected.
        home.offlinePressed(null);
        host.waitFor("the queued row", () -> screen().contains("Backstage: On the Road") && screen().contains("Queued"));
        runDownloads();
        host.waitFor("the done row", () -> !screen().contains("Queued"));

        // Later (a new player service), the "synced" notification's tap starts home on the downloads, and a tap on
        // the row plays the offline copy.
        host.createService(VHXPlayerService.class);
        // A new player service and a HomeActivity started with LAUNCH_DOWNLOADS_EXTRA stand in for
        // the tap on the "synced" notification.
        home = host.start(HomeActivity.class, new Intent(host.app, HomeActivity.class)
                .putExtra(HomeActivity.LAUNCH_DOWNLOADS_EXTRA, true));
        host.waitFor("the downloads", () -> screen().contains("Backstage: On the Road"));
        RecyclerView list = home.findViewById(R.id.download_list);
        host.click(list.getChildAt(0));
        VHXOfflineVideo offline = DLManager.instance().getOfflineVideoForId(host.app, 3);
        // Playback is confirmed by comparing the player's current URL with the offline record's
        // path, not by checking that it plays.
        host.waitFor("the offline copy playing", () -> VHXPlayerService.getPlayer(host.app) != null
                && VHXPlayerService.getPlayer(host.app).getPlaybackInfo() != null
                && offline.getPath().equals(VHXPlayerService.getPlayer(host.app).getPlaybackInfo().getUrl()));
        home.onBackPressed();
        host.idle();

        // Remove it, after confirming.
        host.click(list.getChildAt(0).findViewById(R.id.download_icon));
        // Tapping the row's download icon only asks first. The removal happens on the dialog's
        // positive button.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        host.click(confirm.getButton(AlertDialog.BUTTON_POSITIVE));
        // Once the only download is removed, the list's empty view shows, the file is gone and the
        // record is deleted.
        host.waitFor("the empty list", () -> home.findViewById(R.id.no_offline_files).isShown());
        assertFalse(new File(offline.getPath()).exists());
        assertEquals(null, DLManager.instance().getOfflineVideoForId(host.app, 3));
    }

    @Test
    public void afterAPauseTheDownloadsListPollsOnceAndShowsWhatFinishedMeanwhile() throws Exception {
        openVideo(3);
        host.click(home.findViewById(R.id.sync_button));
        host.waitFor("queued", () -> requests() == 1 && syncLabel().equals("Queued"));
        // A controller is used instead of host.start, so the test can pause and resume this
        // HomeActivity itself.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class,
                new Intent(host.app, HomeActivity.class).putExtra(HomeActivity.LAUNCH_DOWNLOADS_EXTRA, true)).setup();
        home = controller.get();
        host.waitFor("the queued row", () -> screen().contains("Backstage: On the Road") && screen().contains("Queued"));

        // Paused and resumed at once: the first polling thread ends, only the new one goes on.
        DownloadsFragment downloads = null;
        for (android.support.v4.app.Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            // Keeps the last DownloadsFragment among the attached fragments, if there are several.
            downloads = fragment instanceof DownloadsFragment ? (DownloadsFragment) fragment : downloads;
        }
        // The polling thread is taken before pause and resume. After the resume it must end,
        // leaving only the thread the resume started.
        Thread first = ReflectionHelpers.getField(downloads, "checkThread");
        controller.pause().resume();
        host.waitFor("the first polling thread ended", () -> !first.isAlive());

        // Paused (its last redraw done) while the download finishes: back on the list, its row no longer says queued.
        Thread second = ReflectionHelpers.getField(downloads, "checkThread");
        // Paused until its poller ends, the list cannot see the download finish. On resume it must
        // poll again to drop the queued state.
        controller.pause();
        host.waitFor("the polling thread ended", () -> !second.isAlive());
        runDownloads();
        controller.resume();
        host.waitFor("the done row", () -> screen().contains("Backstage: On the Road") && !screen().contains("Queued"));
    }

    /**
     * Video 11 is a DRM video. Its download finishes without runDownloads, through the content
     * manager, so only the label is waited for.
     */
    private VHXOfflineVideo downloadDrmVideo() throws Exception {
        openVideo(11);
        host.click(home.findViewById(R.id.sync_button));
        host.waitFor("downloaded", () -> syncLabel().equals("Downloaded"));
        return DLManager.instance().getOfflineVideoForId(host.app, 11);
    }

    @Test
    public void aDrmVideoDownloadsThroughTheDownloadToGoManager() throws Exception {
        VHXOfflineVideo offline = downloadDrmVideo();
        assertTrue(offline.hasDrm() && offline.isCompleted());
        // No DownloadManager request may exist for a DRM download.
        assertEquals(0, shadowOf(downloadManager).getRequestCount());
        File manifest = new File(Uri.parse(offline.getPath()).getPath());
        String text = new String(Files.readAllBytes(manifest.toPath()), "UTF-8");
        // The manifest must be a DASH MPD holding the expected scheme identifier, with the media
        // file 11.mp4 beside it.
        assertTrue(text.contains("<MPD") && text.contains("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed"));
        assertTrue(new File(manifest.getParentFile(), "11.mp4").length() > 0);

        // Later (a new player service), the offline copy plays from the downloads list, with its stored licence.
        host.createService(VHXPlayerService.class);
        home = host.start(HomeActivity.class, new Intent(host.app, HomeActivity.class)
                .putExtra(HomeActivity.LAUNCH_DOWNLOADS_EXTRA, true));
        host.waitFor("the downloads", () -> screen().contains("Encore"));
        host.click(((RecyclerView) home.findViewById(R.id.download_list)).getChildAt(0));
        host.passUntil("the offline copy playing", () -> VHXPlayerService.getPlayer(host.app) != null
                && VHXPlayerService.getPlayer(host.app).isPlaying()
                && offline.getPath().equals(VHXPlayerService.getPlayer(host.app).getPlaybackInfo().getUrl()));
    }

    @Test
    public void aPausedDrmDownloadGoesOnFromWhereItStopped() throws Exception {
        VHXOfflineVideo offline = downloadDrmVideo();
        File file = new File(Uri.parse(offline.getPath()).getPath());
        byte[] full = Files.readAllBytes(file.toPath());
        // The process ends half way: half the bytes on disk, the item still in progress, the video not done.
        byte[] half = new byte[full.length / 2];
        // The first half is filled with 'X'. For a 1,000-byte file, 500 bytes of 'X' stay on disk.
        // After resuming, length 1,000 with byte 0 still 'X' shows the kept part was not fetched
        // again, and byte 999 matching the original shows the rest was.
        java.util.Arrays.fill(half, (byte) 'X');
        Files.write(file.toPath(), half);
        android.content.SharedPreferences items = host.app.getSharedPreferences("dtg_items", Context.MODE_PRIVATE);
        // The download-to-go item record for "11" is switched from COMPLETED to IN_PROGRESS, so
        // the content manager sees an unfinished item.
        items.edit().putString("11", items.getString("11", "").replace("COMPLETED", "IN_PROGRESS")).commit();
        offline.setCompleted(false);
        offline.store();
        // All three singletons, including Kaltura's ContentManager, are cleared, so the next
        // HomeActivity builds managers that read the edited state from disk.
        ReflectionHelpers.setStaticField(DLManager.class, "instance", null);
        ReflectionHelpers.setStaticField(CustomContentManager.class, "contentManager", null);
        ReflectionHelpers.setStaticField(com.kaltura.dtg.ContentManager.class, "instance", null);

        host.start(HomeActivity.class);
        host.waitFor("the download done again", () -> DLManager.instance().getOfflineVideoForId(host.app, 11).isCompleted());
        byte[] resumed = Files.readAllBytes(file.toPath());
        assertEquals(new String(full, "UTF-8") + " / " + new String(resumed, "UTF-8"), full.length, resumed.length);
        assertEquals('X', resumed[0]);
        assertEquals(full[full.length - 1], resumed[full.length - 1]);
    }
    @Test
    public void theDrmLicenceExpiryShowsAndAnExpiredOneSaysSo() throws Exception {
        VHXOfflineVideo offline = downloadDrmVideo();
        // A DRM download stores an offline licence id, which the downloads list uses to show its
        // expiry.
        assertNotNull(offline.getOfflineLicenseId());
        home.offlinePressed(null);
        host.waitFor("the expiry", () -> screen().contains("Encore") && screen().contains("Expires in"));

        // The licences issued from now on last a second; the app renews them when it comes back to the front.
        new URL(host.server.getBaseUrl() + "/_stub/license_seconds?seconds=1").openStream().close();
        // Bringing HomeActivity back to the front makes the app renew the licence. With licences
        // lasting a second, the stored expiry ends up less than a minute away.
        home = host.start(HomeActivity.class);
        host.waitFor("the renewed licence", () -> new com.activeandroid.query.Select().from(VHXOfflineVideo.class)
                .<VHXOfflineVideo>executeSingle().getExpirationDate() < System.currentTimeMillis() + 60000);
        home.offlinePressed(null);
        host.waitFor("expired", () -> screen().contains("Encore") && screen().contains("Expired"));
    }

    @Test
    public void withoutRoomForTheVideoAndAHundredMegabytesNothingIsDownloaded() throws Exception {
        // 25,000 free blocks of 4 kB: under the 100 MB the app keeps free.
        ShadowStatFs.registerStats(host.app.getExternalFilesDir(Environment.DIRECTORY_MOVIES), 1000000, 25000, 25000);
        // With too little free space, the sync must fail with a toast, enqueue no request and
        // create no offline record, and the button goes back to Download.
        openVideo(2);
        host.click(home.findViewById(R.id.sync_button));
        host.waitFor("the error", () -> "The download failed.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, requests());
        assertEquals(null, DLManager.instance().getOfflineVideoForId(host.app, 2));
        host.waitFor("the button back to download", () -> syncLabel().equals("Download"));
    }

    @Test
    public void aVideoWhoseInfoHasNoFileFailsAndTheButtonGoesBack() throws Exception {
        // Dan has no subscription: the video's info comes without its files.
        Preferences.with(host.app).setUserEmail("dan@example.com");
        // A token fetched for another account replaces the one from setUp, so the video's info
        // comes without files.
        Preferences.with(host.app).setToken(RestClient.getApiService().fetchToken(RestClient.getLoginMap(host.app, "dan-pass")));
        openVideo(2);
        host.click(home.findViewById(R.id.sync_button));
        host.waitFor("the error", () -> "The download failed.".equals(ShadowToast.getTextOfLatestToast()));
        host.waitFor("the button back to download", () -> syncLabel().equals("Download"));
        // The failure is found before anything is enqueued, so no DownloadManager request exists.
        assertEquals(0, requests());
    }
}
