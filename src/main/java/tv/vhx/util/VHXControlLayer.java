/*
 * Drives a video player's on-screen controls: play/pause, previous and next playlist items,
 * 10-second skips, a seek bar with time labels, subtitle choice, fullscreen, a cast route button,
 * and a countdown panel offering the next playlist item. The player reports loading, buffering,
 * progress, finish, cast, fullscreen and ad events through the two listener interfaces, and the
 * handlers turn them into view updates. Inflation is deferred until getView, and most callbacks
 * dereference the inflated views, so they need the view to exist first. A main-thread Handler
 * posts a delayed hide for auto-hiding, while the ad container's clickability and the cast flag
 * decide whether hiding is allowed at all. Playlist navigation, end-of-video reporting and errors
 * go to a host-supplied VHXControlLayerListener, which also owns the playlist.
 */
package tv.vhx.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.MediaRouteButton;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.valrebex.player.chromecast.CastManager;
import com.valrebex.player.core.PlaybackInfo;
import com.valrebex.player.core.Subtitle;
import com.valrebex.player.core.VimeoVideoPlayerAdListener;
import com.valrebex.player.core.VimeoVideoPlayerListener;
import com.valrebex.player.layer.ControlLayer;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import tv.vhx.BaseActivity;
import tv.vhx.Preferences;
import tv.vhx.R;
import tv.vhx.api.DBManager;
import tv.vhx.model.VHXVideo;
import tv.vhx.util.chromecast.CustomMediaRouteDialogFactory;
import tv.vhx.util.imaging.ImageHelper;
import tv.vhx.video.playback.MediaPlayerInfo;
import tv.vhx.video.playback.Playlist;
import tv.vhx.video.playback.VHXVideoPlayer;

/**
 * Registers itself with the player for both playback and ad events, and answers them by showing,
 * hiding and updating the controls.
 */
public class VHXControlLayer extends ControlLayer implements VimeoVideoPlayerListener, VimeoVideoPlayerAdListener {

    private final int DEFAULT_DISPLAY_LENGTH = 3000;
    private final int DEFAULT_FADE_DURATION = 300;
    private final int displayLength = DEFAULT_DISPLAY_LENGTH;
    private int fadeDuration = DEFAULT_FADE_DURATION;
    /**
     * Used both as the rewind/forward step and as the threshold past which "previous" restarts the
     * current video instead of loading the prior item.
     */
    private final long DEFAULT_SEEK_INTERVAL = 10000;

    /**
     * True only for the length of the seekToTime call in seekTo, so a progress callback delivered
     * synchronously inside that call leaves the seek bar position alone.
     */
    private boolean seeking;
    private boolean videoHasEnded = false;
    private boolean draggingProgressBar = false;
    private boolean showing;
    private boolean isHidden;
    private boolean showHours;
    /**
     * Seeded from the continuous-playback preference when the view is built; the panel's close
     * button sets it to false, which stops the next-video countdown and is passed to onVideoEnded.
     */
    private boolean shouldContinueToNextVideo;
    private boolean chromecastMode;
    /**
     * Reset at each video start so the next-video panel slides in at most once per video, even if
     * it is closed and the countdown keeps running.
     */
    private boolean alreadyShowedContinuousLayout;
    private boolean trailerMode;

    /**
     * Milliseconds represented by one seek bar step, computed only while the user drags; -1 means
     * no user move happened since the touch began, and onStopTrackingTouch then skips seeking.
     */
    private long millisPerSeekBarPercent = -1;

    /**
     * Index of the current video within the listener's playlist; next and previous navigation and
     * the finished-playback records are all computed relative to it.
     */
    private int playlistPosition;

    private VHXVideoPlayer player;
    private Handler displayHandler;
    private StringBuilder timeFormat;
    private Formatter timeFormatter;
    private View rootView;
    private View previousMediaButton;
    private View nextMediaButton;
    private View rewindButton;
    private View forwardButton;
    private View controllersView;
    private View bufferingSpinner;
    private View bottomBar;
    private View controlsBar;
    private View continuousView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageView fullscreenButton;
    private ImageView actionButton;
    private ImageView subtitlesButton;
    private TextView continuousTitle;
    private ImageView continuousThumb;
    private MediaRouteButton mediaRouteButton;

    private VHXControlLayerListener vhxControlLayerListener;

    /**
     * Host callbacks; hasNextMedia and hasPreviousMedia read the playlist through getPlaylist on
     * every call, so its size may change between calls.
     */
    public interface VHXControlLayerListener {
        void onError(Exception exception);

        void onFullscreen(boolean isFullscreen);

        void onVideoEnded(boolean videoEnded, boolean shouldContinueToNextVideo);

        void loadItemOnPlaylist(int position);

        Playlist getPlaylist();

        void onStopped();

        void onControlsVisibilityChanged(boolean isShowing);
    }


    /**
     * Shared by the root view, the ad container and ad taps, so a tap anywhere flips between
     * visible and hidden.
     */
    private View.OnClickListener containerClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            toggleControlsVisibility();
        }
    };

    /**
     * Constructor for the VHXControlLayer.
     * @param player The {@link VHXVideoPlayer} in which this ControlLayer is set.
     */
    public VHXControlLayer(@NonNull VHXVideoPlayer player) {
        // Registering before any view exists means callbacks can arrive before getView; the
        // buffering methods check for a null spinner, but most others need the views.
        this.player = player;

        player.addVideoPlayerListener(this);
        player.addVideoPlayerAdListener(this);

        // Set up the display handler to hide the control layer.
        displayHandler = new Handler(Looper.getMainLooper());

        timeFormat = new StringBuilder();
        timeFormatter = new Formatter(timeFormat, Locale.getDefault());

        LayoutInflater inflater = LayoutInflater.from(getPlayer().getContext());
        // The ad container is built here rather than in createControlView because its clickability
        // doubles as the hide-enabled flag read by isHidingEnabled.
        player.setCustomAdControlsContainer(createAdsControlView(inflater));
    }

    private VHXVideoPlayer getPlayer() {
        return player;
    }

    @Override
    public View getView() {
        // Inflates once and caches, so every later call returns the same view tree.
        if (rootView == null) {
            rootView = createControlView();
        }

        return rootView;
    }

    @NonNull
    private FrameLayout createAdsControlView(@NonNull LayoutInflater inflater) {
        FrameLayout adsControlContainer = new FrameLayout(inflater.getContext());
        adsControlContainer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Being clickable makes the container consume taps and, through isHidingEnabled, also
        // permits auto-hide; setHidingEnabled(false) turns both off.
        adsControlContainer.setClickable(true);
        adsControlContainer.setFocusable(true);
        adsControlContainer.setOnClickListener(containerClicked);

        return adsControlContainer;
    }

    /**
     * Swaps the play/pause button for the spinner and shows the controls with no hide timer, so
     * they stay up until the next tickle or hide.
     */
    private void showBufferingView() {
        if (bufferingSpinner != null) {
            bufferingSpinner.setVisibility(View.VISIBLE);
            actionButton.setVisibility(View.INVISIBLE);
            tickle(-1);
        }
    }

    private void hideBufferingView() {
        if (bufferingSpinner != null) {
            bufferingSpinner.setVisibility(View.INVISIBLE);
            actionButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With an ad playing this delegates to hide, which does nothing if hiding is disabled, so
     * casting during an ad can leave the controls as they were.
     */
    public void show() {
        // Don't show the controls while we're playing ads.
        if (player != null && player.isPlayingAds()) {
            hide();
        } else {
            showing = true;

            // Remove the hide callback and set it to show.
            displayHandler.removeCallbacks(hideRunnable);
            // The fade-in sets VISIBLE before animating, and clearing the end action keeps the
            // INVISIBLE step set by hide from running at the end of this fade-in.
            ViewCompat.animate(controllersView)
                    .alpha(1f)
                    .setDuration(fadeDuration)
                    .withStartAction(new Runnable() {
                        @Override
                        public void run() {
                            controllersView.setVisibility(View.VISIBLE);
                        }
                    })
                    .withEndAction(null);

            if(vhxControlLayerListener != null) {
                vhxControlLayerListener.onControlsVisibilityChanged(true);
            }
        }
    }

    /**
     * Skipped entirely in cast mode or when the ad container isn't clickable, so the showing flag
     * and the listener notification stay as they were.
     */
    public void hide() {
        if (isHidingEnabled()) {
            showing = false;

            // The view becomes INVISIBLE only after the fade ends and the start action is cleared,
            // so a show left over from before can't make it visible again mid-fade.
            ViewCompat.animate(controllersView)
                    .alpha(0f)
                    .setDuration(fadeDuration)
                    .withStartAction(null)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            controllersView.setVisibility(View.INVISIBLE);
                        }
                    });

            if(vhxControlLayerListener != null) {
                vhxControlLayerListener.onControlsVisibilityChanged(false);
            }
        }
    }

    /**
     * Shows the controls and schedules them to hide after the default 3000 ms.
     */
    public void tickle() {
        tickle(getDisplayLength());
    }

    /**
     * A negative length shows the controls with no timer, pinning them until something else hides
     * them. Since show removes any pending hideRunnable before the new one is posted, at most one
     * hide is queued at a time.
     */
    private void tickle(final int displayLength) {
        show();
        if (displayLength >= 0) {
            displayHandler.postDelayed(hideRunnable, displayLength);
        }
    }

    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    /**
     * Formats milliseconds as MM:SS or HH:MM:SS. Example: 3725000 ms is 3725 s, giving 5 seconds,
     * 62 % 60 = 2 minutes and 1 hour, so "01:02:05". For -1 ms, toSeconds truncates to 0 and the
     * result is "00:00", or "00:00:00" if showHours is set.
     */
    @NonNull
    private String stringForTime(long timeMs) {
        int totalSeconds = (int) TimeUnit.MILLISECONDS.toSeconds(timeMs);
        int seconds = totalSeconds % 60;
        int minutes = (int) (TimeUnit.SECONDS.toMinutes(totalSeconds) % 60);
        int hours = (int) TimeUnit.SECONDS.toHours(totalSeconds);
        // Sticky: once any call sees an hour, later calls keep the hour field until
        // onVideoPlayerProgress resets showHours from the duration.
        showHours |= hours > 0;
        // Formatter appends into the shared StringBuilder, so it must be cleared or each result
        // would carry earlier text.
        timeFormat.setLength(0);
        return showHours ? timeFormatter.format("%02d:%02d:%02d", hours, minutes, seconds).toString()
                : timeFormatter.format("%02d:%02d", minutes, seconds).toString();
    }

    private int getDisplayLength() {
        return DEFAULT_DISPLAY_LENGTH;
    }

    /**
     * Toggles the ad container's clickability, which isHidingEnabled reads as its flag; disabling
     * also forces the controls on.
     */
    private void setHidingEnabled(boolean enableHiding) {
        getPlayer().getCustomAdControlsContainer().setClickable(enableHiding);

        if (!enableHiding) {
            show();
        }
    }

    private boolean isHidingEnabled() {
        return !chromecastMode && getPlayer().getCustomAdControlsContainer().isClickable();
    }

    /**
     * Must be kept in step with the item the host loaded, since next/previous, the panel's
     * thumbnail and finished-playback records all index from it.
     */
    public void setPlaylistPosition(final int playlistPosition) {
        this.playlistPosition = playlistPosition;
    }

    /**
     * Requires a listener, whose playlist is read before any check, and runs only when the
     * preference allows it, the panel isn't already visible and a next item exists.
     */
    private void showContinuousLayout() {
        // Check to see if we should auto-play the next video.
        final Playlist playlist = this.vhxControlLayerListener.getPlaylist();
        final VHXVideoPlayer player = getPlayer();

        if (Preferences.with(player.getContext()).getContinuousPlayback()
                && continuousView.getVisibility() != View.VISIBLE
                && hasNextMedia()) {
            // Loads the next item's stored record by the playlist entry's id to fill the panel's
            // thumbnail and title.
            final VHXVideo nextVideo = DBManager.get(VHXVideo.class, playlist.get(playlistPosition + 1).id);

            ImageHelper.load(continuousThumb, nextVideo.thumbnail_small);
            continuousTitle.setText(nextVideo.name);

            // Starting one panel-height below its place and animating to 0 over 250 ms makes it
            // slide up from the bottom edge.
            ViewCompat.setTranslationY(continuousView, continuousView.getHeight());
            continuousView.setVisibility(View.VISIBLE);
            ViewCompat.animate(continuousView).translationY(0).setDuration(250);
            // Goes through toggleControlsVisibility so the controls appear unless hideAllControls
            // has set isHidden.
            toggleControlsVisibility(true);
            alreadyShowedContinuousLayout = true;
        }
    }

    private void hideContinuousLayout() {
        continuousView.setVisibility(View.GONE);
    }

    private void showFullscreenButton() {
        fullscreenButton.setVisibility(View.VISIBLE);
    }

    private void hideFullscreenButton() {
        fullscreenButton.setVisibility(View.GONE);
    }

    /**
     * Called on every progress tick and on cast changes. During ads the seek bar, times and bars
     * turn invisible and skips are disabled, and casting or trailer mode removes the fullscreen
     * button.
     */
    private void updatePlayerControlsVisibility() {
        final VHXVideoPlayer player = getPlayer();
        final boolean isPlayingAds = player.isPlayingAds();
        final boolean isCasting = player.isCasting();
        final boolean isFullscreen = player.isFullscreen();

        seekBar.setEnabled(!isPlayingAds);
        seekBar.setVisibility(isPlayingAds ? View.INVISIBLE : View.VISIBLE);

        currentTimeView.setVisibility(isPlayingAds ? View.INVISIBLE : View.VISIBLE);
        totalTimeView.setVisibility(isPlayingAds ? View.INVISIBLE : View.VISIBLE);

        bottomBar.setVisibility(isPlayingAds ? View.INVISIBLE : View.VISIBLE);

        controlsBar.setVisibility(isPlayingAds ? View.INVISIBLE : View.VISIBLE);

        // hasPreviousMedia already includes the 10-second check, so this compares its value with
        // the button and only touches the button when the state differs.
        if ((hasPreviousMedia() || player.getCurrentTimecode() > DEFAULT_SEEK_INTERVAL) != previousMediaButton.isEnabled()) {
            updatePlayerControlButtonState(previousMediaButton, hasPreviousMedia());
        }

        if (hasNextMedia() != nextMediaButton.isEnabled()) {
            updatePlayerControlButtonState(nextMediaButton, hasNextMedia());
        }

        // Equality here means the state is wrong: enabled while an ad plays, or disabled when none
        // does; both skip buttons are then flipped together.
        if (rewindButton.isEnabled() == isPlayingAds) {
            updatePlayerControlButtonState(rewindButton, !isPlayingAds);
            updatePlayerControlButtonState(forwardButton, !isPlayingAds);
        }

        updateMediaRouteButton();
        updateChromeCastPlayerViews(isCasting);

        fullscreenButton.setSelected(isFullscreen);

        // Casting forces the player out of fullscreen before the button is hidden, while trailer
        // mode hides the button without leaving fullscreen.
        if (!isCasting && !trailerMode) {
            showFullscreenButton();
        } else {
            if (isFullscreen && !trailerMode) {
                player.toggleFullscreen();
            }

            hideFullscreenButton();
        }
    }

    /**
     * Evaluated as "more than 10 s in" OR (listener, playlist, position > 0 and non-empty playlist
     * all hold). Example: at 12000 ms it is true even at position 0; at 5000 ms and position 0 it
     * is false.
     */
    private boolean hasPreviousMedia() {
        return ((getPlayer().getCurrentTimecode() > DEFAULT_SEEK_INTERVAL) || vhxControlLayerListener != null
                && vhxControlLayerListener.getPlaylist() != null
                && playlistPosition > 0 && !vhxControlLayerListener.getPlaylist().isEmpty());
    }

    /**
     * Restarts the current video when more than 10 s in, otherwise asks the host for the prior
     * item. Example: at 8000 ms and position 2 it loads position 1.
     */
    private void goToPreviousMedia() {
        tickle();

        if (getPlayer().getCurrentTimecode() > DEFAULT_SEEK_INTERVAL) {
            seekTo(0);
        } else if (vhxControlLayerListener != null && playlistPosition > 0) {
            vhxControlLayerListener.loadItemOnPlaylist(playlistPosition - 1);
        }
    }

    /**
     * True while a later item exists. Example: with 3 items, position 1 gives 2 < 3, true;
     * position 2 gives 3 < 3, false.
     */
    private boolean hasNextMedia() {
        return (vhxControlLayerListener != null
                && vhxControlLayerListener.getPlaylist() != null
                && playlistPosition + 1 < vhxControlLayerListener.getPlaylist().size());
    }

    private void goToNextMedia() {
        tickle();

        if (vhxControlLayerListener != null) {
            vhxControlLayerListener.loadItemOnPlaylist(playlistPosition + 1);
        }
    }

    /**
     * Overwritten with the formatted duration on the next progress tick.
     */
    public void setDuration(String videoDuration) {
        totalTimeView.setText(videoDuration);
    }

    private void rewind() {
        tickle();

        long goTo = getPlayer().getCurrentTimecode() - DEFAULT_SEEK_INTERVAL;
        // Clamps at the start. Example: at 4000 ms, 4000 - 10000 = -6000 becomes 0.
        if (goTo < 0) {
            goTo = 0;
        }
        seekTo(goTo);
    }

    private void forward() {
        tickle();

        long goTo = getPlayer().getCurrentTimecode() + DEFAULT_SEEK_INTERVAL;
        long maxValue = getPlayer().getVideoDuration();

        // Clamps at the end. Example: at 55000 ms of a 60000 ms video, 65000 becomes 60000.
        if (goTo>maxValue) {
            goTo = maxValue;
        }

        seekTo(goTo);
    }

    /**
     * The cast to int holds for positions up to Integer.MAX_VALUE milliseconds.
     */
    private void seekTo(long currentTimecode) {
        seeking = true;
        getPlayer().seekToTime((int) currentTimecode);
        seeking = false;
    }

    /**
     * isHidden is read only by toggleControlsVisibility(boolean), so a later tickle or show still
     * brings the controls back.
     */
    public void hideAllControls() {
        isHidden = true;
        toggleControlsVisibility(false);
    }

    public void showAllControls() {
        isHidden = false;
        toggleControlsVisibility(true);
    }

    /**
     * Tap handling: hide if showing, otherwise show with the default auto-hide timer.
     */
    public void toggleControlsVisibility() {
        if (showing) {
            hide();
        } else {
            tickle();
        }
    }

    /**
     * Passing true shows the controls only when isHidden is false; false always tries hide,
     * subject to isHidingEnabled.
     */
    public void toggleControlsVisibility(boolean isVisible) {
        if (!isVisible) {
            hide();
        } else if (!isHidden) {
            show();
        }
    }

    /**
     * Uses show without a timer so the controls stay up while casting; hide is also blocked by
     * chromecastMode.
     */
    private void enterChromeCastMode() {
        show();
    }

    private void exitChromeCastMode() {
        tickle();
    }

    /**
     * Disabled buttons stay visible but dimmed to 40% opacity.
     */
    private void updatePlayerControlButtonState(View button, boolean enabled) {
        button.setEnabled(enabled);
        button.setAlpha(enabled ? 1 : .4f);
    }

    public void setVHXControlLayerListener(VHXControlLayerListener vhxControlLayerListener) {
        this.vhxControlLayerListener = vhxControlLayerListener;
    }


    /**
     * Binds every control, wires its click handling and sets initial states from the player;
     * getView caches the result, so this runs once.
     */
    @NonNull
    private View createControlView() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflated against the player's parent for layout params but not attached; attaching is
        // left to whoever takes getView.
        rootView = inflater.inflate(R.layout.vhx_control_layer, getPlayer().getParentView(), false);
        rootView.setOnClickListener(containerClicked);

        controllersView = rootView.findViewById(R.id.controller_layout);

        bufferingSpinner = controllersView.findViewById(R.id.buffering_view);
        bufferingSpinner.setVisibility(View.INVISIBLE);

        bottomBar = controllersView.findViewById(R.id.bottom_bar_layout);
        controlsBar = controllersView.findViewById(R.id.video_controls_bar);
        continuousView = controllersView.findViewById(R.id.continuous_layout);

        // The flag is reset on each inflation, so an earlier hideAllControls is cleared by it.
        isHidden = false;

        actionButton = (ImageView) controllersView.findViewById(R.id.video_action_button);
        actionButton.setSelected(true);
        // Selected means playing: pausing deselects and pins the controls with no hide timer,
        // while playing selects and restarts the timer.
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BaseActivity.disableMultipleClicks(view);

                if (getPlayer().isPlaying()) {
                    getPlayer().pause();

                    actionButton.setSelected(false);

                    tickle(-1);
                } else {
                    getPlayer().play();

                    actionButton.setSelected(true);

                    tickle();

                }

            }
        });

        subtitlesButton = (ImageView) controllersView.findViewById(R.id.subtitles_button);
        subtitlesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSubtitlesButtonPressed();
            }
        });

        // The button appears only when playback info exists and lists subtitles; onVideoLoaded
        // redoes this once a video loads.
        PlaybackInfo info = getPlayer().getPlaybackInfo();
        subtitlesButton.setVisibility(
            (info != null && !getPlayer().getPlaybackInfo().getSubtitles().isEmpty())
            ? View.VISIBLE
            : View.GONE
       );

        previousMediaButton = controllersView.findViewById(R.id.video_action_previous_button);
        // Initial enabled states use the playlist and position known at build time; progress ticks
        // refresh them later.
        updatePlayerControlButtonState(previousMediaButton, hasPreviousMedia());
        previousMediaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToPreviousMedia();
            }
        });

        rewindButton = controllersView.findViewById(R.id.video_action_rewind_button);
        rewindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rewind();
            }
        });

        nextMediaButton = controllersView.findViewById(R.id.video_action_next_button);
        updatePlayerControlButtonState(nextMediaButton, hasNextMedia());
        nextMediaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToNextMedia();
            }
        });

        forwardButton = controllersView.findViewById(R.id.video_action_forward_button);
        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                forward();
            }
        });

        // The route button is looked up and set up only when the player has a cast manager, so
        // mediaRouteButton stays null otherwise.
        CastManager castManager = getPlayer().getCastManager();

        // Some Chromecast work.
        if (castManager != null) {
            mediaRouteButton = (MediaRouteButton) controllersView.findViewById(R.id.media_route_button);

            // When the route dialog closes, fullscreen is applied again if the player reports it
            // is still fullscreen.
            mediaRouteButton.setDialogFactory(
                    CustomMediaRouteDialogFactory.newInstance(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (getPlayer().isFullscreen()) {
                                getPlayer().enterFullscreen();
                            }
                        }
                    })
            );

            castManager.setUpMediaRouteButton(mediaRouteButton);

            // Syncs cast mode with a connection that already exists before any cast event arrives.
            updateChromeCastPlayerViews(castManager.isConnected());
            updateMediaRouteButton();
        }

        currentTimeView = (TextView) controllersView.findViewById(R.id.video_current_time);
        totalTimeView = (TextView) controllersView.findViewById(R.id.video_total_time);

        shouldContinueToNextVideo = Preferences.with(inflater.getContext()).getContinuousPlayback();

        // Tapping the panel reports the end to the host at once, with the current ended flag and
        // continue choice, and removes the panel.
        continuousView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                vhxControlLayerListener.onVideoEnded(videoHasEnded, shouldContinueToNextVideo);
                hideContinuousLayout();
            }
        });

        continuousTitle = (TextView) continuousView.findViewById(R.id.continuous_title);
        continuousThumb = (ImageView) continuousView.findViewById(R.id.continuous_image);
        ImageView continuousClose = (ImageView) continuousView.findViewById(R.id.continuous_close);
        // Closing hides the panel and stops the countdown for the rest of this view's life, since
        // only inflation reads the preference again.
        continuousClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                continuousView.setVisibility(View.GONE);
                shouldContinueToNextVideo = false;
            }
        });

        fullscreenButton = (ImageView) controllersView.findViewById(R.id.fullscreen_button);
        fullscreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Blocks repeated taps, toggles fullscreen, closes the soft keyboard and re-checks
                // cast mode before restarting the hide timer.
                BaseActivity.disableMultipleClicks(view);

                getPlayer().toggleFullscreen();

                InputMethodManager inputManager = (InputMethodManager)
                        getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

                updateChromeCastPlayerViews(getPlayer().isCasting());

                tickle();
            }
        });
        // Mirrors the player's current fullscreen state; onFullscreenStateChanged keeps it in sync
        // afterwards.
        fullscreenButton.setSelected(getPlayer().isFullscreen());

        // Set up seek bar.
        seekBar = (SeekBar) controllersView.findViewById( R.id.video_seek_bar);

        // The conversion assumes 100 progress steps. Example: a 600000 ms video gives 6000 ms per
        // step, so releasing at 25 seeks to 150000 ms. A video under 100 ms gives 0 per step, and
        // no seek is made.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    VHXVideoPlayer player = getPlayer();
                    millisPerSeekBarPercent = player.getVideoDuration() / 100;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Dragging freezes progress updates to the bar, pins the controls and resets the
                // step size so a touch without movement doesn't seek.
                draggingProgressBar = true;
                millisPerSeekBarPercent = -1;
                tickle(-1);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seek to where the user stopped.
                if (millisPerSeekBarPercent > 0) {
                    seekTo(millisPerSeekBarPercent * seekBar.getProgress());
                }
                // Cleared after the seek so progress ticks resume moving the bar, and the hide
                // timer is restarted.
                draggingProgressBar = false;
                tickle();
            }
        });

        // Applies a trailer mode set before inflation, when the button didn't exist yet.
        if (trailerMode) {
            hideFullscreenButton();
        }

        // Show buffering view if we need to.
        if (getPlayer().isLoadingVideo()) {
            // Covers a video still loading when the view is first built, since the buffering
            // callback may already have fired with no spinner to show.
            showBufferingView();
        }

        return rootView;
    }

    /**
     * Offers "none" plus every subtitle name in a single-choice dialog, and preselects the index
     * saved for this video or 0 when none is saved.
     */
    private void onSubtitlesButtonPressed() {
        List<String> subList = new ArrayList<>();
        // Entry 0 is "none", so dialog index n maps to subtitle n - 1, and -1 means no subtitle.
        subList.add(getContext().getString(R.string.video_select_subtitle_none));

        PlaybackInfo playbackInfo = getPlayer().getPlaybackInfo();

        if (playbackInfo != null) {
            for (Subtitle sub : playbackInfo.getSubtitles()) {
                subList.add(sub.getName());
            }

            // The list always holds at least the "none" entry, so toArray fills an array sized to
            // the list.
            CharSequence[] subs = subList.toArray(new CharSequence[1]);

            MaterialDialog dialog = new MaterialDialog.Builder(getContext())
                    .title(R.string.video_select_subtitle_title)
                    .itemsCallbackSingleChoice(Preferences.with(getContext()).getSubtitleIndex(
                            getPlayer().getPlaybackInfo().getVideoId(), 0),
                        new MaterialDialog.ListCallbackSingleChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                Preferences.with(getContext()).setSubtitleIndex(
                                        getPlayer().getPlaybackInfo().getVideoId(), which);
                                // Example: picking the second entry saves 1 for this video,
                                // selects subtitle 0 and shows the active icon; picking "none"
                                // gives -1 and the plain icon.
                                getPlayer().setSelectedSubtitleIndex(which - 1);
                                updateSubsButton(which - 1);
                                return false;
                            }
                        })
                    .items(subs)
                    .build();

            // Fullscreen is applied again after the dialog closes if the player still reports
            // fullscreen.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if(getPlayer().isFullscreen()) {
                        getPlayer().enterFullscreen();
                    }
                }
            });

            dialog.show();
        }

        tickle();
    }

    /**
     * Any negative index shows the plain icon; 0 and above show the active one.
     */
    public void updateSubsButton(int value) {
        if (value < 0) {
            subtitlesButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.icon_subtitles));
        } else {
            subtitlesButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.icon_subtitles_active));
        }
    }

    /**
     * Lets outside code sync the play/pause icon, where selected means playing.
     */
    public void updateActionButton(boolean playing) {
        actionButton.setSelected(playing);
    }

    private void updateMediaRouteButton() {
        // Show the media route button, only if there is more than 1 route available.
        CastManager castManager = getPlayer().getCastManager();

        if (castManager != null) {
            // Only switches visibility when the state differs from what is shown.
            final boolean routesAvailable = castManager.getMediaRouter().getRoutes().size() > 1;

            // Relies on mediaRouteButton having been bound in createControlView, which happens
            // under the same non-null cast manager check.
            if (routesAvailable && mediaRouteButton.getVisibility() != View.VISIBLE) {
                mediaRouteButton.setVisibility(View.VISIBLE);
            } else if (!routesAvailable && mediaRouteButton.getVisibility() == View.VISIBLE) {
                mediaRouteButton.setVisibility(View.GONE);
            }
        }
    }

    private Context getContext() {
        return getPlayer().getContext();
    }
    
    /**
     * Acts only on a change: entering cast mode shows the controls with no timer, leaving it
     * restarts the auto-hide timer.
     */
    private void updateChromeCastPlayerViews(boolean isCasting) {
        if (chromecastMode != isCasting) {
            chromecastMode = isCasting;

            if (isCasting) {
                enterChromeCastMode();
            } else {
                exitChromeCastMode();
            }
        }
    }

    /*
    *
    *  IMPLEMENTATIONS FOR VimeoVideoPlayerListener
    *
     */

    @Override
    public void onVideoLoaded() {
        // With no playback info the button is left as it was; otherwise it shows and reflects the
        // player's selected subtitle.
        if (getPlayer().getPlaybackInfo() != null) {
            if (getPlayer().getPlaybackInfo().getSubtitles().isEmpty()) {
                subtitlesButton.setVisibility(View.GONE);
            } else {
                int selectedIndex = getPlayer().getPlaybackInfo().getSelectedSubtitleIndex();
                subtitlesButton.setVisibility(View.VISIBLE);
                updateSubsButton(selectedIndex);
            }
        }
    }

    @Override
    public void onVideoPlayerStartedBuffering() {
        showBufferingView();
    }

    @Override
    public void onVideoPlayerFinishedBuffering() {
        hideBufferingView();
    }

    @Override
    public void onVideoPlayerStarted() {
        // Resets the per-video flags so end detection and the next-video panel can run again for
        // this video.
        videoHasEnded = false;
        alreadyShowedContinuousLayout = false;
        actionButton.setSelected(true);

        updateChromeCastPlayerViews(getPlayer().isCasting());
        tickle();

        if (vhxControlLayerListener != null) {
            MediaPlayerInfo.startedVideoFromPlaylist(getPlayer().getContext(),
                    vhxControlLayerListener.getPlaylist(), playlistPosition);
        }

        // Refreshes times, seek bar and button states at once instead of waiting for the first
        // progress tick.
        onVideoPlayerProgress(getPlayer().getCurrentTimecode());
    }

    @Override
    public void onVideoPlayerPaused() {
        actionButton.setSelected(false);
        updateChromeCastPlayerViews(getPlayer().isCasting());
    }

    @Override
    public void onVideoPlayerResumed() {
        actionButton.setSelected(true);
        updateChromeCastPlayerViews(getPlayer().isCasting());
    }

    /**
     * Both this and onVideoPlayerProgress can detect the end; videoHasEnded makes the end report
     * and finished record run once per video, while onStopped is sent on every call.
     */
    @Override
    public void onVideoPlayerFinished() {
        actionButton.setSelected(false);

        // Example: if the last progress tick had 0.4 s left, the end was already reported there
        // and only the stop notice and cast check happen here.
        if (!videoHasEnded) {
            if (vhxControlLayerListener != null) {
                vhxControlLayerListener.onVideoEnded(true, shouldContinueToNextVideo);
            }

            videoHasEnded = true;

            // Mark it as finished if so ...
            MediaPlayerInfo.finishedVideoPlayback(getContext(), playlistPosition);

            // Hide the continuous view on end of video.
            hideContinuousLayout();

        }

        if (vhxControlLayerListener != null) {
            vhxControlLayerListener.onStopped();
        }

        updateChromeCastPlayerViews(getPlayer().isCasting());
    }

    @Override
    public void onVideoPlayerError(Exception exception) {
        // Hides the spinner so it doesn't stay up over the error the host reports.
        hideBufferingView();

        if (vhxControlLayerListener != null) {
            vhxControlLayerListener.onError(exception);
        }
    }

    /**
     * Called on every progress tick and after seeks. It clamps the position, writes the labels,
     * refreshes the controls, moves the seek bar, detects the end within the final second and runs
     * the next-video countdown.
     */
    @Override
    public void onVideoPlayerProgress(final long timeElapsed) {
        // The hour field is chosen per tick from the duration, so a 59-minute video never shows
        // hours.
        showHours = getPlayer().getVideoDuration() >= DateUtils.HOUR_IN_MILLIS;

        long currentPosition = timeElapsed;
        long duration = getPlayer().getVideoDuration();
        // Clamps overshoot. Example: a reported 61000 ms in a 60000 ms video is treated as 60000.
        if (currentPosition > duration && duration > 0) {
            currentPosition = duration;
        }

        if (duration > 0) {
            if (!draggingProgressBar) {
                currentTimeView.setText(stringForTime(currentPosition));
            } else {
                // While dragging, the label previews the time under the thumb; before the first
                // move the step is -1, so it shows the progress negated and truncated to seconds.
                currentTimeView.setText(stringForTime(millisPerSeekBarPercent * seekBar.getProgress()));
            }
            totalTimeView.setText(stringForTime(duration));
        } else {
            // An unknown duration gives -1, which formats as all zeros.
            currentTimeView.setText(stringForTime(-1));
            totalTimeView.setText(stringForTime(-1));
        }

        updatePlayerControlsVisibility();

        // The bar is left alone while the user drags or a seek is in progress, so it doesn't jump
        // under the finger.
        if (!draggingProgressBar && !seeking) {
            if (duration > 0) {
                // Example: 150000 ms of 600000 ms gives 100 * 150000 / 600000 = 25.
                seekBar.setProgress((int) ((100 * currentPosition) / duration));
                if (seekBar.getVisibility() != View.VISIBLE) {
                    seekBar.setVisibility(View.VISIBLE);
                }
            } else {
                seekBar.setVisibility(View.INVISIBLE);
            }
        }

        // Are we finished? Don't include the error condition where duration or
        // current position is not positive.
        float timeRemaining = ((float)duration - (float)currentPosition) / 1000;
        LoggerHelper.debugLog(this, "DURATION: " + duration + ", POSITION: " + currentPosition
                + ", REMAINING: " + timeRemaining);

        // A non-positive duration or position, or a negative remainder, becomes Integer.MAX_VALUE
        // so neither end detection nor the countdown fires.
        if (timeRemaining < 0 || duration <= 0 || currentPosition <= 0) {
            timeRemaining = Integer.MAX_VALUE;
        }

        // Example: 599500 ms of 600000 ms leaves 0.5 s, so the end is reported here, before
        // onVideoPlayerFinished.
        if (timeRemaining >= 0 && timeRemaining < 1 && !videoHasEnded) {
            if (vhxControlLayerListener != null) {
                vhxControlLayerListener.onVideoEnded(true, shouldContinueToNextVideo);
            }

            videoHasEnded = true;

            // Mark it as finished if so ...
            MediaPlayerInfo.finishedVideoPlayback(getContext(), playlistPosition);

            // Hide the continuous view on end of video.
            hideContinuousLayout();

        }

        // Check to see if we should auto-play the next video.
        final VHXVideoPlayer player = getPlayer();

        // The countdown starts within 20 s of the end, even during ads while casting. It requires
        // a next item, the preference, no close tap and a position of at least 0; failing any of
        // these hides the panel on every tick.
        if ((!player.isPlayingAds() || player.isCasting())
                && timeRemaining <= 20
                && hasNextMedia()
                && Preferences.with(player.getContext()).getContinuousPlayback()
                && shouldContinueToNextVideo
                && playlistPosition > -1) {
            Resources res = player.getContext().getResources();
            TextView nextText = (TextView)continuousView.findViewById(R.id.continuous_next);

            // The remainder is truncated for the count and plural. Example: 15.7 s becomes "15"
            // with the plural form chosen for 15, shown in bold.
            nextText.setText(Html.fromHtml(
                            String.format(res.getString(R.string.continuous_playback_title),
                            "<strong>"
                                    + (int)timeRemaining
                                    + " "
                                    + res.getQuantityString(R.plurals.seconds, (int)timeRemaining)
                                    + "</strong>"
                            )
                    )
            );

            // Don't show this again if the user has "x"d it out,
            // or we've shown it once at this point.
            if (continuousView.getVisibility() == View.GONE
                    && !alreadyShowedContinuousLayout) {
                // Reached only when the panel is GONE and hasn't shown for this video, so it
                // slides in once and later ticks just update the countdown.
                showContinuousLayout();
            }
        } else {
            hideContinuousLayout();
        }
    }

    /**
     * Seeks go through the progress path so labels and the bar jump at once.
     */
    @Override
    public void onVideoPlayerSeeked(final long timeSeeked) {
        onVideoPlayerProgress(timeSeeked);
    }

    @Override
    public void onCastStateChanged(boolean chromeCastConnected) {
        // Connecting disables hiding and forces the controls on; disconnecting re-enables hiding,
        // and tickle then restarts the timer.
        setHidingEnabled(!chromeCastConnected);
        tickle();
        updateChromeCastPlayerViews(chromeCastConnected);
        updatePlayerControlsVisibility();
    }

    @Override
    public void onFullscreenStateChanged(boolean isFullscreen) {
        // Reads the player's state rather than the argument, and forwards that same value to the
        // host.
        fullscreenButton.setSelected(getPlayer().isFullscreen());

        if (vhxControlLayerListener != null) {
            vhxControlLayerListener.onFullscreen(getPlayer().isFullscreen());
        }
    }

    /**
     * Dereferences fullscreenButton, so it needs the view to exist; createControlView also applies
     * the current mode.
     */
    public void setTrailerMode(boolean trailerMode) {
        this.trailerMode = trailerMode;

        if (trailerMode) {
            hideFullscreenButton();
        } else {
            showFullscreenButton();
        }
    }

    /*
    *
    * VIMEO VideoPlayerAdListener implementations
    *
     */

    @Override
    public void onVideoPlayerAdStarted() {
        // Hides the controls when an ad starts, and show refuses to show them while an ad plays.
        hide();
    }

    @Override
    public void onVideoPlayerAdFinished() {

        show();
    }

    /**
     * Taps on the ad are routed to the same toggle as taps on the container.
     */
    @Override
    public void onVideoPlayerAdTapped() {
        containerClicked.onClick(getPlayer().getCustomAdControlsContainer());
    }

    @Override
    public void onVideoPlayerAdSkipped() {

    }

    @Override
    public void onVideoPlayerAdError(Exception e) {

    }
}
