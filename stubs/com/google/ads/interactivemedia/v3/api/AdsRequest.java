/* Stand-in for the IMA ads SDK's AdsRequest: an ad tag URL with the content progress and display container. */
package com.google.ads.interactivemedia.v3.api;

import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;

/**
 * This is a plain class with a public constructor, while in the IMA SDK AdsRequest is an interface
 * obtained from ImaSdkFactory.createAdsRequest.
 */
public class AdsRequest {
    private String adTagUrl;
    private ContentProgressProvider contentProgressProvider;
    private AdDisplayContainer adDisplayContainer;

    public String getAdTagUrl() {
        return adTagUrl;
    }

    public void setAdTagUrl(String adTagUrl) {
        this.adTagUrl = adTagUrl;
    }

    public ContentProgressProvider getContentProgressProvider() {
        return contentProgressProvider;
    }

    public void setContentProgressProvider(ContentProgressProvider contentProgressProvider) {
        this.contentProgressProvider = contentProgressProvider;
    }

    public AdDisplayContainer getAdDisplayContainer() {
        return adDisplayContainer;
    }

    public void setAdDisplayContainer(AdDisplayContainer adDisplayContainer) {
        this.adDisplayContainer = adDisplayContainer;
    }
}
