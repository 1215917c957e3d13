/* Stand-in for the stats SDK's log message (core.a.c): one log line handed to a core.a.g handler. */
package com.mux.stats.sdk.core.a;

public class c {
    private final String message;

    public c(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return message;
    }
}
