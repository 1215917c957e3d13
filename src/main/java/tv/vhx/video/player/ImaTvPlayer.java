/*
 * Plays one content stream and interleaves IMA ads by swapping a single ExoPlayerWrapper between
 * content and ad media inside the same container. When an ad tag is given, the constructor builds
 * an AdsLoader and requests ads, and the loaded AdsManager then drives the flow:
 * CONTENT_PAUSE_REQUESTED saves the content position, IMA calls the VideoAdPlayer to load and stop
 * ad media, and CONTENT_RESUME_REQUESTED rebuilds content at the saved position. Each time a new
 * wrapper is built, the stored user listeners and subtitle choice are attached again. Without a
 * tag, content starts at once and ads are marked completed.
 */
package tv.vhx.video.player;

import android.app.Activity;
import android.net.Uri;
import android.widget.FrameLayout;

import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.valrebex.player.core.ExoPlayerWrapper;
import com.valrebex.player.core.PlaybackInfo;

import java.util.ArrayList;
import java.util.List;

import tv.vhx.util.LoggerHelper;
import tv.vhx.util.ToastHelper;

/**
 * Plays content through an ExoPlayerWrapper, with IMA ads played in the same container.
 */
public class ImaTvPlayer {

    private Activity activity;
    private FrameLayout container;
    /**
     * Listeners supplied by the caller are stored so they can be attached again to each new
     * wrapper; the ad listener goes on both ad and content wrappers, the playback listener only on
     * content wrappers.
     */
    private ExoPlayer.EventListener userAdListener;
    private ExoPlayer.EventListener userPlaybackListener;

    private PlaybackInfo playbackInfo;
    /**
     * Content position to resume from; set at construction and overwritten by pauseContent before
     * each ad break.
     */
    private long startPosition;

    /**
     * Callbacks registered by IMA through addCallback; they are told of content pause and resume
     * and of ad end or failure.
     */
    private List<VideoAdPlayer.VideoAdPlayerCallback> callbacks;
    /**
     * True from loadAd until startContent runs; the progress provider and subtitle handling read
     * it.
     */
    private boolean displayingAd = false;
    private boolean allAdsCompleted = false;
    private AdListener adListener;
    private AdsLoader adsLoader;
    private AdsManager adsManager;

    /**
     * -1 means no track was chosen, so startContent leaves the subtitle untouched.
     */
    private int newSubtitleTrack = -1;

    private Uri adTagUrl;
    private FrameLayout adUiContainer;

    /**
     * Last ad progress returned, compared with the next poll to spot a stalled ad.
     */
    private VideoProgressUpdate oldVpu;
    /**
     * Set by pause and cleared by play, so stall recovery in getAdProgress does not restart an ad
     * the user paused.
     */
    private boolean userPaused;
    /**
     * The one wrapper in use; it is released and replaced on every switch between content and ad.
     */
    private ExoPlayerWrapper player;

    public ImaTvPlayer(Activity activity, FrameLayout container, PlaybackInfo playbackInfo, String adTagUrl, long startPosition) {
        this.activity = activity;
        this.container = container;
        this.playbackInfo = playbackInfo;
        this.startPosition = startPosition;
        callbacks = new ArrayList<>();

        // With no playback info or no URL, nothing is built: no player, no loader, and every
        // getter returns 0 or false.
        if (playbackInfo != null && playbackInfo.getUrl() != null) {
            if (adTagUrl == null) {
                allAdsCompleted = true;
                startContent(startPosition);
            } else {
                ImaSdkSettings sdkSettings = ImaSdkFactory.getInstance().createImaSdkSettings();
                sdkSettings.setPlayerType("VHX-Android");
                sdkSettings.setPlayerVersion("0.1");

                adsLoader = ImaSdkFactory.getInstance().createAdsLoader(activity, sdkSettings);
                adListener = new AdListener();

                adsLoader.addAdErrorListener(adListener);
                adsLoader.addAdsLoadedListener(adListener);

                // A full-size overlay layered over the content, handed to IMA as the ad UI
                // container.
                adUiContainer = new FrameLayout(activity);
                container.addView(adUiContainer);
                adUiContainer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

                this.adTagUrl = Uri.parse(adTagUrl);
                // Content is not started here; it starts only when IMA requests a content resume
                // or ad loading fails, both through resumeContent.
                requestAd();
            }
        }
    }

    /**
     * Releases the wrapper and ad manager and removes the ad overlay if one was added; afterwards
     * position and duration read as 0.
     */
    public void release() {
        if (player != null) {
            player.release();
            player = null;
        }

        if (adsManager != null) {
            adsManager.destroy();
            adsManager = null;
        }

        if (adUiContainer != null && container != null) {
            container.removeView(adUiContainer);
        }
    }

    /**
     * Tears down whichever wrapper is current, ad or content, and builds a fresh content wrapper
     * seeked to position, then reattaches the content listener, the remembered subtitle track and
     * the user listeners.
     */
    private void startContent(long position) {
        displayingAd = false;

        if (player != null) {
            player.pause(false);
            player.release();
        }

        player = new ExoPlayerWrapper(activity, container, playbackInfo);
        player.seekTo(position);
        player.addPlaybackListener(contentPlaybackListener);
        if (newSubtitleTrack >= 0) {
            player.setSubtitleTrack(newSubtitleTrack);
        }
        if (userAdListener != null) {
            player.addPlaybackListener(userAdListener);
        }
        if (userPlaybackListener != null) {
            player.addPlaybackListener(userPlaybackListener);
        }
    }

    private void requestAd() {
        adsLoader.requestAds(buildAdsRequest(adTagUrl.toString()));
    }

    /**
     * Builds a new display container each time, pointing IMA at videoAdPlayer for ad playback and
     * at contentProgressProvider for content timing.
     */
    private AdsRequest buildAdsRequest(String tag) {
        AdDisplayContainer adDisplayContainer = ImaSdkFactory.getInstance().createAdDisplayContainer();
        adDisplayContainer.setPlayer(videoAdPlayer);
        adDisplayContainer.setAdContainer(adUiContainer);

        AdsRequest request = ImaSdkFactory.getInstance().createAdsRequest();
        request.setAdTagUrl(tag);
        request.setContentProgressProvider(contentProgressProvider);
        request.setAdDisplayContainer(adDisplayContainer);
        return request;
    }

    public void pause() {
        // The flag is only set when something was actually playing, so pausing an idle player
        // leaves userPaused as it was.
        if (player != null && player.isPlaying()) {
            userPaused = true;
            player.pause(true);
        }
    }

    public void play() {
        userPaused = false;
        if (player != null) {
            player.play();
        }
    }

    public void seekTo(long position) {
        if (player != null) {
            player.seekTo(position);
        }
    }

    public long getCurrentPosition() {
        return player == null ? 0 : player.getCurrentPosition();
    }

    public long getDuration() {
        return player == null ? 0 : player.getDuration();
    }

    /**
     * Only records the position; the content wrapper keeps running until loadAd releases it.
     */
    private void pauseContent() {
        if (player != null) {
            startPosition = player.getCurrentPosition();
        }
        for (VideoAdPlayer.VideoAdPlayerCallback callback : callbacks) {
            callback.onPause();
        }
    }

    /**
     * Rebuilds content at the saved position; for example, content at 30000 when a break was
     * requested is recreated and seeked back to 30000.
     */
    private void resumeContent() {
        startContent(startPosition);
        for (VideoAdPlayer.VideoAdPlayerCallback callback : callbacks) {
            callback.onResume();
        }
    }

    /**
     * Replaces the stored listener; a previously added one stays on the current wrapper but is not
     * reattached to later ones.
     */
    public void addAdsListener(ExoPlayer.EventListener listener) {
        this.userAdListener = listener;
        if (player != null) {
            player.addPlaybackListener(listener);
        }
    }

    public void addPlaybackListener(ExoPlayer.EventListener listener) {
        this.userPlaybackListener = listener;
        if (player != null) {
            player.addPlaybackListener(listener);
        }
    }

    public boolean isDisplayingAd() {
        return displayingAd;
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    public boolean isAdPlaying() {
        return isDisplayingAd() && isPlaying();
    }

    public boolean isContentPlaying() {
        return !isDisplayingAd() && isPlaying();
    }

    public boolean isAllAdsCompleted() {
        return allAdsCompleted;
    }

    public void setSubtitleTrack(int subtitleTrack) {
        // remembered so it is applied again when content restarts after an ad
        newSubtitleTrack = subtitleTrack;
        // During an ad the choice is only remembered, not applied to the ad wrapper.
        if (!isDisplayingAd() && player != null) {
            player.setSubtitleTrack(subtitleTrack);
        }
    }

    private VideoAdPlayer videoAdPlayer = new VideoAdPlayer() {
        @Override
        public void playAd() {
        }

        @Override
        public void loadAd(String url) {
            // Set before the swap so contentProgressProvider reports zero while the ad is shown.
            displayingAd = true;
            PlaybackInfo ad = new PlaybackInfo.Builder(Uri.parse(url).toString()).build();
            if (player != null) {
                player.pause(false);
                player.release();
            }

            // The content wrapper was released above, so content comes back only through
            // startContent at startPosition.
            player = new ExoPlayerWrapper(activity, container, ad);
            player.addPlaybackListener(adPlaybackListener);
            if (userAdListener != null) {
                player.addPlaybackListener(userAdListener);
            }
        }

        @Override
        public void stopAd() {
            // Ending an ad rebuilds content at the saved position.
            startContent(startPosition);
        }

        @Override
        public void pauseAd() {
            if (player != null) {
                player.pause(false);
            }
        }

        @Override
        public void resumeAd() {
            if (player != null) {
                player.play();
            }
        }

        @Override
        public void addCallback(VideoAdPlayer.VideoAdPlayerCallback videoAdPlayerCallback) {
            callbacks.add(videoAdPlayerCallback);
        }

        @Override
        public void removeCallback(VideoAdPlayer.VideoAdPlayerCallback videoAdPlayerCallback) {
            callbacks.remove(videoAdPlayerCallback);
        }

        @Override
        public VideoProgressUpdate getAdProgress() {
            VideoProgressUpdate vpu = player == null ?
                    VideoProgressUpdate.VIDEO_TIME_NOT_READY :
                    new VideoProgressUpdate(player.getCurrentPosition(), player.getDuration());
            // The first poll only records a baseline.
            if (oldVpu == null) {
                oldVpu = vpu;
            } else if (!vpu.equals(VideoProgressUpdate.VIDEO_TIME_NOT_READY)
                    && vpu.getCurrentTime() == oldVpu.getCurrentTime()
                    && player != null && player.shouldBePlaying()) {
                // ad playback is stuck: pause and restart it unless the user paused
                player.pause(false);
                if (!userPaused) {
                    player.play();
                }
            }
            // Stored for comparison on the next poll.
            oldVpu = vpu;
            return vpu;
        }
    };

    private final ContentProgressProvider contentProgressProvider = new ContentProgressProvider() {
        public VideoProgressUpdate getContentProgress() {
            // Until the content duration is known, IMA is told time is not ready.
            if (player == null || player.getDuration() <= 0) {
                return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
            }
            // While an ad is displayed, zero time and zero duration are reported instead of the
            // content values.
            return new VideoProgressUpdate(player == null || displayingAd ? 0 : player.getCurrentPosition(), player == null || displayingAd ? 0 : player.getDuration());
        }
    };

    private ExoPlayer.EventListener adPlaybackListener = new ExoPlayer.EventListener() {

        @Override
        public void onTimelineChanged(Timeline timeline, int reason) {

        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

        }

        @Override
        public void onLoadingChanged(boolean isLoading) {

        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            switch (playbackState) {
                // An ad reaching its end notifies every IMA callback so the ad sequence can
                // continue.
                case ExoPlayer.STATE_ENDED:
                    for (VideoAdPlayer.VideoAdPlayerCallback callback : callbacks) {
                        callback.onEnded();
                    }
                    break;
            }
        }

        @Override
        public void onPlayerError(ExoPlaybackException e) {
            LoggerHelper.debugLog(ImaTvPlayer.this, "Ad Playback Error: " + e.getMessage());
            ToastHelper.debugToast(activity, e.getMessage());
            e.printStackTrace();
            // An ad that cannot play counts as ended, so IMA moves on.
            for (VideoAdPlayer.VideoAdPlayerCallback callback : callbacks) {
                callback.onEnded();
            }
        }

        @Override
        public void onPositionDiscontinuity(int reason) {

        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

        }
    };

    private ExoPlayer.EventListener contentPlaybackListener = new ExoPlayer.EventListener() {
        @Override
        public void onTimelineChanged(Timeline timeline, int reason) {

        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

        }

        @Override
        public void onLoadingChanged(boolean isLoading) {

        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            switch (playbackState) {
                case ExoPlayer.STATE_ENDED:
                    // Content end is reported to the loader so ads scheduled after content can
                    // play; the loader is null when no ad tag was given.
                    if (adsLoader != null) {
                        adsLoader.contentComplete();
                    }
                    break;
            }
        }

        @Override
        public void onPlayerError(ExoPlaybackException e) {
            // Content errors are only logged; unlike ad errors there is no toast and no callback.
            LoggerHelper.debugLog(ImaTvPlayer.this, "Content Playback Error: " + e.getMessage());
            e.printStackTrace();
        }

        @Override
        public void onPositionDiscontinuity(int reason) {

        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

        }
    };


    /**
     * One object serves as loader error listener, ads-loaded listener and manager event listener.
     */
    private class AdListener implements
            AdErrorEvent.AdErrorListener,
            AdsLoader.AdsLoadedListener,
            AdEvent.AdEventListener {
        @Override
        public void onAdError(AdErrorEvent adErrorEvent) {
            LoggerHelper.debugLog(ImaTvPlayer.this, "Error while loading ads.");
            LoggerHelper.debugLog(ImaTvPlayer.this, adErrorEvent.getError().getMessage());
            // Any ad error falls back to content at the saved position, so content still plays
            // when ads fail to load or play.
            resumeContent();
        }

        @Override
        public void onAdEvent(AdEvent adEvent) {
            LoggerHelper.debugLog(ImaTvPlayer.this, "Event: " + adEvent.toString());
            switch (adEvent.getType()) {
                case LOADED:
                    // adsManager is set in onAdsManagerLoaded, and LOADED arrives only after its
                    // init, so it is not null here.
                    adsManager.start();
                    break;

                case CONTENT_PAUSE_REQUESTED:
                    pauseContent();
                    break;

                case CONTENT_RESUME_REQUESTED:
                    resumeContent();
                    break;

                // A skip also sets the completion flag, so one skipped ad marks all ads completed.
                case SKIPPED:
                case ALL_ADS_COMPLETED:
                    allAdsCompleted = true;
                    break;

                default:
                    break;
            }
        }

        @Override
        public void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent) {
            // Registers this listener for the manager's events and errors before init, so the
            // later LOADED event reaches onAdEvent and starts playback.
            adsManager = adsManagerLoadedEvent.getAdsManager();
            adsManager.addAdErrorListener(this);
            adsManager.addAdEventListener(this);
            adsManager.init();
        }
    }
}
