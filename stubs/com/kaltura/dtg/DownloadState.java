/* Stand-in for download-to-go's DownloadState: the life of a download item. */
package com.kaltura.dtg;

public enum DownloadState {
    NEW, INFO_LOADED, IN_PROGRESS, PAUSED, COMPLETED, FAILED
}
