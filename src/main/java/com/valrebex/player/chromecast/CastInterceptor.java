package com.valrebex.player.chromecast;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.valrebex.player.core.PlaybackInfo;

/**
 * Lets the app rewrite what is sent to the cast receiver, for example to resolve a fresh URL. The
 * interceptor may answer later, from any thread, but must call {@link Chain#send} exactly once.
 */
public interface CastInterceptor {

    void intercept(@NonNull Chain chain);

    interface Chain {

        /**
         * The playback the app asked to cast.
         */
        @NonNull
        PlaybackInfo playbackInfo();

        /**
         * Sends the given playback to the receiver; null cancels the cast load.
         */
        void send(@Nullable PlaybackInfo playbackInfo);
    }
}
