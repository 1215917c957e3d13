/*
 * Maps the "drm" block of a video response and turns it into an ExoPlayer license callback. The
 * license URL is read from the nested widevine._links.license.href path. getMediaDrmCallback
 * passes that URL, the merchant, the asset id and a video id into a Castlabs Widevine callback.
 * The video id has no JSON mapping, so VHXVideoInfo.getDrmInfo must call setVhxId first.
 */
package com.valrebex.player.vhx.model;

import android.support.annotation.Nullable;

import com.google.android.exoplayer2.drm.MediaDrmCallback;
import com.google.gson.annotations.SerializedName;
import com.valrebex.player.core.CastlabsWidevineDrmCallback;

public class DrmInfo {

    @SerializedName("merchant")
    private String merchant;

    @SerializedName("asset_id")
    private String assetId;

    @SerializedName("widevine")
    private Widevine widevine;

    private class Widevine {
        @SerializedName("_links")
        private Links links;
    }

    private class Links {
        @SerializedName("license")
        private Href license;
    }

    private class Href {
        @SerializedName("href")
        private String href;
    }

    /**
     * Not deserialized. It stays 0 until setVhxId runs, and the callback receives whatever value
     * is held at that moment.
     */
    private long vhxId;

    public String getMerchant() {
        return merchant;
    }

    public String getAssetId() {
        return assetId;
    }

    @Nullable
    public MediaDrmCallback getMediaDrmCallback() {
        MediaDrmCallback drmCallback = null;
        // If the callback constructor rejects its arguments, the trace is printed and null is
        // returned, so callers must handle a null callback.
        try {
            drmCallback = new CastlabsWidevineDrmCallback(getLicense(), getMerchant(), getAssetId(), vhxId);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }

        return drmCallback;
    }

    @Nullable
    public String getLicense() {
        // Any level of the nesting may be absent from the JSON, so a gap at any level yields null
        // instead of a NullPointerException.
        return widevine != null && widevine.links != null && widevine.links.license != null ? widevine.links.license.href : null;
    }

    public void setVhxId(long vhxId) {
        this.vhxId = vhxId;
    }
}
