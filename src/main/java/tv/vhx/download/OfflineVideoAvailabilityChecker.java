package tv.vhx.download;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.util.List;

import tv.vhx.api.DBManager;
import tv.vhx.model.VHXOfflineVideo;
import tv.vhx.util.download.CustomContentManager;
import tv.vhx.util.download.DLManager;

/**
 * Goes over the finished downloads: one whose files are gone (cleared storage, removed card,
 * files deleted by hand) is deleted from the list, and a DRM download without a valid licence
 * gets its licence fetched again.
 */
public class OfflineVideoAvailabilityChecker {

    /**
     * Runs on a worker thread, since the licence request goes over the network.
     */
    public static void check(Context context) {
        final Context appContext = context.getApplicationContext();
        new Thread() {
            @Override
            public void run() {
                List<VHXOfflineVideo> videos = DBManager.getCompletedDownloads();
                for (VHXOfflineVideo video : videos) {
                    if (!filesArePresent(appContext, video)) {
                        DLManager.instance().delete(appContext, video);
                    } else if (video.hasDrm() && !hasValidLicense(video)) {
                        if (video.updateLicense(appContext)) {
                            video.store();
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * DRM downloads keep the playback URL of their local copy: a file URL is checked on disk,
     * any other one by asking the download-to-go manager for the item. Plain downloads are a
     * single file that the system download must still report as successful.
     */
    private static boolean filesArePresent(Context context, VHXOfflineVideo video) {
        if (video.hasDrm()) {
            if (video.getPath() == null) {
                return false;
            }
            Uri uri = Uri.parse(video.getPath());
            if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
                return new File(uri.getPath()).exists();
            }
            return CustomContentManager.getInstance(context).findItem(String.valueOf(video.vhxId)) != null;
        }
        return DLManager.instance().getFile(context, video) != null;
    }

    private static boolean hasValidLicense(VHXOfflineVideo video) {
        return video.getOfflineLicenseId() != null && video.getExpirationDate() > System.currentTimeMillis();
    }
}
