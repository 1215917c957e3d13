/* Stand-in for the IMA ads SDK's AdsLoader: the ads service is not rebuilt, so every request is answered (on the main thread) with an ad error and content plays. */
package com.google.ads.interactivemedia.v3.api;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdsLoader {

    public interface AdsLoadedListener {
        void onAdsManagerLoaded(AdsManagerLoadedEvent event);
    }

    private final List<AdErrorEvent.AdErrorListener> errorListeners = new CopyOnWriteArrayList<>();
    private final List<AdsLoadedListener> loadedListeners = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    AdsLoader() {
    }

    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        errorListeners.add(listener);
    }

    public void removeAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        errorListeners.remove(listener);
    }

    public void addAdsLoadedListener(AdsLoadedListener listener) {
        loadedListeners.add(listener);
    }

    public void removeAdsLoadedListener(AdsLoadedListener listener) {
        loadedListeners.remove(listener);
    }

    public void requestAds(AdsRequest request) {
        final AdError error = new AdError(AdError.AdErrorType.LOAD, "No ads available for " + request.getAdTagUrl());
        handler.post(new Runnable() {
            @Override
            public void run() {
                AdErrorEvent event = new AdErrorEvent() {
                    @Override
                    public AdError getError() {
                        return error;
                    }
                };
                for (AdErrorEvent.AdErrorListener listener : errorListeners) {
                    listener.onAdError(event);
                }
            }
        });
    }

    /** Tells the loader the content ended (post-rolls would be asked for here); no ads are served. */
    public void contentComplete() {
    }
}
