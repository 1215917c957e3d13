/* Stand-in for the IMA ads SDK's AdEvent: an ads manager's progress through its ads. */
package com.google.ads.interactivemedia.v3.api;

public interface AdEvent {

    enum AdEventType {
        LOADED, STARTED, CONTENT_PAUSE_REQUESTED, CONTENT_RESUME_REQUESTED, SKIPPED, COMPLETED, ALL_ADS_COMPLETED, TAPPED
    }

    interface AdEventListener {
        void onAdEvent(AdEvent event);
    }

    AdEventType getType();
}
