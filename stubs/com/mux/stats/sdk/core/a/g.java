/* Stand-in for the stats SDK's log handler interface (core.a.g): receives the log messages core.c.b lets through. */
package com.mux.stats.sdk.core.a;

public interface g {
    void handle(c message);
}
