/* Stand-in for download-to-go's DownloadProvider: the engine behind ContentManager that keeps items and downloads them. */
package com.kaltura.dtg;

public interface DownloadProvider {
    void start(ContentManager.OnStartedListener listener);

    void setDownloadStateListener(DownloadStateListener listener);

    void setMaxConcurrentDownloads(int maxConcurrentDownloads);

    DownloadItem createItem(String itemId, String contentURL);

    DownloadItem findItem(String itemId);

    void removeItem(DownloadItem item);

    void loadItemMetadata(DownloadItem item);

    void startDownload(DownloadItem item);

    String getPlaybackURL(String itemId);
}
