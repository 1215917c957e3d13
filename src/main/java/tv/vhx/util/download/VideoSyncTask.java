/*
 * Polls one video's offline download on a background thread about once per second and reports
 * progress, pending, done and waiting-for-Wi-Fi flags to a listener. Each pass reads the stored
 * offline record and the system download status through DLManager. A request still in progress in
 * VHXVideoDownloadRequest also counts as pending. The loop ends when cancel is called or the
 * listener returns false; execute starts the thread, which can be started only once.
 */
package tv.vhx.util.download;

import android.app.DownloadManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Locale;

import tv.vhx.model.VHXOfflineVideo;
import tv.vhx.model.VHXVideo;
import tv.vhx.util.LoggerHelper;

public class VideoSyncTask extends Thread {

    private final Context context;

    private VHXVideo videoToCheck;

    private VideoSyncTaskUpdateListener videoSyncTaskUpdateListener;

    /**
     * Written by cancel from another thread and by the loop itself; volatile so the loop sees the
     * change.
     */
    private volatile boolean canceled;

    private final int SYNC_UPDATE_INTERVAL = 1000;

    public interface VideoSyncTaskUpdateListener {
        /**
         * @return Boolean returning if your thread should continue or not
         */
        boolean onUpdateProgress(VHXVideo video, long bytesPartial, long bytesTotal, boolean pending, boolean done, boolean waitingWifi);
    }

    public VideoSyncTask(Context context, VHXVideo videoToCheck, VideoSyncTaskUpdateListener videoSyncTaskUpdateListener) {
        this.videoSyncTaskUpdateListener = videoSyncTaskUpdateListener;

        this.context = context.getApplicationContext();

        this.videoToCheck = videoToCheck;
    }

    @Override
    public void run() {
        // Thread.run without a Runnable does nothing, so the real work is the polling loop.
        super.run();

        checkDownload();
    }

    private void checkDownload() {
        while (!canceled) {
            boolean done = false;
            boolean fetching = false;
            boolean waitingWifi = false;
            long bytesPartial = 0;
            long bytesTotal = 0;

            // With no offline record, bytes stay zero and all flags stay false. Pending then
            // depends only on a request still in progress.
            VHXOfflineVideo offlineVideo = DLManager.instance().getOfflineVideoForId(context, videoToCheck.vhxId);
            if (offlineVideo != null) {
                bytesTotal = offlineVideo.getTotalBytes();
                bytesPartial = DLManager.instance().calculateBytes(context, offlineVideo);

                long downloadStatus = DLManager.instance().getStatus(context, offlineVideo);
                // Any status other than FAILED counts as pending, including SUCCESSFUL, so a
                // finished download reports pending and done together.
                fetching = downloadStatus != DownloadManager.STATUS_FAILED;

                int downloadReason = DLManager.instance().getReason(context, offlineVideo.getDownloadId());
                done = downloadStatus == DownloadManager.STATUS_SUCCESSFUL;
                // A pending download with no reason counts as waiting for Wi-Fi when there is no
                // active network or that network is not Wi-Fi. For example, a pending download on
                // mobile data gives true.
                if (downloadStatus == DownloadManager.STATUS_PENDING && downloadReason == 0) {
                    ConnectivityManager cm =
                            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                    waitingWifi = activeNetwork == null || activeNetwork.getType() != ConnectivityManager.TYPE_WIFI;
                } else if (DownloadManager.PAUSED_QUEUED_FOR_WIFI == downloadReason) {
                    waitingWifi = true;
                }
            }

            boolean onRequest = VHXVideoDownloadRequest.isWaitingDownloadRequest(videoToCheck);
            fetching = fetching || onRequest;

            String name = offlineVideo != null ? offlineVideo.getVideoTitle() : "No offline video found";
            LoggerHelper.debugLog(this, String.format(
                    Locale.US,
                    "%s -> ON REQUEST: %s, QUEUED: %s, FINISHED: %s , WAITING WIFI: %s", name, onRequest, fetching, done, waitingWifi
            ));

            // The listener's return value decides whether polling continues. False ends the loop
            // without sleeping, and so does a cancel made while the listener ran.
            canceled = !videoSyncTaskUpdateListener.onUpdateProgress(videoToCheck, bytesPartial, bytesTotal, fetching, done, waitingWifi) || canceled;
            if (!canceled) {
                try {
                    // An interrupt is only printed and the loop goes on, so it stops only on
                    // cancel or a false listener result.
                    sleep(SYNC_UPDATE_INTERVAL);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void execute() {
        // Starting the thread a second time throws IllegalThreadStateException, so each task polls
        // through a single run.
        start();
    }

    public void cancel() {
        canceled = true;
    }
}
