/*
 * Connects the API to the local ActiveAndroid database. List loaders first hand any cached rows to
 * a ListReceiver, then request the same page over the network with a FetchListCallback. That
 * callback stores the page through storeCollectionItems, then posts the elements to the receiver
 * on the main thread. On page 1 the store clears the owner's old order rows and writes positions
 * from the page offset. Order tables link each child to a parent with a position, and
 * updatePosition reads them back. The offline download methods are plain reads.
 */
package tv.vhx.api;

import android.os.Handler;
import android.os.Looper;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import tv.vhx.Preferences;
import tv.vhx.branded.BrandedManager;
import tv.vhx.model.BaseModel;
import tv.vhx.model.VHXCollection;
import tv.vhx.model.VHXCollectionOrder;
import tv.vhx.model.VHXCollectionsTabOrder;
import tv.vhx.model.VHXItem;
import tv.vhx.model.VHXItemOrder;
import tv.vhx.model.VHXListItem;
import tv.vhx.model.VHXOfflineSubtitle;
import tv.vhx.model.VHXOfflineVideo;
import tv.vhx.model.VHXPlaylistOrder;
import tv.vhx.model.VHXSubtitle;
import tv.vhx.model.VHXVideo;
import tv.vhx.model.VHXVideoFile;
import tv.vhx.util.db.DBTransaction;

/**
 * Handles database queries for videos and collections
 *
 */
public class DBManager {

    /**
     * Returns the single row whose vhxId matches, or null when there is none, as executeSingle
     * gives for an empty result.
     */
    public static <T extends BaseModel> T get(Class<T> type, long vhxId) {
        return new Select().from(type).where("vhxId=?", vhxId).executeSingle();
    }

    /**
     * Membership is the existence of a VHXPlaylistOrder row linking the video to the collection.
     */
    public static boolean collectionContains(long videoId, long collectionId) {
        return new Select().from(VHXPlaylistOrder.class).where("videoId=? AND parentId=?", videoId, collectionId).exists();
    }

    /**
     * New items go to the front of the collection, and every existing row is renumbered. Rows at
     * positions 0, 1, 2 become 1, 2, 3 while the new item takes 0. No membership check is made
     * here, so an item already in the collection gets a second row.
     */
    public static void addItemToCollection(final long itemId, final long collectionId, final DBTransaction.DBResult<Void> result) {
        DBTransaction.prepare(new DBTransaction.DBAction<Void>() {
            @Override
            public Void apply() {
                // The rows are read in position order so that renumbering by list index keeps
                // their relative order.
                List<VHXPlaylistOrder> playlistOrders = new Select().from(VHXPlaylistOrder.class)
                        .where("parentId=?", collectionId)
                        .orderBy("position ASC")
                        .execute();

                VHXPlaylistOrder playlistOrder = new VHXPlaylistOrder(collectionId, itemId, 0);
                playlistOrders.add(0, playlistOrder);

                // Each row is saved, since every position after the inserted one shifts by one.
                for (int i = 0; i < playlistOrders.size(); i++) {
                    playlistOrder = playlistOrders.get(i);
                    playlistOrder.position = i;

                    playlistOrder.save();
                }
                return null;
            }
        }).commit(result);
    }

    /**
     * Deletes only the link row; the video row itself is kept.
     */
    public static void removeItemFromCollection(final long itemId, final long fromCollectionId) {
        new Delete().from(VHXPlaylistOrder.class).where("videoId=? AND parentId=?", itemId, fromCollectionId).execute();
    }

    /**
     * The where argument is used as the WHERE clause; "1" matches every row. Stored rows are
     * handed over flagged as coming from the database. Returns whether any were found.
     */
    private static <T extends BaseModel> boolean loadListFromDatabase(ListReceiver<T> receiver, Class<T> type, String where) {
        // The receiver may be null, in which case this only reports whether rows exist.
        List<T> results = new Select().from(type).where(where).execute();
        if (receiver != null) {
            receiver.setElements(results, true);
        }
        return !results.isEmpty();
    }

    /**
     * Rows are compared with the previous row in query order. A row equal to the previous one is
     * kept only when its vtt differs from that row's vtt. Any row whose vtt contains a space is
     * always dropped, in both branches. For example, two consecutive equal rows both with vtt
     * "a.vtt" keep only the first.
     */
    public static List<VHXSubtitle> getSubtitles(VHXVideo video) {
        List<VHXSubtitle>subs = new Select().from(VHXSubtitle.class).where("videoId=" + video.vhxId).execute();
        List<VHXSubtitle> keptSubs = new ArrayList<>();
        VHXSubtitle lastItem = null;
        for (VHXSubtitle sub : subs) {
            if (sub.equals(lastItem)) {
                if (!android.text.TextUtils.equals(sub.vtt, lastItem.vtt) && (sub.vtt == null || !sub.vtt.contains(" "))) {
                    keptSubs.add(sub);
                }
            } else {
                if (sub.vtt == null || !sub.vtt.contains(" ")) { // an srt-only track has no vtt
                    keptSubs.add(sub);
                }
            }
            lastItem = sub;
        }
        return keptSubs;
    }

    /**
     * Delegates to the id-based overload using the video's vhxId.
     */
    public static List<VHXVideoFile> getVideoFiles(VHXVideo video) {
        return getVideoFiles(video.vhxId);
    }

    public static List<VHXVideoFile> getVideoFiles(long videoId) {
        return new Select().from(VHXVideoFile.class).where("videoId=" + videoId).execute();
    }

    public static boolean loadLibrary(ListReceiver<VHXItem> receiver, int page) {
        // Cached rows are read only for page 1; later pages skip the database, so the method
        // returns false for them.
        boolean hadCachedRows = page == 1 && loadListFromDatabase(receiver, VHXItem.class, "1");
        // The network fetch runs even when the cache had rows; its callback later replaces page 1
        // or appends later pages. It passes no owner, so storing page 1 wipes the whole library
        // table.
        RestClient.getApiService().fetchLibrary(page, new FetchListCallback<VHXItem>(receiver, null, page));
        return hadCachedRows;
    }

    public static void loadPackage(ListReceiver<VHXListItem> packageReceiver, VHXItem item) {
        loadPackage(packageReceiver, item, 1);
    }

    /**
     * Cached package videos are found through VHXItemOrder rows whose parentId is the item's
     * vhxId.
     */
    public static void loadPackage(final ListReceiver<VHXListItem> receiver, final VHXItem item, final int page) {
        DBTransaction.prepare(new DBTransaction.DBAction<List<VHXListItem>>() {
            @Override
            public List<VHXListItem> apply() {
                return new Select().from(VHXVideo.class).leftJoin(VHXItemOrder.class).on("vhxId=childId").where("parentId=?", item.vhxId).execute();
            }
        }).commit(new DBTransaction.DBResult<List<VHXListItem>>() {
            @Override
            public void onResult(boolean success, List<VHXListItem> result) {
                // Cached rows are shown only for page 1. An empty cache is not delivered, so it
                // cannot clear a list that is already showing.
                if (receiver != null && success && page == 1) {
                    if (!result.isEmpty()) {
                        receiver.setElements(result, true);
                    }
                }
            }
        });

        // The item is passed as owner, so storing page 1 clears only this item's VHXItemOrder rows
        // before the new ones are written.
        RestClient.getApiService().fetchPackageVideos(item.getUri(), page, new FetchListCallback<VHXListItem>(receiver, item, page));
    }

    public static void refreshVideoInfo(VHXVideo video, Callback<VHXVideo> callback) {
        RestClient.getApiService().fetchVideoInfo(video.vhxId, callback);
    }

    /**
     * receiver is dereferenced without a null check, so it must not be null here. Only page 1
     * reads the cache: child collections and videos are merged into one list, then sorted by their
     * stored positions.
     */
    public static void loadSubCollections(final ListReceiver<VHXListItem> receiver, VHXItem product, final VHXCollection collection, final int page) {

        if (page == 1) {
            DBTransaction.prepare(new DBTransaction.DBAction<List<VHXListItem>>() {
                @Override
                public List<VHXListItem> apply() {
                    List<VHXListItem> collections = new Select().from(VHXCollection.class).leftJoin(VHXCollectionOrder.class).on("vhxId=collectionId").where("parentId=?", collection.vhxId).execute();
                    List<VHXListItem> features = new Select().from(VHXVideo.class).leftJoin(VHXPlaylistOrder.class).on("vhxId=videoId").where("parentId=?", collection.vhxId).execute();

                    //Update positions
                    updateElementsPosition(collections, null, collection);
                    // item is null, so updatePosition takes its collection branches:
                    // VHXPlaylistOrder for videos and VHXCollectionOrder for collections.
                    updateElementsPosition(features, null, collection);

                    collections.addAll(features);

                    // Sorts ascending by position, so the merged collections and videos interleave
                    // in their stored order.
                    Collections.sort(collections, new Comparator<VHXListItem>() {
                        @Override
                        public int compare(VHXListItem lhs, VHXListItem rhs) {
                            return lhs.position - rhs.position;
                        }
                    });

                    return collections;
                }
            }).commit(new DBTransaction.DBResult<List<VHXListItem>>() {
                @Override
                public void onResult(boolean success, List<VHXListItem> result) {
                    if (success && !result.isEmpty()) {
                        receiver.setElements(result, true);
                        receiver.onElementsUpdated(result, page);
                    }
                }
            });
        }
        // The branded product id is the default; an explicit product overrides it.
        long productId = BrandedManager.getBrandedProductId(receiver.getContext());
        if (product != null) {
            productId = product.vhxId;
        }

        if (RestClient.getApiService() != null) {
            // A positive id selects the items endpoint by id. Otherwise the collection's own items
            // URL is turned into a path relative to the base URL.
            if (collection.vhxId > 0) {
                String url = "https://api.streaming.example/products/" + productId;
                RestClient.getApiService().fetchSubCollections(url, collection.vhxId, page, new FetchListCallback<VHXListItem>(receiver, collection, page));
            } else {
                String url = collection.getItemsUrl().substring(Preferences.with(receiver.getContext()).getBaseUrl().length() + 1);
                // A "?" is always present afterward, so getBrowseItems can append "&page=". For a
                // non-branded app with a product, "browse/x" becomes "browse/x?site=" followed by
                // links_site.
                if (!url.contains("?")) {
                    url += "?";
                    if (!BrandedManager.isBranded(receiver.getContext()) && product != null) {
                        url += "site=" + product.links_site;
                    }
                } else {
                    if (!BrandedManager.isBranded(receiver.getContext()) && product != null) {
                        url += "&site=" + product.links_site;
                    }
                }
                RestClient.getApiService().getBrowseItems(url, page, new FetchListCallback<VHXListItem>(receiver, collection, page));
            }
        }
    }

    /**
     * Removes both kinds of child links, videos and sub-collections, before a fresh page 1 is
     * stored.
     */
    private static void cleanUp(VHXCollection collection) {
        new Delete().from(VHXPlaylistOrder.class).where("parentId=?", collection.vhxId).execute();
        new Delete().from(VHXCollectionOrder.class).where("parentId=?", collection.vhxId).execute();
    }

    /**
     * Collections-tab order and regular item order are kept in separate tables;
     * storeCollectionItems calls this only with false.
     */
    private static void cleanUp(VHXItem vhxItem, boolean fromCollectionsTab) {
        if (fromCollectionsTab) {
            new Delete().from(VHXCollectionsTabOrder.class).where("parentId=?", vhxItem.vhxId).execute();
        } else {
            new Delete().from(VHXItemOrder.class).where("parentId=?", vhxItem.vhxId).execute();
        }
    }

    /**
     * Deletes every VHXItem row, used when a first page of library items arrives with no owner.
     */
    private static void cleanUpLibrary() {
        new Delete().from(VHXItem.class).execute();
    }

    /**
     * Always returns false because nothing is read from the database; results arrive only through
     * the callback.
     */
    public static boolean searchCollectionsFrom(ListReceiver<VHXListItem> listReceiver, String query, VHXItem item, int page) {
        String url = "https://api.streaming.example/subscriptions/" + item.vhxId;
        RestClient.getApiService().searchForCollections(url, query, page, new FetchListCallback<VHXListItem>(listReceiver, null, page));
        return false;
    }

    /**
     * Packages and subscriptions are searched through different URLs and endpoints; like the
     * collection search, the method always returns false.
     */
    public static boolean searchVideosFrom(ListReceiver<VHXListItem> listReceiver, String query, VHXItem item, int page) {
        if (item.isPackage()) {
            String url = "https://api.streaming.example/packages/" + item.vhxId;
            RestClient.getApiService().searchForPackageVideos(url, query, page, new FetchListCallback<VHXListItem>(listReceiver, null, page));
        } else {
            String url = "https://api.streaming.example/subscriptions/" + item.vhxId;
            RestClient.getApiService().searchForVideos(url, query, page, new FetchListCallback<VHXListItem>(listReceiver, null, page));
        }
        return false;
    }

    /**
     * Reads each element's stored position into its in-memory position field inside a transaction;
     * nothing is written back.
     */
    public static void updateCollectionElementsOrder(final List<VHXListItem> elements, final VHXItem item, final VHXCollection collection, final DBTransaction.DBResult<Void> dbResult) {
        DBTransaction.prepare(new DBTransaction.DBAction<Void>() {
            @Override
            public Void apply() {
                updateElementsPosition(elements, item, collection);
                return null;
            }
        }).commit(dbResult);
    }

    private static void updateElementsPosition(List<VHXListItem> elements, VHXItem item, VHXCollection collection) {
        for (VHXListItem element : elements) {
            updatePosition(element, item, collection);
        }
    }

    /**
     * The lookup table depends on which context is given. With an item, category collections use
     * VHXCollectionsTabOrder and everything else uses VHXItemOrder. With only a collection, videos
     * use VHXPlaylistOrder and other elements use VHXCollectionOrder. When no row matches, the
     * position is left unchanged.
     */
    private static void updatePosition(VHXListItem listItem, VHXItem item, VHXCollection collection) {
        if (item != null) {
            boolean catTab = (listItem instanceof VHXCollection && ((VHXCollection)listItem).type.contains("category"));
            VHXItemOrder itemOrder = new Select().from(catTab ? VHXCollectionsTabOrder.class : VHXItemOrder.class).where("childId=? AND parentId=?", listItem.vhxId, item.vhxId).executeSingle();
            if (itemOrder != null) {
                listItem.position = itemOrder.position;
            }
        } else if (collection != null && listItem instanceof VHXVideo) {
            VHXPlaylistOrder videoOrder = new Select().from(VHXPlaylistOrder.class).where("videoId=? AND parentId=?", listItem.vhxId, collection.vhxId).executeSingle();
            if (videoOrder != null) {
                listItem.position = videoOrder.position;
            }
        } else if (collection != null) {
            VHXCollectionOrder collectionOrder = new Select().from(VHXCollectionOrder.class).where("collectionId=? AND parentId=?", listItem.vhxId, collection.vhxId).executeSingle();
            if (collectionOrder != null) {
                listItem.position = collectionOrder.position;
            }
        }
    }

    //**************************************************************************************************
    // Offline videos
    //**************************************************************************************************

    public static VHXOfflineVideo getOfflineVideo(long downloadId) {
        // Looks up the offline record by its download id and returns null when none matches.
        return new Select().from(VHXOfflineVideo.class).where("downloadId=?", downloadId).executeSingle();
    }

    /**
     * Download lists are ordered by downloadOrder; the two variants below filter on the completed
     * flag, 1 or 0.
     */
    public static List<VHXOfflineVideo> getDownloadList() {
        return new Select().from(VHXOfflineVideo.class).orderBy("downloadOrder ASC").execute();
    }

    public static List<VHXOfflineVideo> getCompletedDownloads() {
        return new Select().from(VHXOfflineVideo.class).where("completed=1").orderBy("downloadOrder ASC").execute();
    }

    public static List<VHXOfflineVideo> getIncompleteDownloads() {
        return new Select().from(VHXOfflineVideo.class).where("completed=0").orderBy("downloadOrder ASC").execute();
    }

    public static List<VHXOfflineSubtitle> getIncompleteSubtitles() {
        return new Select().from(VHXOfflineSubtitle.class).where("completed=0").execute();
    }



    /**
     * Stores a fetched page and then delivers it to the receiver. Page 1 replaces the receiver's
     * elements, and later pages append to them.
     */
    public static class FetchListCallback<T extends BaseModel> implements Callback<ListHolder<T>> {

        private final ListReceiver<T> receiver;
        /**
         * The owner decides which order rows storeCollectionItems clears and links each stored
         * element to; it may be null.
         */
        private final BaseModel owner;
        private final int page;
        private final boolean reset;

        public FetchListCallback(ListReceiver<T> receiver, BaseModel owner, int page) {
            this.receiver = receiver;
            this.owner = owner;
            this.page = page;
            // Only page 1 resets the receiver's list.
            this.reset = (page == 1);
        }

        @Override
        public void success(final ListHolder<T> holder, Response response) {
            final List<T> elements = holder.elements;
            if (receiver != null) {
                // While the stored user id is still "0", it is filled from the response headers of
                // the first successful list fetch.
                if (Preferences.with(receiver.getContext()).getUserID().equals("0")) {
                    Preferences.with(receiver.getContext()).setUserID(response.getHeaders());
                }
            }

            // The receiver is updated inside the store callback, so it sees the page only after
            // the rows have been written. The success flag is not checked, so a failed store still
            // delivers the elements.
            DBManager.storeCollectionItems(holder, owner, page, new DBTransaction.DBResult<ListHolder<T>>() {
                @Override
                public void onResult(boolean success, ListHolder<T> result) {
                    if (receiver != null) {
                        // The store result may arrive off the main thread, so the receiver calls
                        // are posted to the main looper.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                receiver.setTotalElements(holder.total);
                                if (reset) {
                                    // Network elements are passed with false, distinguishing them
                                    // from the cached rows that loadListFromDatabase passes with
                                    // true.
                                    receiver.setElements(elements, false);
                                } else {
                                    receiver.addElements(elements);
                                }
                                receiver.onElementsUpdated(elements, page);
                            }
                        });
                    }
                }
            });
        }

        @Override
        public void failure(RetrofitError error) {
            if (receiver != null) {
                receiver.onError(error, page);
            } else {
                error.printStackTrace();
            }
        }
    }

    /**
     * Writes one page of elements with absolute positions. Page 1 first clears the owner's
     * previous links: collection links, item order rows, or, with no owner and VHXItem elements,
     * the whole library.
     */
    public static <T extends BaseModel> void storeCollectionItems(final ListHolder<T> listHolder, final BaseModel owner, final int page, final DBTransaction.DBResult<ListHolder<T>> dbResult) {
        DBTransaction.prepare(new DBTransaction.DBAction<ListHolder<T>>() {
            @Override
            public ListHolder<T> apply() {
                boolean reset = page == 1;
                // Pages hold 50 elements each
                int position = (page - 1) * 50;
                List<T> elements = listHolder.elements;
                if (reset) {
                    if (owner instanceof VHXCollection) {
                        cleanUp((VHXCollection) owner);
                    } else if (owner instanceof VHXItem) {
                        cleanUp((VHXItem) owner, false);
                    } else if (!elements.isEmpty() && elements.get(0) instanceof VHXItem) {
                        cleanUpLibrary();
                    }
                }
                for (T element : elements) {
                    //Link elements with their owner and store them
                    element.setOwner(owner);
                    element.position = position++;
                    element.store();
                }
                return listHolder;
            }
        }).commit(dbResult);
    }
}
