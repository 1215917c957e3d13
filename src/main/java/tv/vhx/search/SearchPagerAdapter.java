/*
 * Supplies the search pager's pages, each a RecyclerView fed by one of two long-lived
 * SearchAdapters: page 0 for videos and page 1 for collections. Package products get only the
 * videos page. Listeners are copied into the adapters when a page is built. The overridden
 * notifyDataSetChanged rebuilds tablet grids for the current orientation and re-runs each
 * adapter's last search. search routes a query to the adapter for the given page.
 */
package tv.vhx.search;

import android.content.Context;
import android.content.res.Configuration;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import tv.vhx.CustomSpanSizeLookup;
import tv.vhx.R;
import tv.vhx.model.VHXItem;
import tv.vhx.util.NavigationBarHelper;
import tv.vhx.util.SizeHelper;

class SearchPagerAdapter extends PagerAdapter {
    private final SearchAdapter videoAdapter;
    private SearchAdapter collectionsAdapter;

    private final boolean isPackage;
    private final boolean isTablet;
    private final LayoutInflater inflater;
    private final Context context;

    private SearchAdapter.OnSearchListener onSearchListener;
    private RecyclerView videoList;
    private RecyclerView collectionList;
    private SearchAdapter.OnSearchItemSelectedListener onSearchItemSelectedListener;

    SearchPagerAdapter(@NonNull Context context, @NonNull VHXItem item, boolean isPackage) {
        this.isPackage = isPackage;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        isTablet = SizeHelper.isTablet(context);

        videoAdapter = new SearchAdapter(context, item, true);
        collectionsAdapter = new SearchAdapter(context, item, false);
    }

    @Override
    public int getCount() {
        // Only search videos if the product is a package
        return isPackage ? 1 : 2;
    }

    /**
     * instantiateItem returns the page view itself as its key, so identity comparison is enough.
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Listeners are read here, not in the setters, so they must be set before the pager builds its
     * pages. The fragment does this before setAdapter.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = inflater.inflate(R.layout.search_page, container, false);
        RecyclerView list = (RecyclerView) view.findViewById(R.id.list);

        int navBarHeight = NavigationBarHelper.getNavBarHeight(view.getContext());
        int padding = list.getPaddingBottom() + navBarHeight;

        list.setClipToPadding(false);
        // The bottom padding grows by the navigation bar height, and clipToPadding false lets rows
        // scroll beneath it. Tablets add a 28-pixel top inset.
        list.setPadding(list.getPaddingLeft(), isTablet ? 28 : 0, list.getPaddingRight(), padding);

        if (position == 0) {
            videoAdapter.setOnSearchItemSelectedListener(onSearchItemSelectedListener);
            videoAdapter.setOnSearchListener(onSearchListener);
            list.setAdapter(videoAdapter);
            videoList = list;
        }
        else {
            collectionsAdapter.setOnSearchItemSelectedListener(onSearchItemSelectedListener);
            collectionsAdapter.setOnSearchListener(onSearchListener);
            list.setAdapter(collectionsAdapter);
            collectionList = list;
        }

        // Phones always use one column. Tablets use 2 columns in portrait and 3 in landscape, with
        // a span lookup built from this page's adapter.
        int columns = 2;

        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            columns = 3;
        }

        GridLayoutManager manager = new GridLayoutManager(context, isTablet ? columns : 1);
        list.setLayoutManager(manager);

        if (isTablet) {
            manager.setSpanSizeLookup(new CustomSpanSizeLookup((SearchAdapter)list.getAdapter(), columns));
        }

        container.addView(view);
        return view;
    }

    /**
     * Any position other than 0 goes to the collections adapter.
     */
    public void search(String query, int position) {
        if (position == 0) {
            videoAdapter.searchFrom(query);
        }
        else {
            collectionsAdapter.searchFrom(query);
        }
    }

    /**
     * Only the videos page's message view is exposed.
     */
    public View getMessage() {
        return videoAdapter == null ? null : videoAdapter.getMessage();
    }

    /**
     * The superclass is not called here. On tablets each built list gets a fresh grid for the
     * current orientation, for example 3 columns after rotating to landscape. Then both adapters
     * refresh their last search, so a page with no results asks again.
     */
    @Override
    public void notifyDataSetChanged() {
        int columns = 2;

        // only check orientation for tablet, because different from phone
        if (isTablet) {
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                columns = 3;
            }

            GridLayoutManager manager = new GridLayoutManager(context, columns);
            if (videoList != null) {
                videoList.setLayoutManager(manager);
                manager.setSpanSizeLookup(new CustomSpanSizeLookup(videoAdapter, columns));
            }

            GridLayoutManager collectionManager = new GridLayoutManager(context, columns);
            if (collectionList != null) {
                collectionList.setLayoutManager(collectionManager);
                collectionManager.setSpanSizeLookup(new CustomSpanSizeLookup(collectionsAdapter, columns));
            }
        }

        if (videoAdapter != null) {
            videoAdapter.refreshLastSearch();
        }

        if (collectionsAdapter != null) {
            collectionsAdapter.refreshLastSearch();
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return position == 0 ? "VIDEOS" : "COLLECTIONS";
    }

    void setOnSearchItemSelectedListener(SearchAdapter.OnSearchItemSelectedListener onSearchItemSelectedListener) {
        this.onSearchItemSelectedListener = onSearchItemSelectedListener;
    }

    void setOnSearchListener(SearchAdapter.OnSearchListener listener) {
        onSearchListener = listener;
    }
}
