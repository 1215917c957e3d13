/* Stand-in for the Cast framework's CastSession: a session with the stand-in receiver and its media client. */
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public final class CastSession extends Session {
    private final RemoteMediaClient remoteMediaClient;
    private boolean connected = true;

    CastSession(RemoteMediaClient remoteMediaClient) {
        this.remoteMediaClient = remoteMediaClient;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    public RemoteMediaClient getRemoteMediaClient() {
        return remoteMediaClient;
    }

    /** The session is over: the receiver stops what it plays. */
    void end() {
        connected = false;
        remoteMediaClient.stop();
    }
}
