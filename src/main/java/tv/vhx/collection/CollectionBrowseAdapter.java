package tv.vhx.collection;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import retrofit.RetrofitError;

import tv.vhx.R;
import tv.vhx.api.DBManager;
import tv.vhx.model.VHXCollection;
import tv.vhx.model.VHXItem;
import tv.vhx.model.VHXListItem;
import tv.vhx.svod.ListItemAdapter;
import tv.vhx.util.SizeHelper;

/**
 * Pages the sub-collections of product into the list, with item cells and a loading cell.
 */
class CollectionBrowseAdapter extends ListItemAdapter<CollectionBrowseHolder> implements View.OnClickListener {

    interface OnCollectionItemSelectedListener {
        void onItemSelected(int position, List<VHXListItem> elements);

        void onNetworkError();
    }

    private int currentPage = 0;
    private boolean isLoading;
    private boolean retry = true;
    private RecyclerView.OnScrollListener loadPageOnScroll;
    private final VHXItem product;
    private OnCollectionItemSelectedListener onCollectionItemSelectedListener;

    CollectionBrowseAdapter(Context context, VHXItem parent, VHXCollection collection) {
        super(context, collection);
        this.product = parent;
    }

    @Override
    public CollectionBrowseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(getContext());

        CollectionBrowseHolder holder;
        // CELL and any unknown type both get the item cell, so only LOADING gets the spinner
        // layout.
        switch (viewType) {
            case CELL:
                holder = new CollectionBrowseHolder(inflater.inflate(R.layout.browse_cell, parent, false));
                break;
            case LOADING:
                holder = new CollectionBrowseHolder(inflater.inflate(R.layout.cell_loading, parent, false));
                break;
            default:
                holder = new CollectionBrowseHolder(inflater.inflate(R.layout.browse_cell, parent, false));
                break;
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(CollectionBrowseHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        // Only item cells are clickable. The loading cell gets no tag and no listener.
        if (holder.getItemViewType() == CELL) {
            holder.bind(elements.get(position));
            holder.itemView.setTag(position);
            holder.itemView.setOnClickListener(this);
        } else if (holder.getItemViewType() == LOADING) {
            holder.bindLoading(SizeHelper.isTablet(getContext()));
        }
    }

    @Override
    public synchronized void onElementsUpdated(List<VHXListItem> elements, int page) {
        // Cleared before the base class handles the page, so any isStillLoading() call made during
        // that update already sees false.
        isLoading = false;
        super.onElementsUpdated(elements, page);
        // Stored after the update so the next fetchNextPage() asks for page + 1.
        currentPage = page;
    }

    @Override
    public void onError(RetrofitError error, int page) {
        isLoading = false;
        notifyDataSetChanged();

        // The first failure retries once and the second is passed to the listener. retry is set
        // back to true only by refreshCollectionItems(). Setting currentPage to the page before
        // the failed one makes the retry ask for the failed page; a failed page 2 asks for page 2.
        if (retry) {
            retry = false;
            currentPage = page - 1;
            fetchNextPage();
        } else if (onCollectionItemSelectedListener != null) {
            onCollectionItemSelectedListener.onNetworkError();
        }
    }

    @Override protected boolean hasHeader() {
        return false;
    }

    @Override public boolean isStillLoading() {
        return isLoading;
    }

    @Override
    public void onAttachedToRecyclerView(final RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        // Starts with fetchingPage true, so nothing is requested until the element count first
        // grows past previousTotal.
        loadPageOnScroll = new RecyclerView.OnScrollListener() {
            private int previousTotal = 0;
            private boolean fetchingPage = true;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                final int visibleThreshold = 8;
                int totalItemCount = getElementsSize();

                // When the current total is less than the previous total, reset the previous total.
                if (previousTotal > totalItemCount) {
                    previousTotal = totalItemCount;
                }

                // If is fetching and total items count it is greater than the previous one then
                // no longer fetching.
                if (fetchingPage && totalItemCount > previousTotal) {
                    fetchingPage = false;
                    previousTotal = totalItemCount;
                }

                // We are not fetching so step next page when got to the end.
                int visibleItemCount = recyclerView.getChildCount();
                int firstVisibleItem = getFirstVisibleItem(recyclerView);

                // Fetches when at most 8 rows remain below the visible ones. With 40 elements, 10
                // visible rows and first visible 22: 40 - 10 = 30 <= 22 + 8, so it fetches.
                if (!fetchingPage && (totalItemCount - visibleItemCount)
                        <= (firstVisibleItem + visibleThreshold)) {
                    // Steps next page.
                    fetchingPage = true;
                    // Deferred because fetchNextPage() calls notifyDataSetChanged(), which
                    // RecyclerView rejects while it is running a scroll callback.
                    recyclerView.post(new Runnable() {
                        @Override
                        public void run() {
                            fetchNextPage();
                        }
                    });
                }
            }

            /** Finds the first visible item on the list for linear or grid layout. */
            private int getFirstVisibleItem(RecyclerView recyclerView) {
                // Works only with a LinearLayoutManager or a subclass such as GridLayoutManager;
                // any other manager throws ClassCastException.
                return ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
            }
        };

        recyclerView.addOnScrollListener(loadPageOnScroll);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Only the listener from the latest attach is held, so only that one is removed.
        if (loadPageOnScroll != null) {
            recyclerView.removeOnScrollListener(loadPageOnScroll);
        }
    }

    @Override
    public void onClick(View view) {
        try {
            // The tag is the bound position set in onBindViewHolder. A missing or non-Integer tag
            // is ignored and no callback is made.
            int position = (int) view.getTag();
            if (onCollectionItemSelectedListener != null) {
                onCollectionItemSelectedListener.onItemSelected(position, elements);
            }
        } catch (Exception e) {
            // Tag missing or not an Integer
        }
    }

    void setOnCollectionItemSelectedListener(OnCollectionItemSelectedListener onCollectionItemSelectedListener) {
        this.onCollectionItemSelectedListener = onCollectionItemSelectedListener;
    }

    void refreshCollectionItems() {
        // A negative totalElements means no page has arrived yet. The else path requests page 1
        // directly, without the size check and without setting isLoading.
        boolean isFirstLoad = totalElements < 0;
        retry = true;
        currentPage = 0;
        if (isFirstLoad) {
            fetchNextPage();
        } else {
            // Load the next page of product sub collection.
            DBManager.loadSubCollections(this, product, collection, currentPage + 1);
        }
    }

    private void fetchNextPage() {
        // Requests only while the list is empty or still short of totalElements. Otherwise nothing
        // is requested and isLoading is left as it is.
        if (getElementsSize() == 0 || (getElementsSize() < totalElements)) {
            isLoading = true;
            notifyDataSetChanged();
            // Load the next page of product sub collection.
            DBManager.loadSubCollections(this, product, collection, currentPage + 1);
        }
    }

}
