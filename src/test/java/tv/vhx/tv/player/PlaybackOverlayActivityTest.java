package tv.vhx.tv.player;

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
import android.content.Intent;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.session.MediaSession;
import android.view.KeyEvent;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import tv.vhx.Preferences;
import tv.vhx.R;
import tv.vhx.host.AppHost;
import tv.vhx.model.VHXListItem;
import tv.vhx.tv.TVBrowseActivity;
import tv.vhx.tv.TvScreens;
import tv.vhx.tv.VerticalGridActivity;
import tv.vhx.util.ActivityExtraHelper;

/** T3: TV playback from a details screen, with its controls, subtitles, up next and media session. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackOverlayActivityTest {

    private AppHost host;
    private ActivityController<PlaybackOverlayActivity> player;

    @Before
    public void signedInWithADecoder() throws Exception {
        host = new AppHost("tv");
        TvScreens.newProcess();
        // The device's H.264 decoder: the stand-in's media files are H.264.
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, "video/avc");
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.host.avc.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0])
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build()).build());
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(new byte[Math.min(out.remaining(), 16)])));
        activate(host, "ada@example.com");
        Preferences.with(host.app).setVideoQuality(2); // 720p: the progressive file, as PlaybackTest plays on the phone
        TVBrowseActivity browse = host.start(TVBrowseActivity.class);
        host.waitFor("the catalog rows", () -> screen(browse).contains("Live Sessions"));
    }

    @After
    public void stop() {
        if (player != null) {
            player.pause().stop().destroy();
        }
        host.stop();
    }

    private Activity open(Activity from, String tile) throws Exception {
        host.click(card(from, tile));
        Activity opened = host.follow(from);
        tick(host, 1);
        return opened;
    }

    /** Opens the video's tile, presses Play on its details and starts the player. */
    private PlaybackOverlayActivity play(Activity from, String tile) throws Exception {
        start(from, tile);
        tick(host, 2);
        return player.get();
    }

    /** As play, without waiting for the video to load. */
    private void start(Activity from, String tile) throws Exception {
        Activity details = open(from, tile);
        tick(host, 1);
        host.click(text(details, "Play"));
        player = Robolectric.buildActivity(PlaybackOverlayActivity.class, shadowOf(details).getNextStartedActivityForResult().intent).setup();
    }

    private void press(int keyCode) {
        player.get().onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        host.idle();
    }

    private Activity liveSessions() throws Exception {
        Activity grid = host.start(VerticalGridActivity.class, new Intent(host.app, VerticalGridActivity.class).putExtra("collectionId", 102L));
        tick(host, 1);
        return grid;
    }

    @Test
    public void playsFromTheSavedPlaceWithControlsUpNextAndSubtitles() throws Exception {
        // Chill Mix: Rain Sessions (watched up to 30 s), then Welcome to Noize TV (with subtitles).
        PlaybackOverlayActivity p = play(open(liveSessions(), "Chill Mix"), "Rain Sessions: Lowlight");
        assertTrue("resumes at the play state (30 s), at " + p.getPosition(), p.getPosition() >= 30000);
        assertTrue(screen(p).contains("Up Next"));

        long before = p.getPosition();
        press(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        assertTrue(p.getPosition() >= before + 10000);

        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        long paused = p.getPosition();
        tick(host, 2);
        assertEquals(paused, p.getPosition(), 100);
        // The pause is reported with the place reached, which the stand-in keeps as the play state.
        host.waitFor("the pause event", () -> host.call("GET", "/_stub/events?name=pause").contains("\"timecode\""));
        String pause = host.call("GET", "/_stub/events?name=pause");
        int timecode = Integer.parseInt(pause.replaceFirst("(?s).*?\"timecode\":\"(\\d+)\".*", "$1"));
        assertTrue("saved at " + timecode + ": " + pause, timecode >= 30);

        press(KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD);
        tick(host, 2);
        assertTrue(screen(p).contains("Welcome to Noize TV"));

        press(KeyEvent.KEYCODE_CAPTIONS);
        Intent pick = shadowOf(p).getNextStartedActivityForResult().intent;
        TvSubtitlePickerActivity picker = Robolectric.buildActivity(TvSubtitlePickerActivity.class, pick).setup().get();
        ListView list = picker.findViewById(R.id.subtitle_picker_list);
        list.performItemClick(list.getChildAt(1), 1, 1);
        shadowOf(p).receiveResult(pick, shadowOf(picker).getResultCode(), null);
        host.waitFor("an English subtitle", () -> {
            tick(host, 1);
            return screen(p).matches("(?s).*(Welcome to Noize TV\\.|Here is what is on\\.|Enjoy the show\\.).*");
        });
    }

    @Test
    public void mediaButtonsAndTheSystemPauseAndResumeAsAsked() throws Exception {
        PlaybackOverlayActivity p = play(liveSessions(), "Festival 2019: Tent Stage");
        PlaybackOverlayFragment controls = (PlaybackOverlayFragment) p.getFragmentManager().findFragmentById(R.id.playback_controls_fragment);
        // The media session hands the remote's buttons to the app's session callback.
        MediaSession.Callback buttons = ReflectionHelpers.getField(
                ReflectionHelpers.getField(ReflectionHelpers.getField(controls, "mSession"), "mCallback"), "mCallback");
        buttons.onPause();
        host.idle();
        long paused = p.getPosition();
        tick(host, 2);
        assertEquals(paused, p.getPosition(), 100);
        buttons.onPlay();
        host.passUntil("playing again", () -> p.getPosition() > paused + 1000);

        // Paused and resumed (a screensaver), the position reporter is one thread: the old one ends.
        Thread reporter = ReflectionHelpers.getField(p, "trackThread");
        player.pause().resume();
        reporter.join(3000);
        assertFalse(reporter.isAlive());

        // The system cancels background playback once: resumed, it plays on. Paused by the user, it stays paused
        // after leaving and coming back.
        p.onVisibleBehindCanceled();
        player.pause().resume();
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        long pausedByUser = p.getPosition();
        player.pause().resume();
        tick(host, 2);
        assertEquals(pausedByUser, p.getPosition(), 100);
    }

    @Test
    public void aVideoWithoutFilesClosesWithAnError() throws Exception {
        // Ben's subscription has expired: the stand-in lists no files for a video that is not free.
        host.signIn("ben@example.com", "ben-pass");
        start(liveSessions(), "Festival 2019: Tent Stage");
        host.passUntil("the player to close", () -> player.get().isFinishing());
        host.idle();
        assertEquals(host.app.getString(R.string.tv_error_opening_video), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mediaSessionReopensThePlayingVideoOfAMixedPlaylist() throws Exception {
        // Live Sessions: Chill Mix (a playlist), then two videos; the second video plays.
        start(liveSessions(), "Festival 2019: Tent Stage");
        // The remote's rewind and fast-forward, pressed while the video still loads, do nothing.
        press(KeyEvent.KEYCODE_MEDIA_REWIND);
        press(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        int position = player.get().getIntent().getIntExtra("position", -1);
        VHXListItem reopened = ActivityExtraHelper.getPlaylist().get(position);
        assertEquals("Festival 2019: Tent Stage", reopened.name);
    }
}
