/*
 * Stand-in for the Cast framework's SessionManager: keeps session listeners and follows the media router; selecting
 * a cast route (the stand-in receiver's) starts a session with it, selecting the device's own route ends it.
 */
package com.google.android.gms.cast.framework;

import android.support.v7.media.MediaRouter;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Every listener hears every session, since the sessionClass argument is ignored here, unlike the
 * Cast framework, which only reports sessions of the class the listener was added with.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public final class SessionManager {
    private final List<SessionManagerListener> listeners = new CopyOnWriteArrayList<>();
    private CastSession currentSession;

    SessionManager(MediaRouter router) {
        router.addCallback(new MediaRouter.Callback() {
            @Override
            public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
                endCurrentSession();
                if (!route.isDefault()) {
                    startSession();
                }
            }
        });
    }

    public <T extends Session> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public <T extends Session> void removeSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        listeners.remove(listener);
    }

    /** The running session, or null. */
    public Session getCurrentSession() {
        return currentSession;
    }

    /** The running cast session, or null. */
    public CastSession getCurrentCastSession() {
        return currentSession;
    }

    private void startSession() {
        CastSession session = new CastSession(new RemoteMediaClient());
        for (SessionManagerListener listener : listeners) {
            listener.onSessionStarting(session);
        }
        currentSession = session;
        for (SessionManagerListener listener : listeners) {
            // The session id is a fixed string here, where the Cast framework passes the
            // receiver's own session id.
            listener.onSessionStarted(session, "stand-in-session");
        }
    }

    private void endCurrentSession() {
        CastSession session = currentSession;
        if (session == null) {
            return;
        }
        for (SessionManagerListener listener : listeners) {
            listener.onSessionEnding(session);
        }
        currentSession = null;
        session.end();
        for (SessionManagerListener listener : listeners) {
            listener.onSessionEnded(session, 0);
        }
    }
}
