/* Stand-in for the IMA ads SDK's AdsManager: plays the ads of a loaded response (none are ever loaded here). */
package com.google.ads.interactivemedia.v3.api;

public interface AdsManager {
    void addAdErrorListener(AdErrorEvent.AdErrorListener listener);

    void addAdEventListener(AdEvent.AdEventListener listener);

    void init();

    void start();

    void destroy();
}
