/*
 * Stand-in for the Cast framework's CastContext: the app-wide cast state. By default no cast device is found; the
 * host can put one stand-in receiver on the network (setStandInReceiverOn), which the media router then lists beside
 * the device's own route. Selecting it starts a cast session with it.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.support.v7.media.MediaRouter;

public final class CastContext {
    /** The stand-in receiver's name, as the route chooser lists it. */
    public static final String STAND_IN_RECEIVER = "Stand-in receiver";

    private static CastContext instance;
    private static MediaRouter.RouteInfo receiverRoute;

    private final SessionManager sessionManager;

    private CastContext(Context context) {
        sessionManager = new SessionManager(MediaRouter.getInstance(context));
    }

    public static synchronized CastContext getSharedInstance(Context context) {
        if (instance == null) {
            instance = new CastContext(context);
        }
        return instance;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    /** The host's switch, not the framework's: puts the stand-in receiver on the network, or takes it off (its session ends). */
    public static synchronized void setStandInReceiverOn(Context context, boolean on) {
        MediaRouter router = MediaRouter.getInstance(context);
        if (receiverRoute != null) {
            router.removeProviderRoute(receiverRoute);
            receiverRoute = null;
        }
        if (on) {
            receiverRoute = router.addProviderRoute("stand-in-receiver", STAND_IN_RECEIVER);
        }
    }
}
