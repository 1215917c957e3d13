/* Stand-in for the IMA ads SDK's ContentProgressProvider: where the content player is, for ad timing. */
package com.google.ads.interactivemedia.v3.api.player;

public interface ContentProgressProvider {
    VideoProgressUpdate getContentProgress();
}
