package com.valrebex.player.vhx;

/**
 * The refreshed source URL of a file and whether ads may be shown with it.
 */
public class VideoQualityRefreshResponse {

    private final String url;
    private final boolean adsEnabled;

    public VideoQualityRefreshResponse(String url, boolean adsEnabled) {
        this.url = url;
        this.adsEnabled = adsEnabled;
    }

    public String getUrl() {
        return url;
    }

    public boolean isAdsEnabled() {
        return adsEnabled;
    }
}
