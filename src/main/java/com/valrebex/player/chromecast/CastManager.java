/*
 * Wraps the shared cast framework context so the app can tell whether a receiver is connected,
 * load a playback onto it, control it and hear about session and receiver events. Framework
 * session callbacks are forwarded to every registered listener. Start and resume callbacks also
 * attach the media and progress listeners to the session's remote client, and the ending callback
 * detaches them. A load passes through the optional interceptor, and its answer is posted to the
 * main thread, turned into receiver media info and loaded, with the result fanned out to the
 * listeners. onResume and onPause bracket the framework registration, and the buffering flag is
 * shared by the status listener and the session-end path.
 */
package com.valrebex.player.chromecast;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.media.MediaRouter;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.api.ResultCallback;
import com.valrebex.player.core.PlaybackInfo;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The app's view of the cast session: whether a receiver is connected, what it plays, and its
 * controls. Session and receiver playback events reach the registered
 * {@link CastManagerListener}s between {@link #onResume()} and {@link #onPause()}.
 */
public class CastManager {

    /**
     * The metadata key under which the receiver keeps the video id of what it plays.
     */
    private static final String VIDEO_ID_KEY = "VIDEO_ID";
    /**
     * Interval handed to addProgressListener, so listeners get onVideoProgressUpdated at roughly
     * this period while a receiver is connected and listened to.
     */
    private static final long PROGRESS_INTERVAL_MS = 1000;

    /**
     * Also used for the route button and the media router; the application context keeps the
     * manager from holding on to an activity.
     */
    private final Context context;
    private final CastContext castContext;
    /**
     * Moves the interceptor's answer onto the main thread before the remote client is touched.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write, so a listener may add or remove listeners while an event is delivered; each
     * loop walks a snapshot. Adding the same listener twice stores it once.
     */
    private final Set<CastManagerListener> castManagerListeners = new CopyOnWriteArraySet<>();

    /**
     * Read at each load; null means the playback goes to the receiver unchanged.
     */
    private CastInterceptor interceptor;
    /**
     * Last buffering state reported to listeners, starting false.
     */
    private boolean buffering;

    /**
     * Turns receiver status updates into buffering edges and a playback-finished event.
     */
    private final RemoteMediaClient.Listener mediaListener = new RemoteMediaClient.Listener() {
        @Override
        public void onStatusUpdated() {
            // The client is looked up through the current session on every update rather than
            // captured, so a status arriving with no connected session is ignored.
            RemoteMediaClient client = getRemoteMediaClient();
            if (client == null) {
                return;
            }
            // Edge detection: listeners hear only changes. Statuses BUFFERING, BUFFERING, PLAYING
            // give one onVideoStartedBuffering, then one onVideoFinishedBuffering.
            if (buffering != (client.getPlayerState() == MediaStatus.PLAYER_STATE_BUFFERING)) {
                buffering = !buffering;
                for (CastManagerListener listener : castManagerListeners) {
                    if (buffering) {
                        listener.onVideoStartedBuffering();
                    } else {
                        listener.onVideoFinishedBuffering();
                    }
                }
            }
            // Only idle with reason FINISHED counts; idle after a cancel, an error or an
            // interruption does not notify.
            if (client.getPlayerState() == MediaStatus.PLAYER_STATE_IDLE && client.getIdleReason() == MediaStatus.IDLE_REASON_FINISHED) {
                for (CastManagerListener listener : castManagerListeners) {
                    listener.onVideoPlaybackFinished();
                }
            }
        }
    };

    /**
     * Only the position is forwarded; the duration argument is dropped.
     */
    private final RemoteMediaClient.ProgressListener progressListener = new RemoteMediaClient.ProgressListener() {
        @Override
        public void onProgressUpdated(long progressMs, long durationMs) {
            for (CastManagerListener listener : castManagerListeners) {
                listener.onVideoProgressUpdated(progressMs);
            }
        }
    };

    /**
     * Resume callbacks produce the same listener events as start callbacks, so listeners cannot
     * tell a new session from a resumed one.
     */
    private final SessionManagerListener<CastSession> sessionManagerListener = new SessionManagerListener<CastSession>() {
        @Override
        public void onSessionStarting(CastSession session) {
            for (CastManagerListener listener : castManagerListeners) {
                listener.onSessionStarting();
            }
        }

        @Override
        public void onSessionStarted(CastSession session, String sessionId) {
            // Attaches to the new session's client before listeners hear that it started.
            listenToMedia(true);
            notifySessionStarted();
        }

        @Override
        public void onSessionStartFailed(CastSession session, int error) {
            notifySessionStartFailed();
        }

        @Override
        public void onSessionEnding(CastSession session) {
            // Detaches while the session still exists; once it has ended getRemoteMediaClient
            // returns null and listenToMedia could no longer reach the client.
            listenToMedia(false);
            for (CastManagerListener listener : castManagerListeners) {
                listener.onSessionEnding();
            }
        }

        @Override
        public void onSessionEnded(CastSession session, int error) {
            // Ending reports onSessionEnded and resets buffering; a session that ends without
            // onSessionEnding being called keeps any media listeners already attached.
            notifySessionEnded();
        }

        // Resuming is reported to listeners as starting.
        @Override
        public void onSessionResuming(CastSession session, String sessionId) {
            for (CastManagerListener listener : castManagerListeners) {
                listener.onSessionStarting();
            }
        }

        @Override
        public void onSessionResumed(CastSession session, boolean wasSuspended) {
            listenToMedia(true);
            notifySessionStarted();
        }

        @Override
        public void onSessionResumeFailed(CastSession session, int error) {
            notifySessionStartFailed();
        }

        @Override
        public void onSessionSuspended(CastSession session, int reason) {
            // A suspension is reported as an end; a later resume reports onSessionStarted again.
            notifySessionEnded();
        }
    };

    /**
     * @throws GooglePlayServicesNotAvailableException when the cast framework cannot run on this
     *                                                 device
     */
    public CastManager(@NonNull Context context) throws GooglePlayServicesNotAvailableException {
        // Falls back to the given context when it has no application context.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        CastContext sharedContext;
        try {
            sharedContext = CastContext.getSharedInstance(this.context);
        } catch (RuntimeException e) {
            // The framework throws when Play services are missing or too old.
            sharedContext = null;
        }
        // A thrown framework error and a null instance both end as SERVICE_MISSING, so callers
        // handle one exception type.
        if (sharedContext == null) {
            throw new GooglePlayServicesNotAvailableException(ConnectionResult.SERVICE_MISSING);
        }
        this.castContext = sharedContext;
    }

    /**
     * Takes effect from the next load; a load already waiting on an interceptor keeps its own
     * chain.
     */
    public void setInterceptor(@Nullable CastInterceptor interceptor) {
        this.interceptor = interceptor;
    }

    /**
     * Starts listening to session changes and to what the receiver plays.
     */
    public void onResume() {
        castContext.getSessionManager().addSessionManagerListener(sessionManagerListener, CastSession.class);
        // Also attaches to a session already connected at this point, since the session callbacks
        // attach only on start or resume.
        listenToMedia(true);
    }

    /**
     * Stops listening to session changes and to what the receiver plays.
     */
    public void onPause() {
        castContext.getSessionManager().removeSessionManagerListener(sessionManagerListener, CastSession.class);
        listenToMedia(false);
    }

    /**
     * Removes before adding, so repeated calls (onResume, then onSessionResumed for the same
     * session) never register the listeners twice; with no connected session it does nothing.
     */
    private void listenToMedia(boolean listen) {
        RemoteMediaClient client = getRemoteMediaClient();
        if (client != null) {
            client.removeListener(mediaListener);
            client.removeProgressListener(progressListener);
            if (listen) {
                client.addListener(mediaListener);
                client.addProgressListener(progressListener, PROGRESS_INTERVAL_MS);
            }
        }
    }

    public void addCastManagerListener(@NonNull CastManagerListener listener) {
        castManagerListeners.add(listener);
    }

    public void removeCastManagerListener(@NonNull CastManagerListener listener) {
        castManagerListeners.remove(listener);
    }

    @Nullable
    private CastSession getCastSession() {
        return castContext.getSessionManager().getCurrentCastSession();
    }

    @Nullable
    private RemoteMediaClient getRemoteMediaClient() {
        CastSession session = getCastSession();
        // A session that exists but is not connected yields null, so the controls below do nothing
        // and the queries return their defaults.
        return session != null && session.isConnected() ? session.getRemoteMediaClient() : null;
    }

    public boolean isConnected() {
        CastSession session = getCastSession();
        return session != null && session.isConnected();
    }

    public boolean isPlaying() {
        RemoteMediaClient client = getRemoteMediaClient();
        return client != null && client.isPlaying();
    }

    /**
     * What the receiver plays (its URL, title and video id), or null when no receiver is
     * connected or it was given nothing.
     */
    @Nullable
    public PlaybackInfo getPlaybackInfo() {
        RemoteMediaClient client = getRemoteMediaClient();
        MediaInfo mediaInfo = client != null ? client.getMediaInfo() : null;
        if (mediaInfo == null) {
            return null;
        }
        MediaMetadata metadata = mediaInfo.getMetadata();
        // sendToReceiver writes the video id as a decimal string, so id 42 is read back from "42";
        // missing metadata or key gives 0.
        String videoId = metadata != null ? metadata.getString(VIDEO_ID_KEY) : null;
        // Only URL, video id, title, MIME type and duration are read back; everything else keeps
        // the builder's defaults.
        return new PlaybackInfo.Builder(mediaInfo.getContentId())
                .setVideoId(videoId != null ? Long.parseLong(videoId) : 0)
                .setVideoTitle(metadata != null ? metadata.getString(MediaMetadata.KEY_TITLE) : null)
                .setMimeType(mediaInfo.getContentType())
                .setVideoDuration(mediaInfo.getStreamDuration())
                .build();
    }

    /**
     * Sends the playback to the receiver through the interceptor, to start at
     * {@code positionMillis}; the listeners hear whether it loaded, failed or was cancelled.
     */
    public void load(@NonNull final PlaybackInfo playbackInfo, final long positionMillis, final boolean autoplay) {
        // The chain captures the original info, the start position and the autoplay flag; whatever
        // the interceptor sends is loaded with that same position and flag.
        CastInterceptor.Chain chain = new CastInterceptor.Chain() {
            @NonNull
            @Override
            public PlaybackInfo playbackInfo() {
                return playbackInfo;
            }

            @Override
            public void send(@Nullable final PlaybackInfo info) {
                // The interceptor may answer from any thread.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The session is looked up again here, so a disconnect while the
                        // interceptor was working turns into a cancel.
                        sendToReceiver(info, positionMillis, autoplay);
                    }
                });
            }
        };
        if (interceptor != null) {
            interceptor.intercept(chain);
        } else {
            // Even without an interceptor the send is posted, so sendToReceiver runs on a later
            // main-loop pass, not inside this call.
            chain.send(playbackInfo);
        }
    }

    private void sendToReceiver(@Nullable PlaybackInfo info, long positionMillis, boolean autoplay) {
        RemoteMediaClient client = getRemoteMediaClient();
        // A null info (the interceptor cancelling) and a missing receiver both report
        // onVideoLoadingCanceled, not a failure.
        if (info == null || client == null) {
            for (CastManagerListener listener : castManagerListeners) {
                listener.onVideoLoadingCanceled();
            }
            return;
        }
        // The title and the stringified video id are the only metadata sent; getPlaybackInfo reads
        // both back.
        MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        metadata.putString(MediaMetadata.KEY_TITLE, info.getVideoTitle());
        metadata.putString(VIDEO_ID_KEY, String.valueOf(info.getVideoId()));
        MediaInfo mediaInfo = new MediaInfo.Builder(info.getUrl())
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setContentType(info.getMimeType())
                .setStreamDuration(info.getVideoDuration())
                .setMetadata(metadata)
                .build();
        // The result reaches every current listener as success or failure.
        client.load(mediaInfo, autoplay, positionMillis).setResultCallback(new ResultCallback<RemoteMediaClient.MediaChannelResult>() {
            @Override
            public void onResult(@NonNull RemoteMediaClient.MediaChannelResult result) {
                // Any non-success status, whatever its code, counts as a failed load.
                boolean loaded = result.getStatus().isSuccess();
                for (CastManagerListener listener : castManagerListeners) {
                    if (loaded) {
                        listener.onVideoLoadingSuccess();
                    } else {
                        listener.onVideoLoadingFailed();
                    }
                }
            }
        });
    }

    /**
     * The receiver's position in milliseconds, 0 without a receiver.
     */
    public long getCurrentPosition() {
        RemoteMediaClient client = getRemoteMediaClient();
        // The framework's estimate of the stream position between status updates.
        return client != null ? client.getApproximateStreamPosition() : 0;
    }

    /**
     * seek, play and pause do nothing while no receiver is connected.
     */
    public void seek(long positionMillis) {
        RemoteMediaClient client = getRemoteMediaClient();
        if (client != null) {
            client.seek(positionMillis);
        }
    }

    public void play() {
        RemoteMediaClient client = getRemoteMediaClient();
        if (client != null) {
            client.play();
        }
    }

    public void pause() {
        RemoteMediaClient client = getRemoteMediaClient();
        if (client != null) {
            client.pause();
        }
    }

    /**
     * Lets the button list the cast routes and open the cast dialogs.
     */
    public void setUpMediaRouteButton(@NonNull MediaRouteButton mediaRouteButton) {
        CastButtonFactory.setUpMediaRouteButton(context, mediaRouteButton);
    }

    /**
     * The router of the routes media can play on; with no receiver around it holds only the
     * device's own route.
     */
    @NonNull
    public MediaRouter getMediaRouter() {
        return MediaRouter.getInstance(context);
    }

    private void notifySessionStarted() {
        for (CastManagerListener listener : castManagerListeners) {
            listener.onSessionStarted();
        }
    }

    private void notifySessionStartFailed() {
        for (CastManagerListener listener : castManagerListeners) {
            listener.onSessionStartFailed();
        }
    }

    private void notifySessionEnded() {
        // Reset so the next session's first buffering status is seen as a change and reported as a
        // start.
        buffering = false;
        for (CastManagerListener listener : castManagerListeners) {
            listener.onSessionEnded();
        }
    }
}
