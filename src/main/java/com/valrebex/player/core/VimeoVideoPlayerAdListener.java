package com.valrebex.player.core;

/**
 * Ad events of a {@link VimeoVideoPlayer}. All calls arrive on the main thread.
 */
public interface VimeoVideoPlayerAdListener {

    void onVideoPlayerAdStarted();

    void onVideoPlayerAdFinished();

    void onVideoPlayerAdError(Exception e);

    void onVideoPlayerAdSkipped();

    void onVideoPlayerAdTapped();
}
