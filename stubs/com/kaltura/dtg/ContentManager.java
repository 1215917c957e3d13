/* Stand-in for download-to-go's ContentManager: the app's entry point for item downloads, handing the listeners' events on. */
package com.kaltura.dtg;

import android.content.Context;

import com.kaltura.dtg.clear.Factory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ContentManager {

    public interface OnStartedListener {
        void onStarted();
    }

    private static ContentManager instance;
    private static Context instanceContext;

    private final DownloadProvider provider;
    private final List<DownloadStateListener> listeners = new CopyOnWriteArrayList<>();

    protected ContentManager(Context context) {
        provider = Factory.getProvider(context.getApplicationContext());
        provider.setDownloadStateListener(new DownloadStateListener() {
            @Override
            public void onDownloadComplete(DownloadItem item) {
                for (DownloadStateListener listener : listeners) {
                    listener.onDownloadComplete(item);
                }
            }

            @Override
            public void onProgressChange(DownloadItem item, long downloadedBytes) {
                for (DownloadStateListener listener : listeners) {
                    listener.onProgressChange(item, downloadedBytes);
                }
            }

            @Override
            public void onDownloadStart(DownloadItem item) {
                for (DownloadStateListener listener : listeners) {
                    listener.onDownloadStart(item);
                }
            }

            @Override
            public void onDownloadPause(DownloadItem item) {
                for (DownloadStateListener listener : listeners) {
                    listener.onDownloadPause(item);
                }
            }

            @Override
            public void onDownloadFailure(DownloadItem item, Exception error) {
                for (DownloadStateListener listener : listeners) {
                    listener.onDownloadFailure(item, error);
                }
            }

            @Override
            public void onDownloadMetadata(DownloadItem item, Exception error) {
                for (DownloadStateListener listener : listeners) {
                    listener.onDownloadMetadata(item, error);
                }
            }

            @Override
            public void onTracksAvailable(DownloadItem item, DownloadItem.TrackSelector trackSelector) {
                for (DownloadStateListener listener : listeners) {
                    listener.onTracksAvailable(item, trackSelector);
                }
            }
        });
    }

    /** One manager per application (a new application, e.g. each test's, gets a new one). */
    public static synchronized ContentManager getInstance(Context context) {
        if (instance == null || instanceContext != context.getApplicationContext()) {
            instance = new ContentManager(context);
            instanceContext = context.getApplicationContext();
        }
        return instance;
    }

    public void addDownloadStateListener(DownloadStateListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeDownloadStateListener(DownloadStateListener listener) {
        listeners.remove(listener);
    }

    public void setMaxConcurrentDownloads(int maxConcurrentDownloads) {
        provider.setMaxConcurrentDownloads(maxConcurrentDownloads);
    }

    /** Loads the stored items; the listener is called on the main thread once they are ready. */
    public void start(OnStartedListener listener) {
        provider.start(listener);
    }

    /** A new item for the id, or the existing one if the id is already known. */
    public DownloadItem createItem(String itemId, String contentURL) {
        return provider.createItem(itemId, contentURL);
    }

    public DownloadItem findItem(String itemId) {
        return provider.findItem(itemId);
    }

    /** Stops the item's download if running and deletes its file. */
    public void removeItem(String itemId) {
        DownloadItem item = provider.findItem(itemId);
        if (item != null) {
            provider.removeItem(item);
        }
    }

    /** file:// URL of the item's local copy (where it is, or will be once downloaded); null for an unknown id. */
    public String getPlaybackURL(String itemId) {
        return provider.getPlaybackURL(itemId);
    }
}
