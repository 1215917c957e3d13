/*
 * Turns a request to save a video offline into a queued download. start skips videos already
 * requested or stored, checks the network, registers the request in a shared static set and
 * fetches the video info. The fetch listener picks a track (adaptive for DRM content, otherwise
 * the one nearest the sync quality preference), rejects unsupported formats and hands the track to
 * DLManager, reporting SUCCESS, ERROR or FORMAT_NOT_SUPPORTED to the optional listener. Cancelling
 * only sets a flag, which the callbacks check at each stage, and each terminal path removes the
 * request from the set.
 */
package tv.vhx.util.download;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.valrebex.player.core.VideoQuality;
import com.valrebex.player.vhx.FetchListener;
import com.valrebex.player.vhx.VHXClient;
import com.valrebex.player.vhx.model.VHXVideoInfo;
import com.valrebex.player.vhx.model.VHXVideoQuality;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import tv.vhx.Preferences;
import tv.vhx.R;
import tv.vhx.api.DBManager;
import tv.vhx.model.VHXOfflineVideo;
import tv.vhx.model.VHXVideo;
import tv.vhx.util.LoggerHelper;
import tv.vhx.util.connectivity.NetworkHelper;

public class VHXVideoDownloadRequest {

    private final Context context;

    private VHXVideo video;

    @Nullable
    private DownloadRequestListener downloadRequestListener;

    private final String M3U8_FORMAT = "m3u8";
    private final String[] NOT_SUPPORTED_FORMATS = {M3U8_FORMAT};

    /**
     * Set by cancelRequestForVideo and read in the fetch and download callbacks, so it is
     * volatile; it is never reset.
     */
    private volatile boolean canceled = false;

    @NonNull
    private static Set<VHXVideoDownloadRequest> videoDownloadRequestSet = new HashSet<>();

    /* Custom interfaces */

    public interface DownloadRequestListener {
        void onResult(VHXVideoDownloadRequest vhxVideoDownloadRequest, VHXVideoDownloadRequestResult result);
    }

    public enum VHXVideoDownloadRequestResult {
        SUCCESS,
        NOT_AUTHORIZED,
        NOT_FOUND,
        FORMAT_NOT_SUPPORTED,
        ERROR
    }

    /* Constructor */

    public VHXVideoDownloadRequest(@NonNull Context context, @NonNull VHXVideo video) {
        // Stores the application context, which the request keeps while it sits in the static set
        // waiting on callbacks.
        this.context = context.getApplicationContext();
        this.video = video;
    }

    /* Getters/Setters */

    public VHXVideo getVideo() {
        return this.video;
    }

    /* Execution of request */
    public void start(@Nullable DownloadRequestListener downloadRequestListener) {
        this.downloadRequestListener = downloadRequestListener;

        VHXOfflineVideo offlineVideo = DLManager.instance().getOfflineVideoForId(context, this.video.vhxId);
        // A repeat call for a video that already has a live request or an offline record does
        // nothing, and the listener is not called.
        if (!isWaitingDownloadRequest(this.video) && offlineVideo == null) {
            startDownload();
        }
    }

    private void startDownload() {
        if (NetworkHelper.isNetworkAvailable(context)) {
            videoDownloadRequestSet.add(this);
            VHXClient.getInstance().loadVHXVideoInfo(video.vhxId, vhxVideoInfoFetchListener);
        } else {
            // Without a network the request is neither registered nor reported to the listener;
            // only a toast is shown.
            Toast.makeText(context, R.string.could_not_reach_server, Toast.LENGTH_SHORT).show();
        }
    }

    private FetchListener<VHXVideoInfo> vhxVideoInfoFetchListener = new FetchListener<VHXVideoInfo>() {

        @Override
        public void onSuccess(@NonNull VHXVideoInfo videoInfo) {
            VHXVideoQuality videoQuality;
            // DRM videos always use the adaptive quality and skip the preference-based choice.
            if (videoInfo.getDrmInfo() != null) {
                videoQuality = videoInfo.getVideoQuality(VHXVideoInfo.Resolution.rAdaptive);
            } else {
                videoQuality = getClosestTrack(videoInfo);
            }

            if (videoQuality != null) {
                // Cancellation here is silent: the request leaves the set and the listener gets no
                // result. A null quality skips this check and reports ERROR through onFailure.
                if (canceled) {
                    videoDownloadRequestSet.remove(VHXVideoDownloadRequest.this);
                    return;
                }

                if (!supportsFormat(videoQuality.getFormat())) {
                    if (downloadRequestListener != null)
                        downloadRequestListener.onResult(VHXVideoDownloadRequest.this,
                        VHXVideoDownloadRequestResult.FORMAT_NOT_SUPPORTED);
                    videoDownloadRequestSet.remove(VHXVideoDownloadRequest.this);
                    return;
                }

                DLManager.instance().download(context, videoInfo, videoQuality, new DLManager.DownloadRequestCallback() {
                    @Override
                    public void processed(boolean success) {
                        if (success) {
                            // Here the cancel came after the download was queued, so the queued
                            // video is deleted by id and the listener hears nothing.
                            if (canceled) {
                                // DOWNLOAD CANCELED WHILE EXECUTING
                                DLManager.instance().delete(context, VHXVideoDownloadRequest.this.video.vhxId);
                            } else {
                                // Download subtitles
                                DLManager.instance().download(context, DBManager.getSubtitles(VHXVideoDownloadRequest.this.video));
                                // Subtitles are queued only after the video download succeeded,
                                // and SUCCESS is reported without waiting on them.
                                if (downloadRequestListener != null)
                                    downloadRequestListener.onResult(VHXVideoDownloadRequest.this, VHXVideoDownloadRequestResult.SUCCESS);
                            }
                        } else if (downloadRequestListener != null) {
                            downloadRequestListener.onResult(VHXVideoDownloadRequest.this, VHXVideoDownloadRequestResult.ERROR);
                        }

                        // Reached on every outcome of the download callback, so the request always
                        // leaves the set.
                        videoDownloadRequestSet.remove(VHXVideoDownloadRequest.this);
                    }
                });

            } else {
                onFailure(null);
            }
        }

        @Override
        public void onFailure(Throwable throwable) {
            if (downloadRequestListener != null)
                downloadRequestListener.onResult(VHXVideoDownloadRequest.this, VHXVideoDownloadRequestResult.ERROR);
            videoDownloadRequestSet.remove(VHXVideoDownloadRequest.this);
        }
    };

    private boolean supportsFormat(String format) {
        // Matching is exact and case-sensitive; a null format counts as supported.
        for (String notSupported : NOT_SUPPORTED_FORMATS) {
            if (notSupported.equals(format)) {
                return false;
            }
        }

        return true;
    }

    /* Request management */

    public static synchronized boolean isWaitingDownloadRequest(VHXVideo video) {
        boolean isWaitingDownloadRequest = false;

        // The loop walks a copy, so canceled requests can be removed from the set during it. It
        // returns true when any non-canceled request has the same vhxId.
        for (VHXVideoDownloadRequest request: videoDownloadRequestSet.toArray(new VHXVideoDownloadRequest[videoDownloadRequestSet.size()])) {
            if (request.canceled) {
                videoDownloadRequestSet.remove(request);
                continue;
            }

            if (request.video.vhxId == video.vhxId) {
                isWaitingDownloadRequest = !request.canceled;
            }
        }

        return isWaitingDownloadRequest;
    }

    public static void cancelRequestForVideo(long videoId) {
        VHXVideoDownloadRequest videoDownloadRequestToCancel = null;

        // Only the first matching request is flagged. Its fetch keeps running, and the flag takes
        // effect in its callbacks.
        for (VHXVideoDownloadRequest request: videoDownloadRequestSet) {
            if (request.video.vhxId == videoId) {
                videoDownloadRequestToCancel = request;
                break;
            }
        }

        if (videoDownloadRequestToCancel != null) {
            LoggerHelper.debugLog(videoDownloadRequestToCancel, "Canceling request for video: "+videoDownloadRequestToCancel.video.name);
            videoDownloadRequestToCancel.cancel();
        }
    }

    private void cancel() {
        canceled = true;
    }

    /*FINDS THE CLOSEST TRACK TO THE ONE SELECTED IN THE OPTIONS MENU*/

    private VHXVideoQuality getClosestTrack(VHXVideoInfo vhxVideoInfo) {
        List<VideoQuality> videoQualities = vhxVideoInfo.getVideoQualities();

        String[] qualities = context.getResources().getStringArray(R.array.video_sync_quality);
        // The stored preference indexes the quality string array; that entry in lowercase becomes
        // the comparator's target.
        String selectedQuality = qualities[Preferences.with(context).getSyncQuality()].toLowerCase();

        // Sorts the info's quality list so the nearest resolution comes first. An empty list
        // yields null, which the caller reports as ERROR.
        Collections.sort(videoQualities, new ResolutionComparator(selectedQuality));
        return videoQualities.isEmpty() ? null : (VHXVideoQuality)videoQualities.get(0);
    }

    private class ResolutionComparator implements Comparator<VideoQuality> {
        private int targetResolution;

        public ResolutionComparator(String targetResolution){
            this.targetResolution = getValue(targetResolution);
        }

        /**
         * Orders tracks by distance from the target, with ties going to the lower resolution. With
         * target 720, 480 (distance 240) comes first, then 360 and 1080 (both distance 360), with
         * 360 before 1080.
         */
        public int compare(VideoQuality track1, VideoQuality track2)
        {
            int value1 = getValue(track1.getLabel());
            int value2 = getValue(track2.getLabel());

            int distance1 = Math.abs(value1 - targetResolution);
            int distance2 = Math.abs(value2 - targetResolution);

            if(distance1 != distance2) {
                return distance1 - distance2;
            }else{
                return value1 - value2;
            }
        }
    }

    /**
     * Keeps only the digits of a label, so "1080p" gives 1080; a label with no digits gives 0.
     */
    public int getValue(String resolution){
        String number = resolution.replaceAll("[^0-9]", "");
        return !number.isEmpty()? Integer.parseInt(number) : 0;
    }
}
