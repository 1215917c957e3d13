/* Stand-in for mediarouter-v7's MediaRouter: the routes media can play on; here only the device's own (default) route, as no cast device is ever found. */
package android.support.v7.media;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MediaRouter {
    private static MediaRouter instance;

    private final List<RouteInfo> routes = new ArrayList<>();
    private final RouteInfo defaultRoute;
    private RouteInfo selectedRoute;

    private MediaRouter(Context context) {
        defaultRoute = new RouteInfo(this, "DEFAULT_ROUTE", android.os.Build.MODEL);
        routes.add(defaultRoute);
        selectedRoute = defaultRoute;
    }

    public static synchronized MediaRouter getInstance(Context context) {
        if (instance == null) {
            instance = new MediaRouter(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    public List<RouteInfo> getRoutes() {
        return Collections.unmodifiableList(routes);
    }

    public RouteInfo getDefaultRoute() {
        return defaultRoute;
    }

    public RouteInfo getSelectedRoute() {
        return selectedRoute;
    }

    public static final class RouteInfo {
        private final MediaRouter router;
        private final String id;
        private final String name;

        RouteInfo(MediaRouter router, String id, String name) {
            this.router = router;
            this.id = id;
            this.name = name;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public boolean isDefault() {
            return this == router.defaultRoute;
        }

        public boolean isSelected() {
            return this == router.selectedRoute;
        }

        public void select() {
            router.selectedRoute = this;
        }
    }
}
