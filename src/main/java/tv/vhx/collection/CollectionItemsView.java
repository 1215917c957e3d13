/*
 * Shows a collection's contents in a RecyclerView, either as one flat list or, for a series, one
 * season at a time picked through a header that opens a season dialog. setupWithCollection stores
 * the product and collection, and must run before setupAdapter, updateCollection or anything else
 * that reads collection. For a series, a CollectionSeasonAdapter is handed to
 * DBManager.loadSubCollections as the receiver; its observer callbacks here build a fresh browse
 * adapter for the chosen season on the UI thread and store that choice in Preferences per
 * collection id. Item taps and network errors from both adapters are forwarded to a single outside
 * listener. The layout manager and paddings depend on tablet size and orientation, and are
 * reapplied after each adapter swap.
 */
package tv.vhx.collection;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.List;

import tv.vhx.BaseActivity;
import tv.vhx.CustomSpanSizeLookup;
import tv.vhx.Preferences;
import tv.vhx.R;
import tv.vhx.api.DBManager;
import tv.vhx.model.VHXCollection;
import tv.vhx.model.VHXItem;
import tv.vhx.model.VHXListItem;
import tv.vhx.svod.SeasonFullscreenDialog;
import tv.vhx.util.NavigationBarHelper;
import tv.vhx.util.SizeHelper;

/**
 * View for displaying Collection items in a RecyclerView
 */
public class CollectionItemsView extends RelativeLayout
        implements CollectionBrowseAdapter.OnCollectionItemSelectedListener {

    private RecyclerView collectionItemsRecyclerView;
    private View seasonHeader;
    private TextView seasonHeaderTextView;

    private CollectionBrowseAdapter browseAdapter;
    private CollectionSeasonAdapter seasonAdapter;

    private VHXItem product;
    private VHXCollection collection;

    /**
     * Outside receiver for item taps and network errors; while it is null, those events are
     * dropped.
     */
    private CollectionBrowseAdapter.OnCollectionItemSelectedListener onCollectionItemSelected;

    /**
     * Holds a MaterialDialog on tablets or a SeasonFullscreenDialog on phones, and is null while
     * no picker is open; both dismiss listeners and dismissSeasonDialog reset it so the next
     * header tap can open a picker again.
     */
    private Object seasonDialog;

    /**
     * Season count last used to build the browse list; it starts at -1 so the first
     * onSeasonsLoaded always rebuilds.
     */
    private long currentSeasonSize = -1;

    public CollectionItemsView(Context context) {
        super(context);
        initViews();
    }

    public CollectionItemsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public CollectionItemsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public CollectionItemsView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    /**
     * The season header starts hidden; only setupBrowseAdapterForSeason makes it visible, once
     * more than one season exists.
     */
    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.collection_list, this, true);
        collectionItemsRecyclerView = (RecyclerView)findViewById(R.id.collection_list);
        seasonHeader = findViewById(R.id.collection_season_header);
        seasonHeader.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showSeasonDialog(v);
            }
        });
        seasonHeader.setVisibility(View.GONE);
        seasonHeaderTextView = (TextView)findViewById(R.id.collection_season_button);
    }

    public void setupAdapter() {
        // Non-series collections and collections with itemsCount 1 keep the header hidden; with
        // exactly one item the chevron is removed and header taps are disabled, so the picker can
        // never open.
        if ((collection.getCollectionType() != VHXCollection.CollectionType.SERIES) || (collection.itemsCount == 1)) {
            seasonHeader.setVisibility(View.GONE);
            if (collection.itemsCount == 1) {
                View chevron = findViewById(R.id.collection_season_chevron);
                chevron.setVisibility(View.GONE);
                seasonHeader.setClickable(false);
                seasonHeader.setOnClickListener(null);
            }
        }
        updateChildViewsPadding();
        if(collection.getCollectionType() == VHXCollection.CollectionType.SERIES) {
            // Seeds the adapter with the stored season index so its check mark matches the season
            // shown in the list.
            seasonAdapter = new CollectionSeasonAdapter(getContext(), collection, Preferences.with(getContext()).getSelectedSeason(collection.vhxId));
            seasonAdapter.setCollectionSeasonAdapterObserver(new CollectionSeasonAdapter.CollectionSeasonAdapterObserver() {
                @Override
                public void onSeasonSelected(int position, List<VHXCollection> collections) {
                    setupBrowseAdapterForSeason(position, collections);
                }

                @Override
                public void onNetworkError() {
                    if (onCollectionItemSelected != null) {
                        onCollectionItemSelected.onNetworkError();
                    }
                }

                @Override
                public void onSeasonsLoaded(List<VHXCollection> collections) {
                    // Only rebuild the browse list when the number of seasons changed.
                    if (currentSeasonSize <= 0 || currentSeasonSize != collections.size()){
                        collection.seasons = collections;
                        currentSeasonSize = collection.seasons.size();
                        onSeasonSelected(Preferences.with(getContext()).getSelectedSeason(collection.vhxId), collections);
                    }
                }
            });
            // Seasons already on the collection are shown at once below, without waiting for this
            // load to report back.
            DBManager.loadSubCollections(seasonAdapter, product, collection, 1);
            if (collection.seasons != null && collection.seasons.size() > 0) {
                setupBrowseAdapterForSeason(Preferences.with(getContext()).getSelectedSeason(collection.vhxId), collection.seasons);
            }
        } else {
            // Non-series path: a single browse adapter for the whole collection, which must exist
            // before resetRecyclerViewLayoutManager builds its span lookup from it.
            browseAdapter = new CollectionBrowseAdapter(getContext(), product, collection);
            browseAdapter.setOnCollectionItemSelectedListener(this);
            browseAdapter.refreshCollectionItems();
            resetRecyclerViewLayoutManager();
            collectionItemsRecyclerView.setAdapter(browseAdapter);
        }
    }

    private void setupBrowseAdapterForSeason(final int position, final List<VHXCollection> collections) {
        // The adapter swap is posted to the view's UI thread and runs later, not inside the
        // caller.
        post(new Runnable() {
            @Override
            public void run() {
                // A stored index out of range, for example 3 when only 2 seasons exist, is
                // ignored: nothing is rebuilt and the preference keeps its value.
                if (collections.size() > position) {
                    if (collections.size() > 1){
                        seasonHeader.setVisibility(View.VISIBLE);
                    }
                    browseAdapter = new CollectionBrowseAdapter(getContext(), product, collections.get(position));
                    browseAdapter.setOnCollectionItemSelectedListener(CollectionItemsView.this);
                    browseAdapter.refreshCollectionItems();
                    resetRecyclerViewLayoutManager();
                    collectionItemsRecyclerView.setAdapter(browseAdapter);
                    seasonHeaderTextView.setText(collections.get(position).name);
                    // Persisting the index here means selections from both the picker and the
                    // initial load restore the same season later.
                    Preferences.with(getContext()).setSelectedSeason(collection.vhxId, position);
                    // Closes the picker after a choice; when none is open this only clears the
                    // field.
                    dismissSeasonDialog();
                }
            }
        });
    }

    /**
     * Required first call; the other methods read the collection stored here.
     */
    public void setupWithCollection(VHXItem product, VHXCollection collection) {
        this.product = product;
        this.collection = collection;
        setupAdapter();
    }

    public void sortBy(int sort) {
        if (browseAdapter != null) {
            browseAdapter.sortBy(sort);
        }
    }

    /**
     * Returns 0 while no browse adapter exists yet, for example for a series whose seasons have
     * not arrived.
     */
    public int getSortIndex() {
        return browseAdapter != null ? browseAdapter.getSortIndex() : 0;
    }

    private void showSeasonDialog(View view) {
        BaseActivity.disableMultipleClicks(view);
        // Opens at most one picker: a tap while seasonDialog is non-null does nothing. Both picker
        // kinds share seasonAdapter, so the check mark reflects the last selection.
        if (seasonDialog == null) {
            if (SizeHelper.isTablet(view.getContext())) {
                seasonDialog = new MaterialDialog.Builder(getContext())
                        .backgroundColorRes(R.color.black)
                        .adapter(seasonAdapter, new LinearLayoutManager(getContext()))
                        .dismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                seasonDialog = null;
                            }
                        })
                        .show();
            } else {
                seasonDialog = new SeasonFullscreenDialog(getContext(), seasonAdapter, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        seasonDialog = null;
                    }
                });
                ((SeasonFullscreenDialog)seasonDialog).show();
            }
        }
    }

    private void dismissSeasonDialog() {
        if (seasonDialog instanceof MaterialDialog) {
            ((MaterialDialog) seasonDialog).dismiss();
        } else if (seasonDialog instanceof SeasonFullscreenDialog) {
            ((SeasonFullscreenDialog) seasonDialog).dismiss();
        }
        // Cleared even when the dismiss listener does not fire, so the next header tap can open a
        // picker.
        seasonDialog = null;
    }

    /**
     * Tablets get a grid with 2 columns in portrait and 3 in landscape, whose span lookup captures
     * the current browseAdapter. This must therefore run again after browseAdapter is replaced, as
     * both setup paths do. Phones get a single-column list.
     */
    void resetRecyclerViewLayoutManager() {
        if (collectionItemsRecyclerView != null) {
            Context context = getContext();
            boolean isPortrait = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
            if (SizeHelper.isTablet(context)) {
                GridLayoutManager layoutManager = new GridLayoutManager(context, isPortrait ? 2 : 3);
                CustomSpanSizeLookup spanSizeLookup = new CustomSpanSizeLookup(browseAdapter, layoutManager.getSpanCount());
                layoutManager.setSpanSizeLookup(spanSizeLookup);
                collectionItemsRecyclerView.setLayoutManager(layoutManager);
            } else {
                LinearLayoutManager layoutManager = new LinearLayoutManager(context);
                collectionItemsRecyclerView.setLayoutManager(layoutManager);
            }
        }
        updateChildViewsPadding();
    }

    /**
     * Only tablets are changed: the list's side padding is the tablet margin minus the item
     * padding (for example 24 − 8 = 16 px), so content lines up with the margin. The bottom
     * padding clears the navigation bar, and the header text is indented by the full margin.
     */
    private void updateChildViewsPadding() {
        if (SizeHelper.isTablet(getContext())) {
            if (collectionItemsRecyclerView != null) {
                int tabletPadding = getContext().getResources().getDimensionPixelSize(R.dimen.tablet_browse_padding);
                int itemPadding = getContext().getResources().getDimensionPixelSize(R.dimen.browse_item_padding);
                int paddingOffset = tabletPadding - itemPadding;
                collectionItemsRecyclerView.setPadding(
                        paddingOffset,
                        collectionItemsRecyclerView.getPaddingTop(),
                        paddingOffset,
                        NavigationBarHelper.getNavBarHeight(getContext()));
            }
            if (seasonHeader != null) {
                seasonHeader.setPadding(0, seasonHeader.getPaddingTop(), 0, seasonHeader.getPaddingBottom());
            }
            if (seasonHeaderTextView != null) {
                int tabletPadding = getContext().getResources().getDimensionPixelSize(R.dimen.tablet_browse_padding);
                seasonHeaderTextView.setPadding(
                        tabletPadding,
                        seasonHeaderTextView.getPaddingTop(),
                        seasonHeaderTextView.getPaddingRight(),
                        seasonHeaderTextView.getPaddingBottom());
            }
        }
    }

    @Override
    public void onItemSelected(int position, List<VHXListItem> elements) {
        if (onCollectionItemSelected != null) {
            onCollectionItemSelected.onItemSelected(position, elements);
        }
    }

    @Override
    public void onNetworkError() {
        if (onCollectionItemSelected != null) {
            onCollectionItemSelected.onNetworkError();
        }
    }

    public void setOnCollectionItemSelected(CollectionBrowseAdapter.OnCollectionItemSelectedListener onCollectionItemSelected) {
        this.onCollectionItemSelected = onCollectionItemSelected;
    }

    /**
     * Refreshes the existing browse list if there is one; otherwise it builds one from cached
     * seasons, or reruns the full setup when there are none.
     */
    public void updateCollection() {
        if (browseAdapter != null) {
            browseAdapter.refreshCollectionItems();
        } else {
            if (collection.seasons != null && !collection.seasons.isEmpty()) {
                setupBrowseAdapterForSeason(Preferences.with(getContext()).getSelectedSeason(collection.vhxId), collection.seasons);
            } else {
                setupAdapter();
            }
        }
        updateChildViewsPadding();
    }

}
