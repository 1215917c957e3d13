package tv.vhx.util.download;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.drm.DrmSessionEventListener;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.drm.MediaDrmCallback;
import com.google.android.exoplayer2.drm.OfflineLicenseHelper;
import com.google.android.exoplayer2.source.dash.DashUtil;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import java.io.IOException;
import java.util.HashMap;

/**
 * Fetches and stores Widevine licences for downloaded DASH videos, so they play offline.
 */
public final class DRMLicenseFetcher {

    public static final DRMLicenseFetcher INSTANCE = new DRMLicenseFetcher();

    private DRMLicenseFetcher() {
    }

    /**
     * A Widevine licence helper that asks the given callback for keys.
     */
    @NonNull
    public OfflineLicenseHelper getOfflineLicenseHelper(@NonNull MediaDrmCallback mediaDrmCallback) {
        return new OfflineLicenseHelper(C.WIDEVINE_UUID, FrameworkMediaDrm.DEFAULT_PROVIDER, mediaDrmCallback,
                new HashMap<String, String>(), new DrmSessionEventListener.EventDispatcher());
    }

    /**
     * Downloads a licence for the DASH manifest at {@code manifestPath} (a local path or a URL) and
     * returns its key set id.
     *
     * @throws IOException when the manifest cannot be read, holds no DRM data, or the licence
     *                     request fails
     */
    @WorkerThread
    @NonNull
    public byte[] getLicenseId(@NonNull Context context, @NonNull OfflineLicenseHelper offlineLicenseHelper, @NonNull String manifestPath) throws IOException {
        DataSource dataSource = new DefaultDataSourceFactory(context).createDataSource();
        DashManifest manifest = DashUtil.loadManifest(dataSource, Uri.parse(manifestPath));
        Format format = DashUtil.loadFormatWithDrmInitData(dataSource, manifest.getPeriod(0));
        if (format == null || format.drmInitData == null) {
            throw new IOException("No DRM data in " + manifestPath);
        }
        return offlineLicenseHelper.downloadLicense(format);
    }
}
