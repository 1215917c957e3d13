/* Stand-in for the Cast framework's SessionManager: keeps session listeners; as no cast device is found, no session ever starts. */
package com.google.android.gms.cast.framework;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SessionManager {
    private final List<SessionManagerListener<?>> listeners = new CopyOnWriteArrayList<>();

    SessionManager() {
    }

    public <T extends Session> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public <T extends Session> void removeSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        listeners.remove(listener);
    }

    /** The running session: always none. */
    public Session getCurrentSession() {
        return null;
    }

    /** The running cast session: always none. */
    public CastSession getCurrentCastSession() {
        return null;
    }
}
