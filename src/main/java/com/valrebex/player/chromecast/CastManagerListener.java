package com.valrebex.player.chromecast;

/**
 * Cast session and receiver playback events of a {@link CastManager}, on the main thread.
 */
public interface CastManagerListener {

    void onSessionStarting();

    void onSessionStarted();

    void onSessionStartFailed();

    void onSessionEnding();

    void onSessionEnded();

    void onVideoLoadingSuccess();

    void onVideoProgressUpdated(long progressMillis);

    void onVideoLoadingCanceled();

    void onVideoLoadingFailed();

    void onVideoPlaybackFinished();

    void onVideoStartedBuffering();

    void onVideoFinishedBuffering();
}
