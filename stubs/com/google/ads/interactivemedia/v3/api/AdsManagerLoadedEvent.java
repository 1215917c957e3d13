/* Stand-in for the IMA ads SDK's AdsManagerLoadedEvent: hands over the ads manager of a loaded response. */
package com.google.ads.interactivemedia.v3.api;

public interface AdsManagerLoadedEvent {
    AdsManager getAdsManager();
}
