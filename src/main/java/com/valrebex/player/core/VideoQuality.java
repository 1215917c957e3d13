package com.valrebex.player.core;

import android.support.annotation.WorkerThread;

/**
 * Model to hold a video quality URL.
 */
public class VideoQuality {

    private String label;
    private String url;
    private String mimeType;
    private PlaybackInfo.ContentType contentType;

    public VideoQuality() {
    }

    public VideoQuality(String label, String url) {
        this(label, url, null);
    }

    /**
     * contentType has no setter, so it is fixed here. The two-argument constructor leaves it null,
     * and mimeType stays null until setMimeType is called.
     */
    public VideoQuality(String label, String url, PlaybackInfo.ContentType contentType) {
        this.label = label;
        this.url = url;
        this.contentType = contentType;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Called on a worker thread. Override to fetch the latest URL, for example from a server.
     * Does nothing by default.
     */
    @WorkerThread
    public void fetchUrl() throws FetchVideoQualityFailedException {

    }

    /**
     * Always true here. The class is not final, so a subclass can override this to report whether
     * ads apply.
     */
    public boolean isAdsEnabled() {
        return true;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public PlaybackInfo.ContentType getContentType() {
        return contentType;
    }

}
