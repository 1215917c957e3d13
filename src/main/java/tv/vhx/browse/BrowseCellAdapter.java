/*
 * Drives one horizontal browse row: it lists a collection's items, starting with three null
 * entries that bind as empty cells, and asks DBManager for the first page of sub-items the first
 * time it is attached to a RecyclerView. Results come back through setElements or onError, which
 * clear the loading flag and notify an optional callback. Taps report the tapped position, the
 * element list and the collection id to the BrowseAdapter listener.
 */
package tv.vhx.browse;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;
import java.util.List;

import retrofit.RetrofitError;

import tv.vhx.R;
import tv.vhx.api.DBManager;
import tv.vhx.model.VHXCollection;
import tv.vhx.model.VHXItem;
import tv.vhx.model.VHXListItem;
import tv.vhx.svod.ListItemAdapter;
import tv.vhx.util.SizeHelper;

class BrowseCellAdapter extends ListItemAdapter<BrowseCellHolder> implements View.OnClickListener {
  interface OnItemsLoadedCallback {
    void onItemsLoaded(boolean success);
  }

  private static final int CELL = 0;
  private static final int SEE_MORE = 1;

  private final VHXCollection collection;
  private final BrowseAdapter.OnBrowseItemSelectedListener onBrowseItemSelectedListener;
  private final VHXItem product;
  private final long id;
  private final boolean showProgress;

  private boolean loadedItems;
  private boolean isLoading;
  private OnItemsLoadedCallback onItemsLoadedCallback;

  private boolean useFeatureLayout = false;

  BrowseCellAdapter(Context context, VHXItem product, VHXCollection collection, BrowseAdapter.OnBrowseItemSelectedListener onBrowseItemSelectedListener) {
    super(context, collection);

    this.product = product;
    this.onBrowseItemSelectedListener = onBrowseItemSelectedListener;
    this.collection = collection;
    this.id = collection.vhxId;
    // Only the continue-watching row (id -1) binds its items with a progress display.
    this.showProgress = collection.vhxId == -1L;

    // Three null entries make the row show three cells bound with null until the first load
    // returns.
    this.elements = Arrays.asList(new VHXListItem[]{null, null, null}); // For loading
  }

  @Override
  public BrowseCellHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
    LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View view;

    if (useFeatureLayout) {
      view = inflater.inflate(
          SizeHelper.isTablet(getContext()) ?  R.layout.featured_tablet_collection_cell : R.layout.featured_collection_cell,
          parent, false
      );
    } else {
      view = inflater.inflate(viewType == CELL ? R.layout.browse_cell : R.layout.see_more_cell, parent, false);
      // Plain and see-more cells are forced to the shared browse item width; featured cells keep
      // the layout's own size.
      view.getLayoutParams().width = SizeHelper.getBrowseItemWidth(view.getContext());
    }

    return new BrowseCellHolder(view, useFeatureLayout);
  }

  @Override
  public void onBindViewHolder(BrowseCellHolder holder, int position) {
    if (getItemViewType(position) == CELL) {
      // Positions past the end of the list bind as empty.
      if (position < elements.size()) {
        holder.bind(elements.get(position), showProgress);
      } else {
        holder.bind(null, false);
      }
    } else {
      holder.bind(null, false);
    }

    // The position tag is what onClick reads back as the item index.
    holder.itemView.setTag(position);
    holder.itemView.setOnClickListener(this);
  }

  @Override
  public void onError(RetrofitError error, int page) {
    isLoading = false;

    // Only errors without a response are reported as network failures, but the callback hears of
    // every failure.
    if (error.getResponse() == null) {
      if (onBrowseItemSelectedListener != null) {
        onBrowseItemSelectedListener.onNetworkError();
      }
    }

    if (onItemsLoadedCallback != null) {
      onItemsLoadedCallback.onItemsLoaded(false);
    }
  }

  public VHXCollection getCollection() {
    return collection;
  }

  @Override
  public int getItemCount() {
    // Caps the row at 20 items plus one see-more cell: 35 elements give 21 positions, 12 give 12.
    return elements.size() > 20 ? 21 : elements.size();
  }

  @Override
  public int getItemViewType(int position) {
    // Position 20 becomes the see-more cell only with more than 20 elements and the normal layout;
    // the featured layout binds it as a regular cell.
    return (useFeatureLayout || elements.size() <= 20 || position != 20) ? CELL : SEE_MORE;
  }

  @Override
  public void setElements(List<VHXListItem> elements, boolean fromDatabase) {
    super.setElements(elements, fromDatabase);

    if (isLoading) {
      // loadedItems is set only after a load this adapter started, so later attaches skip
      // loadItems.
      loadedItems = true;
      isLoading = false;
    }

    if (onItemsLoadedCallback != null) {
      onItemsLoadedCallback.onItemsLoaded(true);
    }
  }

  @Override
  public boolean isStillLoading() {
    return false;
  }

  @Override
  public void onClick(View v) {
    try {
      // The see-more cell passes index 20; the catch also covers a view without an Integer tag.
      int index = (Integer) v.getTag();
      if (onBrowseItemSelectedListener != null && !isLoading) {
        onBrowseItemSelectedListener.onSelectedItem(index, elements, id);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onAttachedToRecyclerView(RecyclerView recyclerView) {
    super.onAttachedToRecyclerView(recyclerView);

    // Loads once per adapter; a failed load leaves loadedItems false, so the next attach tries
    // again.
    if (!loadedItems)
      loadItems();
  }

  void loadItems() {
    loadItems(null);
  }

  void loadItems(OnItemsLoadedCallback onItemsLoadedCallback) {
    // Replaces any earlier callback; loadItems() with no argument clears it.
    this.onItemsLoadedCallback = onItemsLoadedCallback;
    isLoading = true;
    DBManager.loadSubCollections(this, product, collection, 1);
  }

  @Override
  public boolean equals(Object object) {
    // Rows match by hmURI, and a row whose hmURI is null equals nothing.
    return object != null && object instanceof BrowseCellAdapter && getCollection().hmURI != null
        && getCollection().hmURI.equals(((BrowseCellAdapter)object).getCollection().hmURI);
  }

  public void useFeaturedLayout(boolean useFeaturedLayout) {
    // Read when holders are created, so it affects only holders created after this call.
    this.useFeatureLayout = useFeaturedLayout;
  }
}
