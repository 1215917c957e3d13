/*
 * Stand-in for the Cast framework's RemoteMediaClient: media control of a session with the stand-in receiver. The
 * receiver keeps what it is given and loads it when its URL answers; it plays, pauses and seeks it, and its position
 * moves on with the clock (no video is decoded) until the end. Status changes and progress reach its listeners on
 * the main thread.
 */
package com.google.android.gms.cast.framework.media;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class RemoteMediaClient {

    public interface MediaChannelResult extends Result {
    }

    /** Told when the receiver's player state changes. */
    public interface Listener {
        void onStatusUpdated();
    }

    /** Told the position, every period, while the media plays. */
    public interface ProgressListener {
        void onProgressUpdated(long progressMs, long durationMs);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final List<ProgressListener> progressListeners = new CopyOnWriteArrayList<>();
    private long progressPeriodMs = 1000;

    private MediaInfo mediaInfo;
    private int playerState = MediaStatus.PLAYER_STATE_IDLE;
    private int idleReason = MediaStatus.IDLE_REASON_NONE;
    /** The position at positionTime (the clock's uptime); it moves on from there while playing. */
    private long position;
    private long positionTime;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long duration = mediaInfo.getStreamDuration();
            long now = getApproximateStreamPosition();
            if (duration > 0 && now >= duration) {
                setState(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_FINISHED, duration);
                return;
            }
            for (ProgressListener listener : progressListeners) {
                listener.onProgressUpdated(now, duration);
            }
            handler.postDelayed(this, progressPeriodMs);
        }
    };

    /** Made by the session manager for each session. */
    public RemoteMediaClient() {
    }

    /** The receiver fetches the media's URL; when it answers, the media plays (autoplay) or waits paused at playPosition. */
    public PendingResult<MediaChannelResult> load(MediaInfo mediaInfo, boolean autoplay, long playPosition) {
        this.mediaInfo = mediaInfo;
        setState(MediaStatus.PLAYER_STATE_BUFFERING, MediaStatus.IDLE_REASON_NONE, playPosition);
        if (!answers(mediaInfo.getContentId())) {
            setState(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_ERROR, playPosition);
            return result(CommonStatusCodes.ERROR);
        }
        setState(autoplay ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED, MediaStatus.IDLE_REASON_NONE, playPosition);
        return result(CommonStatusCodes.SUCCESS);
    }

    private static boolean answers(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                return connection.getResponseCode() < 400;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return false;
        }
    }

    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    public int getPlayerState() {
        return playerState;
    }

    public int getIdleReason() {
        return idleReason;
    }

    public boolean isPlaying() {
        return playerState == MediaStatus.PLAYER_STATE_PLAYING;
    }

    public long getApproximateStreamPosition() {
        return isPlaying() ? position + SystemClock.uptimeMillis() - positionTime : position;
    }

    public PendingResult<MediaChannelResult> play() {
        return control(MediaStatus.PLAYER_STATE_PLAYING, getApproximateStreamPosition());
    }

    public PendingResult<MediaChannelResult> pause() {
        return control(MediaStatus.PLAYER_STATE_PAUSED, getApproximateStreamPosition());
    }

    public PendingResult<MediaChannelResult> seek(long positionMs) {
        return control(playerState, positionMs);
    }

    /** Loaded media (not idle) takes the state and position; otherwise the request fails. */
    private PendingResult<MediaChannelResult> control(int state, long positionMs) {
        if (playerState == MediaStatus.PLAYER_STATE_IDLE) {
            return result(CommonStatusCodes.ERROR);
        }
        setState(state, MediaStatus.IDLE_REASON_NONE, positionMs);
        return result(CommonStatusCodes.SUCCESS);
    }

    /** The session ended: what plays stops. */
    public void stop() {
        if (playerState != MediaStatus.PLAYER_STATE_IDLE) {
            setState(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_CANCELED, getApproximateStreamPosition());
        }
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public boolean addProgressListener(ProgressListener listener, long periodMs) {
        progressPeriodMs = periodMs;
        return progressListeners.add(listener);
    }

    public void removeProgressListener(ProgressListener listener) {
        progressListeners.remove(listener);
    }

    private void setState(int state, int reason, long positionMs) {
        playerState = state;
        idleReason = reason;
        position = positionMs;
        positionTime = SystemClock.uptimeMillis();
        handler.removeCallbacks(tick);
        if (state == MediaStatus.PLAYER_STATE_PLAYING) {
            handler.postDelayed(tick, progressPeriodMs);
        }
        for (Listener listener : listeners) {
            listener.onStatusUpdated();
        }
    }

    private static PendingResult<MediaChannelResult> result(int statusCode) {
        final Status status = new Status(statusCode);
        return PendingResults.<MediaChannelResult>immediatePendingResult(new MediaChannelResult() {
            @Override
            public Status getStatus() {
                return status;
            }
        });
    }
}
