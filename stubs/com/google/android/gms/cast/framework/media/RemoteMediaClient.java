/* Stand-in for the Cast framework's RemoteMediaClient: media control of a cast session; without a connected device every request fails with "not connected". */
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public final class RemoteMediaClient {

    public interface MediaChannelResult extends Result {
    }

    private RemoteMediaClient() {
    }

    public boolean isPlaying() {
        return false;
    }

    public PendingResult<MediaChannelResult> play() {
        return notConnected();
    }

    public PendingResult<MediaChannelResult> pause() {
        return notConnected();
    }

    private static PendingResult<MediaChannelResult> notConnected() {
        final Status status = new Status(CommonStatusCodes.API_NOT_CONNECTED);
        return PendingResults.<MediaChannelResult>immediatePendingResult(new MediaChannelResult() {
            @Override
            public Status getStatus() {
                return status;
            }
        });
    }
}
