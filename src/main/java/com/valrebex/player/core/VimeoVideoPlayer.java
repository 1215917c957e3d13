/*
 * Runs one video player view: it builds the player's frame, loads a PlaybackInfo into a fresh
 * ExoPlayerWrapper (after fetching a selected quality's URL on a worker thread), and passes
 * playback, buffering, progress, fullscreen, cast and ad events to the registered listeners. Each
 * load bumps a generation counter, so a fetch result that belongs to an older load is dropped.
 * Play, pause and isPlaying go to the cast receiver when one is connected, then to AdsPlayback
 * while it holds content, then to the content player. AdsPlayback runs the IMA ad request and
 * plays each ad in a second wrapper in the same video container, pausing and resuming content when
 * the SDK asks. The flags loaded, started, finished and buffering are reset on every load and turn
 * raw player states into listener events that fire once.
 */
package com.valrebex.player.core;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.valrebex.player.chromecast.CastManager;
import com.valrebex.player.chromecast.CastManagerListener;
import com.valrebex.player.layer.ControlLayer;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A video player view. It lays its own frame into the given container: the video (an
 * {@link ExoPlayerWrapper}), the ad controls container and the {@link ControlLayer} on top.
 * {@link #loadVideo} and {@link #startPlayback} may be called from any thread; the work and every
 * listener call happen on the main thread.
 */
public class VimeoVideoPlayer {

    /**
     * While content plays, progress goes to the listeners every 250 ms, which is four reports a
     * second.
     */
    private static final long PROGRESS_INTERVAL_MS = 250;

    private final Context context;
    /**
     * Bound to the main looper. It moves load work, listener calls and progress ticks onto the
     * main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The player's own frame; it sits inside the container given by the app.
     */
    private final FrameLayout playerView;
    /**
     * Black frame that holds the video. The content wrapper and every ad wrapper are created
     * inside it, and it stays the lowest child of playerView.
     */
    private final FrameLayout videoContainer;
    /**
     * App-supplied frame placed directly above videoContainer. If it is set before a load, the IMA
     * ad UI of that load goes into it.
     */
    private FrameLayout customAdControlsContainer;
    private ControlLayer controlLayer;
    private FullscreenBehavior fullscreenBehavior;

    /**
     * Copy-on-write sets let loadVideo swap the analytics client in and out while another callback
     * is looping over the listeners. Adding a listener twice has no effect.
     */
    private final Set<VimeoVideoPlayerListener> videoPlayerListeners = new CopyOnWriteArraySet<>();
    private final Set<VimeoVideoPlayerAdListener> videoPlayerAdListeners = new CopyOnWriteArraySet<>();

    private CastManager castManager;
    private Map<String, Object> extraAnalyticsParameters;
    /**
     * Built anew for each load and registered as an ordinary listener. The next load removes it
     * from the set.
     */
    private AnalyticsClient analyticsClient;

    /**
     * Volatile because loadVideo writes it on the caller's thread before it hops to the main
     * thread, and the getters may read it from any thread.
     */
    private volatile PlaybackInfo playbackInfo;
    /**
     * Content player of the current load. It is null until prepareExoPlayer runs and again after
     * release.
     */
    private ExoPlayerWrapper exoPlayerWrapper;
    private AdsPlayback adsPlayback;

    /**
     * Counts loads, so a URL fetch that finishes after a newer load (or a removal) is dropped.
     */
    private int loadGeneration;
    /**
     * The app's latest play or pause wish. It outlives the asynchronous load, so a startPlayback
     * made before the wrapper exists takes effect when prepareExoPlayer creates it, and it lets an
     * ad break start on LOADED.
     */
    private boolean playRequested;
    /**
     * Each load resets these flags to false. loaded and started let their events fire once per
     * load, finished fires once per end, and buffering pairs each start of buffering with its
     * finish.
     */
    private boolean loaded;
    private boolean started;
    private boolean finished;
    private boolean buffering;
    /**
     * True while a progress chain is scheduled. startProgressUpdates checks it so that only one
     * chain runs.
     */
    private boolean progressRunning;

    /**
     * Where the receiver was, and whether it played, when the cast session began to end.
     */
    private long castPosition;
    private boolean castPlaying;

    /**
     * Re-posts itself every PROGRESS_INTERVAL_MS while progressRunning is set. A tick reports only
     * when the content wrapper is playing, so while the video is paused the chain keeps running
     * without sending anything.
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (exoPlayerWrapper != null && exoPlayerWrapper.isPlaying()) {
                long position = exoPlayerWrapper.getCurrentPosition();
                for (VimeoVideoPlayerListener listener : videoPlayerListeners) {
                    listener.onVideoPlayerProgress(position);
                }
            }
            // The flag is checked after reporting, so stopProgressUpdates ends the chain even when
            // it runs while a tick is already executing.
            if (progressRunning) {
                mainHandler.postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };

    /**
     * Turns the content player's state changes into listener events. Any state other than
     * buffering first closes an open buffering spell, so listeners hear that buffering finished
     * before they hear that the video loaded or finished.
     */
    private final Player.EventListener playbackListener = new Player.EventListener() {
        @Override
        public void onPlaybackStateChanged(int state) {
            if (state == Player.STATE_BUFFERING) {
                if (!buffering) {
                    buffering = true;
                    for (VimeoVideoPlayerListener listener : videoPlayerListeners) {
                        listener.onVideoPlayerStartedBuffering();
                    }
                }
                // A buffering state is neither READY nor ENDED, so nothing below applies.
                return;
            }
            if (buffering) {
                buffering = false;
                for (VimeoVideoPlayerListener listener : videoPlayerListeners) {
                    listener.onVideoPlayerFinishedBuffering();
                }
            }
            // Only the first READY of a load reports loaded. Later READY states, after a seek or a
            // rebuffer, stay silent.
            if (state == Player.STATE_READY && !loaded) {
                loaded = true;
                for (VimeoVideoPlayerListener listener : videoPlayerListeners) {
                    listener.onVideoLoaded();
                }
            } else if (state == Player.STATE_ENDED && !finished) {
                finished = true;
                playRequested = false;
                stopProgressUpdates();
                if (adsPlayback != null) {
                    adsPlayback.contentComplete();
                }
                for (VimeoVideoPlayerListener listener : videoPlayerListeners) {
                    listener.onVideoPlayerFinished();
                }
            }
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            if (isPlaying) {
                startProgressUpdates();
                if (!started) {
                    started = true;
                    for (VimeoVideoPlayerListener listener : videoPlayerListeners) {
                        listener.onVideoPlayerStarted();
                    }
                }
            }
        }

        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            // Before the first start and after the end, play/pause are not reported.
            if (!started || finished) {
                return;
            }
            for (VimeoVideoPlayerListener listener : videoPlayerListeners) {
                if (playWhenReady) {
                    listener.onVideoPlayerResumed();
                } else {
                    listener.onVideoPlayerPaused();
                }
            }
        }

        // Playback errors clear the play request and stop progress. The wrapper itself stays
        // allocated until the next load or removal.
        @Override
        public void onPlayerError(ExoPlaybackException error) {
            playRequested = false;
            stopProgressUpdates();
            notifyError(error);
        }
    };

    /**
     * Keeps local playback and the cast receiver in step. Progress, buffering, finish and load
     * failures from the receiver reach the listeners through the same callbacks as local events.
     */
    private final CastManagerListener castManagerListener = new CastManagerListener() {
        @Override
        public void onSessionStarting() {
        }

        // wasPlaying is read before the pause, so the receiver continues in the same play or pause
        // state at the same position. With no local player (nothing loaded yet, or a URL still
        // being fetched), only the cast state change is reported.
        @Override
        public void onSessionStarted() {
            // The receiver takes over where the local video is; the local video stops there.
            if (exoPlayerWrapper != null) {
                boolean wasPlaying = exoPlayerWrapper.shouldBePlaying();
                exoPlayerWrapper.pause(false);
                castManager.load(playbackInfo, exoPlayerWrapper.getCurrentPosition(), wasPlaying);
            }
            notifyCastStateChanged(true);
        }

        @Override
        public void onSessionStartFailed() {
        }

        @Override
        public void onSessionEnding() {
            // Saved at this point for onSessionEnded, which runs after the session is gone.
            castPosition = castManager.getCurrentPosition();
            castPlaying = castManager.isPlaying();
        }

        // With a local player, it only seeks to where the receiver was. Otherwise the info was
        // loaded while casting, so it is reloaded with that position as its initial time, and
        // prepareExoPlayer seeks there.
        @Override
        public void onSessionEnded() {
            // Local playback takes over where the receiver was.
            if (exoPlayerWrapper != null) {
                exoPlayerWrapper.seekTo(castPosition);
            } else if (playbackInfo != null) {
                playbackInfo.setInitialTime(castPosition);
                loadVideo(playbackInfo);
            }
            // play() sets playRequested, so if the reload is still fetching a URL, the new player
            // starts once prepareExoPlayer creates it.
            if (castPlaying) {
                play();
            }
            notifyCastStateChanged(false);
        }

        @Override
        public void onVideoLoadingSuccess() {
        }

        @Override
        public void onVideoProgressUpdated(long progressMillis) {
            for (VimeoVideoPlayerListener listener : videoPlayerListeners) {
                listener.onVideoPlayerProgress(progressMillis);
            }
        }

        @Override
        public void onVideoLoadingCanceled() {
        }

        @Override
        public void onVideoLoadingFailed() {
            // A failed load on the receiver goes to the listeners through the same error callback
            // as local failures.
            notifyError(new Exception("The cast receiver could not load the video"));
        }

        @Override
        public void onVideoPlaybackFinished() {
            for (VimeoVideoPlayerListener listener : videoPlayerListeners) {
                listener.onVideoPlayerFinished();
            }
        }

        @Override
        public void onVideoStartedBuffering() {
            for (VimeoVideoPlayerListener listener : videoPlayerListeners) {
                listener.onVideoPlayerStartedBuffering();
            }
        }

        @Override
        public void onVideoFinishedBuffering() {
            for (VimeoVideoPlayerListener listener : videoPlayerListeners) {
                listener.onVideoPlayerFinishedBuffering();
            }
        }
    };

    /**
     * At first the frame holds only the black videoContainer; the ad controls container and the
     * control layer are added later by their setters. The frame is added to parentView at once and
     * fills it.
     */
    public VimeoVideoPlayer(@NonNull Context context, @NonNull FrameLayout parentView) {
        this.context = context;

        playerView = new FrameLayout(context);
        videoContainer = new FrameLayout(context);
        videoContainer.setBackgroundColor(Color.BLACK);
        playerView.addView(videoContainer, matchParent());

        parentView.addView(playerView, matchParent());
    }

    private static FrameLayout.LayoutParams matchParent() {
        return new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    }

    /**
     * Runs the work inline on the main thread, so calls from the UI take effect before they
     * return. From any other thread it posts the work, which then runs later.
     */
    private void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    public void addVideoPlayerListener(@NonNull VimeoVideoPlayerListener listener) {
        videoPlayerListeners.add(listener);
    }

    public void addVideoPlayerAdListener(@NonNull VimeoVideoPlayerAdListener listener) {
        videoPlayerAdListeners.add(listener);
    }

    /**
     * Loads a video in place of the current one. When the info plays a selected quality, that
     * quality's URL is fetched first on a worker thread; a failure reaches the listeners'
     * {@link VimeoVideoPlayerListener#onVideoPlayerError}. Playback starts with
     * {@link #startPlayback()}.
     */
    public void loadVideo(@NonNull final PlaybackInfo playbackInfo) {
        // Stored before the hop to the main thread, so getPlaybackInfo returns the new info at
        // once.
        this.playbackInfo = playbackInfo;
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Bumping the generation voids pending work of earlier loads. For example, load A
                // fetches a URL under generation 1 and load B then raises it to 2; when A's fetch
                // posts prepareExoPlayer(1, A), the check fails and A is dropped.
                final int generation = ++loadGeneration;
                releaseExoPlayer();
                // Flags are reset so the events of the new load fire afresh. playRequested is
                // cleared too, so every load needs its own startPlayback.
                playRequested = false;
                loaded = false;
                started = false;
                finished = false;
                buffering = false;

                if (analyticsClient != null) {
                    videoPlayerListeners.remove(analyticsClient);
                }
                // The client is built with the extra analytics parameters set at this moment.
                analyticsClient = new AnalyticsClient(context, VimeoVideoPlayer.this, playbackInfo, extraAnalyticsParameters);
                videoPlayerListeners.add(analyticsClient);

                if (isCasting()) {
                    // The receiver plays; the local player only keeps the info. What the receiver
                    // already plays is not sent again. Like every load result, this is reported
                    // after loadVideo has returned.
                    PlaybackInfo casting = castManager.getPlaybackInfo();
                    // Compared by video id: when the receiver already plays the same id it is left
                    // alone. Otherwise it loads the info from its initial time.
                    if (casting == null || casting.getVideoId() != playbackInfo.getVideoId()) {
                        castManager.load(playbackInfo, playbackInfo.getInitialTime(), true);
                    }
                    // Set here directly, since no local player will report READY. The posted event
                    // is checked against the generation, so a newer load made before it runs
                    // suppresses it.
                    loaded = true;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (generation == loadGeneration) {
                                for (VimeoVideoPlayerListener listener : videoPlayerListeners) {
                                    listener.onVideoLoaded();
                                }
                            }
                        }
                    });
                    return;
                }

                final VideoQuality videoQuality = playbackInfo.getSelectedVideoQuality();
                // With no selected quality, the info's direct URL is used and the player is
                // prepared in this same main-thread pass.
                if (videoQuality == null) {
                    prepareExoPlayer(generation, playbackInfo);
                    return;
                }

                // fetchUrl blocks, so it runs on a thread of its own, one per load. Both outcomes
                // are posted back to the main thread and checked against the generation there;
                // prepareExoPlayer does that check itself.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            videoQuality.fetchUrl();
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    prepareExoPlayer(generation, playbackInfo);
                                }
                            });
                        } catch (final FetchVideoQualityFailedException e) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (generation == loadGeneration) {
                                        notifyError(e);
                                    }
                                }
                            });
                        }
                    }
                }, "VideoQualityFetch").start();
            }
        });
    }

    /**
     * Runs only on the main thread. A URL that is still null (no direct URL, and the quality's URL
     * not set) is reported as an error after this call returns, and no player is created.
     */
    private void prepareExoPlayer(int generation, PlaybackInfo info) {
        if (generation != loadGeneration) {
            return;
        }
        if (info.getUrl() == null) {
            final Exception noUrl = new FetchVideoQualityFailedException("No URL to play");
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyError(noUrl);
                }
            });
            return;
        }
        exoPlayerWrapper = new ExoPlayerWrapper(context, videoContainer, info);
        // The wrapper starts on its own; it waits here until playback is asked for.
        if (!playRequested) {
            exoPlayerWrapper.pause(true);
        }
        // An initial time of zero or less starts from the beginning without a seek.
        if (info.getInitialTime() > 0) {
            exoPlayerWrapper.seekTo(info.getInitialTime());
        }
        exoPlayerWrapper.addPlaybackListener(playbackListener);

        // Ads are asked for when the info has an ad tag and its quality allows them; content
        // waits until the ads are done or have failed.
        VideoQuality videoQuality = info.getSelectedVideoQuality();
        // A quality with ads disabled blocks ads even when an ad tag is set. With no quality, as
        // with a direct URL, the tag alone decides.
        if (info.getAdsUrl() != null && (videoQuality == null || videoQuality.isAdsEnabled())) {
            adsPlayback = new AdsPlayback(info.getAdsUrl());
        }
    }

    /**
     * Starts (or resumes) the loaded video; if it is still loading, it starts once ready.
     */
    public void startPlayback() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                play();
            }
        });
    }

    /**
     * playRequested is set before the ads check, so a break whose ads arrive later starts on
     * LOADED, and a wrapper still being prepared is not left paused. With no wrapper and no cast,
     * setting the flag is all that happens.
     */
    public void play() {
        if (isCasting()) {
            castManager.play();
            return;
        }
        playRequested = true;
        if (adsPlayback != null && adsPlayback.holdsContent()) {
            adsPlayback.play();
            return;
        }
        if (exoPlayerWrapper != null) {
            // started is also cleared, so the replay reports onVideoPlayerStarted again.
            if (finished) {
                // Playing a finished video starts it again.
                finished = false;
                started = false;
                exoPlayerWrapper.seekTo(0);
            }
            exoPlayerWrapper.play();
        }
    }

    /**
     * While the ads hold content but no break runs, AdsPlayback.pause does nothing. Clearing
     * playRequested still keeps a break from starting when its ads load.
     */
    public void pause() {
        if (isCasting()) {
            castManager.pause();
            return;
        }
        playRequested = false;
        if (adsPlayback != null && adsPlayback.holdsContent()) {
            adsPlayback.pause();
            return;
        }
        if (exoPlayerWrapper != null) {
            exoPlayerWrapper.pause(true);
        }
    }

    /**
     * True while the video plays or is meant to play (buffering, or still loading after
     * {@link #startPlayback()}).
     */
    public boolean isPlaying() {
        // The first matching source answers: the receiver, then the ads while they hold content,
        // then the wrapper. With no wrapper yet, for example while a URL is fetched, the request
        // flag answers.
        if (isCasting()) {
            return castManager.isPlaying();
        }
        if (adsPlayback != null && adsPlayback.holdsContent()) {
            return adsPlayback.isPlaying();
        }
        if (exoPlayerWrapper != null) {
            return exoPlayerWrapper.shouldBePlaying();
        }
        return playRequested;
    }

    public boolean isFinished() {
        return finished;
    }

    @Nullable
    public PlaybackInfo getPlaybackInfo() {
        return playbackInfo;
    }

    /**
     * The duration in milliseconds: the media's once known, else the info's, else 0.
     */
    public long getVideoDuration() {
        // Example: before the media is known the wrapper reports 0; if the info says 120000, the
        // result is 120000. An info of -1 gives 0.
        if (exoPlayerWrapper != null && exoPlayerWrapper.getDuration() > 0) {
            return exoPlayerWrapper.getDuration();
        }
        PlaybackInfo info = playbackInfo;
        return info != null ? Math.max(info.getVideoDuration(), 0) : 0;
    }

    public long getCurrentTimecode() {
        if (isCasting()) {
            return castManager.getCurrentPosition();
        }
        // 0 when the player is neither casting nor holding a local player.
        return exoPlayerWrapper != null ? exoPlayerWrapper.getCurrentPosition() : 0;
    }

    public void seekToTime(long timeInMillis) {
        if (isCasting()) {
            castManager.seek(timeInMillis);
        } else if (exoPlayerWrapper != null) {
            // Seeking before the end of a finished video clears finished, so play() does not
            // restart from 0 and the end can be reported again. Example: with duration 60000, a
            // seek to 30000 clears it, and a seek to 60000 leaves it set.
            if (finished && timeInMillis < exoPlayerWrapper.getDuration()) {
                finished = false;
            }
            exoPlayerWrapper.seekTo(timeInMillis);
        } else {
            // With no player and no cast, no seek is sent and listeners hear nothing.
            return;
        }
        for (VimeoVideoPlayerListener listener : videoPlayerListeners) {
            listener.onVideoPlayerSeeked(timeInMillis);
        }
    }

    public Context getContext() {
        return context;
    }

    /**
     * The player's own frame (video, ad controls and control layer), inside the app's container.
     */
    public FrameLayout getParentView() {
        return playerView;
    }

    /**
     * Moves the player into another container; playback goes on.
     */
    public void setParentView(@NonNull FrameLayout parentView) {
        ViewGroup currentParent = (ViewGroup) playerView.getParent();
        // The same container leaves everything untouched. Otherwise only the frame is moved; the
        // wrapper and its view inside videoContainer stay as they are.
        if (currentParent == parentView) {
            return;
        }
        if (currentParent != null) {
            currentParent.removeView(playerView);
        }
        parentView.addView(playerView, matchParent());
    }

    /**
     * Stops and releases the video and takes the player out of its container.
     */
    public void removeVideoPlayer() {
        // Voids any URL fetch still running. Listeners and the cast manager reference are kept;
        // only the cast listener is detached.
        loadGeneration++;
        releaseExoPlayer();
        playRequested = false;
        if (castManager != null) {
            castManager.removeCastManagerListener(castManagerListener);
        }
        ViewGroup currentParent = (ViewGroup) playerView.getParent();
        if (currentParent != null) {
            currentParent.removeView(playerView);
        }
    }

    /**
     * AdsPlayback.release sets its done flag, so SDK events that arrive later are ignored, except
     * ALL_ADS_COMPLETED.
     */
    private void releaseExoPlayer() {
        stopProgressUpdates();
        if (adsPlayback != null) {
            adsPlayback.release();
            adsPlayback = null;
        }
        if (exoPlayerWrapper != null) {
            exoPlayerWrapper.release();
            exoPlayerWrapper = null;
        }
    }

    /**
     * Repeated play events do not post extra runnables while a chain runs.
     */
    private void startProgressUpdates() {
        if (!progressRunning) {
            progressRunning = true;
            mainHandler.post(progressRunnable);
        }
    }

    private void stopProgressUpdates() {
        progressRunning = false;
        mainHandler.removeCallbacks(progressRunnable);
    }

    public boolean isFullscreen() {
        return fullscreenBehavior != null && fullscreenBehavior.isFullscreen();
    }

    /**
     * With no behaviour set, isFullscreen is false and enterFullscreen does nothing.
     */
    public void toggleFullscreen() {
        if (isFullscreen()) {
            exitFullscreen();
        } else {
            enterFullscreen();
        }
    }

    /**
     * Asks the behaviour to go fullscreen; calling it again while fullscreen re-applies it (for
     * example after a dialog brought the system bars back).
     */
    public void enterFullscreen() {
        if (fullscreenBehavior != null) {
            boolean wasFullscreen = isFullscreen();
            fullscreenBehavior.enterFullscreen();
            notifyFullscreenChanged(wasFullscreen);
        }
    }

    private void exitFullscreen() {
        if (fullscreenBehavior != null) {
            boolean wasFullscreen = isFullscreen();
            fullscreenBehavior.exitFullscreen();
            notifyFullscreenChanged(wasFullscreen);
        }
    }

    /**
     * Listeners hear only real changes. A repeated enter while already fullscreen, or a behaviour
     * that did not switch, sends nothing.
     */
    private void notifyFullscreenChanged(boolean wasFullscreen) {
        boolean fullscreen = isFullscreen();
        if (fullscreen != wasFullscreen) {
            for (VimeoVideoPlayerListener listener : videoPlayerListeners) {
                listener.onFullscreenStateChanged(fullscreen);
            }
        }
    }

    public void setFullscreenBehavior(@Nullable FullscreenBehavior fullscreenBehavior) {
        this.fullscreenBehavior = fullscreenBehavior;
    }

    /**
     * Puts the layer's view on top of the video and the ad controls, in place of any previous
     * layer.
     */
    public void setControlLayer(@Nullable ControlLayer controlLayer) {
        // The old layer's view is detached. The new view is taken from any parent first, since
        // Android refuses to add a view that still has a parent, and it is added last, so it is
        // the top child.
        if (this.controlLayer != null) {
            removeFromParent(this.controlLayer.getView());
        }
        this.controlLayer = controlLayer;
        if (controlLayer != null) {
            View view = controlLayer.getView();
            removeFromParent(view);
            playerView.addView(view, matchParent());
        }
    }

    @Nullable
    public ControlLayer getControlLayer() {
        return controlLayer;
    }

    private static void removeFromParent(@Nullable View view) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /**
     * Shows the subtitle at {@code index} of the info's subtitles, or none for a negative index.
     */
    public void setSelectedSubtitleIndex(int index) {
        // The info turns an index outside the list into -1. The wrapper and analytics then get the
        // resulting index and name: with 3 subtitles, index 5 gives -1 and a null name.
        PlaybackInfo info = playbackInfo;
        if (info == null) {
            return;
        }
        info.setSelectedSubtitleIndex(index);
        if (exoPlayerWrapper != null) {
            exoPlayerWrapper.setSubtitleTrack(info.getSelectedSubtitleIndex());
        }
        if (analyticsClient != null) {
            analyticsClient.onSubtitleChanged(info.getSelectedSubtitleName());
        }
    }

    /**
     * Extra values for the analytics of videos loaded from now on.
     */
    public void setExtraAnalyticsParameters(@Nullable Map<String, Object> extraAnalyticsParameters) {
        this.extraAnalyticsParameters = extraAnalyticsParameters;
    }

    /**
     * The listener moves from the old manager to the new one, so only one manager's events reach
     * this player.
     */
    public void setCastManager(@Nullable CastManager castManager) {
        if (this.castManager != null) {
            this.castManager.removeCastManagerListener(castManagerListener);
        }
        this.castManager = castManager;
        if (castManager != null) {
            castManager.addCastManagerListener(castManagerListener);
        }
    }

    @Nullable
    public CastManager getCastManager() {
        return castManager;
    }

    public boolean isCasting() {
        return castManager != null && castManager.isConnected();
    }

    /**
     * The container laid over the video while ads play, under the control layer.
     */
    public void setCustomAdControlsContainer(@Nullable FrameLayout container) {
        // Takes effect for ads of later loads, since AdsPlayback reads it in its constructor.
        removeFromParent(customAdControlsContainer);
        customAdControlsContainer = container;
        if (container != null) {
            removeFromParent(container);
            // Just above the video, below any control layer.
            playerView.addView(container, playerView.indexOfChild(videoContainer) + 1, matchParent());
        }
    }

    @Nullable
    public FrameLayout getCustomAdControlsContainer() {
        return customAdControlsContainer;
    }

    private void notifyError(Exception e) {
        for (VimeoVideoPlayerListener listener : videoPlayerListeners) {
            listener.onVideoPlayerError(e);
        }
    }

    private void notifyCastStateChanged(boolean casting) {
        for (VimeoVideoPlayerListener listener : videoPlayerListeners) {
            listener.onCastStateChanged(casting);
        }
    }

    /**
     * The ads of one load: the ad request, and the ads played in their own
     * {@link ExoPlayerWrapper} over the content while the content waits.
     */
    private class AdsPlayback implements AdErrorEvent.AdErrorListener, AdsLoader.AdsLoadedListener, AdEvent.AdEventListener {

        /**
         * adsLoaded means LOADED was seen, adsStarted that adsManager.start was called, and
         * adBreakActive that a break runs between the content pause and resume requests. done
         * means this object no longer handles ads.
         */
        private final AdsLoader adsLoader;
        /**
         * SDK callbacks registered through videoAdPlayer. The copy-on-write list allows adding and
         * removing while an event is being sent.
         */
        private final List<VideoAdPlayer.VideoAdPlayerCallback> callbacks = new CopyOnWriteArrayList<>();
        private AdsManager adsManager;
        private ExoPlayerWrapper adPlayer;
        private boolean adsLoaded;
        private boolean adsStarted;
        private boolean adBreakActive;
        private boolean done;

        /**
         * The SDK drives ads through this player. loadAd builds a fresh wrapper for each ad URL,
         * replacing the previous one, and the end or failure of an ad goes to every SDK callback
         * as onEnded.
         */
        private final VideoAdPlayer videoAdPlayer = new VideoAdPlayer() {
            @Override
            public void playAd() {
                if (adPlayer != null) {
                    adPlayer.play();
                }
            }

            @Override
            public void loadAd(String url) {
                releaseAdPlayer();
                // The ad wrapper gets a plain URL info, so it carries no ads, subtitles or DRM of
                // its own.
                adPlayer = new ExoPlayerWrapper(context, videoContainer, new PlaybackInfo.Builder(url).build());
                adPlayer.pause(false);
                adPlayer.addPlaybackListener(new Player.EventListener() {
                    @Override
                    public void onPlaybackStateChanged(int state) {
                        if (state == Player.STATE_ENDED) {
                            for (VideoAdPlayer.VideoAdPlayerCallback callback : callbacks) {
                                callback.onEnded();
                            }
                        }
                    }

                    @Override
                    public void onPlayerError(ExoPlaybackException error) {
                        for (VimeoVideoPlayerAdListener listener : videoPlayerAdListeners) {
                            listener.onVideoPlayerAdError(error);
                        }
                        // An ad that cannot play counts as ended, so the SDK moves on.
                        for (VideoAdPlayer.VideoAdPlayerCallback callback : callbacks) {
                            callback.onEnded();
                        }
                    }
                });
            }

            @Override
            public void stopAd() {
                releaseAdPlayer();
            }

            @Override
            public void pauseAd() {
                if (adPlayer != null) {
                    adPlayer.pause(false);
                    for (VideoAdPlayer.VideoAdPlayerCallback callback : callbacks) {
                        callback.onPause();
                    }
                }
            }

            @Override
            public void resumeAd() {
                if (adPlayer != null) {
                    adPlayer.play();
                    for (VideoAdPlayer.VideoAdPlayerCallback callback : callbacks) {
                        callback.onResume();
                    }
                }
            }

            @Override
            public void addCallback(VideoAdPlayer.VideoAdPlayerCallback callback) {
                callbacks.add(callback);
            }

            @Override
            public void removeCallback(VideoAdPlayer.VideoAdPlayerCallback callback) {
                callbacks.remove(callback);
            }

            @Override
            public VideoProgressUpdate getAdProgress() {
                // Not ready until the ad's duration is positive. Example: 5000 ms into a 15000 ms
                // ad gives an update of 5000 and 15000.
                if (adPlayer == null || adPlayer.getDuration() <= 0) {
                    return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
                }
                return new VideoProgressUpdate(adPlayer.getCurrentPosition(), adPlayer.getDuration());
            }
        };

        private final ContentProgressProvider contentProgressProvider = new ContentProgressProvider() {
            @Override
            public VideoProgressUpdate getContentProgress() {
                // Not ready during a break or before the content duration is known. Otherwise it
                // reports content position and duration, which the SDK uses to time breaks within
                // the content.
                if (exoPlayerWrapper == null || adBreakActive || exoPlayerWrapper.getDuration() <= 0) {
                    return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
                }
                return new VideoProgressUpdate(exoPlayerWrapper.getCurrentPosition(), exoPlayerWrapper.getDuration());
            }
        };

        /**
         * The ad request goes out at load time, not at play. The ad UI goes into the custom
         * container when one is set, else into playerView.
         */
        AdsPlayback(String adsUrl) {
            ImaSdkFactory imaSdkFactory = ImaSdkFactory.getInstance();
            adsLoader = imaSdkFactory.createAdsLoader(context, imaSdkFactory.createImaSdkSettings());
            adsLoader.addAdErrorListener(this);
            adsLoader.addAdsLoadedListener(this);

            AdDisplayContainer adDisplayContainer = imaSdkFactory.createAdDisplayContainer();
            adDisplayContainer.setPlayer(videoAdPlayer);
            adDisplayContainer.setAdContainer(customAdControlsContainer != null ? customAdControlsContainer : playerView);

            AdsRequest request = imaSdkFactory.createAdsRequest();
            request.setAdTagUrl(adsUrl);
            request.setContentProgressProvider(contentProgressProvider);
            request.setAdDisplayContainer(adDisplayContainer);
            adsLoader.requestAds(request);
        }

        /**
         * True while content must wait: the ads are still being fetched, or an ad break runs.
         */
        boolean holdsContent() {
            // Example: ads are still loading and nothing has started, so it holds. Between breaks
            // (started, no break running, not done) it does not hold, and content takes play and
            // pause. After finishAds or release it never holds.
            return !done && (!adsStarted || adBreakActive);
        }

        void play() {
            // Before LOADED this does nothing. The caller has already set playRequested, so LOADED
            // starts the ads later.
            if (adBreakActive) {
                videoAdPlayer.resumeAd();
            } else if (adsLoaded && !adsStarted) {
                adsStarted = true;
                adsManager.start();
            }
        }

        boolean isPlaying() {
            if (adBreakActive) {
                return adPlayer != null && adPlayer.shouldBePlaying();
            }
            // Outside a break, for example while the ads still load, it gives the play request,
            // like the outer isPlaying when there is no wrapper.
            return playRequested;
        }

        void pause() {
            if (adBreakActive) {
                videoAdPlayer.pauseAd();
            }
        }

        void contentComplete() {
            adsLoader.contentComplete();
        }

        private void releaseAdPlayer() {
            if (adPlayer != null) {
                adPlayer.release();
                adPlayer = null;
            }
        }

        void release() {
            // done is set first, so events already on their way are ignored.
            done = true;
            releaseAdPlayer();
            adsLoader.removeAdErrorListener(this);
            adsLoader.removeAdsLoadedListener(this);
            if (adsManager != null) {
                adsManager.destroy();
                adsManager = null;
            }
        }

        /**
         * No ads (or no more): the content plays on its own from now on.
         */
        private void finishAds() {
            // done makes holdsContent false for good, so play and pause go straight to content.
            // Content resumes only when play was requested.
            done = true;
            adBreakActive = false;
            releaseAdPlayer();
            if (playRequested && exoPlayerWrapper != null) {
                exoPlayerWrapper.play();
            }
        }

        @Override
        public void onAdError(AdErrorEvent adErrorEvent) {
            if (done) {
                return;
            }
            for (VimeoVideoPlayerAdListener listener : videoPlayerAdListeners) {
                listener.onVideoPlayerAdError(adErrorEvent.getError());
            }
            finishAds();
        }

        @Override
        public void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent) {
            if (done) {
                return;
            }
            // The manager is set up here, but it is started only on LOADED, and only once playback
            // is requested.
            adsManager = adsManagerLoadedEvent.getAdsManager();
            adsManager.addAdErrorListener(this);
            adsManager.addAdEventListener(this);
            adsManager.init();
        }

        @Override
        public void onAdEvent(AdEvent adEvent) {
            // After done, only ALL_ADS_COMPLETED still runs, to destroy a manager that may still
            // be held.
            if (done && adEvent.getType() != AdEvent.AdEventType.ALL_ADS_COMPLETED) {
                return;
            }
            switch (adEvent.getType()) {
                case LOADED:
                    adsLoaded = true;
                    // The break starts only once playback is asked for.
                    if (playRequested && !adsStarted) {
                        adsStarted = true;
                        adsManager.start();
                    }
                    break;
                case CONTENT_PAUSE_REQUESTED:
                    // playRequested is kept as it is, so content can resume when the break ends.
                    adBreakActive = true;
                    if (exoPlayerWrapper != null) {
                        exoPlayerWrapper.pause(false);
                    }
                    break;
                case STARTED:
                    for (VimeoVideoPlayerAdListener listener : videoPlayerAdListeners) {
                        listener.onVideoPlayerAdStarted();
                    }
                    break;
                case COMPLETED:
                    for (VimeoVideoPlayerAdListener listener : videoPlayerAdListeners) {
                        listener.onVideoPlayerAdFinished();
                    }
                    break;
                case SKIPPED:
                    for (VimeoVideoPlayerAdListener listener : videoPlayerAdListeners) {
                        listener.onVideoPlayerAdSkipped();
                    }
                    break;
                case TAPPED:
                    for (VimeoVideoPlayerAdListener listener : videoPlayerAdListeners) {
                        listener.onVideoPlayerAdTapped();
                    }
                    break;
                case CONTENT_RESUME_REQUESTED:
                    // The !finished check keeps the resume after a post-roll from restarting
                    // content that has ended.
                    adBreakActive = false;
                    releaseAdPlayer();
                    if (playRequested && exoPlayerWrapper != null && !finished) {
                        exoPlayerWrapper.play();
                    }
                    break;
                case ALL_ADS_COMPLETED:
                    if (adsManager != null) {
                        adsManager.destroy();
                        adsManager = null;
                    }
                    finishAds();
                    break;
                default:
                    break;
            }
        }
    }
}
