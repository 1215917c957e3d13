/* Stand-in for Fabric: with(...) records the kits the app plugs in; no crash reports are sent. */
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public final class Fabric {
    private static Fabric singleton;

    private final Set<Kit> kits = new LinkedHashSet<>();

    private Fabric() {
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric();
        }
        singleton.kits.addAll(Arrays.asList(kits));
        return singleton;
    }
}
