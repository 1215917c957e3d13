/* Stand-in for the IMA ads SDK's AdDisplayContainer: the ad player and the view ads would be shown in. */
package com.google.ads.interactivemedia.v3.api;

import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

public class AdDisplayContainer {
    private VideoAdPlayer player;
    private ViewGroup adContainer;

    public VideoAdPlayer getPlayer() {
        return player;
    }

    public void setPlayer(VideoAdPlayer player) {
        this.player = player;
    }

    public ViewGroup getAdContainer() {
        return adContainer;
    }

    public void setAdContainer(ViewGroup adContainer) {
        this.adContainer = adContainer;
    }
}
