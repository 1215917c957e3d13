package com.valrebex.player.core;

/**
 * Content events of a {@link VimeoVideoPlayer}. All calls arrive on the main thread.
 */
public interface VimeoVideoPlayerListener {

    void onVideoLoaded();

    void onVideoPlayerStarted();

    void onVideoPlayerResumed();

    void onVideoPlayerPaused();

    void onVideoPlayerFinished();

    void onVideoPlayerError(Exception e);

    void onVideoPlayerProgress(long currentTimeInMillis);

    void onVideoPlayerSeeked(long newPositionMillis);

    void onVideoPlayerStartedBuffering();

    void onVideoPlayerFinishedBuffering();

    void onFullscreenStateChanged(boolean isFullscreen);

    void onCastStateChanged(boolean isCasting);
}
