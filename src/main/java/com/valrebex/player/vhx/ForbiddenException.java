package com.valrebex.player.vhx;

import com.valrebex.player.core.FetchVideoQualityFailedException;

/**
 * The server refused the file (403) or does not know it (404).
 */
public class ForbiddenException extends FetchVideoQualityFailedException {

    public ForbiddenException(String message) {
        super(message);
    }
}
