package tv.vhx.util.download;

import android.content.Context;
import android.support.annotation.NonNull;

import com.kaltura.dtg.ContentManager;

/**
 * The app's one download-to-go manager, used for DRM (DASH) downloads. The first use registers
 * {@link DownloadStateListenerImp}, which picks the track, starts the download once its metadata is
 * in, shows progress and stores the result and its licence.
 */
public final class CustomContentManager {

    private static ContentManager contentManager;

    private CustomContentManager() {
    }

    @NonNull
    public static synchronized ContentManager getInstance(@NonNull Context context) {
        if (contentManager == null) {
            Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            ContentManager manager = ContentManager.getInstance(appContext);
            manager.addDownloadStateListener(new DownloadStateListenerImp(appContext));
            contentManager = manager;
        }
        return contentManager;
    }
}
