/* Stand-in for download-to-go's DownloadItem: one media item to download, with its state and byte counts. */
package com.kaltura.dtg;

import java.io.IOException;
import java.util.List;

public interface DownloadItem {

    enum TrackType {
        VIDEO, AUDIO, TEXT
    }

    interface Track {
        TrackType getType();

        int getHeight();
    }

    /** Offered through onTracksAvailable for items made of several tracks. */
    interface TrackSelector {
        List<Track> getAvailableTracks(TrackType type);

        void setSelectedTracks(TrackType type, List<Track> tracks);

        void apply() throws IOException;
    }

    String getItemId();

    String getContentURL();

    DownloadState getState();

    /** Size announced by the server, or -1 while unknown. */
    long getEstimatedSizeBytes();

    long getDownloadedSizeBytes();

    /** Fetches the item's size; ends with onDownloadMetadata. */
    void loadMetadata();

    /** Downloads the media; ends with onDownloadComplete or onDownloadFailure. */
    void startDownload();
}
