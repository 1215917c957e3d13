package com.valrebex.player.layer;

import android.view.View;

/**
 * On-screen controls laid over the video by a player. The player adds {@link #getView()} on top of
 * the video surface.
 */
public abstract class ControlLayer {

    public abstract View getView();
}
