/* Stand-in for the IMA ads SDK's AdErrorEvent: carries an AdError to the error listeners. */
package com.google.ads.interactivemedia.v3.api;

public interface AdErrorEvent {

    interface AdErrorListener {
        void onAdError(AdErrorEvent event);
    }

    AdError getError();
}
