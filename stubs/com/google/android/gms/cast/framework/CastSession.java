/* Stand-in for the Cast framework's CastSession: a session with a cast device and its media client (never created here: no device is found). */
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public final class CastSession extends Session {
    private final RemoteMediaClient remoteMediaClient;

    private CastSession(RemoteMediaClient remoteMediaClient) {
        this.remoteMediaClient = remoteMediaClient;
    }

    @Override
    public boolean isConnected() {
        return remoteMediaClient != null;
    }

    public RemoteMediaClient getRemoteMediaClient() {
        return remoteMediaClient;
    }
}
