/*
 * Builds the vertical browse screen: a RecyclerView of rows, each row a BrowseCellAdapter for one
 * collection, preceded by optional header cells (a hero image slot and an enable-notifications
 * prompt) and followed by a loading cell while a page is in flight. refreshItems resets paging and
 * fetches page 1. fetchPage filters and tags the server collections, stores them through
 * DBManager, then turns them into row adapters, and the scroll listener requests later pages as
 * the user nears the end. updateDynamicRows separately inserts, refreshes or removes the
 * continue-watching (id -1) and watchlist (id -2) rows, and the adapter is notified once two
 * reports are in.
 */
package tv.vhx.browse;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import tv.vhx.Preferences;
import tv.vhx.R;
import tv.vhx.api.DBManager;
import tv.vhx.api.ListHolder;
import tv.vhx.api.ListReceiver;
import tv.vhx.api.RestClient;
import tv.vhx.branded.BrandedManager;
import tv.vhx.model.VHXCollection;
import tv.vhx.model.VHXItem;
import tv.vhx.model.VHXListItem;
import tv.vhx.util.LoggerHelper;
import tv.vhx.util.SizeHelper;
import tv.vhx.util.db.DBTransaction;
import tv.vhx.util.notifications.EnableNotificationsDialog;
import tv.vhx.watching.ContinueWatchingManager;
import tv.vhx.watchlist.WatchlistManager;

class BrowseAdapter extends RecyclerView.Adapter<BrowseRowHolder> implements ListReceiver<BrowseCellAdapter> {
  /**
   * Callback from the screen that hosts the list; rows built in fetchPage forward item taps and
   * network failures to it.
   */
  interface OnBrowseItemSelectedListener {
    void onSelectedItem(int index, List<VHXListItem> items, long collectionID);
    void onNetworkError();
  }

  /**
   * View types chosen by getItemViewType, where the order of the checks decides which type wins
   * when conditions overlap.
   */
  static final int FEATURED           = 0;
  private static final int CELL       = 1;
  private static final int LOADING    = 2;
  private static final int NOTIFICATION = 3;

  /**
   * Number of collections asked for per request; fetchNextPage compares the list size against the
   * server total, not this value, to decide whether more pages remain.
   */
  static final int PAGE_SIZE = 15;

  private Context                                 context;

  private List<BrowseCellAdapter>                browseCellAdapterList;

  private VHXItem                                 product;

  /**
   * Last page merged in; fetchNextPage asks for page + 1, and refreshItems sets it to 0 so the
   * next request is page 1.
   */
  private int                                     page            = 1;
  /**
   * True while a page request is in flight; it adds the trailing loading row to getItemCount and
   * makes updateDynamicRows skip its updates.
   */
  private boolean                                 isLoading;

  /**
   * Set only by setElements when a featured collection is found and cleared only by refreshItems,
   * so it holds across later pages.
   */
  private boolean                                 hasFeatureRow;

  private boolean                                 showNotificationDialog = false;

  /**
   * Positions before the first collection row: one for the hero image slot on phones with
   * has_hero_image, plus one for the notification prompt; a row's position is its list index plus
   * this count.
   */
  private int                                     headerCellCount;

  /**
   * Server total minus hidden collections, moved by one as dynamic rows are added or removed; -1
   * means no page has returned yet, which lets fetchNextPage start the first request.
   */
  private int                                     browseTotalItems = -1;
  /**
   * Running count of collections dropped by the hide_series and hide_movies flags on every page
   * since the last refresh.
   */
  private int                                     hiddenCollections = 0;

  private OnBrowseItemSelectedListener            onBrowseItemSelectedListener;

  /**
   * Requests the next page once the last loaded row comes within eight rows of the screen;
   * fetchingPage stays true until the list grows past previousTotal, so each page triggers a
   * single request.
   */
  private final RecyclerView.OnScrollListener loadPageOnScroll = new RecyclerView.OnScrollListener() {
    private int previousTotal = 0;
    private boolean fetchingPage = true;

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
      int visibleItemCount = recyclerView.getChildCount();
      int totalItemCount = browseCellAdapterList.size();
      int firstVisibleItem = getFirstVisibleItem(recyclerView);

      // A refresh empties the list; lowering previousTotal lets the next growth be recognised as a
      // finished page.
      if (previousTotal > totalItemCount) previousTotal = totalItemCount;
      if (fetchingPage && totalItemCount > previousTotal) {
        fetchingPage = false;
        previousTotal = totalItemCount;
      }

      final int visibleThreshold = 8;
      // Example: 15 rows, 5 on screen and first visible 3 gives 15 - 5 = 10 <= 3 + 8 = 11, so a
      // fetch is queued.
      if (!fetchingPage && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
        fetchingPage = true;
        // Posted rather than called directly, because RecyclerView rejects notifyDataSetChanged,
        // which fetchPage calls, from inside a scroll callback.
        recyclerView.post(new Runnable() { @Override public void run() { fetchNextPage(); } });
      }
    }

    private int getFirstVisibleItem(RecyclerView recyclerView) {
      // The cast requires a LinearLayoutManager or a subclass; any other layout manager throws
      // ClassCastException.
      LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
      return layoutManager.findFirstVisibleItemPosition();
    }
  };

  BrowseAdapter(Context context, VHXItem product) {
    this.context = context;
    this.product = product;
    this.browseCellAdapterList = new ArrayList<>();
  }

  @Override
  public BrowseRowHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
    final BrowseRowHolder row;

    LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    switch (viewType) {
      case FEATURED:
        View featureView = inflater.inflate(R.layout.featured_collection_row, parent, false);
        row = new BrowseRowHolder(featureView);
        row.setOnBrowseItemSelectedListener(onBrowseItemSelectedListener);
        break;
      case NOTIFICATION:
        // The prompt is built in code rather than inflated, and its action listener removes the
        // header itself.
        EnableNotificationsDialog dialog = new EnableNotificationsDialog(context);
        dialog.setActionListener(new EnableNotificationsDialog.EnableNotificationsDialogActionListener() {
          @Override
          public void onDialogAction(EnableNotificationsDialog.DialogAction action) {
            switch (action) {
              // ENABLE has no break: after registering for push it continues into the DISMISS
              // steps, so both actions hide the prompt and record the close time.
              case ENABLE:
                if (context instanceof HomeActivity) {
                  ((HomeActivity) context).registerForPushNotifications();
                }
              case DISMISS:
                showNotificationDialog = false;
                // Decrementing headerCellCount before notifyItemRemoved(0) shifts every collection
                // row up by one position, matching the removal at position 0.
                headerCellCount--;
                notifyItemRemoved(0);
                Preferences.with(context).setClosedNotificationTime();
                break;
            }
          }
        });
        row = new BrowseRowHolder(dialog);
        break;
      // default shares the CELL branch, so any unknown type gets a plain browse row.
      default:
      case CELL:
        View cellView = inflater.inflate(R.layout.browse_list_cell, parent, false);
        row = new BrowseRowHolder(cellView);
        row.setOnBrowseItemSelectedListener(onBrowseItemSelectedListener);
        break;
      case LOADING:
        row = new BrowseRowHolder(inflater.inflate(R.layout.cell_loading, parent, false));
        break;
    }

    return row;
  }

  @Override
  public void onBindViewHolder(BrowseRowHolder holder, int position) {
    // Header positions that are neither the prompt nor the featured row also get the CELL type;
    // their realPosition is negative, so they stay unbound.
    if (getItemViewType(position) == CELL) {
      int realPosition = position - headerCellCount;
      if (realPosition >= 0 && browseCellAdapterList.size() > realPosition) {
        holder.bind(browseCellAdapterList.get(position - headerCellCount));
      }
    } else if (getItemViewType(position) == FEATURED) {
      // The featured row sits at headerCellCount, so this reads index 0, where setElements placed
      // the featured collection.
      holder.bind(browseCellAdapterList.get(position - headerCellCount));
    }
  }

  @Override
  public int getItemCount() {
    // Example: hero slot and prompt (2) plus 15 rows plus a loading row gives 18.
    return headerCellCount + browseCellAdapterList.size() + (isLoading ? 1 : 0);
  }

  @Override
  public int getItemViewType(int position) {
    // With headerCellCount 2 and a featured row, position 0 is NOTIFICATION, 1 is CELL (the
    // unbound hero slot), 2 is FEATURED, and the last position is LOADING while a page loads.
    return (position == 0 && showNotificationDialog) ? NOTIFICATION : (position - headerCellCount == 0 && hasFeatureRow) ? FEATURED : (position == getItemCount() -1 && isLoading) ? LOADING : CELL;
  }

  @Override
  public void setElements(List<BrowseCellAdapter> elements, boolean fromDatabase) {
    // Replaces the whole list and is used for page 1 only; later pages go through addElements and
    // are never searched for a featured collection.
    browseCellAdapterList.clear();
    browseCellAdapterList.addAll(elements);

    int featuredRowCollectionIndex = -1;

    // Find the featured collection
    for (BrowseCellAdapter cellAdapter : browseCellAdapterList) {
      if (isFeaturedRow(cellAdapter.getCollection())) {
        featuredRowCollectionIndex = browseCellAdapterList.indexOf(cellAdapter);
        hasFeatureRow = true;
        break;
      }
    }

    // If the featured collection exists and isn't the first cell, move it there
    if (featuredRowCollectionIndex > 0) {
      BrowseCellAdapter featuredRow = browseCellAdapterList.remove(featuredRowCollectionIndex);
      // useFeaturedLayout is called only on this path, where the collection had to be moved to
      // index 0.
      featuredRow.useFeaturedLayout(true);
      browseCellAdapterList.add(0, featuredRow);
    }
  }

  private boolean isFeaturedRow(VHXCollection collection) {
    return collection.isFeatured();
  }

  @Override
  public void addElements(List<BrowseCellAdapter> newElements) {
    browseCellAdapterList.addAll(newElements);
  }

  @Override
  public void setTotalElements(int total) {
    // hiddenCollections already counts every page since the refresh, so a total of 40 with 2
    // hidden gives a target of 38 rows.
    this.browseTotalItems = total - hiddenCollections;
  }

  @Override
  public Context getContext() {
    return context;
  }

  @Override
  public void onError(RetrofitError error, int page) {
    // Only errors without a response are reported; errors that carry an HTTP response are ignored
    // here.
    if (error.getResponse() == null) {
      // Assume it's a network error and notify on network failure
      if (onBrowseItemSelectedListener != null) {
        onBrowseItemSelectedListener.onNetworkError();
      }
    }
  }

  @Override
  public void onElementsUpdated(List<BrowseCellAdapter> elements, int page) {
    // Recording the page lets fetchNextPage request page + 1 next time.
    notifyDataSetChanged();
    this.page = page;
  }

  /**
   * Dynamic rows are found by the ids fetchPage assigns, -1 for continue watching and -2 for the
   * watchlist; returns null when no row matches.
   */
  private BrowseCellAdapter findCellAdapterForCollectionWithID(long id) {
    if (browseCellAdapterList != null) {
      for (BrowseCellAdapter adapter : browseCellAdapterList) {
        if (adapter.getCollection().vhxId == id) return adapter;
      }
    }
    return null;
  }

  @Override
  public void onAttachedToRecyclerView(RecyclerView recyclerView) {
    super.onAttachedToRecyclerView(recyclerView);
    // Added on attach and removed on detach, so a detached adapter no longer triggers page loads.
    recyclerView.addOnScrollListener(loadPageOnScroll);
  }

  @Override
  public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
    recyclerView.removeOnScrollListener(loadPageOnScroll);
    super.onDetachedFromRecyclerView(recyclerView);
  }

  private void fetchNextPage() {
    // Fetches when nothing is known yet (total -1 and not loading) or when fewer rows are held
    // than the total; e.g. 15 of 38 rows requests the next page, while 38 of 38 stops.
    if ((!isLoading && browseTotalItems < 0) || browseCellAdapterList.size() < browseTotalItems) {
      fetchPage(page + 1);
    }
  }

  private void fetchPage(final int page) {
    String requestURL = "https://api.vhx.tv/products/";

    // Branded builds address the product by id alone; others also append the product's site link.
    if (BrandedManager.isBranded(getContext())) {
      requestURL += product.vhxId;
    } else {
      requestURL += product.vhxId + "&site=" + product.links_site;
    }

    isLoading = true;

    // Page 1 starts from an empty list, so during a refresh only the headers and the loading row
    // show.
    if (page == 1) {
      browseCellAdapterList.clear();
    }

    // Shows the loading row that isLoading adds before the request returns.
    notifyDataSetChanged();

    // When these resource flags are set, collections whose name equals the localized series or
    // movies title are dropped and counted in hiddenCollections.
    final boolean hideSeries = getContext().getResources().getBoolean(R.bool.hide_series);
    final boolean hideMovies = getContext().getResources().getBoolean(R.bool.hide_movies);

    RestClient.getApiService().getBrowse(requestURL, page, PAGE_SIZE, new Callback<ListHolder<VHXCollection>>() {
      @Override
      public void success(ListHolder<VHXCollection> listHolder, Response response) {
        for (ListIterator<VHXCollection> it = listHolder.elements.listIterator(); it.hasNext(); ) {
          VHXCollection collection = it.next();
          if (hideSeries && getContext().getString(R.string.browse_series).equals(collection.name)) {
            it.remove();
            ++hiddenCollections;
          }
          if (hideMovies && getContext().getString(R.string.browse_movies).equals(collection.name)) {
            it.remove();
            ++hiddenCollections;
          }
          // Rows backed by a watching or watchlist URL get the ids -1 and -2 that updateDynamicRow
          // and findCellAdapterForCollectionWithID look for.
          if (collection.getItemsUrl().contains("watching")) {
            collection.vhxId = -1L;
            it.set(collection);
          } else if (collection.getItemsUrl().contains("watchlist")) {
            collection.vhxId = -2L;
            if (collection.hmURI != null) {
              // Starts a query part, or adds a separator to the one there, before per_pager=500
              // is appended to the watchlist URI.
              if (!collection.hmURI.contains("?")) {
                collection.hmURI += "?";
              } else {
                collection.hmURI += "&";
              }
              collection.hmURI += "per_pager=500";
            }
            it.set(collection);
          }
        }
        // Rows are built from the stored result passed to onResult, not from the response list
        // directly.
        DBManager.storeCollectionItems(listHolder, null, page, new DBTransaction.DBResult<ListHolder<VHXCollection>>() {
          @Override
          public void onResult(boolean success, ListHolder<VHXCollection> result) {
            isLoading = false;
            if (success) {
              // Each row gets a forwarding listener that reads onBrowseItemSelectedListener at
              // call time, so a listener set after the page loads is still reached.
              List<BrowseCellAdapter> browseCellAdapters = new ArrayList<>();

              for (VHXListItem listItem : result.elements) {
                if (listItem instanceof VHXCollection) {
                  BrowseCellAdapter browseCellAdapter = new BrowseCellAdapter(
                      getContext(), product, (VHXCollection) listItem,
                      new OnBrowseItemSelectedListener() {
                        @Override
                        public void onSelectedItem(int index, List<VHXListItem> items, long collectionID) {
                          if (onBrowseItemSelectedListener != null) {
                            onBrowseItemSelectedListener.onSelectedItem(index, items, collectionID);
                          }
                        }

                        @Override
                        public void onNetworkError() {
                          if (onBrowseItemSelectedListener != null) {
                            onBrowseItemSelectedListener.onNetworkError();
                          }
                        }
                      }
                  );
                  browseCellAdapters.add(browseCellAdapter);
                }
              }

              // Page 1 replaces the list and moves the featured row to the top; later pages are
              // appended.
              if (page == 1) {
                setElements(browseCellAdapters, true);
              } else {
                addElements(browseCellAdapters);
              }
              // The total is set before onElementsUpdated so the next fetchNextPage check uses the
              // new count.
              setTotalElements(result.total);
              onElementsUpdated(browseCellAdapters, page);
            } else {
              // On a storage failure the loading row is removed and the page number is not
              // advanced.
              notifyDataSetChanged();
            }
          }
        });
      }

      @Override
      public void failure(RetrofitError error) {
        // A failed request clears the loading row and reports a network error whether or not a
        // response came back, unlike onError.
        isLoading = false;
        notifyDataSetChanged();
        if (onBrowseItemSelectedListener != null) {
          onBrowseItemSelectedListener.onNetworkError();
        }
      }
    });
  }

  /**
   * Number of dynamic rows, continue watching and watchlist, that must report before the list is
   * refreshed.
   */
  private static final int MAX_ROWS_TO_UPDATE = 2;

  /**
   * Reports received in the current round; shouldUpdateRows records whether any of them changed
   * the row list.
   */
  private int updateCount = 0;
  private boolean shouldUpdateRows = false;

  /**
   * Resets the round and starts both updates; while a page is loading both are skipped.
   */
  void updateDynamicRows() {
    updateCount = 0;
    shouldUpdateRows = false;
    if (!isLoading) {
      updateContinueWatching();
      updateWatchlist();
    }
  }

  private void updateContinueWatching() {
    ContinueWatchingManager.instance().updateContinueWatching(getContext(), product.vhxId,
        new ContinueWatchingManager.ContinueWatchingManagerUpdateCallback() {
          @Override
          public void finish(boolean success, ListHolder<VHXListItem> continueWatchingList) {
            if (success) {
              // A failed update still counts as one of the two reports so the round can finish.
              updateDynamicRow(-1L, continueWatchingList);
            } else {
              finishUpdatingDynamicRows(false);
            }
          }
        }
    );
  }

  private void updateWatchlist() {
    WatchlistManager.instance().updateWatchlist(getContext(), product.vhxId,
        new WatchlistManager.WatchListManagerUpdateCallback() {
          @Override
          public void finish(boolean success, ListHolder<VHXListItem> watchlist) {
            if (success) {
              updateDynamicRow(-2L, watchlist);
            } else {
              finishUpdatingDynamicRows(false);
            }
          }
        }
    );
  }

  private void updateDynamicRow(long dynamicRowId, ListHolder<VHXListItem> listHolder) {
    VHXCollection dynamicCollection;

    int collectionIndex;

    if (dynamicRowId == -1L) {
      dynamicCollection = ContinueWatchingManager.instance().getContinueWatchingCollection(getContext(), product.vhxId);
      collectionIndex = 0;
      // Continue watching index: 0, plus 1 for a featured row. The notification cell is a header,
      // not an entry of the list.
      collectionIndex += hasFeatureRow ? 1 : 0;
    } else {
      dynamicCollection = WatchlistManager.instance().getWatchlistCollection(getContext(), product.vhxId);
      // The watchlist goes right after continue watching when that row exists, otherwise it takes
      // continue watching's slot; with a featured row and continue watching at 1, the watchlist
      // goes to 2.
      BrowseCellAdapter continueWatching = findCellAdapterForCollectionWithID(-1L);
      int indexContinueWatching = browseCellAdapterList.indexOf(continueWatching);
      if (indexContinueWatching >= 0 && browseCellAdapterList.size() > 0) {
        collectionIndex = indexContinueWatching + 1;
      } else {
        collectionIndex = 0;
        collectionIndex += hasFeatureRow ? 1 : 0;
      }
    }

    BrowseCellAdapter dynamicRow = findCellAdapterForCollectionWithID(dynamicRowId);
    // A non-empty list inserts or refreshes the row and an empty one removes it; a null listHolder
    // changes nothing and adds no report to the round.
    if (listHolder != null && listHolder.total > 0) {
      if (dynamicRow == null) {
        dynamicRow = new BrowseCellAdapter(
            getContext(), product, dynamicCollection, onBrowseItemSelectedListener
        );
        dynamicRow.setElements(listHolder.elements, false);
        browseCellAdapterList.add(collectionIndex, dynamicRow);
        // Raising the total keeps the extra row from counting toward the server pages, which would
        // otherwise stop paging one page early.
        browseTotalItems += 1;
        finishUpdatingDynamicRows(true);
      } else {
        dynamicRow.setElements(listHolder.elements, false);
        // An existing row only refreshes its own items, so this report asks for no outer notify.
        dynamicRow.onElementsUpdated(listHolder.elements, 1);
        finishUpdatingDynamicRows(false);
      }
    } else if (listHolder != null) {
      if (dynamicRow != null) {
        browseCellAdapterList.remove(dynamicRow);
        // Mirrors the insert above so the size-against-total check in fetchNextPage stays aligned.
        browseTotalItems -= 1;
        finishUpdatingDynamicRows(true);
      } else {
        finishUpdatingDynamicRows(false);
      }
    }

    LoggerHelper.debugLog(this, String.format(Locale.US, "%s update finished.", dynamicRowId == -1L ? "Continue watching" : "My list"));
  }

  private void finishUpdatingDynamicRows(boolean shouldNotifyDataSet) {
    this.updateCount += 1;
    this.shouldUpdateRows = this.shouldUpdateRows || shouldNotifyDataSet;
    // Acts once two reports are in, so the two rows are redrawn together.
    if (updateCount >= MAX_ROWS_TO_UPDATE && browseCellAdapterList != null) {
      BrowseCellAdapter continueWatching = findCellAdapterForCollectionWithID(-1L);
      BrowseCellAdapter watchlist = findCellAdapterForCollectionWithID(-2L);

      // If the continue watching index is greater than the watchlist index, (it somehow got out of order),
      // make sure the continue watching and watchlist rows display in the correct order.
      int indexContinueWatching = browseCellAdapterList.indexOf(continueWatching);
      int indexWatchlist = browseCellAdapterList.indexOf(watchlist);
      if (indexContinueWatching >= 0 && indexWatchlist >= 0 && indexContinueWatching > indexWatchlist) {
        LoggerHelper.debugLog(this, "Order is wrong: " + indexContinueWatching + " : " + indexWatchlist);
        // Example: continue watching at 3 and the watchlist at 1 are swapped, putting continue
        // watching at 1 and the watchlist at 3.
        browseCellAdapterList.set(indexWatchlist, continueWatching);
        browseCellAdapterList.set(indexContinueWatching, watchlist);
        shouldUpdateRows = true;
      }

      // A single notifyDataSetChanged covers both rows' inserts, removals and any swap.
      if (shouldUpdateRows) {
        notifyDataSetChanged();
      }
    }
  }

  void setOnBrowseItemSelectedListener(OnBrowseItemSelectedListener onBrowseItemSelectedListener) {
    this.onBrowseItemSelectedListener = onBrowseItemSelectedListener;
  }

  void refreshItems() {
    // Runs first so headerCellCount and the prompt are set before new rows are bound.
    setupSpecialCells();

    // page 0 and total -1 make fetchNextPage request page 1; hasFeatureRow and hiddenCollections
    // are cleared because setElements and the filter only ever set or add to them.
    this.page = 0;
    this.hasFeatureRow = false;
    this.browseTotalItems = -1;
    this.hiddenCollections = 0;
    fetchNextPage();
  }

  private void setupSpecialCells() {
    // Tablets never get the hero slot.
    headerCellCount = SizeHelper.isTablet(context) ? 0 :
        context.getResources().getBoolean(R.bool.has_hero_image) ? 1 : 0;

    // The prompt appears only when notifications are off and the preferences still allow the cell;
    // dismissing it records the close time.
    showNotificationDialog = !Preferences.with(context).getReceiveNotifications() &&
        Preferences.with(context).shouldShowNotificationCell();
    headerCellCount += showNotificationDialog ? 1 : 0;
  }

  void notifyConfigurationChanged() {
    if (hasFeatureRow && browseCellAdapterList.size() > 0) {
      // The featured row is redrawn at position 1 when the prompt holds position 0, otherwise at
      // 0.
      notifyItemChanged(showNotificationDialog ? 1 : 0);
    }
  }
}
