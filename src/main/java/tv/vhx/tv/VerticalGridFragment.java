/*
 * Shows the children of one collection in a five-column grid and loads them page by page.
 * setupFragment runs from onCreateView: it reads the collection whose id is in the activity
 * intent, sets the title, adapter, background and listeners, and calls refreshItems, which fetches
 * page 1 through a receiver that fills mGridAdapter. The selection listener asks for the next page
 * when the selected row nears the end of what is loaded. isLoadingPage, currentPage and
 * collectionTotalSize are shared between the receiver and that listener, which stops pages from
 * being fetched twice.
 */
package tv.vhx.tv;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.leanback.app.BackgroundManager;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.VerticalGridPresenter;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import java.util.List;

import retrofit.RetrofitError;

import tv.vhx.R;
import tv.vhx.api.DBManager;
import tv.vhx.api.ListReceiver;
import tv.vhx.branded.BrandedManager;
import tv.vhx.model.VHXCollection;
import tv.vhx.model.VHXItem;
import tv.vhx.model.VHXListItem;
import tv.vhx.util.imaging.ImageHelper;

public class VerticalGridFragment extends androidx.leanback.app.VerticalGridFragment {

    public static final String COLLECTION_ID_EXTRA = "collectionId";
    public static final String VIEW_MORE_EXTRA = "viewMore";

    /**
     * Stays true until the first list arrives; until then onResume does not refresh, so the load
     * started from setupFragment is not repeated on the first resume.
     */
    private boolean firstLoad = true;
    private int currentPage = 1;
    private static final int NUM_COLUMNS = 5;

    /**
     * Position of the last selected item in the adapter list; indexOf gives -1 when the item is
     * not in it.
     */
    private int selectedIndex;
    private VHXCollection collection;

    private boolean isLoadingPage;

    private BackgroundManager mBackgroundManager;
    private CardViewAdapter mGridAdapter;
    private VHXItem product;
    private ListReceiver<VHXListItem> listReceiver;
    /**
     * Stays -1 until the receiver reports a total; any size compares as not less than -1, so no
     * further page is requested before that.
     */
    private int collectionTotalSize = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prepareBackgroundManager();
        mGridAdapter = new CardViewAdapter(getActivity());

        if (savedInstanceState == null) {
            // Only on a fresh create; the receiver starts the transition once page 1 arrives or
            // the load fails.
            prepareEntranceTransition();
        }

        // Prepare product
        product = BrandedManager.getBrandedProduct(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Runs before the base class builds its grid view, so the presenter and adapter it sets
        // are already in place.
        setupFragment();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onStop() {
        mBackgroundManager.release();
        super.onStop();
    }

    private void prepareBackgroundManager() {
        mBackgroundManager = BackgroundManager.getInstance(getActivity());
        mBackgroundManager.attach(getActivity().getWindow());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setSearchAffordanceColor(ContextCompat.getColor(getActivity(), R.color.search_color));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only collections with id -1 or -2 reload when the screen returns, and only after the
        // first list has arrived.
        if (!firstLoad && (collection.vhxId == -2 || collection.vhxId == -1)) {
            refreshItems();
        }
    }

    private void refreshItems() {

        // The list is about to be replaced from its start, so paging restarts at 1 and selection
        // moves back to the first item.
        currentPage = 1;

        if (selectedIndex > 0) {
            setSelectedPosition(0);
        }

        // Fetch data
        listReceiver = new ListReceiver<VHXListItem>() {
            @Override
            public Context getContext() {
                return VerticalGridFragment.this.getActivity();
            }

            @Override
            public void setElements(List<VHXListItem> elements, boolean fromDatabase) {

                if (firstLoad) {
                    firstLoad = false;
                }

                mGridAdapter.setListItems(elements);
            }

            @Override
            public void addElements(List<VHXListItem> elements) {

                // Appends straight into the adapter's list; the grid redraws when
                // onElementsUpdated calls notifyChanges.
                mGridAdapter.getListItems().addAll(elements);
            }

            @Override
            public void setTotalElements(int totalElements) {
                collectionTotalSize = totalElements;
            }

            @Override
            public void onError(RetrofitError error, int page) {
                // Clearing the flag lets a later selection ask for the page again, and starting
                // the prepared transition lets the screen finish entering even though the load
                // failed.
                isLoadingPage = false;

                VerticalGridFragment.this.startEntranceTransition();
            }

            @Override
            public void onElementsUpdated(List<VHXListItem> elements, int page) {
                // Storing the page just delivered makes the next request currentPage + 1.
                currentPage = page;
                isLoadingPage = false;
                mGridAdapter.notifyChanges();

                if (page == 1) {
                    VerticalGridFragment.this.startEntranceTransition();
                }
            }
        };
        isLoadingPage = true;
        DBManager.loadSubCollections(listReceiver, product, collection, currentPage);
    }

    private void setupFragment() {
        VerticalGridPresenter gridPresenter = new VerticalGridPresenter();
        gridPresenter.setNumberOfColumns(NUM_COLUMNS);
        setGridPresenter(gridPresenter);

        setOnSearchClickedListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), TVSearchActivity.class);
                startActivity(intent);
            }
        });

        // Prepare parent
        collection = DBManager.get(VHXCollection.class, getActivity().getIntent().getLongExtra(COLLECTION_ID_EXTRA, 0));
        setTitle(collection.name);

        setAdapter(mGridAdapter);

        // The collection's list thumbnail becomes the window background once loaded.
        ImageHelper.load(new ImageHelper.BitmapTarget(getActivity()) {
            @Override
            public void onBitmapLoaded(GlideBitmapDrawable result) {
                mBackgroundManager.setDrawable(result);
            }
        }, collection.getListThumbnail());

        setOnItemViewClickedListener(new ItemViewClickedListener());
        setOnItemViewSelectedListener(onItemViewSelectedListener);
        refreshItems();
    }

    private final OnItemViewSelectedListener onItemViewSelectedListener = new OnItemViewSelectedListener() {

        private final int VISIBLE_THRESHOLD = 8;

        @Override
        public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item,
                                   RowPresenter.ViewHolder rowViewHolder, Row row) {

            // Check if we should load more collections

            selectedIndex = mGridAdapter.getListItems().indexOf(item);
            int cols = VerticalGridFragment.this.getGridPresenter().getNumberOfColumns();
            // With 5 columns and 60 items loaded there are 12 rows; selecting item 20 gives row 4,
            // and 12 - 4 = 8 is within the threshold, so page currentPage + 1 is requested if none
            // is loading and 60 is below the total.
            int currentRow = selectedIndex / cols;

            int rows = mGridAdapter.size() / cols;

            if (rows - currentRow <= VISIBLE_THRESHOLD && !isLoadingPage && mGridAdapter.size() < collectionTotalSize) {
                isLoadingPage = true;
                DBManager.loadSubCollections(listReceiver, product, collection, currentPage + 1);
            }
        }
    };

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return super.onContextItemSelected(item);
    }

    /**
     * Gives the default click handling this screen's collection and the grid's current items; the
     * collection id argument is not used.
     */
    private final class ItemViewClickedListener extends DefaultItemViewClickedListener {

        @Override
        public Context getContext() {
            return VerticalGridFragment.this.getActivity();
        }

        @Override
        public VHXCollection getParent(long collectionId) {
            return collection;
        }

        @Override
        public List<VHXListItem> getListItems(long collectionId) {
            return mGridAdapter.getListItems();
        }
    }
}
