package tv.vhx.util.download

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.support.v4.app.NotificationCompat

import com.kaltura.dtg.DownloadItem
import com.kaltura.dtg.DownloadState
import com.kaltura.dtg.DownloadStateListener

import java.io.IOException
import java.util.Collections
import java.util.Comparator

import tv.vhx.Preferences
import tv.vhx.R
import tv.vhx.browse.HomeActivity
import tv.vhx.model.VHXOfflineVideo
import tv.vhx.tablet.HomeTabletActivity
import tv.vhx.util.LoggerHelper
import tv.vhx.util.SizeHelper
import tv.vhx.util.ToastHelper
import tv.vhx.util.connectivity.NetworkHelper

class DownloadStateListenerImp(val context: Context) : DownloadStateListener {
    val DEBUG_TAG = "DownloadStateListenerImp"

    var builder: NotificationCompat.Builder? = null

    class ResolutionComparator(val targetResolution: Int) : Comparator<DownloadItem.Track> {
        override fun compare(track1: DownloadItem.Track, track2: DownloadItem.Track): Int {
            val diff1 = Math.abs(track1.height - targetResolution)
            val diff2 = Math.abs(track2.height - targetResolution)
            // Ties on distance go to the lower height. With target 720, tracks 540 and 900 are
            // both 180 away, so 540 sorts first.
            return if (diff1 != diff2) {
                diff1 - diff2
            } else {
                track1.height - track2.height
            }
        }
    }

    /**
     * Get the correct [VHXOfflineVideo] for a given [DownloadItem].
     *
     * The `id` field of the [DownloadItem] is used as the ID field in the database.
     *
     * @param item The [DownloadItem] for which to get the [VHXOfflineVideo].
     *
     * @return The found [VHXOfflineVideo]. Or `null` if no match was found.
     */
    private fun getOfflineVideo(item: DownloadItem): VHXOfflineVideo? {
        // The item id is parsed as the numeric database id of the offline video.
        return DLManager.instance().getOfflineVideoForId(context, item.itemId.toLong())
    }

    /**
     * Create the `NotificationCompat.Builder` to use for showing download progress in a Notification.
     *
     * This [NotificationCompat.Builder] should be the same for each download as the actual updating
     * of various specific values will be done in the [updateNotification] method.
     *
     * @return The [NotificationCompat.Builder] to use for showing download progress in a Notification.
     */
    private fun createNotificationBuilder(): NotificationCompat.Builder {
        return NotificationCompat.Builder(context)
                .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher))
                .setSmallIcon(android.R.drawable.stat_sys_download)
    }

    /**
     * Update the notification with progress information or show final
     * notification for completion.
     *
     * For progress update the notification will show the following:
     *
     * - Video title
     * - Different more generic updates based on [downloadPercent]
     * - Progress determinate or indeterminate progress bar (indeterminate if
     *   [downloadPercent] is `-1`. Otherwise, determinate)
     *   
     *   When progress reaches 100 (or [downloadPercent] is 100), the final 
     *   notification is displayed with the following information:
     *   
     *   - Done downloading title
     *   - User instructions on how to go to the video
     *   - The PendingIntent that opens the downloaded video
     *   
     *   @param item The [DownloadItem] progress change holding download progress
     *                information.
     *   @param vhxOfflineVideo The [VHXOfflineVideo] related to the given [DownloadItem].
     *
     */
    private fun updateNotification(item: DownloadItem, vhxOfflineVideo: VHXOfflineVideo) {
        // Before onDownloadStart has set the field, a new builder is made on every call and is not
        // kept.
        val builder: NotificationCompat.Builder = this.builder ?: createNotificationBuilder()
        // Now Modify builder based on current status of download
        val downloadPercent = item.downloadPercent()
        // Values outside 0..100 fall to the indeterminate branch. That covers -1 for an unknown
        // size and anything over 100 when more bytes arrive than estimated, e.g. 110.
        when (downloadPercent) {
            // Download done
            100 -> {
                builder.setProgress(0, 0, false)
                        .setContentIntent(getPendingIntent(item.itemId.toLong()))
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .setContentTitle(context.getString(R.string.download_notification_title))
                        .setContentText(context.getString(R.string.download_notification_content))
            }
            // Download in progress
            in 0..99 -> {
                builder.setProgress(100, downloadPercent, false)
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setContentTitle(vhxOfflineVideo.videoTitle)
                        .setContentText(context.getString(R.string.download_in_progress_notification_content))
            }
            // Download size unknown
            else -> {
                builder.setProgress(100, 0, true)
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setContentTitle(vhxOfflineVideo.videoTitle)
                        .setContentText(context.getString(R.string.download_in_progress_notification_content))
            }
        }

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The notification id is the item id, so each update replaces the same notification. Pause
        // and failure cancel it with that same id.
        notificationManager.notify(item.itemId.toInt(), builder.build())
    }

    private fun getPendingIntent(itemId: Long): PendingIntent {
        val activityClass = if (SizeHelper.isTablet(context)) {
            HomeTabletActivity::class.java
        } else {
            HomeActivity::class.java
        }
        val resultIntent = Intent(context, activityClass)
        // A distinct action per call keeps each PendingIntent separate even though the request
        // code is always 0. Otherwise FLAG_UPDATE_CURRENT would overwrite the extra in a
        // notification already shown for another finished video.
        resultIntent.action = System.currentTimeMillis().toString()
        resultIntent.putExtra(HomeActivity.LAUNCH_VIDEO_EXTRA, itemId)

        // FLAG_UPDATE_CURRENT refreshes extras only when the intent matches an existing one, which
        // the unique action prevents.
        return PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    override fun onDownloadComplete(item: DownloadItem) {
        LoggerHelper.debugLog(DEBUG_TAG, "onDownloadComplete: ${item.itemId}; ${item.downloadedSizeBytes / 1024}")

        // An item with no matching video is ignored here: nothing is stored, notified or
        // re-queued.
        val vhxOfflineVideo = getOfflineVideo(item)
        if (null != vhxOfflineVideo) {
            // Update current VHXOfflineVideo to complete and store changes
            vhxOfflineVideo.isCompleted = true
            // The start-time estimate is replaced with the bytes actually downloaded.
            vhxOfflineVideo.totalBytes = item.downloadedSizeBytes
            // Verify we have the offline license id
            if (null == vhxOfflineVideo.offlineLicenseId) {
                vhxOfflineVideo.updateLicense(context)
            }
            // The video is stored as complete before the final notification and the queue refresh.
            vhxOfflineVideo.store()
            updateNotification(item, vhxOfflineVideo)

            // Update download queue
            DLManager.instance().refreshQueue(context)
        }
    }

    override fun onDownloadStart(item: DownloadItem) {
        LoggerHelper.debugLog(DEBUG_TAG, "onDownloadStart: ${item.itemId}; ${item.downloadedSizeBytes / 1024}")

        val vhxOfflineVideo = getOfflineVideo(item)

        if (null != vhxOfflineVideo) {
            // Add the url to VHXOfflineVideo
            vhxOfflineVideo.path = CustomContentManager.getInstance(context).getPlaybackURL(item.itemId)
            // This holds only the estimate until completion overwrites it.
            vhxOfflineVideo.totalBytes = item.estimatedSizeBytes
            vhxOfflineVideo.updateLicense(context)
            vhxOfflineVideo.store()

            // A fresh builder per started download stops the previous download's content intent
            // and done icon from carrying over, since the in-progress branches never clear them.
            builder = createNotificationBuilder()
            updateNotification(item, vhxOfflineVideo)
        }
    }

    override fun onDownloadPause(item: DownloadItem) {
        LoggerHelper.debugLog(DEBUG_TAG, "onDownloadPause: ${item.itemId}; ${item.downloadedSizeBytes / 1024}")

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Progress updates after this will post the notification again under the same id.
        notificationManager.cancel(item.itemId.toInt())
    }

    override fun onDownloadMetadata(item: DownloadItem, error: Exception?) {
        if (error != null) {
            LoggerHelper.debugLog(DEBUG_TAG, "Failed loading metadata for ${item.itemId}: $error")
        } else {
            LoggerHelper.debugLog(DEBUG_TAG, "Metadata for ${item.itemId} is loaded")
            LoggerHelper.debugLog(DEBUG_TAG, item.toString())

            // The download is started only from the INFO_LOADED state. A metadata error is only
            // logged.
            if (item.state == DownloadState.INFO_LOADED) {
                item.startDownload()
            }
        }
    }

    /**
     * Update the download progress notification for the given [DownloadItem].
     */
    override fun onProgressChange(item: DownloadItem, downloadedBytes: Long) {
        LoggerHelper.debugLog(DEBUG_TAG, "onProgressChange: id=${item.itemId}; downloaded=${item.downloadedSizeBytes / 1024}KBs")
        val vhxOfflineVideo = getOfflineVideo(item)
        if (vhxOfflineVideo != null) {
            updateNotification(item, vhxOfflineVideo)
        }
    }

    /**
     * Handle the callback for available tracks for the given [DownloadItem].
     *
     * We want to select for download the track with the height closest to the user's desired one.
     *
     * Our [ResolutionComparator] will choose the track with the lower height when we have a tie.
     *
     * @param item The [DownloadItem] for which to handle available tracks.
     * @param trackSelector The selector for availble tracks.
     */
    override fun onTracksAvailable(item: DownloadItem, trackSelector: DownloadItem.TrackSelector){
        LoggerHelper.debugLog(DEBUG_TAG, "onTracksAvailable")
        val videoTracks = trackSelector.getAvailableTracks(DownloadItem.TrackType.VIDEO)
        // With no video tracks, the existing selection is left untouched.
        if (videoTracks.isNotEmpty()) {
            val selectedTrack = getClosestTrack(videoTracks)
            trackSelector.setSelectedTracks(
                    DownloadItem.TrackType.VIDEO,
                    Collections.singletonList(selectedTrack)
            )
            // A failure to apply the selection is only printed and is not reported to the user.
            try {
                trackSelector.apply()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Give the user information on why the download failed.
     *
     * Then handle the failed download removing any associated pieces (like downloaded bytes)
     * and cancelling related notifications.
     *
     * @param item The provided [DownloadItem].
     * @param error The possible error.
     */
    override fun onDownloadFailure(item: DownloadItem?, error: Exception?) {
        LoggerHelper.debugLog(DEBUG_TAG, "onDownloadFailure: ${item?.itemId}")

        // The toast is shown even when item is null. Its message depends only on current
        // connectivity.
        if (!NetworkHelper.isNetworkAvailable(context)) {
            ToastHelper.showToast(context, R.string.no_internet_connection)
        } else {
            ToastHelper.showToast(context, R.string.video_download_error)
        }

        if (item != null) {
            val vhxOfflineVideo = getOfflineVideo(item)
            // Downloaded data is deleted before the notification is cancelled. If no video
            // matches, the notification stays.
            if (vhxOfflineVideo != null) {
                // Remove downloaded bytes
                DLManager.instance().delete(context, vhxOfflineVideo)

                // Remove notification
                val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.cancel(item.itemId.toInt())
            }
        }
    }

    /**
     * Take the list of available tracks for a given item and return the track with the closest
     * height from the video's preference.
     *
     * Note that this is a highly volatile and relative operation as we're expecting the [availableTracks]
     * list to include one track that matches the video's preference. But, what happens if this
     * is not the case?
     *
     * We will choose the video with the closest height no matter the *distance*.
     *
     * Note that we will also choose the video with the lowest height (the lowest quality) when
     * we have ties.
     *
     * @param availableTracks The list of available tracks.
     *
     * @return The chosen track.
     *
     * @throws AssertionError If the provided track list is empty.
     */
    @Throws(AssertionError::class)
    private fun getClosestTrack(availableTracks: List<DownloadItem.Track>): DownloadItem.Track {
        //Remove null values
        val tracks = availableTracks .filterNotNull()

        // 1 - Make sure we do have tracks to choose from
        assert (tracks.isNotEmpty())

        // 2-Get the height associated with the user selected quality
        val qualities = context.resources.getStringArray(R.array.video_sync_quality)
        // The stored sync quality is used as an index into this array, so it must be within the
        // array's bounds.
        val selectedQuality = qualities[Preferences.with(context).syncQuality].lowercase()
        // Any label not listed here, including "720p", falls back to 720. "4k" and "2160p" both
        // map to 2160.
        val resolution = when (selectedQuality) {
            "4k" -> 2160
            "144p" -> 144
            "360p" -> 360
            "540p" -> 540
            "1080p" -> 1080
            "2160p" -> 2160
            else -> 720
        }
        // 3 - Sort the tracks based on the abs(height - desired_height). Smallest value being first
        val sortedTracks = tracks.sortedWith(ResolutionComparator(resolution))

        // 4 - Return the first track. The one with the smallest difference
        return sortedTracks[0]
    }
}
