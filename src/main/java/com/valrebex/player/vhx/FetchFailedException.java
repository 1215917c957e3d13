/*
 * Checked exception that carries a plain message when a fetch fails.
 */
package com.valrebex.player.vhx;

class FetchFailedException extends Exception {

    public FetchFailedException(String message) {
        super(message);
    }
}
