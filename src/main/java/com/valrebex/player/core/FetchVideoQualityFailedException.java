package com.valrebex.player.core;

/**
 * Thrown by {@link VideoQuality#fetchUrl()} when the URL of a quality could not be refreshed.
 */
public class FetchVideoQualityFailedException extends Exception {

    public FetchVideoQualityFailedException(String message) {
        super(message);
    }
}
