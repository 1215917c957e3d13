/* Stand-in for the Cast framework's CastButtonFactory: ties a MediaRouteButton (or the menu item holding one) to the cast context. */
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.support.v7.app.MediaRouteButton;
import android.view.Menu;
import android.view.MenuItem;

public final class CastButtonFactory {

    private CastButtonFactory() {
    }

    /** Returns the menu item, its MediaRouteButton action view set up; null if the menu has no such item. */
    public static MenuItem setUpMediaRouteButton(Context context, Menu menu, int menuResourceId) {
        MenuItem item = menu.findItem(menuResourceId);
        if (item != null && item.getActionView() instanceof MediaRouteButton) {
            setUpMediaRouteButton(context, (MediaRouteButton) item.getActionView());
        }
        return item;
    }

    /** The button lists the media router's routes; this only makes sure the cast context exists. */
    public static void setUpMediaRouteButton(Context context, MediaRouteButton button) {
        CastContext.getSharedInstance(context);
    }
}
