package com.valrebex.player.chromecast;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.media.MediaRouter;

import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.valrebex.player.core.PlaybackInfo;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The app's view of the cast session: whether a receiver is connected, what it plays, and its
 * play/pause controls. Session events reach the registered {@link CastManagerListener}s between
 * {@link #onResume()} and {@link #onPause()}.
 */
public class CastManager {

    private final Context context;
    private final CastContext castContext;
    private final Set<CastManagerListener> castManagerListeners = new CopyOnWriteArraySet<>();

    private CastInterceptor interceptor;

    /**
     * What the receiver was last given to play, kept while the session lasts.
     */
    private PlaybackInfo playbackInfo;

    private final SessionManagerListener<CastSession> sessionManagerListener = new SessionManagerListener<CastSession>() {
        @Override
        public void onSessionStarting(CastSession session) {
            for (CastManagerListener listener : castManagerListeners) {
                listener.onSessionStarting();
            }
        }

        @Override
        public void onSessionStarted(CastSession session, String sessionId) {
            notifySessionStarted();
        }

        @Override
        public void onSessionStartFailed(CastSession session, int error) {
            notifySessionStartFailed();
        }

        @Override
        public void onSessionEnding(CastSession session) {
            for (CastManagerListener listener : castManagerListeners) {
                listener.onSessionEnding();
            }
        }

        @Override
        public void onSessionEnded(CastSession session, int error) {
            notifySessionEnded();
        }

        @Override
        public void onSessionResuming(CastSession session, String sessionId) {
            for (CastManagerListener listener : castManagerListeners) {
                listener.onSessionStarting();
            }
        }

        @Override
        public void onSessionResumed(CastSession session, boolean wasSuspended) {
            notifySessionStarted();
        }

        @Override
        public void onSessionResumeFailed(CastSession session, int error) {
            notifySessionStartFailed();
        }

        @Override
        public void onSessionSuspended(CastSession session, int reason) {
            notifySessionEnded();
        }
    };

    /**
     * @throws GooglePlayServicesNotAvailableException when the cast framework cannot run on this
     *                                                 device
     */
    public CastManager(@NonNull Context context) throws GooglePlayServicesNotAvailableException {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        CastContext sharedContext;
        try {
            sharedContext = CastContext.getSharedInstance(this.context);
        } catch (RuntimeException e) {
            // The framework throws when Play services are missing or too old.
            sharedContext = null;
        }
        if (sharedContext == null) {
            throw new GooglePlayServicesNotAvailableException(ConnectionResult.SERVICE_MISSING);
        }
        this.castContext = sharedContext;
    }

    public void setInterceptor(@Nullable CastInterceptor interceptor) {
        this.interceptor = interceptor;
    }

    /**
     * Starts listening to session changes.
     */
    public void onResume() {
        castContext.getSessionManager().addSessionManagerListener(sessionManagerListener, CastSession.class);
    }

    /**
     * Stops listening to session changes.
     */
    public void onPause() {
        castContext.getSessionManager().removeSessionManagerListener(sessionManagerListener, CastSession.class);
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
     * What the receiver plays, or null when no receiver is connected.
     */
    @Nullable
    public PlaybackInfo getPlaybackInfo() {
        return isConnected() ? playbackInfo : null;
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
        playbackInfo = null;
        for (CastManagerListener listener : castManagerListeners) {
            listener.onSessionEnded();
        }
    }
}
