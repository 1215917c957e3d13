/*
 * Stand-in for mediarouter-v7's MediaRouter: the routes media can play on. The device's own (default) route, and
 * the routes a stand-in provider adds: the cast stand-in lists its receiver while the host has one on the network.
 */
package android.support.v7.media;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MediaRouter {
    private static MediaRouter instance;

    private final List<RouteInfo> routes = new ArrayList<>();
    private final List<Callback> callbacks = new CopyOnWriteArrayList<>();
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

    /** Told when a route is selected. */
    public abstract static class Callback {
        public abstract void onRouteSelected(MediaRouter router, RouteInfo route);
    }

    public void addCallback(Callback callback) {
        callbacks.add(callback);
    }

    /** For a stand-in route provider: lists a route beside the device's own. */
    public RouteInfo addProviderRoute(String id, String name) {
        RouteInfo route = new RouteInfo(this, id, name);
        routes.add(route);
        return route;
    }

    /** For a stand-in route provider: the route is gone; if it was selected, the device's own route is again. */
    public void removeProviderRoute(RouteInfo route) {
        if (route.isSelected()) {
            defaultRoute.select();
        }
        routes.remove(route);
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
            if (router.selectedRoute != this) {
                router.selectedRoute = this;
                for (Callback callback : router.callbacks) {
                    callback.onRouteSelected(router, this);
                }
            }
        }
    }
}
