package com.valrebex.player.core;

import android.app.Activity;
import android.support.annotation.Nullable;

import java.lang.ref.WeakReference;

/**
 * How a player enters and leaves fullscreen. The owner activity is held weakly, since the player
 * can outlive the screen that set it.
 */
public abstract class FullscreenBehavior {

    private WeakReference<Activity> ownerActivity = new WeakReference<>(null);

    public abstract boolean isFullscreen();

    public abstract void enterFullscreen();

    public abstract void exitFullscreen();

    @Nullable
    public Activity getOwnerActivity() {
        return ownerActivity.get();
    }

    public void setOwnerActivity(@Nullable Activity activity) {
        ownerActivity = new WeakReference<>(activity);
    }
}
