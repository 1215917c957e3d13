/*
 * Keeps videos and subtitles downloaded for offline use. Plain videos go to the Android
 * DownloadManager and DRM videos go to a ContentManager, and the database records are kept in step
 * with both. A download call stores a record and parks its callback in requestCallbackMap.
 * refreshQueue then reads the incomplete records, marks finished ones completed and, when none is
 * running, starts one on a new thread through the matching send method, which reports back to the
 * callback. offlineVideoMap caches records and downloadingVideos holds the active ones; both are
 * shared state changed only inside synchronized methods. Deleting a record removes its data and
 * refreshes the queue so the next waiting video can start.
 */
package tv.vhx.util.download;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.util.Log;
import android.view.WindowManager;

import com.activeandroid.query.Delete;
import com.kaltura.dtg.ContentManager;
import com.kaltura.dtg.DownloadItem;
import com.kaltura.dtg.DownloadState;
import com.valrebex.player.vhx.model.VHXVideoInfo;
import com.valrebex.player.vhx.model.VHXVideoQuality;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import tv.vhx.BaseActivity;
import tv.vhx.Preferences;
import tv.vhx.R;
import tv.vhx.api.DBManager;
import tv.vhx.browse.HomeActivity;
import tv.vhx.model.VHXOfflineSubtitle;
import tv.vhx.model.VHXOfflineVideo;
import tv.vhx.model.VHXSubtitle;
import tv.vhx.tablet.HomeTabletActivity;
import tv.vhx.util.LoggerHelper;
import tv.vhx.util.SizeHelper;
import tv.vhx.util.ToastHelper;

public class DLManager {

    /**
     * Sentinel that getReason returns when there is no download id or no DownloadManager row for
     * it.
     */
    public static int DOWNLOAD_CANCELED = -1;

    /**
     * Videos currently taken as active, rebuilt from scratch on every refreshQueue; isQueued reads
     * it.
     */
    private final ArrayList<VHXOfflineVideo> downloadingVideos = new ArrayList<>();
    /**
     * Callbacks keyed by vhxId. Each is invoked once, by the first send attempt for that id, and
     * then removed.
     */
    private final HashMap<Long, DownloadRequestCallback> requestCallbackMap = new HashMap<>();
    /**
     * Cache of records by vhxId. It can hold null for an id with no database row, and later
     * lookups then skip the database until refreshQueue or delete change that key.
     */
    private final HashMap<Long, VHXOfflineVideo> offlineVideoMap = new HashMap<>();

    private static DLManager instance;

    /**
     * Static so the low-storage alert is limited across instances; checkStorage sets it, and a
     * timer, delete and the constructor clear it.
     */
    private static boolean showedAlert;

    /**
     * Set by the first DLManagerObserver so that only the first observed activity triggers the
     * startup refresh.
     */
    private boolean firstRefresh = false;

    private DLManager() {
        showedAlert = false;
    }

    /**
     * Created on the first call and shared afterwards.
     */
    public static DLManager instance() {

        if (instance == null) {
            instance = new DLManager();
        }

        return instance;
    }

    private DownloadManager getDownloadManager(Context context) {
        return (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * A null info or quality ends the call before anything is stored. An existing record for the
     * id also ends it, with no new record and no callback call.
     */
    public synchronized void download(Context context, VHXVideoInfo videoInfo, VHXVideoQuality videoQuality, DownloadRequestCallback requestCallback) {
        if (videoInfo == null) {
            return;
        }
        if (videoQuality == null) {
            return;
        }

        VHXOfflineVideo offlineVideo = getOfflineVideoForId(context, videoInfo.getVhxId());

        if (offlineVideo != null) {
            return;
        }

        // The fourth argument is the current download count read from preferences.
        offlineVideo = new VHXOfflineVideo(
                context,
                videoInfo,
                videoQuality,
                Preferences.with(context).getDownloadCount()
        );

        // Only non-DRM videos know their size and path up front; they are stored as a dot-prefixed
        // file in the app's external Movies directory, the same place sendToDownloadManager asks
        // DownloadManager to write.
        if (!offlineVideo.hasDrm()) {
            offlineVideo.setTotalBytes(videoQuality.getSize());
            offlineVideo.setPath(getDownloadDir(context) + File.separator + getFilename(videoInfo.getVhxId()));
        }

        // The record must be stored before refreshQueue, which finds work through the database's
        // incomplete downloads rather than through the argument.
        offlineVideo.store();

        requestCallbackMap.put(offlineVideo.vhxId, requestCallback);
        refreshQueue(context);
    }

    /**
     * Each subtitle is enqueued directly, not through the video queue; an id that already has a
     * subtitle record is skipped.
     */
    public void download(Context context, List<VHXSubtitle> subtitles) {
        for (VHXSubtitle subtitle : subtitles) {
            sendToDownloadManager(context, subtitle);
        }
    }

    public synchronized VHXOfflineVideo getOfflineVideoForId(Context context, long vhxId) {
        // A missing row is cached as null, so containsKey stays true for that id afterwards.
        if (!offlineVideoMap.containsKey(vhxId)) {
            offlineVideoMap.put(vhxId, DBManager.get(VHXOfflineVideo.class, vhxId));
        }

        VHXOfflineVideo video = offlineVideoMap.get(vhxId);

        if (video != null) {
            int reason = getReason(context, video.getDownloadId());
            boolean isCanceled = reason == DOWNLOAD_CANCELED;

            int status = getStatus(context, video.getDownloadId());
            boolean isFailed = status == DownloadManager.STATUS_FAILED;
            // An unfinished record is dropped only when DownloadManager has no row for its
            // positive download id: getReason then returns -1 and getStatus returns STATUS_FAILED.
            // A DRM record with no download id gets STATUS_PENDING, so it is kept.
            if (!video.isCompleted() && isCanceled && isFailed) {
                delete(context, video);
                video = null;
            }
        }

        return video;
    }

    /**
     * Entered from downloads, deletes, status checks and the completion broadcast. It settles
     * finished records, starts at most one new video, and fills in paths of subtitles that have
     * finished.
     */
    public synchronized void refreshQueue(final Context context) {
        final List<VHXOfflineVideo> queue = DBManager.getIncompleteDownloads();
        downloadingVideos.clear();

        for (int i = 0; i < queue.size(); ++i) {
            VHXOfflineVideo video = queue.get(i);
            offlineVideoMap.put(video.vhxId, video);

            // For a DRM item that has just completed, this call marks the record complete and
            // re-enters refreshQueue; the monitor is reentrant.
            int status = getStatus(context, video);

            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                video.setCompleted(true);
                video.store();
                // Stepping i back keeps the loop from skipping the element that moves into slot i.
                // For example, removing index 2 makes i become 1, and the increment brings it back
                // to 2, which now holds the old third-index element.
                queue.remove(i--);
            }
            else if (status == DownloadManager.STATUS_RUNNING) {
                downloadingVideos.add(video);
                queue.remove(i--);
            }
        }

        for (final VHXOfflineVideo vhxOfflineVideo : queue) {
            // A video already running blocks every start, and otherwise the first remaining record
            // is started and the rest wait for a later refresh.
            if (downloadingVideos.size() >= 1) {
                continue;
            }

            downloadingVideos.add(vhxOfflineVideo);

            // The send methods query the network and storage, so they run off the caller's thread;
            // the record is added to downloadingVideos first so a refresh racing with this thread
            // sees it as active.
            new Thread() {
                @Override
                public void run() {
                    if (!vhxOfflineVideo.hasDrm()) {
                        sendToDownloadManager(context, vhxOfflineVideo);
                    } else {
                        sendToDownloadToGo(context, vhxOfflineVideo);
                    }
                }
            }.start();
        }

        final List<VHXOfflineSubtitle> subs = DBManager.getIncompleteSubtitles();
        for (VHXOfflineSubtitle sub : subs) {
            boolean save = false;

            int srtStatus = getStatus(context, sub.srtDownloadId);
            // Only ids above zero mean a request was enqueued; the path stays null if the finished
            // file can't be found on disk.
            if (sub.srtDownloadId > 0 && srtStatus == DownloadManager.STATUS_SUCCESSFUL) {
                sub.srtPath = getFilePath(context, sub.srtDownloadId, getSRTFilename(sub));
                save = true;
            }

            int vttStatus = getStatus(context, sub.vttDownloadId);
            if (sub.vttDownloadId > 0 && vttStatus == DownloadManager.STATUS_SUCCESSFUL) {
                sub.vttPath = getFilePath(context, sub.vttDownloadId, getVTTFilename(sub));
                save = true;
            }

            // The record is written only when at least one of the two paths was filled.
            if (save) {
                sub.store();
            }
        }
    }

    /**
     * Returns false when the video's total bytes plus a 100 MB reserve don't fit. The alert is
     * shown at most once per ten-second window, because showedAlert is cleared by a delayed task
     * 10000 ms later.
     */
    private boolean checkStorage(final Context context, VHXOfflineVideo video) {
        boolean hasEnoughSpace = partitionHasEnoughSpace(video, getDownloadDir(context));

        if (!hasEnoughSpace) {

            if (!showedAlert) {
                showedAlert = true;
                // The dialog must be built on the main looper because the caller is a worker
                // thread.
                Handler h = new Handler(Looper.getMainLooper());
                h.post(new Runnable() {
                    public void run() {
                        try {
                            if (context != null) {
                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                                alertDialog.setCancelable(true);
                                alertDialog
                                        .setTitle(R.string.download_low_storage_title)
                                        .setMessage(R.string.download_low_storage_description)
                                        .setPositiveButton(R.string.info_dialog_dismiss, null);
                                alertDialog.show();
                            }
                        } catch (WindowManager.BadTokenException ignored) {}
                    }
                });

                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showedAlert = false;
                    }
                }, 10000);
            }

            return false;
        }

        return true;
    }

    @NonNull
    private String getFilename(long vhxId) {
        // For example, id 42 gives ".42", the same name that download, getFile and delete use.
        return "." + vhxId;
    }

    private String getSRTFilename(VHXOfflineSubtitle sub) {
        return sub.vhxId + ".srt";
    }

    private String getVTTFilename(VHXOfflineSubtitle sub) {
        return sub.vhxId + ".vtt";
    }

    /**
     * Does nothing when the record already has a download id, so a refresh never enqueues the same
     * non-DRM video twice.
     */
    @WorkerThread
    private synchronized void sendToDownloadManager(@Nullable Context context, @NonNull VHXOfflineVideo video) {
        if (video.getDownloadId() > 0) {
            return;
        }

        try {
            // Throwing lands in the catch below, so low storage is handled like any other failure:
            // the record is deleted and the callback gets false.
            if (!checkStorage(context, video)) {
                throw new Exception(context.getString(R.string.download_low_storage_title));
            }

            String url = video.getWorkingUrl();

            LoggerHelper.debugLog(this, "Sending to DownloadManager: " + url);

            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setVisibleInDownloadsUi(false);
            request.setTitle(video.getVideoTitle());

            request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_MOVIES, getFilename(video.vhxId));
            // Metered networks are allowed only when the user hasn't chosen Wi-Fi-only syncing.
            request.setAllowedOverMetered(!Preferences.with(context).isToSyncOverWifiOnly());

            // The download id returned by enqueue is stored right away; later status and byte
            // queries depend on it.
            video.setDownloadId(getDownloadManager(context).enqueue(request));
            video.store();

            if (requestCallbackMap.containsKey(video.vhxId)) {
                requestCallbackMap.get(video.vhxId).processed(true);
                requestCallbackMap.remove(video.vhxId);
            }

        }
        catch (Exception ex) {
            ex.printStackTrace();
            // delete also refreshes the queue, so the next waiting video can start after a
            // failure.
            delete(context, video);

            if (requestCallbackMap.containsKey(video.vhxId)) {
                requestCallbackMap.get(video.vhxId).processed(false);
                requestCallbackMap.remove(video.vhxId);
            }

            // Only an exception whose message mentions 403 or 404 shows the subscription-expired
            // toast; other failures are just logged.
            if (ex.getMessage() != null && (ex.getMessage().contains("403") || ex.getMessage().contains("404"))) {
                ToastHelper.showToast(context, R.string.tv_error_expired_subscription);
            }
        }
    }


    @WorkerThread
    private synchronized void sendToDownloadToGo(Context context, final VHXOfflineVideo vhxOfflineVideo) {
        try {

            if (!checkStorage(context, vhxOfflineVideo)) {
                throw new Exception(context.getString(R.string.download_low_storage_title));
            }

            final String url = vhxOfflineVideo.getWorkingUrl();

            LoggerHelper.debugLog(this, "Sending to DownloadToGo: " + url);

            final ContentManager contentManager = CustomContentManager.getInstance(context);

            // Allows up to two items at a time inside the ContentManager, while refreshQueue
            // itself starts one video per refresh.
            contentManager.setMaxConcurrentDownloads(2);

            contentManager.start(new ContentManager.OnStartedListener() {
                @Override
                public void onStarted() {
                    LoggerHelper.debugLog(DLManager.this, "Service started");
                    String id = String.valueOf(vhxOfflineVideo.vhxId);
                    // A paused item goes on from where it stopped. Any other existing item with this
                    // id is removed first, so createItem starts from a fresh item.
                    DownloadItem paused = contentManager.findItem(id);
                    if (paused != null && paused.getState() == DownloadState.PAUSED) {
                        paused.startDownload();
                        return;
                    }
                    contentManager.removeItem(id);

                    LoggerHelper.debugLog(DLManager.this, "Sending to DownloadToGo: " + url);
                    DownloadItem item = contentManager.createItem(id, url);
                    item.loadMetadata();
                }
            });

            // Success is reported once start has returned without throwing.
            if (requestCallbackMap.containsKey(vhxOfflineVideo.vhxId)) {

                requestCallbackMap.get(vhxOfflineVideo.vhxId).processed(true);

                requestCallbackMap.remove(vhxOfflineVideo.vhxId);
            }

        } catch (Exception ex) {
            LoggerHelper.debugLog(this, "Download failed: " + ex.getMessage());
            delete(context, vhxOfflineVideo);

            if (requestCallbackMap.containsKey(vhxOfflineVideo.vhxId)) {
                requestCallbackMap.get(vhxOfflineVideo.vhxId).processed(false);

                requestCallbackMap.remove(vhxOfflineVideo.vhxId);
            }

            if (ex.getMessage() != null && (ex.getMessage().contains("403") || ex.getMessage().contains("404"))) {
                ToastHelper.showToast(context, R.string.tv_error_expired_subscription);
            }
        }
    }

    /**
     * Enqueues the VTT and then the SRT file when each URL is present, hidden from the downloads
     * UI and notifications. Only the download ids are stored here; refreshQueue fills in the paths
     * later.
     */
    private void sendToDownloadManager(Context context, VHXSubtitle subtitle) {
        if (context == null) {
            return;
        }


        VHXOfflineSubtitle existingSubtitle = DBManager.get(VHXOfflineSubtitle.class, subtitle.vhxId);
        if (existingSubtitle != null) {
            return;
        }

        VHXOfflineSubtitle sub = new VHXOfflineSubtitle();
        sub.vhxId = subtitle.vhxId;

        if (subtitle.vtt != null) {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(subtitle.vtt));
            request.setVisibleInDownloadsUi(false);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);

            request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_MOVIES, getVTTFilename(sub));
            sub.vttDownloadId = getDownloadManager(context).enqueue(request);
        }

        if (subtitle.srt != null) {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(subtitle.srt));
            request.setVisibleInDownloadsUi(false);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);

            request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_MOVIES, getSRTFilename(sub));

            sub.srtDownloadId = getDownloadManager(context).enqueue(request);
        }

        sub.store();
    }

    /**
     * With no record for the id, only a pending download request for it is cancelled.
     */
    public void delete(Context context, long vhxId) {
        showedAlert = false;
        VHXOfflineVideo video = getOfflineVideoForId(context, vhxId);
        if (video != null) {
            delete(context, video);
        } else {
            VHXVideoDownloadRequest.cancelRequestForVideo(vhxId);
        }
    }

    /**
     * Cancels any pending request, removes the DRM item or the DownloadManager entry and file, and
     * deletes the row and the cache entry. It then refreshes so the next queued video can start.
     */
    public synchronized void delete(Context context, VHXOfflineVideo video) {
        showedAlert = false;
        if (video == null) {
            return;
        }

        VHXVideoDownloadRequest.cancelRequestForVideo(video.vhxId);

        if (video.hasDrm()) {
            CustomContentManager.getInstance(context).removeItem(String.valueOf(video.vhxId));
        } else {
            if (video.getDownloadId() > 0) {
                getDownloadManager(context).remove(video.getDownloadId());
            }

            // The file is removed by its fixed name even when no DownloadManager id was ever
            // assigned.
            new File(getDownloadDir(context), getFilename(video.vhxId)).delete();
        }


        new Delete().from(VHXOfflineVideo.class).where("vhxId=?", video.vhxId).execute();

        offlineVideoMap.remove(video.vhxId);
        refreshQueue(context);
    }

    /**
     * Maps both backends onto DownloadManager status codes. A completed DRM record returns
     * STATUS_SUCCESSFUL without any lookup, and a DRM item the ContentManager doesn't know yet
     * counts as pending.
     */
    public int getStatus(Context context, VHXOfflineVideo video) {
        int status = DownloadManager.STATUS_SUCCESSFUL;

        if (!video.hasDrm()) {
            status = getStatus(context, video.getDownloadId());
        } else if (!video.isCompleted()) {

            ContentManager contentManager = CustomContentManager.getInstance(context);
            DownloadItem item = contentManager.findItem(String.valueOf(video.vhxId));
            if (item != null) {
                switch (item.getState()) {
                    case COMPLETED:
                        // The size is known only after completion, so totalBytes is filled from
                        // the item's downloaded bytes here, and the queue is refreshed so the next
                        // video can start.
                        video.setCompleted(true);
                        video.setTotalBytes(instance().calculateBytes(context, video));
                        video.store();
                        refreshQueue(context);
                        break;
                    case PAUSED:
                        status = DownloadManager.STATUS_PAUSED;
                        break;
                    case FAILED:
                        status = DownloadManager.STATUS_FAILED;
                        break;
                    // Every other item state counts as running, which keeps the video in
                    // downloadingVideos.
                    default:
                        status = DownloadManager.STATUS_RUNNING;
                        break;
                }
            } else {
                status = DownloadManager.STATUS_PENDING;
            }
        }

        return status;
    }

    /**
     * An id of zero or less, or a null cursor, gives STATUS_PENDING; a positive id with no row
     * gives STATUS_FAILED.
     */
    public int getStatus(Context context, long downloadId) {
        if (downloadId > 0) {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            Cursor cursor = getDownloadManager(context).query(query);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    int status = cursor.getInt(columnIndex);
                    cursor.close();
                    return status;
                } else {
                    cursor.close();
                    return DownloadManager.STATUS_FAILED;
                }
            }
        }

        return DownloadManager.STATUS_PENDING;
    }

    /**
     * Returns the COLUMN_REASON value when a row exists, and otherwise DOWNLOAD_CANCELED.
     */
    public int getReason(Context context, long downloadId) {
        int reason = DOWNLOAD_CANCELED;
        if (downloadId > 0) {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            Cursor cursor = getDownloadManager(context).query(query);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
                    reason = cursor.getInt(columnIndex);
                    cursor.close();
                }
            }
        }

        return reason;
    }

    /**
     * Gives the bytes downloaded so far, or 0 when nothing can be looked up, since any exception,
     * including a missing DRM item, is ignored.
     */
    public long calculateBytes(Context context, VHXOfflineVideo video) {
        long bytes = 0;

        if (video.hasDrm()) {
            ContentManager contentManager = CustomContentManager.getInstance(context);
            try {
                DownloadItem item = contentManager.findItem(String.valueOf(video.vhxId));
                bytes = item.getDownloadedSizeBytes();
            } catch (Exception ignored) {}
        } else {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(video.getDownloadId());
            Cursor cursor = getDownloadManager(context).query(query);

            if (cursor == null) {
                return bytes;
            }

            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                bytes = cursor.getLong(columnIndex);
            }

            cursor.close();

            // Reaching 99 percent triggers a refresh so a finished video gets marked complete. For
            // example, with 1,000,000 total bytes, 990,000 or more refreshes the queue.
            if (bytes >= video.getTotalBytes() * .99f) {
                refreshQueue(context);
            }
        }

        return bytes;
    }


    public void clearDownloads(Context context) {
        // The list is read before the rows are deleted so every video still has its file or item
        // removed.
        List<VHXOfflineVideo> downloads = DBManager.getDownloadList();
        // The rows go first, so the queue refresh in each delete starts none of the others.
        new Delete().from(VHXOfflineVideo.class).execute();
        for (VHXOfflineVideo video : downloads) {
            delete(context, video);
        }
    }


    public File getFile(Context context, VHXOfflineVideo video) {
        return getFile(context, video.getDownloadId(), getFilename(video.vhxId));
    }


    /**
     * Returns null unless DownloadManager reports success and the file exists in the download
     * directory.
     */
    private File getFile(Context context, long downloadId, String filename) {
        int status = getStatus(context, downloadId);

        if (status != DownloadManager.STATUS_SUCCESSFUL) {
            Log.d(getClass().getSimpleName(), "video isn't downloaded yet");
            return null;
        } else {
            File video = new File(getDownloadDir(context), filename);
            if (video.exists()) {
                return video;
            } else {
                Log.e(getClass().getSimpleName(), "couldn't find file");
                ToastHelper.debugToast(context,"File not found.");
            }

            return null;
        }
    }


    private String getFilePath(Context context, long downloadId, String filename) {
        File f = getFile(context, downloadId, filename);
        return f != null ? f.getAbsolutePath() : null;
    }

    /**
     * Creates the Movies directory under the app's external files dir on each call when it is
     * missing; a null context gives null.
     */
    public File getDownloadDir(Context context) {
        if (context == null) return null;
        File file = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        file.mkdirs();
        return file;
    }


    /**
     * Compares free bytes, block size times available blocks, with the video size plus a reserve.
     * For example, 4096-byte blocks with 100,000 free give 409,600,000 bytes, and a
     * 300,000,000-byte video needs 404,857,600, so it fits.
     */
    private boolean partitionHasEnoughSpace(VHXOfflineVideo video, File file) {
        // keep at least 100 MB free after the download
        long spaceLeft = 100 * 1024 * 1024;

        StatFs statFs = new StatFs(file.getPath());
        long blockSize = statFs.getBlockSizeLong();
        long availableBlocks = statFs.getAvailableBlocksLong();
        long availableSpace = blockSize * availableBlocks;

        return (video.getTotalBytes() + spaceLeft) <= availableSpace;
    }

    /**
     * Returns false for an id found in downloadingVideos and true for any other id, including ids
     * that have no record.
     */
    public synchronized boolean isQueued(long vhxId) {
        for (VHXOfflineVideo video : downloadingVideos) {
            if (video.vhxId == vhxId) {
                return false;
            }
        }

        return true;
    }

    @WorkerThread
    public void updateLicenses(Context context) {
        // Runs on its own thread; a record is stored again only when updateLicense returns true.
        new Thread() {
            @Override
            public void run() {
                List<VHXOfflineVideo> videos = DBManager.getCompletedDownloads();

                for (VHXOfflineVideo video : videos) {
                    if (video.updateLicense(context)) {
                        video.store();
                    }
                }
            }
        }.start();
    }

    /**
     * Called with true once a video was handed to a backend and false when the attempt failed, on
     * the worker thread started by refreshQueue.
     */
    public interface DownloadRequestCallback {
        void processed(boolean successful);
    }

    /**
     * Links an activity to DownloadManager broadcasts. Each instance registers two receivers, and
     * the static counters are shared by all instances.
     */
    public static class DLManagerObserver {
        private BaseActivity activity;
        private BroadcastReceiver completionReceiver;
        private BroadcastReceiver notificationClickReceiver;

        /**
         * Counts observers whose receivers are currently registered.
         */
        private static int totalOfDLManagerObservers = 0;
        private volatile static int broadcastMessageAnsweredCount = 0;

        public DLManagerObserver(BaseActivity activity) {
            this.activity = activity;
            onCreate();
        }

        private void registerReceivers() {
            completionReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Every finished DownloadManager download triggers a refresh so the next video
                    // can start.
                    DLManager.instance().refreshQueue(context);
                }
            };
            activity.registerReceiver(completionReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

            notificationClickReceiver = new BroadcastReceiver() {
                @Override
                public synchronized void onReceive(Context context, Intent intent) {
                    // Every registered observer receives each click broadcast, so this counts the
                    // answers; only the phone branch resets the count.
                    broadcastMessageAnsweredCount++;
                    LoggerHelper.debugLog(activity, broadcastMessageAnsweredCount + " of " + totalOfDLManagerObservers);
                    // Tablets and phones open different home activities, both asked to show the
                    // downloads screen.
                    if (SizeHelper.isTablet(context)) {
                        Intent itt = new Intent(context, HomeTabletActivity.class);
                        itt.putExtra(HomeActivity.LAUNCH_DOWNLOADS_EXTRA, true);
                        context.startActivity(itt);
                    } else {
                        Intent itt = new Intent(context, HomeActivity.class);
                        itt.putExtra(HomeActivity.LAUNCH_DOWNLOADS_EXTRA, true);
                        context.startActivity(itt);
                        broadcastMessageAnsweredCount = 0;
                    }
                }
            };
            activity.registerReceiver(notificationClickReceiver, new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED));

        }

        public void onCreate() {
            // Only the first observer refreshes the queue, and only when its activity isn't
            // finishing; the flag is set either way.
            if (!DLManager.instance().firstRefresh) {
                if (!activity.isFinishing()) {
                    DLManager.instance().refreshQueue(activity);
                }
                DLManager.instance().firstRefresh = true;
            }

            // The null check keeps a repeated onCreate from registering receivers or counting this
            // observer twice.
            if (completionReceiver == null) {
                totalOfDLManagerObservers++;
                registerReceivers();
            }
        }

        /**
         * Unregisters both receivers and drops the activity; failures while unregistering are only
         * printed.
         */
        public void onDestroy() {
            try {
                if (completionReceiver != null) {
                    activity.unregisterReceiver(completionReceiver);
                    activity.unregisterReceiver(notificationClickReceiver);
                    totalOfDLManagerObservers--;
                    completionReceiver = null;
                    notificationClickReceiver = null;
                    activity = null;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
