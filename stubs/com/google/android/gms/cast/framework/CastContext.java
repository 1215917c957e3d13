/* Stand-in for the Cast framework's CastContext: the app-wide cast state; no cast device is ever found here. */
package com.google.android.gms.cast.framework;

import android.content.Context;

public final class CastContext {
    private static CastContext instance;

    private final SessionManager sessionManager = new SessionManager();

    private CastContext() {
    }

    public static synchronized CastContext getSharedInstance(Context context) {
        if (instance == null) {
            instance = new CastContext();
        }
        return instance;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }
}
