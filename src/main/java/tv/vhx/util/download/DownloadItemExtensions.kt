package tv.vhx.util.download

import com.kaltura.dtg.DownloadItem
import com.kaltura.dtg.DownloadState

/**
 * Calculate percentage downloaded values for a given [DownloadItem].
 *
 * The resulting percentage will be ranging from 0 to 100 or be `-1` for the edge case when the
 * [DownloadItem] `estimatedSizeBytes` is equal or less than 0.
 *
 * Otherwise, note that the return will be an integer (as stipulated in the signature) meaning
 * that a value of `0` can actually mean smaller than a whole percentage has been downloaded.
 *
 * @return The calculated percentage downloaded. 100 if the [DownloadState] is [DownloadState.COMPLETED]
 *          or -1 when [DownloadItem.estimatedSizeBytes] comes back as 0 or less.
 */
fun DownloadItem.downloadPercent(): Int {
    // A completed item reports 100 regardless of the byte counts.
    return if (this.state != DownloadState.COMPLETED) {
        // An estimate of zero or less gives -1. Otherwise 1,500 of 4,000 bytes gives 150,000 /
        // 4,000 = 37.
        if (this.estimatedSizeBytes <= 0) {
            -1
        } else {
            ((100 * this.downloadedSizeBytes) / this.estimatedSizeBytes).toInt()
        }
    } else {
        100
    }
}
