/*
 * Builds the TV home screen as rows of collection cards: once a public token is stored, it asks
 * the server for collections a page at a time, stores each page, then makes one card adapter per
 * collection and fetches its items, adding rows only when every collection loaded so far has
 * answered. browseAdapters and headerNames are kept parallel to the rows of mCategoryRowAdapter,
 * which also holds one loading or settings row at the end. Selecting a row near the bottom
 * requests the next page. On resume, the continue-watching and watchlist rows (ids -1 and -2) are
 * refreshed and kept in that order at the top.
 */
package tv.vhx.tv;

import android.annotation.SuppressLint;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import androidx.leanback.app.BrowseFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.PresenterSelector;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import tv.vhx.Preferences;
import tv.vhx.R;
import tv.vhx.api.DBManager;
import tv.vhx.api.ListHolder;
import tv.vhx.api.RestClient;
import tv.vhx.api.TokenHolder;
import tv.vhx.branded.BrandedManager;
import tv.vhx.model.VHXCollection;
import tv.vhx.model.VHXItem;
import tv.vhx.model.VHXListItem;
import tv.vhx.tv.collections.CollectionCardViewAdapter;
import tv.vhx.tv.presenter.IconHeaderItemPresenter;
import tv.vhx.tv.presenter.LoadingPresenter;
import tv.vhx.tv.presenter.SettingsPresenter;
import tv.vhx.util.LoggerHelper;
import tv.vhx.util.db.DBTransaction;
import tv.vhx.watching.ContinueWatchingManager;
import tv.vhx.watchlist.WatchlistManager;

public class TVBrowseFragment extends BrowseFragment {

    private VHXItem product;
    /**
     * One adapter per shown collection, in row order; index i here is meant to match row i of
     * mCategoryRowAdapter and entry i of headerNames, so inserts and removals are done on all
     * three together.
     */
    private final ArrayList<CollectionCardViewAdapter> browseAdapters = new ArrayList<>();
    private final ArrayList<String> headerNames = new ArrayList<>();

    /**
     * Count of collections whose item fetch has finished; reset to 0 on page 1 and compared with
     * browseLoadedPagesSize to tell when a page is complete.
     */
    private int loaded = 0;
    /**
     * Last page requested; it is incremented before the next request and decremented when that
     * request fails, so the next scroll retries the same page.
     */
    private int currentPage = 1;
    private static final int PAGE_SIZE = 15;

    private ArrayObjectAdapter mCategoryRowAdapter;
    private Toast errorToast;

    /**
     * Collections dropped so far, either hidden by name or found empty; subtracted from the server
     * total to give browseTotalSize.
     */
    private int totalRemoved = 0;

    /**
     * Sum of stored collection counts over all pages, e.g. 15 after page 1 and 30 after page 2.
     */
    private int browseLoadedPagesSize;
    /**
     * Number of collection rows expected in all; while browseAdapters is smaller, the last row
     * shows a loading cell and more pages may be requested.
     */
    private int browseTotalSize;
    private boolean paused;
    private boolean wasLoggedIn;
    private Timer mBackgroundTimer;
    /**
     * Row id given to the trailing loading or settings row.
     */
    private final long SETTINGS_ROW_ID = -777;
    private final int MAX_CELLS = 10;
    /**
     * True until the first page has built its rows; dynamic rows are not refreshed before that.
     */
    private boolean firstLoad = true;
    /**
     * updateCount counts finished dynamic-row callbacks for one resume, and shouldUpdateRows
     * records whether either of them changed the set of rows; both are reset in updateDynamicRows.
     */
    private int updateCount = 0;
    private boolean shouldUpdateRows = false;

    @Override
    @SuppressLint("ShowToast")
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(null);
        // Saves the login state so onResume can tell whether it changed while the screen was away.
        wasLoggedIn = Preferences.with(getActivity()).isLoggedIn();
        errorToast = Toast.makeText(getActivity(), "", Toast.LENGTH_SHORT);

        setupUIElements();
        setupEventListeners();
        prepareEntranceTransition();
        // The row adapter is set before any request, so every later callback has a target to clear
        // and fill.
        mCategoryRowAdapter = new ArrayObjectAdapter(new ListRowPresenter());
        setAdapter(mCategoryRowAdapter);
        initItemData();
        // Without a stored public token the browse request waits for tokenCallback, which stores
        // the token and then loads page 1.
        if (!Preferences.with(getActivity()).hasToken()) {
            Map<String, String> map = RestClient.getTokenMap(getActivity());
            RestClient.getApiService().fetchToken(map, tokenCallback);
        } else {
            fetchBrowse(1);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateDynamicRows();
        // A login or logout while away re-binds every row and appends the trailing row again.
        if (wasLoggedIn != Preferences.with(getActivity()).isLoggedIn()) {
            mCategoryRowAdapter.notifyArrayItemRangeChanged(0, mCategoryRowAdapter.size());
            updateSettingsRow();
        }
        // With no rows shown after a pause, loading restarts from the token request or from page
        // 1.
        if (paused && mCategoryRowAdapter.size() == 0) {
            if (!Preferences.with(getActivity()).hasToken()) {
                Map<String, String> map = RestClient.getTokenMap(getActivity());
                RestClient.getApiService().fetchToken(map, tokenCallback);
            } else {
                currentPage = 1;
                fetchBrowse(currentPage);
            }
        }
        paused = false;
    }

    // runs whenever we resume; the dynamic rows are only refreshed once the first load has finished
    void updateDynamicRows() {
        // Both counters restart here so finishUpdatingDynamicRows waits for the two callbacks of
        // this resume only.
        updateCount = 0;
        shouldUpdateRows = false;
        if (!firstLoad) {
            updateContinueWatching();
            updateWatchlist();
        }
    }

    private void updateContinueWatching() {
        // A failed update still counts as one of the two expected callbacks, but does not ask for
        // a row refresh.
        ContinueWatchingManager.instance().updateContinueWatching(getActivity(), product.vhxId, new ContinueWatchingManager.ContinueWatchingManagerUpdateCallback() {
            @Override
            public void finish(boolean success, ListHolder<VHXListItem> continueWatchingList) {
                if (success)
                    updateDynamicRow(-1L, continueWatchingList);
                else
                    finishUpdatingDynamicRows(false);
            }
        });
    }

    private void updateWatchlist() {
        // Same flow as updateContinueWatching, reporting its result under the watchlist id -2.
        WatchlistManager.instance().updateWatchlist(getActivity(), product.vhxId, new WatchlistManager.WatchListManagerUpdateCallback() {
            @Override
            public void finish(boolean success, ListHolder<VHXListItem> watchlistList) {
                if (success)
                    updateDynamicRow(-2L, watchlistList);
                else
                    finishUpdatingDynamicRows(false);
            }
        });
    }

    // used to update just the ContinueWatching and Watchlist Rows. It will take ordering into account. Takes in the vhxId of the Dynamic Row (-1 for Continue Watching, -2 for My List) and the ListHolder<VHXListItem> for items to be allocated to the row
    private void updateDynamicRow(long dynamicRowId, ListHolder<VHXListItem> listHolder) {

        // find the collection and index based on which row we're updating

        VHXCollection dynamicRowCollection;
        // Continue watching is placed at index 0; the watchlist goes right after it when that row
        // exists, otherwise also at 0.
        int assumedIndex = 0;
        if (dynamicRowId == -1L) {
            dynamicRowCollection = ContinueWatchingManager.instance().getContinueWatchingCollection(getActivity(), product.vhxId);
        } else {
            dynamicRowCollection = WatchlistManager.instance().getWatchlistCollection(getActivity(), product.vhxId);
            // we need to figure out if there is a Continue Watching adapter in the list, and then where it lies in the list. This should be index 0 or 1.
            CollectionCardViewAdapter continueWatchingAdapter = findCardViewAdapterForCollectionId(-1L);
            int indexContinueWatching = browseAdapters.indexOf(continueWatchingAdapter);
            if (indexContinueWatching >= 0 && browseAdapters.size() > 0) {
                assumedIndex = indexContinueWatching + 1;
            }
        }

        // first find the adapter for the row we are updating
        CollectionCardViewAdapter adapter = findCardViewAdapterForCollectionId(dynamicRowId);

        // now we are ready to actually update the adapter or row

        // if we got some items, we either add a row or update the existing one
        if (listHolder != null && listHolder.total > 0) {
            if (adapter == null) {
                // there was no row for this collection before, create adapter & add to the list
                CollectionCardViewAdapter dynamicRowAdapter = new CollectionCardViewAdapter(getActivity(),
                        product, dynamicRowCollection);
                dynamicRowAdapter.setMaxCells(MAX_CELLS);
                dynamicRowAdapter.setListItems(listHolder.elements);
                HeaderItem headerItem = new HeaderItem(dynamicRowCollection.name);
                // Adapter and header name are inserted at the same index so browseAdapters,
                // headerNames and the rows stay aligned; e.g. with continue watching at 0, a new
                // watchlist lands at 1 in each.
                browseAdapters.add(assumedIndex, dynamicRowAdapter);
                headerNames.add(assumedIndex, dynamicRowCollection.name);
                ListRow dynamicRow = new ListRow(dynamicRowId, headerItem, dynamicRowAdapter);
                // A row is only inserted when rows are already on screen; otherwise only the two
                // lists change.
                if (mCategoryRowAdapter.size() > 0) {
                    mCategoryRowAdapter.add(assumedIndex, dynamicRow);
                }
                // The expected total grows with the new row, so the comparison in
                // updateSettingsRow and the paging check still balance.
                browseTotalSize++;
                finishUpdatingDynamicRows(true);
            } else {
                // we had an adapter so we should update the contents of the view
                adapter.setListItems(listHolder.elements);
                // Only the contents changed, not the set of rows, so one row is re-bound at its
                // assumed index and no full refresh is requested.
                mCategoryRowAdapter.notifyArrayItemRangeChanged(assumedIndex, 1);
                finishUpdatingDynamicRows(false);
            }
        } else if (listHolder != null && adapter != null) {
            // we had an adapter before but we have no more items! kill it
            Object dynamicRow = mCategoryRowAdapter.get(browseAdapters.indexOf(adapter));
            mCategoryRowAdapter.remove(dynamicRow);
            headerNames.remove(browseAdapters.indexOf(adapter));
            browseAdapters.remove(adapter);
            // An emptied row counts as removed, the same way empty collections are counted in
            // fetchList.
            browseTotalSize--;
            totalRemoved++;
            finishUpdatingDynamicRows(true);
        }
        // getActivity() is checked because getString needs the fragment to be attached.
        if (getActivity() != null) {
            String rowTitle = dynamicRowId == -1L ? getString(R.string.continue_watching_title) : getString(R.string.my_list_title);
            LoggerHelper.debugLog(this, String.format(Locale.US, "%s update finished.", rowTitle));
        }
    }

    private void finishUpdatingDynamicRows(boolean shouldNotifyDataSet) {
        // Each dynamic row reports once; a structural change from either one keeps
        // shouldUpdateRows true until the next reset.
        updateCount++;
        shouldUpdateRows = shouldUpdateRows || shouldNotifyDataSet;
        final int MAX_ROWS_TO_UPDATE = 2;

        // if both rows have finished updating, then we need to update the row at the position we just changed
        if (updateCount >= MAX_ROWS_TO_UPDATE) {
            // if dynamic rows finished updating out of order, we need to fix that here.
            // we have checked indices for order before, but that can't help if the second dynamic
            // row is only loaded in the background later on.
            CollectionCardViewAdapter continueWatchingAdapter = findCardViewAdapterForCollectionId(-1L);
            CollectionCardViewAdapter watchlistAdapter = findCardViewAdapterForCollectionId(-2L);

            int indexContinueWatching = browseAdapters.indexOf(continueWatchingAdapter);
            int indexWatchlist = browseAdapters.indexOf(watchlistAdapter);
            // the fact that these didn't return -1 indicate that we have dynamic rows loaded, and if the continue watching is loaded after watchlist, reorder.
            if (indexContinueWatching >= 0 && indexWatchlist >= 0 && indexContinueWatching > indexWatchlist) {
                LoggerHelper.debugLog(this, "Order is wrong: " + indexContinueWatching + " : " + indexWatchlist);
                Object continueWatchingRow = mCategoryRowAdapter.get(indexContinueWatching);
                mCategoryRowAdapter.remove(continueWatchingRow);
                mCategoryRowAdapter.add(0, continueWatchingRow);
                browseAdapters.set(indexWatchlist, continueWatchingAdapter);
                browseAdapters.set(indexContinueWatching, watchlistAdapter);
                shouldUpdateRows = true;
            }
            // as long as we decided to update the dynamic rows previously, tell the CategoryRowAdapter that range of items should be updated.
            if (shouldUpdateRows)
                mCategoryRowAdapter.notifyArrayItemRangeChanged(0, MAX_ROWS_TO_UPDATE);
        }
    }

    /**
     * Linear search by collection vhxId; returns the first match or null, which is how callers
     * tell whether a dynamic row exists.
     */
    private CollectionCardViewAdapter findCardViewAdapterForCollectionId(long collectionId) {
        for (CollectionCardViewAdapter adapter : browseAdapters) {
            if (adapter.getCollection().vhxId == collectionId)
                return adapter;
        }
        return null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // paused stops fetchList and updateSettingsRow from adding rows while the screen is away;
        // wasLoggedIn is saved for the comparison in onResume.
        paused = true;
        wasLoggedIn = Preferences.with(getActivity()).isLoggedIn();
    }

    @Override
    public void onDestroy() {
        if (mBackgroundTimer != null) {
            mBackgroundTimer.cancel();
            mBackgroundTimer = null;
        }
        super.onDestroy();
    }

    private void setupUIElements() {
        setBadgeDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.browse_banner));
        setHeadersState(HEADERS_ENABLED);
        setHeadersTransitionOnBackEnabled(true);
        setBrandColor(ContextCompat.getColor(getActivity(), R.color.menu_color));
        setSearchAffordanceColor(ContextCompat.getColor(getActivity(), R.color.search_color));

        // A new IconHeaderItemPresenter is returned for every header item.
        setHeaderPresenterSelector(new PresenterSelector() {
            @Override
            public Presenter getPresenter(Object o) {
                return new IconHeaderItemPresenter();
            }
        });
    }

    private void setupEventListeners() {
        // Search opens TVSearchActivity; clicks go to ItemViewClickedListener, and row selection
        // drives paging.
        setOnSearchClickedListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(TVBrowseFragment.this.getActivity(), TVSearchActivity.class);
                startActivity(intent);
            }
        });

        setOnItemViewClickedListener(new ItemViewClickedListener());

        setOnItemViewSelectedListener(onItemViewSelectedListener);
    }

    private final Callback<TokenHolder> tokenCallback = new Callback<TokenHolder>() {
        @Override
        public void success(TokenHolder token, Response response) {
            // The token and the freemium flag from resources are stored before page 1 is
            // requested.
            Preferences.with(TVBrowseFragment.this.getActivity()).setPublicToken(token);
            Preferences.with(TVBrowseFragment.this.getActivity()).setFreemiumEnabled(getResources().getBoolean(R.bool.is_freemium));
            TVBrowseFragment.this.fetchBrowse(1);
        }

        @Override
        public void failure(RetrofitError error) {
            // No retry here; the error screen replaces this one.
            showError();
            error.printStackTrace();
        }
    };

    private void initItemData() {
        // The branded product comes from the local database first and from BrandedManager
        // otherwise; its vhxId is later passed to the dynamic row managers.
        product = DBManager.get(VHXItem.class, BrandedManager.getBrandedProductId(getActivity()));
        if (product == null)
            product = BrandedManager.getBrandedProduct(getActivity());
    }

    private void fetchBrowse(int page) {
        // loaded is reset on page 1 only, so later pages keep counting on top of the earlier ones.
        if (page == 1) loaded = 0;
        String productId = ""+BrandedManager.getBrandedProductId(getActivity());
        String url = "https://api.streaming.example/products/" + productId;
        // isLoadingPage blocks more page requests from the selection listener until this page
        // finishes building or fails.
        isLoadingPage = true;
        RestClient.getApiService().getBrowse(url, page, PAGE_SIZE, browseCallback);
    }

    private final Callback<ListHolder<VHXCollection>> browseCallback = new Callback<ListHolder<VHXCollection>>() {

        @Override
        public void success(ListHolder<VHXCollection> listHolder, Response response) {
            // The screen was left before the answer came.
            if (getActivity() == null) {
                return;
            }
            // Collections named like the series or movies string are dropped when the matching
            // resource flag is set, and counted in removed.
            boolean hideSeries = getActivity().getResources().getBoolean(R.bool.hide_series);
            boolean hideMovies = getActivity().getResources().getBoolean(R.bool.hide_movies);
            String seriesName = getActivity().getString(R.string.browse_series);
            String moviesName = getActivity().getString(R.string.browse_movies);

            ArrayList<VHXCollection> newList = new ArrayList<VHXCollection>();
            int removed = 0;
            for (int i = 0; i < listHolder.elements.size(); i++) {
                VHXCollection collection = listHolder.elements.get(i);
                boolean toHide = (hideSeries && seriesName.equals(collection.name)) ||
                        (hideMovies && moviesName.equals(collection.name));
                if (toHide) {
                    removed++;
                } else {

                    // Dynamic collections are recognised by their items URL and given the fixed
                    // ids -1 and -2 that the row ids and adapter lookups rely on.
                    if (collection.getItemsUrl().contains("watching")) {
                        collection.vhxId = -1L;
                    } else if (collection.getItemsUrl().contains("watchlist")) {
                        collection.vhxId = -2L;

                        if (collection.hmURI != null) {
                            if (!collection.hmURI.contains("?"))
                                collection.hmURI += "?";
                            else
                                collection.hmURI += "&";
                            // A '?' is added first when the URI has none, so the parameter starts
                            // the query string; otherwise '&' separates it from the others.
                            collection.hmURI += "per_pager=500";
                        }

                    }

                    newList.add(collection);
                }
            }
            // Only the kept collections are stored; removed is captured as final for use inside
            // the callback.
            listHolder.elements = newList;
            final int partialRemoved = removed;
            // For page 1, rows, adapters, names and counters are reset only after the store
            // succeeds, so a failed store leaves the previous screen in place.
            DBManager.storeCollectionItems(listHolder, null, currentPage, new DBTransaction.DBResult<ListHolder<VHXCollection>>() {
                @Override
                public void onResult(boolean success, ListHolder<VHXCollection> result) {
                    if (success) {
                        Handler handler = new Handler();
                        if (currentPage == 1) {
                            mCategoryRowAdapter.clear();
                            browseAdapters.clear();
                            headerNames.clear();
                            loaded = 0;
                            browseLoadedPagesSize = 0;
                            totalRemoved = 0;
                        }
                        totalRemoved += partialRemoved;
                        // Example: a server total of 20 with 2 hidden on page 1 gives
                        // browseTotalSize 18.
                        browseTotalSize = listHolder.total - totalRemoved;
                        // Adds this page's stored collection count, the target that loaded must
                        // reach in fetchList.
                        browseLoadedPagesSize += result.elements.size();
                        for (int i = 0; i < result.elements.size(); i++) {
                            VHXListItem listItem = result.elements.get(i);
                            if (listItem != null) {
                                final VHXCollection collection = result.elements.get(i);
                                // Each fetchList is posted through a Handler on this thread's
                                // Looper, so adapters are appended in page order after onResult
                                // returns.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        fetchList(collection);
                                    }
                                });
                            }
                        }
                    }
                }
            });


        }

        @Override
        public void failure(RetrofitError error) {
            // The flag is cleared and the page number stepped back so the next selection near the
            // end asks for the same page again.
            isLoadingPage = false;
            currentPage--;
            LoggerHelper.debugLog(TVBrowseFragment.this, "url: " + error.getUrl());
            error.printStackTrace();
            showError();
        }
    };

    /**
     * The adapter is appended at once, so browseAdapters follows the order of fetchList calls, but
     * it only becomes a row in checkIfCompleted.
     */
    private void fetchList(VHXCollection collection) {
        CollectionCardViewAdapter adapter = new CollectionCardViewAdapter(getActivity(), product, collection);
        adapter.setMaxCells(MAX_CELLS);
        browseAdapters.add(adapter);
        headerNames.add(collection.name);

        adapter.fetchItems(new CollectionCardViewAdapter.OnFetchItemsListener() {
            private void checkIfCompleted() {
                loaded++;

                // Runs once all collections stored so far have reported; e.g. with 15 on page 1
                // and 15 on page 2, page 2 completes when loaded reaches 30. Nothing is built
                // while paused.
                if (loaded == browseLoadedPagesSize && !paused) {
                    int lastSize = 0;

                    if (currentPage > 1) {
                        // The rows then are the earlier collections plus the trailing row, so size
                        // minus one is both that row's index and the first adapter of this page;
                        // e.g. 15 rows plus 1 gives 15.
                        lastSize = mCategoryRowAdapter.size() - 1;
                    }

                    if (currentPage > 1) {
                        mCategoryRowAdapter.removeItems(lastSize, 1);
                    }

                    // On page 1 lastSize is 0, so every adapter is walked.
                    for (int i = lastSize; i < browseAdapters.size(); i++) {
                        // Collections that came back with no items get no row and leave
                        // browseAdapters, so a row index stays an adapter index.
                        if (browseAdapters.get(i).size() > 0) {
                            HeaderItem headerItem = new HeaderItem(headerNames.get(i));
                            mCategoryRowAdapter.add(new ListRow(browseAdapters.get(i).getCollection().vhxId, headerItem, browseAdapters.get(i)));
                        } else {
                            browseAdapters.remove(i);
                            headerNames.remove(i--);
                            browseTotalSize--;
                            totalRemoved++;
                        }
                    }

                    // The first build enables dynamic row updates on later resumes and lets the
                    // next page be requested.
                    firstLoad = false;
                    isLoadingPage = false;

                    // The trailing row is appended after the collection rows, showing a loading
                    // cell while more pages remain or the settings cell once all are in.
                    updateSettingsRow();

                    // Page 1 starts the entrance transition prepared in onActivityCreated; later
                    // pages re-bind only the rows from lastSize on.
                    if (currentPage == 1) {
                        startEntranceTransition();
                    } else {
                        mCategoryRowAdapter.notifyArrayItemRangeChanged(lastSize, mCategoryRowAdapter.size());
                    }
                }
            }

            @Override
            public void onItemsLoaded() {
                checkIfCompleted();
            }

            @Override
            public void onError(RetrofitError error) {
                // An item fetch error shows the error screen; loaded is not advanced for that
                // collection.
                showError();
            }
        });
    }

    private void updateSettingsRow() {
        if (mCategoryRowAdapter.size() >= 0) {
            String headerTitle;
            Presenter lastRowPresenter;

            // Fewer adapters than expected rows means more pages to fetch, so a loading cell with
            // a blank header stands in for settings.
            if (browseAdapters.size() < browseTotalSize) {
                headerTitle = "   ";
                lastRowPresenter = new LoadingPresenter();
            } else {
                headerTitle = "";
                lastRowPresenter = new SettingsPresenter(getActivity());
            }

            HeaderItem settingsHeader = new HeaderItem(headerTitle);

            String s = headerTitle;

            // A one-item adapter whose single item is the header title string; the chosen
            // presenter draws the cell.
            ObjectAdapter settingsRowAdapter = new ObjectAdapter(lastRowPresenter) {
                @Override
                public int size() {
                    return 1;
                }

                @Override
                public Object get(int position) {
                    return s;
                }
            };

            if (!paused) {
                mCategoryRowAdapter
                        .add(new ListRow(SETTINGS_ROW_ID, settingsHeader, settingsRowAdapter));
            }
        }
    }

    private void showError() {
        // Hides the progress bar and swaps in BrowseErrorFragment on the back stack;
        // commitAllowingStateLoss lets the swap go through even after the activity state has been
        // saved.
        getProgressBarManager().hide();
        BrowseErrorFragment errorFragment = new BrowseErrorFragment();
        if (getFragmentManager() != null) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction
                    .replace(R.id.main_frame, errorFragment)
                    .addToBackStack(null).commitAllowingStateLoss();
        }
    }

    private boolean isLoadingPage = false;
    private final int VISIBLE_THRESHOLD = 10;

    /**
     * Pages forward when the selected row is within VISIBLE_THRESHOLD rows of the end, no page is
     * loading and fewer adapters exist than browseTotalSize. Example: 16 rows with row 6 selected
     * leaves 10 remaining, so the next page is requested.
     */
    private final OnItemViewSelectedListener onItemViewSelectedListener = new OnItemViewSelectedListener() {
        @Override
        public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
            int rowNumber = mCategoryRowAdapter.indexOf(row);
            int totalRows = mCategoryRowAdapter.size();
            int remainingRows = totalRows - rowNumber;
            int maxAdapterForRow = browseTotalSize;
            int currentAdapterSize = browseAdapters.size();

            if (remainingRows <= VISIBLE_THRESHOLD && !isLoadingPage && currentAdapterSize < maxAdapterForRow) {
                isLoadingPage = true;
                // The page number moves before the request; browseCallback.failure moves it back.
                currentPage++;
                fetchBrowse(currentPage);
            }
        }
    };

    /**
     * Supplies the default click listener with the activity and with collection data looked up by
     * row id.
     */
    private final class ItemViewClickedListener extends DefaultItemViewClickedListener {
        @Override
        public Context getContext() {
            return TVBrowseFragment.this.getActivity();
        }

        /**
         * The row id received here is a collection id, matching the row ids given to each ListRow.
         */
        @Override
        public VHXCollection getParent(long collectionId) {
            CollectionCardViewAdapter collectionCardViewAdapter = findCardViewAdapterForCollectionId(collectionId);
            return collectionCardViewAdapter != null ? collectionCardViewAdapter.getCollection() : null;
        }

        @Override
        public List<VHXListItem> getListItems(long collectionId) {
            CollectionCardViewAdapter collectionCardViewAdapter = findCardViewAdapterForCollectionId(collectionId);
            // Returns null when no adapter has that collection id.
            return collectionCardViewAdapter != null ? collectionCardViewAdapter.getListItems() : null;
        }
    }
}
