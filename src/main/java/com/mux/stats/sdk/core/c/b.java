/*
 * Sends typed log messages to a shared handler, filtered by a shared filter string. The
 * two-argument `a` sets both the filter and the handler. Until both are non-null, nothing is
 * emitted. After that, a message goes through when the filter contains "all" or that message's
 * tag.
 */
package com.mux.stats.sdk.core.c;

import com.mux.stats.sdk.core.a.g;

public class b {

    private static String a;
    private static g b;

    public static void b(String message) {
        if (b() || c("info")) {
            b.handle(new com.mux.stats.sdk.core.a.c("type=info " + message));
        }
    }

    public static void a(String message) {
        if (b() || c("event")) {
            b.handle(new com.mux.stats.sdk.core.a.c("type=event " + message));
        }
    }

    public static void a(String newFilter, g newHandler) {
        a = newFilter;
        b = newHandler;
    }

    private static boolean a() {
        return (a == null || b == null) ? false : true;
    }

    private static boolean b() {
        return a() && a.indexOf("all") >= 0;
    }

    /**
     * Tests by substring, so a filter such as "info,event" enables both tags.
     */
    private static boolean c(String tag) {
        return a() && a.indexOf(tag) >= 0;
    }
}
