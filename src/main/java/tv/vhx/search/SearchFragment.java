/*
 * Hosts the search screen: a toolbar SearchView above a two-page pager of video and collection
 * results for one product. The product is found from the fragment arguments or from branding, and
 * the screen bails out if neither gives one. Submitting a query runs it on the current page only.
 * Selecting a tab or page re-runs lastQuery on that page. When a search returns nothing, the
 * fragment flips once to the other page, and that page is then searched through the tab listener.
 * Chosen results open a video-detail or collection fragment carrying this screen's color.
 */
package tv.vhx.search;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import tv.vhx.R;
import tv.vhx.api.DBManager;
import tv.vhx.api.analytics.AnalyticsClient;
import tv.vhx.branded.BrandedManager;
import tv.vhx.collection.CollectionFragment;
import tv.vhx.model.VHXCollection;
import tv.vhx.model.VHXItem;
import tv.vhx.model.VHXListItem;
import tv.vhx.model.VHXVideo;
import tv.vhx.util.CustomViewPager;
import tv.vhx.util.ToastHelper;
import tv.vhx.util.connectivity.NoNetworkOverlayBaseFragment;
import tv.vhx.video.VHXVideoDetailFragment;

public class SearchFragment extends NoNetworkOverlayBaseFragment implements SearchView.OnQueryTextListener,
                                                         SearchAdapter.OnSearchItemSelectedListener,
                                                         SearchAdapter.OnSearchListener {

    public static final String COLOR = "color";
    public static final String PRODUCT_ID = "productId";

    private Toolbar toolbar;
    private SearchView searchView;
    private int color;

    private TabLayout tabLayout;
    private CustomViewPager pager;

    private SearchPagerAdapter adapter;
    private VHXItem product;

    /**
     * The query most recently submitted or cleared. Tab switches reuse it so each page searches
     * the same text.
     */
    private String lastQuery = "";
    /**
     * Limits the automatic zero-results page flip to once per submitted or cleared query.
     */
    private boolean toggled;

    public static SearchFragment newInstance(long itemId) {
        SearchFragment fragment = new SearchFragment();
        Bundle data = new Bundle();
        data.putLong(PRODUCT_ID, itemId);
        fragment.setArguments(data);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        inflate(inflater, R.layout.activity_search, container);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        getHomeActivity().setSupportActionBar(toolbar);

        color = getArguments().getInt(COLOR);

        // With no product id argument, the branded product id is used as the default before the
        // database lookup.
        long itemId = getArguments().getLong(PRODUCT_ID, BrandedManager.getBrandedProductId(getContext()));
        product = DBManager.get(VHXItem.class, itemId);

        // If a product id was not available then try to get from branding
        if (product == null) {
            product = BrandedManager.getBrandedProduct(getContext());
            // If still no product then return
            if (product == null) {
                // Without a product there is nothing to search, so the screen shows an error and
                // returns no view. Because of this, adapter stays null in that case, which later
                // null checks rely on.
                ToastHelper.showToast(getContext(), R.string.search_error);
                onBackPressed();
                return null;
            }
        }

        adapter = new SearchPagerAdapter(getContext(), product, product.isPackage());
        adapter.setOnSearchItemSelectedListener(this);
        adapter.setOnSearchListener(this);

        tabLayout = (TabLayout) findViewById(R.id.tab_bar);

        // Hide the tab bar if it is a package(no collections to search) (unless it is branded)
        if (!BrandedManager.isBranded(getContext()) && product.isPackage()) {
            tabLayout.setVisibility(View.GONE);
        }

        pager = (CustomViewPager) findViewById(R.id.search_pager);
        pager.setAdapter(adapter);
        // Selecting the matching tab is posted to the main looper rather than done inside the
        // page-change callback. The resulting tab selection then triggers a search on the new
        // page.
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                final TabLayout.Tab currentTab = tabLayout.getTabAt(position);
                if (currentTab != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            currentTab.select();
                        }
                    });
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });

        // init needs toolbar, tabLayout, pager and adapter assigned first, since it styles them
        // and wires the tab listener to the pager.
        init();
        toggled = false;

        AnalyticsClient.sendEvent(getContext(), "view", "search");

        return getRootView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing the pager re-runs the last search in each tab not already loading and
        // rebuilds tablet grids. There is no adapter when onCreateView found no product.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * This only hides the keyboard. Returning false leaves the back action itself to the caller.
     */
    @Override
    public boolean onBackPressed() {
        if (getContext() != null && searchView != null) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
        }
        return false;
    }

    /**
     * This styles the toolbar, tabs and search box from the screen color. Toolbar items use a
     * contrasting color, for example white makes the back icon white-tinted and picks the light
     * search_box background. It then adds the two tabs and opens the SearchView expanded and
     * focused, with the keyboard forced up.
     */
    private void init() {
        int itemsColor = getHomeActivity().getToolbarItemsColor(color);

        getHomeActivity().setStatusBarColor(color);

        Drawable back = ContextCompat.getDrawable(getContext(), R.drawable.ic_back);
        back.setColorFilter(itemsColor, PorterDuff.Mode.MULTIPLY);

        toolbar.setBackgroundColor(color);
        toolbar.setNavigationIcon(back);

        tabLayout.setBackgroundColor(color);
        // This replaces the ViewPager listener's selection handling. It moves the pager and
        // searches lastQuery on the selected page, which searchFrom skips if that page already
        // shows results for it.
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(pager) {
            @Override
            public void onTabSelected(@NonNull TabLayout.Tab tab) {
                pager.setCurrentItem(tab.getPosition());
                adapter.search(lastQuery, tab.getPosition());
            }
        });

        tabLayout.setSelectedTabIndicatorColor(getHomeActivity().getToolbarItemsColor(color));

        // Light header colors get the dark tab layouts so labels stay readable.
        boolean shouldBeDark = getHomeActivity().isAboveColorThreshold(color);
        TabLayout.Tab videos, collections;

        videos      = tabLayout.newTab().setCustomView(shouldBeDark ? R.layout.search_tab_videos_dark      : R.layout.search_tab_videos);
        collections = tabLayout.newTab().setCustomView(shouldBeDark ? R.layout.search_tab_collections_dark : R.layout.search_tab_collections);

        // The collections tab starts unselected so only the videos tab looks active at first.
        View customTabView = collections.getCustomView();
        if(customTabView != null) customTabView.setSelected(false);

        tabLayout.addTab(videos);
        tabLayout.addTab(collections);

        SearchManager searchManager = (SearchManager) getContext().getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) findViewById(R.id.search_view);
        searchView.setBackgroundResource(itemsColor == Color.WHITE ? R.drawable.search_box : R.drawable.search_box_dark);
        // The searchable configuration comes from the hosting activity's component. A missing one
        // only raises a debug toast and is still passed to the SearchView.
        SearchableInfo searchableInfo = searchManager.getSearchableInfo(getActivity().getComponentName());

        if (searchableInfo == null) {
            ToastHelper.debugToast(getContext(), "searchable not found");
        }

        searchView.setSearchableInfo(searchableInfo);
        searchView.setIconifiedByDefault(false); // Do not iconify the widget; expand it by default

        searchView.setQueryHint(getString(R.string.search));
        searchView.setOnQueryTextListener(this);
        searchView.requestFocus();

        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Submits the query programmatically, so it runs through onQueryTextSubmit like a typed
     * search.
     */
    public void search(String query) {
        searchView.setQuery(query, true);
    }

    /**
     * Each new submission resets toggled, so a zero-result search may flip pages once again. Only
     * the visible page is searched; the other page searches on tab change.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        toggled = false;
        lastQuery = query;
        adapter.search(query, pager.getCurrentItem());

        // Slides a hidden tab bar down from one bar-height above its place over 400 ms, for
        // products that are not packages.
        if (!product.isPackage() && tabLayout.getVisibility() != View.VISIBLE) {
            tabLayout.setVisibility(View.VISIBLE);
            ViewCompat.setTranslationY(tabLayout, -tabLayout.getHeight());
            ViewCompat.animate(tabLayout).translationY(0).setDuration(400);
        }

        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(toolbar.getWindowToken(), 0);
        searchView.clearFocus();

        return true;
    }

    /**
     * Typing alone never searches; only clearing the field does. That resets the current page to
     * the search prompt.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        if (newText.isEmpty()) {
            toggled = false;
            lastQuery = newText;
            adapter.search(newText, pager.getCurrentItem());
        }

        return true;
    }

    /**
     * Clearing the menu keeps the activity's options out of the search toolbar.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();
    }

    /**
     * Branded builds defer to the base status bar color; others use the color passed in.
     */
    @Override
    public int getStatusBarColor() {
        return !BrandedManager.isBranded(getContext()) ? color : super.getStatusBarColor();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Videos open a detail fragment with the screen color. Package products also suppress the
     * watchlist, and the product domain is passed when one exists. Collections open with the color
     * and the parent product id.
     */
    @Override
    public void onSearchItemSelected(VHXListItem listItem) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);

        if (listItem instanceof VHXVideo) {
            VHXVideo video = (VHXVideo) listItem;
            VHXVideoDetailFragment vhxVideoDetailFragment = VHXVideoDetailFragment.newInstance(null, video.vhxId, video.title, 0);

            if (product != null) {
                vhxVideoDetailFragment.getArguments().putInt(VHXVideoDetailFragment.COLOR_EXTRA, color);
                vhxVideoDetailFragment.getArguments().putBoolean(VHXVideoDetailFragment.NO_WATCHLIST_EXTRA, product.isPackage());
                if (product.getDomain() != null) {
                    vhxVideoDetailFragment.getArguments().putString(VHXVideoDetailFragment.DOMAIN_EXTRA, product.getDomain());
                }
            }

            getHomeActivity().navigateToFragment(vhxVideoDetailFragment);
        }
        else if (listItem instanceof VHXCollection) {
            VHXCollection collection = (VHXCollection) listItem;
            CollectionFragment collectionFragment = CollectionFragment.newInstance(collection.vhxId, false);
            collectionFragment.getArguments().putInt(COLOR, color);
            collectionFragment.getArguments().putLong(PRODUCT_ID, product.vhxId);
            getHomeActivity().navigateToFragment(collectionFragment);
        }
    }

    /**
     * 1 - current swaps page 0 and 1. For example, videos finding nothing moves to collections,
     * whose tab selection searches lastQuery there. If that is empty too, toggled stops it
     * flipping back.
     */
    public void toggleTab() {
        if (!toggled) {
            pager.setCurrentItem(1 - pager.getCurrentItem());
            toggled = true;
        }
    }

    @Override
    public void onNetworkError() {
        showNoNetworkOverlay();
    }

    /**
     * Reusing onResume refreshes the pager, which re-runs each page's last search unless one is
     * still loading.
     */
    @Override
    public void onNetworkAvailable() {
        super.onNetworkAvailable();
        // resume on network reconnect
        onResume();
    }

    /**
     * Either page reporting zero hits triggers the one-time switch to the other page.
     */
    @Override
    public void onSearch(int itemsFound) {
        if (itemsFound == 0) {
            toggleTab();
        }
    }

}
