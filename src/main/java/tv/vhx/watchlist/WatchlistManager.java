/*
 * Keeps a local watchlist playlist collection in the database under its own fixed id, mirroring
 * the server. updateWatchlist refreshes the items, and the add and remove methods change one video
 * on the server before changing the local copy. getWatchlistCollection creates or repairs the
 * stored collection, and updateWatchlist stores fetched items into it. addToWatchlist and
 * removeFromWatchlist send an analytics event on every successful response. They change the local
 * collection only when the HTTP status is 204.
 */
package tv.vhx.watchlist;

import android.content.Context;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import tv.vhx.Preferences;
import tv.vhx.R;
import tv.vhx.api.DBManager;
import tv.vhx.api.ListHolder;
import tv.vhx.api.RestClient;
import tv.vhx.api.analytics.AnalyticsClient;
import tv.vhx.model.VHXCollection;
import tv.vhx.model.VHXListItem;
import tv.vhx.model.VHXVideo;
import tv.vhx.util.db.DBTransaction;

public class WatchlistManager {

    /**
     * A value other than the continue-watching id of -1 keeps the two local collections apart in
     * the database.
     */
    final public static long WATCHLIST_COLLECTION_FAKE_ID = -2;

    final public static String WATCHLIST_KEYWORD = "watchlist";

    /**
     * Same layout as the continue-watching URL, but the path is /me/watchlist.
     */
    private static final String WATCHLIST_URI = "%s/me/watchlist?product=%s&per_page=500";
    private static final String PRODUCT_URI = "https://api.vhx.tv/products/%d";

    private static WatchlistManager instance;
    /**
     * Only called from instance(); it sets the static field itself and also returns it.
     */
    private static WatchlistManager init() {
        instance = new WatchlistManager();
        return instance;
    }
    public static WatchlistManager instance() {
        if (instance == null) {
            instance = init();
        }
        return instance;
    }

    /**
     * Private, so instance() is the only way to get a manager.
     */
    private WatchlistManager() {

    }

    //
    // Plumbing
    //

    public VHXCollection getWatchlistCollection(Context context, long productId) {

        // See if the collection is in the DB
        VHXCollection watchlistCollection = DBManager.get(VHXCollection.class, WATCHLIST_COLLECTION_FAKE_ID);

        // If the collection isn't in the db yet, create it and add to DB
        if (watchlistCollection == null) {
            // Only on creation: the name comes from the my_list_title resource and the type is set
            // to "playlist".
            watchlistCollection = new VHXCollection();
            watchlistCollection.name = context.getString(R.string.my_list_title);
            watchlistCollection.vhxId = WATCHLIST_COLLECTION_FAKE_ID;

            String productUri =
                    String.format(Locale.US, PRODUCT_URI, productId);
            watchlistCollection.hmURI =
                    String.format(Locale.US, WATCHLIST_URI, Preferences.with(context).getBaseUrl(), productUri);
            watchlistCollection.links_items = watchlistCollection.hmURI;
            watchlistCollection.type = "playlist";
            watchlistCollection.store();

        } else if (watchlistCollection.links_items == null) {

            // If links_items is not already set, set it to the watchlist endpoint.
            String productUri =
                    String.format(Locale.US, PRODUCT_URI, productId);
            watchlistCollection.hmURI =
                    String.format(Locale.US, WATCHLIST_URI, Preferences.with(context).getBaseUrl(), productUri);
            watchlistCollection.links_items = watchlistCollection.hmURI;
            watchlistCollection.store();

        }

        return watchlistCollection;
    }

    //
    // HTTP Requests
    //

    public void updateWatchlist(final Context context, final long productId, final WatchListManagerUpdateCallback callback) {

        String watchlistURI =
                String.format(Locale.US, PRODUCT_URI, productId);

        final Callback<ListHolder<VHXListItem>> watchlistCallback = new Callback<ListHolder<VHXListItem>>() {

            @Override
            public void success(ListHolder<VHXListItem> watchlist, Response response) {
                // Unlike the continue-watching manager, no in-memory cache is kept; the stored
                // result goes straight to the callback.
                DBManager.storeCollectionItems(watchlist, getWatchlistCollection(context, productId), 1, new DBTransaction.DBResult<ListHolder<VHXListItem>>() {
                    @Override
                    public void onResult(boolean success, ListHolder<VHXListItem> result) {
                        if (callback != null) {
                            callback.finish(true, result);
                        }
                    }
                });
            }

            @Override
            public void failure(RetrofitError error) {
                if (callback != null) {
                    callback.finish(false, null);
                }
            }
        };

        RestClient.getApiService().getWatchlist(watchlistURI, watchlistCallback);
    }

    /**
     * Answers from the local collection only, so it reflects the last update, add or remove.
     */
    public boolean isOnWatchlist(VHXVideo video) {
        return DBManager.collectionContains(video.vhxId, WATCHLIST_COLLECTION_FAKE_ID);
    }

    public void addToWatchlist(final Context context, final VHXVideo video, final WatchListManagerActionCallback callback) {

        Map<String, String> postParams = new HashMap<String, String>();
        // The server identifies the video by its hmURI, sent as the "video" form value.
        postParams.put("video", video.hmURI);

        Callback<String> addToWatchlistCallback = new Callback<String>() {

            @Override
            public void success(String string, Response response) {

                // Analytics
                AnalyticsClient.sendSegmentVideoEvent(context, "addwatchlist", 0, null, false, 0, video, null, false);

                // Only HTTP 204 counts. The local add then runs, and the callback receives the
                // database step's own success flag.
                boolean success = (response.getStatus() == 204);
                if (success) {
                    DBManager.addItemToCollection(video.vhxId, WATCHLIST_COLLECTION_FAKE_ID, new DBTransaction.DBResult<Void>() {
                        @Override
                        public void onResult(boolean success, Void result) {
                            if (callback != null) {
                                callback.finish(success);
                            }
                        }
                    });
                }
            }

            @Override
            public void failure(RetrofitError error) {

                if (callback != null) {
                    callback.finish(false);
                }
            }
        };

        RestClient.getApiService().addToWatchlist(postParams, addToWatchlistCallback);
    }

    public void removeFromWatchlist(final Context context, final VHXVideo video, final WatchListManagerActionCallback callback) {

        Callback<String> removeFromWatchlistCallback = new Callback<String>() {

            @Override
            public void success(String string, Response response) {

                // Analytics
                AnalyticsClient.sendSegmentVideoEvent(context, "removewatchlist", 0, null, false, 0, video, null, false);

                // The local removal is not awaited, since it takes no result callback; the caller
                // learns only whether the status was 204.
                boolean success = (response.getStatus() == 204);
                if (success) {
                    DBManager.removeItemFromCollection(video.vhxId, WATCHLIST_COLLECTION_FAKE_ID);
                }

                if (callback != null) {
                    callback.finish(success);
                }
            }

            @Override
            public void failure(RetrofitError error) {

                if (callback != null) {
                    callback.finish(false);
                }
            }
        };

        // The removal request is addressed by the video's hmURI instead of a parameter map.
        RestClient.getApiService().removeFromWatchlist(video.hmURI, removeFromWatchlistCallback);
    }

    //
    // Callback Interface
    //

    public interface WatchListManagerUpdateCallback {
        /**
         * watchlist is null whenever success is false.
         */
        public void finish(boolean success, ListHolder<VHXListItem> watchlist);
    }

    public interface WatchListManagerActionCallback {
        public void finish(boolean success);
    }

}
