/*
 * Stand-in for download-to-go's clear.DefaultProviderProxy: keeps the download items (in shared
 * preferences), downloads each item's media over HTTP into files/dtg/<id>/ on background threads (a paused
 * item goes on with a range request; a DASH manifest's BaseURL media come along beside it) and reports metadata, start, progress, completion and failure on the main thread.
 */
package com.kaltura.dtg.clear;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.kaltura.dtg.ContentManager;
import com.kaltura.dtg.DownloadItem;
import com.kaltura.dtg.DownloadProvider;
import com.kaltura.dtg.DownloadState;
import com.kaltura.dtg.DownloadStateListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class DefaultProviderProxy implements DownloadProvider {
    private static final String PREFS = "dtg_items";
    private static final int TIMEOUT_MS = 30000;
    private static final long PROGRESS_INTERVAL_MS = 500;

    private final Context context;
    private final SharedPreferences prefs;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, DefaultDownloadItem> items = new HashMap<>();
    private final ExecutorService metadataExecutor = Executors.newCachedThreadPool();
    private final ThreadPoolExecutor downloadExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
    private DownloadStateListener listener;
    private boolean started;

    public DefaultProviderProxy(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Loads the stored items once; a download cut off by the end of the process comes back PAUSED. */
    @Override
    public synchronized void start(final ContentManager.OnStartedListener onStarted) {
        if (!started) {
            for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
                try {
                    JSONObject json = new JSONObject((String) entry.getValue());
                    DefaultDownloadItem item = newItem(entry.getKey(), json.getString("url"));
                    item.state = DownloadState.valueOf(json.getString("state"));
                    item.estimatedSizeBytes = json.getLong("estimated");
                    item.downloadedSizeBytes = item.file.length();
                    if (item.state == DownloadState.IN_PROGRESS) {
                        item.state = DownloadState.PAUSED;
                    }
                    items.put(item.getItemId(), item);
                } catch (JSONException | ClassCastException | IllegalArgumentException e) {
                    prefs.edit().remove(entry.getKey()).apply();
                }
            }
            started = true;
        }
        if (onStarted != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onStarted.onStarted();
                }
            });
        }
    }

    @Override
    public void setDownloadStateListener(DownloadStateListener listener) {
        this.listener = listener;
    }

    @Override
    public void setMaxConcurrentDownloads(int maxConcurrentDownloads) {
        int max = Math.max(1, maxConcurrentDownloads);
        if (max > downloadExecutor.getMaximumPoolSize()) {
            downloadExecutor.setMaximumPoolSize(max);
            downloadExecutor.setCorePoolSize(max);
        } else {
            downloadExecutor.setCorePoolSize(max);
            downloadExecutor.setMaximumPoolSize(max);
        }
    }

    private DefaultDownloadItem newItem(String itemId, String contentURL) {
        String name = Uri.parse(contentURL).getLastPathSegment();
        File dir = new File(new File(context.getFilesDir(), "dtg"), itemId);
        return new DefaultDownloadItem(this, itemId, contentURL, new File(dir, name == null || name.isEmpty() ? "media" : name));
    }

    @Override
    public synchronized DownloadItem createItem(String itemId, String contentURL) {
        DefaultDownloadItem item = items.get(itemId);
        if (item == null) {
            item = newItem(itemId, contentURL);
            items.put(itemId, item);
            save(item);
        }
        return item;
    }

    @Override
    public synchronized DownloadItem findItem(String itemId) {
        return items.get(itemId);
    }

    @Override
    public synchronized void removeItem(DownloadItem downloadItem) {
        DefaultDownloadItem item = (DefaultDownloadItem) downloadItem;
        item.removed = true;
        items.remove(item.getItemId());
        prefs.edit().remove(item.getItemId()).apply();
        deleteFiles(item);
    }

    private static void deleteFiles(DefaultDownloadItem item) {
        File[] files = item.file.getParentFile().listFiles();
        for (File file : files == null ? new File[0] : files) {
            file.delete();
        }
        item.file.getParentFile().delete();
    }

    @Override
    public String getPlaybackURL(String itemId) {
        DefaultDownloadItem item;
        synchronized (this) {
            item = items.get(itemId);
        }
        return item == null ? null : Uri.fromFile(item.file).toString();
    }

    private synchronized void save(DefaultDownloadItem item) {
        if (item.removed) {
            return;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("url", item.getContentURL());
            json.put("state", item.state.name());
            json.put("estimated", item.estimatedSizeBytes);
            prefs.edit().putString(item.getItemId(), json.toString()).apply();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private HttpURLConnection open(DefaultDownloadItem item, long from) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(item.getContentURL()).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        if (from > 0) {
            connection.setRequestProperty("Range", "bytes=" + from + "-");
        }
        int code = connection.getResponseCode();
        if (code < 200 || code >= 300) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + item.getContentURL());
        }
        return connection;
    }

    /** Reads the size from the response headers of the media request (the body is not read). */
    @Override
    public void loadItemMetadata(DownloadItem downloadItem) {
        // Only the Content-Length header is read, and onTracksAvailable is never called, so a DASH
        // or HLS item offers no track choice, unlike download-to-go, which reads the manifest here
        // and offers its tracks through onTracksAvailable.
        final DefaultDownloadItem item = (DefaultDownloadItem) downloadItem;
        metadataExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Exception error = null;
                try {
                    HttpURLConnection connection = open(item, 0);
                    item.estimatedSizeBytes = connection.getContentLengthLong();
                    connection.disconnect();
                    item.state = DownloadState.INFO_LOADED;
                    save(item);
                } catch (IOException e) {
                    error = e;
                }
                final Exception metadataError = error;
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onDownloadMetadata(item, metadataError);
                    }
                });
            }
        });
    }

    @Override
    public void startDownload(DownloadItem downloadItem) {
        final DefaultDownloadItem item = (DefaultDownloadItem) downloadItem;
        // A paused item goes on from the bytes it has; any other starts from zero.
        item.downloadedSizeBytes = item.state == DownloadState.PAUSED ? item.file.length() : 0;
        item.state = DownloadState.IN_PROGRESS;
        save(item);
        post(new Runnable() {
            @Override
            public void run() {
                listener.onDownloadStart(item);
            }
        });
        downloadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                download(item);
            }
        });
    }

    private void download(final DefaultDownloadItem item) {
        try {
            HttpURLConnection connection = open(item, item.downloadedSizeBytes);
            // 206: the server sends the rest, appended to the bytes already there.
            boolean resumed = connection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL;
            if (!resumed) {
                item.downloadedSizeBytes = 0;
            }
            long length = connection.getContentLengthLong();
            if (length > 0) {
                item.estimatedSizeBytes = item.downloadedSizeBytes + length;
            }
            item.file.getParentFile().mkdirs();
            long lastReport = System.currentTimeMillis();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(item.file, resumed);
            try {
                byte[] buffer = new byte[64 * 1024];
                int read;
                while (!item.removed && (read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    item.downloadedSizeBytes += read;
                    long now = System.currentTimeMillis();
                    if (now - lastReport >= PROGRESS_INTERVAL_MS) {
                        lastReport = now;
                        reportProgress(item, item.downloadedSizeBytes);
                    }
                }
            } finally {
                out.close();
                in.close();
                connection.disconnect();
            }
            if (item.removed) {
                deleteFiles(item);
                return;
            }
            if (item.estimatedSizeBytes <= 0) {
                item.estimatedSizeBytes = item.downloadedSizeBytes;
            }
            // Only a DASH manifest's BaseURL files are fetched beside it, and an HLS playlist
            // stays a lone file without its segments, unlike download-to-go, which downloads the
            // chunks of both formats.
            if (item.file.getName().endsWith(".mpd")) {
                downloadManifestMedia(item);
            }
            reportProgress(item, item.downloadedSizeBytes);
            item.state = DownloadState.COMPLETED;
            save(item);
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onDownloadComplete(item);
                }
            });
        } catch (final IOException e) {
            if (item.removed) {
                deleteFiles(item);
                return;
            }
            item.state = DownloadState.FAILED;
            save(item);
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onDownloadFailure(item, e);
                }
            });
        }
    }

    /** Fetches the media each BaseURL of the downloaded manifest names, relative to it, into the item's folder. */
    private void downloadManifestMedia(DefaultDownloadItem item) throws IOException {
        String manifest = new String(java.nio.file.Files.readAllBytes(item.file.toPath()), "UTF-8");
        java.util.regex.Matcher baseUrl = java.util.regex.Pattern.compile("<BaseURL>([^<]+)</BaseURL>").matcher(manifest);
        while (baseUrl.find() && !item.removed) {
            String name = baseUrl.group(1).trim();
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(item.getContentURL()), name).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + name);
            }
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(new File(item.file.getParentFile(), new File(name).getName()))) {
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                connection.disconnect();
            }
        }
    }

    private void reportProgress(final DefaultDownloadItem item, final long downloadedBytes) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onProgressChange(item, downloadedBytes);
            }
        });
    }

    /** Listener calls run on the main thread, as the app's listener shows toasts and notifications. */
    private void post(Runnable call) {
        if (listener != null) {
            mainHandler.post(call);
        }
    }
}
