/*
 * Robolectric tests that drive the video screen end to end, from sign-in through playback,
 * seeking, subtitles, fullscreen, up next, casting and error recovery. Each test builds a phone
 * host, optionally signs in with a password grant, and registers an H.264 decoder so the player
 * can create a codec. It then launches the app to its home activity and opens a detail screen over
 * a playlist fetched from the server. Assertions read the player afresh through the player
 * service's static accessor and poll with passUntil while the host advances time. The host and
 * home fields belong to the running test, and stop dereferences host, so every test assigns it.
 */
package tv.vhx.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.valrebex.player.core.PlaybackInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import tv.vhx.LauncherActivity;
import tv.vhx.Preferences;
import tv.vhx.R;
import tv.vhx.api.DBManager;
import tv.vhx.api.RestClient;
import tv.vhx.browse.HomeActivity;
import tv.vhx.host.AppHost;
import tv.vhx.model.PlayState;
import tv.vhx.model.VHXVideo;
import tv.vhx.util.DateUtils;
import tv.vhx.util.chromecast.CastExpandedControllerActivity;
import tv.vhx.video.playback.Playlist;
import tv.vhx.video.playback.VHXPlayerService;
import tv.vhx.video.playback.VHXVideoPlayer;

/** B5 and B15: the video screen and its player (VHXVideoDetailFragment → VHXPlayerService → VHXVideoPlayer over ExoPlayer). */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Created by startHome, or directly where no app launch is needed; it supplies the app, the
     * server and the time-advancing helpers.
     */
    private AppHost host;
    private HomeActivity home;
    /**
     * Local player position in milliseconds, captured by castVideo2 just before the route button
     * is clicked; the cast test compares the receiver's position against it.
     */
    private long localAtCast;

    @After
    public void stop() {
        host.stop();
    }

    private void startHome(String email, String password) throws Exception {
        // Creates the started services as well, which every test except the one about a missing
        // service needs.
        startHome(email, password, true);
    }

    /**
     * Home on a phone with an H.264 decoder, signed in as {@code email} (password grant, as LoginActivity does); the
     * services the app started are created when {@code services} is set.
     */
    private void startHome(String email, String password, boolean services) throws Exception {
        host = new AppHost("phone");
        // A null email skips sign-in and leaves the app signed out, as the locked-video test
        // needs.
        if (email != null) {
            // RestClient is initialised before getApiService is used; the token is fetched
            // synchronously and stored before launch, so the launcher starts with a session.
            RestClient.init(host.app);
            Preferences.with(host.app).setUserEmail(email);
            Preferences.with(host.app).setToken(RestClient.getApiService().fetchToken(RestClient.getLoginMap(host.app, password)));
        }
        // The codec list entry advertises video/avc with the flexible YUV 4:2:0 color format, so
        // codec selection finds a decoder; the empty profile-level array adds no profile entries.
        MediaFormat avc = new MediaFormat();
        avc.setString(MediaFormat.KEY_MIME, "video/avc");
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.host.avc.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0])
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build())
                .build());
        // The decoder uses 1024-byte input and output buffers and writes up to 16 zero bytes per
        // output buffer, for example 16 when 1024 remain and 8 when 8 remain, so output exists
        // without real frames.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1024, 1024,
                (in, out) -> out.put(new byte[Math.min(out.remaining(), 16)])));
        // The activity the launcher leads to is cast to HomeActivity, and the cast fails if the
        // launcher goes elsewhere.
        home = (HomeActivity) host.follow(host.start(LauncherActivity.class));
        if (services) {
            // Services started during launch are created only here; passing false leaves them
            // uncreated until a test runs them.
            host.runStartedServices();
        }
    }

    /** Opens the video screen of {@code ids[0]} in a playlist of the given videos, as a row's tap does. */
    private void openVideo(long... ids) throws Exception {
        // Ids are fetched one at a time; success stores the video and appends it, so the list
        // keeps the order of ids. A failed fetch adds nothing, so the wait for that id is never
        // satisfied.
        List<VHXVideo> videos = new ArrayList<>();
        for (long id : ids) {
            VHXVideo video = new VHXVideo();
            video.vhxId = id;
            DBManager.refreshVideoInfo(video, new Callback<VHXVideo>() {
                public void success(VHXVideo v, Response response) {
                    v.store();
                    videos.add(v);
                }

                public void failure(RetrofitError error) {
                }
            });
            // The size is taken before waiting: for the second id, count is 1 and the wait ends
            // once the list holds 2.
            int count = videos.size();
            host.passUntil("video " + id, () -> videos.size() > count);
        }
        // The first fetched video's name becomes the screen title, and ids[0] selects the starting
        // entry; the host then advances 1000 ms so the fragment can show.
        home.navigateToFragment(VHXVideoDetailFragment.newInstance(Playlist.fromVideos(videos), ids[0], videos.get(0).name, 0));
        host.pass(1000);
    }

    private String screen() {
        // Text rendering of the whole view tree, searched with contains by the assertions.
        return AppHost.describe(home.getWindow().getDecorView());
    }

    private void click(int id) {
        home.findViewById(id).performClick();
        // Advances the host 1100 ms so work posted by the click runs before anything is asserted.
        host.pass(1100);
    }

    @Test
    public void aVideoPlaysFromItsResumePointSeeksSavesItsStateAndMovesOnInThePlaylist() throws Exception {
        startHome("ada@example.com", "ada-pass");
        Preferences.with(host.app).setVideoQuality(2); // 720p: the progressive MP4
        openVideo(2, 3);
        assertTrue(screen(), screen().contains("Backstage: The First Gig") && screen().contains("2 min  •  February 1st, 2019"));

        // signed in, the autoplay setting is on: the video starts by itself
        host.passUntil("playback", () -> player() != null && player().isPlaying());
        // The resume point comes from the play state the server holds for this account and video.
        assertTrue("resumes at ada's 40 s", player().getCurrentTimecode() >= 40000);

        long at = player().getCurrentTimecode();
        click(R.id.video_action_forward_button);
        // The check uses at least at + 10000, because playback keeps advancing during the 1100 ms
        // that follows the click.
        assertTrue("+10 s", player().getCurrentTimecode() >= at + 10000);
        // 50000 is the 40 s resume point plus the 10 s skip, so a saved state at that mark
        // reflects the forward jump.
        host.passUntil("play state saved at a 10 s mark", () -> DBManager.get(PlayState.class, 2) != null
                && DBManager.get(PlayState.class, 2).getTimecode() >= 50000);
        at = player().getCurrentTimecode();
        click(R.id.video_action_rewind_button);
        // The tolerance is 2 s rather than 10 s because the position keeps running after the
        // click: from 52000, a jump to 42000 plus about 1100 ms of play gives 43100, which is no
        // more than 44000.
        assertTrue("-10 s", player().getCurrentTimecode() <= at - 8000);

        click(R.id.video_action_button);
        assertFalse("paused", player().isPlaying());

        // Next moves to video 3, the second entry of the playlist opened above.
        click(R.id.video_action_next_button);
        host.passUntil("next video", () -> screen().contains("Backstage: On the Road") && plays(3));
        click(R.id.video_action_previous_button); // within its first 10 s: the previous video
        host.passUntil("previous video", () -> plays(2));
    }

    @Test
    public void autoPlaysTheAdaptiveStreamAndAChosenSrtOnlySubtitleShows() throws Exception {
        startHome("ada@example.com", "ada-pass"); // no quality chosen: Auto
        openVideo(6);
        host.passUntil("playback", () -> player() != null && player().isPlaying() && player().getCurrentTimecode() > 2000);
        // With quality left on Auto, the player takes the HLS master playlist rather than a
        // progressive file.
        assertTrue(player().getPlaybackInfo().getUrl().endsWith("/hls/master.m3u8"));

        click(R.id.subtitles_button);
        // The subtitles button opens a picker dialog, which is the latest dialog shown.
        Dialog picker = ShadowDialog.getLatestDialog();
        host.clickText(picker.getWindow().getDecorView(), "Español"); // SubRip only
        host.passUntil("the Spanish cue", () -> screen().contains("Empezó con un par de baquetas."));
        // The choice is stored per video: index 2 for video 6.
        assertEquals(2, Preferences.with(host.app).getSubtitleIndex(6, 0));
    }

    @Test
    public void fullscreenTogglesCastFindsNoDeviceAndAtTheEndUpNextStartsTheNextVideo() throws Exception {
        startHome("ada@example.com", "ada-pass");
        openVideo(3, 4);
        host.passUntil("playback", () -> player() != null && player().isPlaying());
        // Entering fullscreen locks the activity to sensor landscape, and leaving it returns the
        // activity to portrait.
        click(R.id.fullscreen_button);
        assertTrue(player().isFullscreen());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, home.getRequestedOrientation());
        click(R.id.fullscreen_button);
        assertFalse(player().isFullscreen());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, home.getRequestedOrientation());

        // B15: the cast framework is there but finds no device, so the player's route button stays hidden
        assertTrue(player().getCastManager() != null && !player().isCasting());
        assertEquals(View.GONE, home.findViewById(R.id.media_route_button).getVisibility());

        // continuous playback is on by default: the last 20 s offer the next video, the end starts it
        player().seekToTime(player().getVideoDuration() - 12000);
        host.passUntil("up next", () -> home.findViewById(R.id.continuous_layout).isShown()
                && screen().contains("Next video in"));
        host.passUntil("the next video plays", () -> plays(4));
    }

    /** Video 2 plays on the phone from ada's 41st second, with the stand-in receiver on the network; chooses it. */
    private RemoteMediaClient castVideo2() throws Exception {
        startHome("ada@example.com", "ada-pass");
        // The receiver is switched on before the video opens, so the route button is visible once
        // local playback runs.
        CastContext.setStandInReceiverOn(host.app, true);
        Preferences.with(host.app).setVideoQuality(2);
        openVideo(2);
        // Waiting past 41 s makes sure playback has moved beyond the resume point before casting
        // starts.
        host.passUntil("local playback", () -> player() != null && player().isPlaying() && player().getCurrentTimecode() > 41000);
        assertEquals(View.VISIBLE, home.findViewById(R.id.media_route_button).getVisibility());
        localAtCast = player().getCurrentTimecode();
        click(R.id.media_route_button);
        // Item 0 of the route chooser is the only receiver available on the network.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0); // the stand-in receiver
        // The returned client belongs to the session that this choice started.
        return CastContext.getSharedInstance(host.app).getSessionManager().getCurrentCastSession().getRemoteMediaClient();
    }

    @Test
    public void aChosenReceiverPlaysTheVideoFromTheLocalPositionUntilTheSessionEnds() throws Exception {
        RemoteMediaClient receiver = castVideo2();
        host.passUntil("the receiver plays", receiver::isPlaying);
        // The cast manager holds the playback info of the video that was handed over.
        assertEquals(2, player().getCastManager().getPlaybackInfo().getVideoId());
        assertTrue("from the local position", receiver.getApproximateStreamPosition() >= localAtCast);
        // The server's event log records exactly one pause, sent when the local player stopped for
        // the receiver.
        host.passUntil("the local player paused", () -> host.call("GET", "/_stub/events?name=pause").contains("\"total\":1"));

        // While casting, the app's play and pause button controls the receiver instead of the
        // local player.
        click(R.id.video_action_button);
        assertFalse("the app's pause reaches the receiver", receiver.isPlaying());
        click(R.id.video_action_button);
        // After resuming, progress reported by the receiver is saved as play state, eventually
        // passing 50 s.
        host.passUntil("play state saved from the receiver's progress", () -> DBManager.get(PlayState.class, 2).getTimecode() >= 50000);

        // Starting the expanded controller forwards to home with the casting video's id as an
        // extra.
        Intent reopen = shadowOf(host.start(CastExpandedControllerActivity.class)).getNextStartedActivity();
        assertEquals(2, reopen.getLongExtra(HomeActivity.LAUNCH_VIDEO_EXTRA, -1));

        // The receiver's position is read before casting stops; local playback must resume from at
        // least that point.
        long cast = receiver.getApproximateStreamPosition();
        click(R.id.media_route_button);
        host.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Stop casting");
        assertTrue("local again, from the receiver's position", !player().isCasting() && player().getCurrentTimecode() >= cast);
        host.passUntil("local playback", () -> player().isPlaying());
    }

    @Test
    public void aVideoTheReceiverCannotLoadShowsTheErrorView() throws Exception {
        RemoteMediaClient receiver = castVideo2();
        host.passUntil("the receiver plays", receiver::isPlaying);
        // Loading a URL with no file behind it while casting leads to the error view.
        player().loadVideo(new PlaybackInfo.Builder(host.server.getBaseUrl() + "/media/2/missing.mp4").build());
        host.passUntil("the error view", () -> home.findViewById(R.id.video_error_view).isShown());
    }

    @Test
    public void withoutItsFileTheErrorViewShowsAndRetryTriesAgain() throws Exception {
        // This account's expired subscription yields a video with no playable file, so every
        // attempt fails.
        startHome("ben@example.com", "ben-pass"); // signed in, subscription expired: the stand-in lists no files
        openVideo(2);
        host.passUntil("the error view", () -> home.findViewById(R.id.video_error_view).isShown()
                && screen().contains("Something went wrong while playing this video."));
        click(R.id.video_error_retry);
        // Each attempt logs an error event on the server, so a total of 2 proves that retry tried
        // again.
        host.passUntil("a second attempt", () -> host.call("GET", "/_stub/events?name=error").contains("\"total\":2"));
        host.passUntil("the error view again", () -> home.findViewById(R.id.video_error_view).isShown());
    }

    @Test
    public void aFileThatFailsHidesTheControlsUnderTheErrorViewAndRetryShowsThem() throws Exception {
        startHome("ada@example.com", "ada-pass");
        Preferences.with(host.app).setVideoQuality(2);
        openVideo(2);
        host.passUntil("playback", () -> player() != null && player().isPlaying());
        // The missing file replaces the working one during local playback.
        player().loadVideo(new PlaybackInfo.Builder(host.server.getBaseUrl() + "/media/2/missing.mp4").build());
        View controls = player().getVHXControlLayer().getView();
        host.passUntil("the error view, no controls", () -> home.findViewById(R.id.video_error_view).isShown()
                && controls.getAlpha() == 0f);
        click(R.id.video_error_retry);
        // Retry restores the controls to full alpha by the end of the 1100 ms that follows the
        // click.
        assertEquals(1f, controls.getAlpha(), 0f);
    }

    @Test
    public void aVideoOpenedBeforeThePlayerServiceIsCreatedShowsTheErrorViewAndRetryPlaysIt() throws Exception {
        // Without the player service, opening the video can only show the error view.
        startHome("ada@example.com", "ada-pass", false); // the service the app started is not created yet
        openVideo(2);
        host.passUntil("the error view", () -> home.findViewById(R.id.video_error_view).isShown());
        View retry = home.findViewById(R.id.video_error_retry);
        retry.performClick(); // still no service: the error is shown again while the view fades out
        // The service is created between the two retries, so only the second retry can start
        // playback.
        host.runStartedServices();
        retry.performClick();
        host.passUntil("playback", () -> plays(2));
        // The extra second gives the error view's fade-out time to finish before its visibility is
        // checked.
        host.pass(1000);
        assertFalse("no error over the video", home.findViewById(R.id.video_error_view).isShown());
    }

    @Test
    public void aLockedVideoOpensTheGateInsteadOfPlaying() throws Exception {
        startHome(null, null);
        // Signed out, launch shows a gate dialog first.
        Dialog gate = ShadowDialog.getLatestDialog();
        gate.findViewById(R.id.branded_start_browse).performClick(); // browse without an account
        host.passUntil("gate closed", () -> !gate.isShowing());
        openVideo(2);
        // A tap on the video area of a locked video opens a new gate instead of creating a player.
        tap(home.findViewById(R.id.video_player));
        Dialog again = ShadowDialog.getLatestDialog();
        // Comparing against the first dialog proves that the tap opened a new gate and did not
        // just leave the old one showing.
        assertTrue(again != gate && again.isShowing() && again.findViewById(R.id.branded_start_browse) != null);
        assertEquals(null, player());

        // with no player, multi-window mode leaves the screen be; closing it lets the device's screen turn off
        again.dismiss();
        home.onMultiWindowModeChanged(true);
        home.onBackPressed();
        host.passUntil("the video screen closed", () -> home.getVideoDetailFragment() == null);
        // With the video screen closed, the keep-screen-on flag is clear in the window attributes.
        assertEquals(0, home.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void datesTakeTheirOrdinals() throws Exception {
        // Only the app context is needed here, so there is no sign-in, launch or services.
        host = new AppHost("phone");
        // GregorianCalendar months start at zero, so 0 is January; 12 must take "th" and 22 must
        // take "nd".
        assertTrue(DateUtils.getFormattedDate(host.app, new GregorianCalendar(2019, 0, 12).getTime()).contains("12th"));
        assertTrue(DateUtils.getFormattedDate(host.app, new GregorianCalendar(2019, 0, 22).getTime()).contains("22nd"));
    }

    /** A finger's tap on the view. */
    private void tap(View view) {
        // Down and up land on the same centre point 50 ms apart, so the view sees a tap rather
        // than a drag, and the host then advances 1100 ms.
        long now = android.os.SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        host.pass(1100);
    }

    private boolean plays(long videoId) {
        // Each step is null-checked because the player or its playback info can be absent, for
        // example before the service exists or while a video loads.
        return player() != null && player().getPlaybackInfo() != null && player().getPlaybackInfo().getVideoId() == videoId
                && player().isPlaying();
    }

    private VHXVideoPlayer player() {
        // The player is read afresh from the service on each call and is null when none exists, as
        // the locked-video test expects.
        return VHXPlayerService.getPlayer(host.app);
    }
}
