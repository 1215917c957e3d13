/* Stand-in for the IMA ads SDK's VideoAdPlayer (old API, no AdMediaInfo): the app's player that plays ads for the SDK. */
package com.google.ads.interactivemedia.v3.api.player;

public interface VideoAdPlayer {

    interface VideoAdPlayerCallback {
        void onPause();

        void onResume();

        void onEnded();
    }

    void playAd();

    void loadAd(String url);

    void stopAd();

    void pauseAd();

    void resumeAd();

    void addCallback(VideoAdPlayerCallback callback);

    void removeCallback(VideoAdPlayerCallback callback);

    VideoProgressUpdate getAdProgress();
}
