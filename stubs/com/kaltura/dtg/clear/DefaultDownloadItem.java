/* Stand-in for download-to-go's clear.DefaultDownloadItem: a single-file item kept by DefaultProviderProxy. */
package com.kaltura.dtg.clear;

import com.kaltura.dtg.DownloadItem;
import com.kaltura.dtg.DownloadState;

import java.io.File;

class DefaultDownloadItem implements DownloadItem {
    private final DefaultProviderProxy provider;
    private final String itemId;
    private final String contentURL;
    final File file;

    volatile DownloadState state = DownloadState.NEW;
    volatile long estimatedSizeBytes = -1;
    volatile long downloadedSizeBytes;
    /** Set by removeItem: a running download stops and leaves no file. */
    volatile boolean removed;

    DefaultDownloadItem(DefaultProviderProxy provider, String itemId, String contentURL, File file) {
        this.provider = provider;
        this.itemId = itemId;
        this.contentURL = contentURL;
        this.file = file;
    }

    @Override
    public String getItemId() {
        return itemId;
    }

    @Override
    public String getContentURL() {
        return contentURL;
    }

    @Override
    public DownloadState getState() {
        return state;
    }

    @Override
    public long getEstimatedSizeBytes() {
        return estimatedSizeBytes;
    }

    @Override
    public long getDownloadedSizeBytes() {
        return downloadedSizeBytes;
    }

    @Override
    public void loadMetadata() {
        provider.loadItemMetadata(this);
    }

    @Override
    public void startDownload() {
        provider.startDownload(this);
    }

    @Override
    public String toString() {
        return "DownloadItem{itemId=" + itemId + ", state=" + state + ", url=" + contentURL
                + ", downloaded=" + downloadedSizeBytes + "/" + estimatedSizeBytes + "}";
    }
}
