/*
 * Extends the base video player and registers itself as that player's own playback and ad
 * listener. It forwards each event to a set of VHXVideoPlayerListener objects and to a
 * VHXPlayerAnalytics instance. It tracks whether an ad is playing and whether a load is in
 * progress, and it saves the playback position every ten seconds through PlayState. A dialog
 * appears when decoding fails with a crypto error, and ending a cast session removes the player if
 * its view is not on screen.
 */
package tv.vhx.video.playback;

import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaCodec;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.widget.FrameLayout;

import com.valrebex.player.core.PlaybackInfo;
import com.valrebex.player.core.VimeoVideoPlayer;
import com.valrebex.player.core.VimeoVideoPlayerAdListener;
import com.valrebex.player.core.VimeoVideoPlayerListener;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import tv.vhx.R;
import tv.vhx.model.PlayState;
import tv.vhx.util.VHXControlLayer;

public class VHXVideoPlayer extends VimeoVideoPlayer implements VimeoVideoPlayerListener, VimeoVideoPlayerAdListener {

    /**
     * A set, so adding the same listener twice registers it once. The order of notification is not
     * defined.
     */
    private Set<VHXVideoPlayerListener> vhxVideoPlayerListeners = new HashSet<>();
    private VHXPlayerAnalytics playerAnalytics;
    /**
     * Last whole second at which the position was saved, so each ten-second mark is saved once
     * even though progress ticks arrive many times per second.
     */
    private long lastTimecode;
    private boolean playingAds;
    /**
     * True from loadVideo until onVideoLoaded or onVideoPlayerError clears it.
     */
    private boolean loadingVideo;

    public VHXVideoPlayer(@NonNull Context context, @NonNull FrameLayout parentView) {
        super(context, parentView);
        // The player listens to its own events. Without these registrations, none of the
        // forwarding, flags or analytics below would run.
        addVideoPlayerListener(this);
        addVideoPlayerAdListener(this);
        playerAnalytics = new VHXPlayerAnalytics(this);
    }

    @Override
    public void loadVideo(@NonNull PlaybackInfo playbackInfo) {
        super.loadVideo(playbackInfo);
        // Listeners hear onStartedLoadingVideo only after the base load has been issued.
        loadingVideo = true;
        for (VHXVideoPlayerListener vhxVideoPlayerListener : vhxVideoPlayerListeners) {
            vhxVideoPlayerListener.onStartedLoadingVideo();
        }
    }

    public void addVHXVideoPlayerListener(VHXVideoPlayerListener listener) {
        vhxVideoPlayerListeners.add(listener);
    }

    public void removeVHXVideoPlayerListener(VHXVideoPlayerListener listener) {
        vhxVideoPlayerListeners.remove(listener);
    }

    @Override
    public void onVideoPlayerAdStarted() {
        // An ad started.
        for (VHXVideoPlayerListener vhxVideoPlayerListener : vhxVideoPlayerListeners) {
            vhxVideoPlayerListener.onAdStarted();
        }
        // Set after the listeners have been told, so isPlayingAds is still false while they handle
        // onAdStarted.
        playingAds = true;
    }

    @Override
    public void onVideoPlayerAdFinished() {
        // An ad finished. The player can be ready for resuming the video, or can be
        // requesting another ad.
        for (VHXVideoPlayerListener vhxVideoPlayerListener : vhxVideoPlayerListeners) {
            vhxVideoPlayerListener.onAdFinished();
        }
        playingAds = false;
    }

    @Override
    public void onVideoPlayerAdError(Exception ex) {
        // An error was produced when loading or running the ad. The player recovers and
        // get ready for resuming the video.
    }

    @Override
    public void onVideoPlayerAdSkipped() {
        // User tapped the skip button to skip the ad, in the player is ready for resuming the video.
        for (VHXVideoPlayerListener vhxVideoPlayerListener : vhxVideoPlayerListeners) {
            vhxVideoPlayerListener.onAdFinished();
        }
        playingAds = false;
    }

    @Override
    public void onVideoPlayerAdTapped() {
        // User tapped the ad, for clickThrough.

    }

    @Override
    public void onVideoLoaded() {
        loadingVideo = false;
    }


    @Override
    public void onVideoPlayerStarted() {
        // Content starting.
        playerAnalytics.sendFirstPlayEvent();
        for (VHXVideoPlayerListener vhxVideoPlayerListener : vhxVideoPlayerListeners) {
            vhxVideoPlayerListener.onContentStarted();
        }
    }

    @Override
    public void onVideoPlayerPaused() {
        // Content paused.
        playerAnalytics.sendPauseEvent();
        for (VHXVideoPlayerListener vhxVideoPlayerListener : vhxVideoPlayerListeners) {
            vhxVideoPlayerListener.onContentPaused();
        }
    }

    @Override
    public void onVideoPlayerResumed() {
        // Content resumed.
        playerAnalytics.sendPlayEvent();
        for (VHXVideoPlayerListener vhxVideoPlayerListener : vhxVideoPlayerListeners) {
            // Listeners cannot tell a resume from a start, because both reach them as
            // onContentStarted.
            vhxVideoPlayerListener.onContentStarted();
        }
    }

    @Override
    public void onVideoPlayerFinished() {
        // Content finished.
        playerAnalytics.sendEndedEvent();
        for (VHXVideoPlayerListener vhxVideoPlayerListener : vhxVideoPlayerListeners) {
            vhxVideoPlayerListener.onContentFinished();
        }
    }

    public VHXControlLayer getVHXControlLayer() {
        // Null when the installed control layer is not a VHXControlLayer.
        return getControlLayer() instanceof VHXControlLayer ? (VHXControlLayer)getControlLayer() : null;
    }

    @Override
    public void onVideoPlayerError(Exception ex) {
        loadingVideo = false;
        // An error has happen. The player is stopped.
        playerAnalytics.sendErrorEvent();
        String errorTitle = null;
        String errorMessage;
        // Only errors caused by a MediaCodec.CryptoException get a dialog. Other errors reach
        // analytics only, and listeners are not told about them.
        if (ex != null && ex.getCause() instanceof MediaCodec.CryptoException) {
            errorTitle = getContext().getString(R.string.video_drm_error_title);
            errorMessage = getContext().getString(R.string.video_drm_error_description);

            new AlertDialog.Builder(getContext(), R.style.DarkDialog)
                    .setTitle(errorTitle)
                    .setMessage(errorMessage)
                    .setPositiveButton(R.string.info_dialog_dismiss, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Listeners hear onDecryptionError only when the user presses the
                            // dismiss button.
                            for (VHXVideoPlayerListener vhxVideoPlayerListener : vhxVideoPlayerListeners) {
                                vhxVideoPlayerListener.onDecryptionError();
                            }
                            dialog.dismiss();

                        }
                    })
                    .show();
        }
    }

    @Override
    public void onVideoPlayerProgress(long timeInMs) {

        PlaybackInfo playbackInfo = getPlaybackInfo();
        if (playbackInfo != null) {
            // Progress is truncated to whole seconds. At 20,400 ms the value is 20, a multiple of
            // 10 and different from lastTimecode, so a PlayState entry is written. A tick at
            // 20,900 ms also gives 20, which now equals lastTimecode, so it is skipped.
            long seconds = TimeUnit.MILLISECONDS.toSeconds(timeInMs);
            if (seconds != lastTimecode && seconds % 10 == 0) {
                lastTimecode = seconds;
                PlayState.createEntry(playbackInfo.getVideoId(), timeInMs, getVideoDuration());
            }
        }
        // Analytics get every progress tick, whether or not the position was saved.
        playerAnalytics.sendTimeUpdateEvent(timeInMs);
    }

    @Override
    public void onVideoPlayerSeeked(long timeInMs) {
        // The player finished an seek operation.
        playerAnalytics.sendSeekedEvent();
    }

    @Override
    public void onVideoPlayerStartedBuffering() {
        // The player is buffering new content.
        playerAnalytics.sendWaitingEvent();
    }

    @Override
    public void onVideoPlayerFinishedBuffering() {
    }

    @Override
    public void onFullscreenStateChanged(boolean fullscreen) {

    }

    @Override
    public void onCastStateChanged(boolean casting) {
        // Ending a cast session while the player's view is not shown removes the player. Listeners
        // are still told about the state change afterwards.
        if (!casting && !getParentView().isShown()) {
            removeVideoPlayer();
        }
        for (VHXVideoPlayerListener vhxVideoPlayerListener : vhxVideoPlayerListeners) {
            vhxVideoPlayerListener.onCastStateChanged(casting);
        }
    }

    public boolean isPlayingAds() {
        return playingAds;
    }

    public boolean isLoadingVideo() {
        return loadingVideo;
    }

    /**
     * Callbacks that VHXVideoPlayer forwards from playback, ad, load, decryption and cast events.
     */
    public interface VHXVideoPlayerListener {
        void onContentStarted();
        void onContentPaused();
        void onContentFinished();
        void onAdStarted();
        void onAdFinished();
        void onDecryptionError();
        void onStartedLoadingVideo();
        void onCastStateChanged(boolean casting);
    }
}
