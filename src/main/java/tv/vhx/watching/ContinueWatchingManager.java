/*
 * Keeps a local "continue watching" playlist collection in the database under a fixed id,
 * refreshes its items from the API and answers whether an item is on it.
 * getContinueWatchingCollection creates or repairs the stored collection, giving it an endpoint
 * URL for the given product. updateContinueWatching requests items over Retrofit. On success it
 * first makes sure the collection exists, then stores the items into it, keeps the stored list in
 * memory and passes it to the caller's callback. Callers share one instance from instance().
 */
package tv.vhx.watching;

import android.content.Context;

import java.util.Locale;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import tv.vhx.Preferences;
import tv.vhx.R;
import tv.vhx.api.DBManager;
import tv.vhx.api.ListHolder;
import tv.vhx.api.RestClient;
import tv.vhx.model.VHXCollection;
import tv.vhx.model.VHXListItem;
import tv.vhx.util.db.DBTransaction;

public class ContinueWatchingManager {

    /**
     * Fixed database key for the locally built collection; both the lookup in
     * getContinueWatchingCollection and the membership check in isOnContinueWatching use this id.
     */
    final public static long CONTINUE_WATCHING_COLLECTION_FAKE_ID = -1;

    final public static String CONTINUE_WATCHING_KEYWORD = "watching";

    private static final String CONTINUE_WATCHING_URI = "%s/me/watching?product=%s&per_page=500";
    private static final String PRODUCT_URI = "https://api.vhx.tv/products/%d";

    /**
     * Holds the list returned by the last successful database store in updateContinueWatching;
     * clearContinueWatchingCache resets it.
     */
    private ListHolder<VHXListItem> continueWatchingCache;
    private static ContinueWatchingManager instance;
    /**
     * Creates the shared instance on the first call and returns the same object after that.
     */
    public static ContinueWatchingManager instance() {
        if (instance == null) {
            instance = new ContinueWatchingManager();
        }
        return instance;
    }

    public ContinueWatchingManager() {
    }

    //
    // Cache
    //

    public void clearContinueWatchingCache() {
        // Resets to an empty holder, not null.
        continueWatchingCache = new ListHolder<>();
    }

    //
    // Plumbing
    //

    public VHXCollection getContinueWatchingCollection(Context context, long productId) {

        // See if the collection is in the DB
        VHXCollection continueWatchingCollection = DBManager.get(VHXCollection.class, CONTINUE_WATCHING_COLLECTION_FAKE_ID);

        // If the collection isn't in the db yet, create it and add to DB
        if (continueWatchingCollection == null) {
            // Only this first-time path sets the name from the string resource and the type
            // "playlist"; the repair branch below leaves those fields as they are.
            continueWatchingCollection = new VHXCollection();
            continueWatchingCollection.name = context.getString(R.string.continue_watching_title);
            continueWatchingCollection.vhxId = CONTINUE_WATCHING_COLLECTION_FAKE_ID;

            String productUri =
                    String.format(Locale.US, PRODUCT_URI, productId);
            continueWatchingCollection.hmURI =
                    String.format(Locale.US, CONTINUE_WATCHING_URI, Preferences.with(context).getBaseUrl(), productUri);
            // hmURI and links_items get the same URL. The null check on links_items below decides
            // whether a stored collection still needs its URLs filled in.
            continueWatchingCollection.links_items = continueWatchingCollection.hmURI;
            continueWatchingCollection.type = "playlist";
            continueWatchingCollection.store();

            return continueWatchingCollection;
        }

        // If links_items is not already set, set it to the continue watching endpoint.
        if (continueWatchingCollection.links_items == null) {
            String productUri =
                    String.format(Locale.US, PRODUCT_URI, productId);
            continueWatchingCollection.hmURI =
                    String.format(Locale.US, CONTINUE_WATCHING_URI, Preferences.with(context).getBaseUrl(), productUri);
            continueWatchingCollection.links_items = continueWatchingCollection.hmURI;
            continueWatchingCollection.store();
        }

        return continueWatchingCollection;
    }

    //
    // HTTP Requests
    //

    public void updateContinueWatching(final Context context, final long productId, final ContinueWatchingManagerUpdateCallback callback) {

        String continueWatchingURI =
                PRODUCT_URI.replace("%d", Long.toString(productId));

        final Callback<ListHolder<VHXListItem>> continueWatchingCallback = new Callback<ListHolder<VHXListItem>>() {

            @Override
            public void success(ListHolder<VHXListItem> continueWatching, Response response) {
                // Fetching the collection here creates it in the database if it is missing, before
                // the items are stored into it; the literal 1 is passed through unchanged.
                DBManager.storeCollectionItems(continueWatching, getContinueWatchingCollection(context, productId), 1, new DBTransaction.DBResult<ListHolder<VHXListItem>>() {
                    @Override
                    public void onResult(boolean success, ListHolder<VHXListItem> result) {
                        // The cache is assigned before the caller is notified, so the callback
                        // receives the same holder that continueWatchingCache now references.
                        continueWatchingCache = result;
                        if (callback != null) {
                            callback.finish(true, continueWatchingCache);
                        }
                    }
                });
            }

            @Override
            public void failure(RetrofitError error) {
                // On failure the cache is left as it was.
                if (callback != null) {
                    callback.finish(false, null);
                }
            }
        };

        RestClient.getApiService().getWatching(continueWatchingURI, continueWatchingCallback);
    }

    /**
     * Checks only local database membership, so the answer reflects the last stored update.
     */
    public boolean isOnContinueWatching(VHXListItem vhxListItem) {
        return DBManager.collectionContains(vhxListItem.vhxId, CONTINUE_WATCHING_COLLECTION_FAKE_ID);
    }

    //
    // Callback Interface
    //

    public interface ContinueWatchingManagerUpdateCallback {
        /**
         * continueWatching is null whenever success is false.
         */
        public void finish(boolean success, ListHolder<VHXListItem> continueWatching);
    }
}
