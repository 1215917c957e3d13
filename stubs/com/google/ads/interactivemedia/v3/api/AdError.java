/* Stand-in for the IMA ads SDK's AdError: why ads could not be loaded or played. */
package com.google.ads.interactivemedia.v3.api;

public class AdError extends Exception {

    public enum AdErrorType {
        LOAD, PLAY
    }

    private final AdErrorType errorType;

    public AdError(AdErrorType errorType, String message) {
        super(message);
        this.errorType = errorType;
    }

    public AdErrorType getErrorType() {
        return errorType;
    }
}
