/*
 * Shows a product's browse screen: onCreateView binds the views, styles the toolbar from the
 * product and sets up the list, then initBrowse either requests a public token first or goes
 * straight to fetchBrowse. fetchBrowse creates a BrowseAdapter once and asks it to refresh; the
 * adapter reports taps through onSelectedItem, which opens a collection or video screen, and
 * failures through onNetworkError, which shows the no-network overlay. When the network returns,
 * onNetworkAvailable reruns initBrowse. Across resumes the fragment compares the saved orientation
 * and login state with the current ones to decide whether the adapter must redraw.
 */
package tv.vhx.browse;

import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import tv.vhx.Preferences;
import tv.vhx.R;
import tv.vhx.api.DBManager;
import tv.vhx.api.RestClient;
import tv.vhx.api.TokenHolder;
import tv.vhx.branded.BrandedManager;
import tv.vhx.collection.CollectionFragment;
import tv.vhx.model.VHXCollection;
import tv.vhx.model.VHXItem;
import tv.vhx.model.VHXListItem;
import tv.vhx.model.VHXVideo;
import tv.vhx.search.SearchFragment;
import tv.vhx.util.NavigationBarHelper;
import tv.vhx.util.SizeHelper;
import tv.vhx.util.ToastHelper;
import tv.vhx.util.connectivity.NetworkHelper;
import tv.vhx.util.connectivity.NoNetworkOverlayBaseFragment;
import tv.vhx.video.VHXVideoDetailFragment;
import tv.vhx.video.playback.Playlist;

/**
 BrowseFragment handles showing the list of collections and the featured collection/video.
 */
public class BrowseFragment extends NoNetworkOverlayBaseFragment implements BrowseAdapter.OnBrowseItemSelectedListener {

    /**
     * Argument key for the product id to browse; without it the branded product id is used.
     */
    public static final String VHX_ITEM_ID = "VHX_ITEM_ID";

    private Toolbar toolbar;
    private ImageView header;
    private RecyclerView list;
    /**
     * Widescreen height used for the header and overlay, and as the scroll distance over which the
     * overlay fades in.
     */
    private int height;
    private View overlay;
    private BrowseAdapter adapter;
    /**
     * Saved in onPause and onResume; starts at 0, which differs from either orientation, so the
     * first onResume with an adapter always redraws.
     */
    private int lastOrientation;
    private VHXItem product;
    /**
     * Login state seen when the view was made; onResume redraws the list when it has changed.
     */
    private boolean isLoggedInStatus;
    /**
     * When set, the token callbacks clear it and also dismiss the subscribe dialog and splash
     * screen on success, or show a toast on failure.
     */
    private boolean browsePressed;

    private final RecyclerView.OnScrollListener hideHeaderOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            float pos = recyclerView.computeVerticalScrollOffset();
            // Overlay alpha is scroll offset over height: with height 400, scrolling 200 pixels
            // gives 0.5.
            ViewCompat.setAlpha(overlay, (pos / height));
            super.onScrolled(recyclerView, dx, dy);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflate(inflater, R.layout.activity_browse, container);

        //Set references
        initViews();
        //Initialize toolbar data
        initItemData();
        //Initialize layout and start fetching data
        initList();
        // initBrowse may call fetchBrowse right away, which uses the list and product, so it runs
        // after initViews, initItemData and initList.
        initBrowse();

        isLoggedInStatus = Preferences.with(getContext()).isLoggedIn();

        return getRootView();
    }

    private void initBrowse() {
        // Without a stored token the request goes out first and tokenCallback calls fetchBrowse
        // once it succeeds.
        if (!Preferences.with(getContext()).hasToken()) {
            Map<String, String> params = RestClient.getTokenMap(getContext());
            RestClient.getApiService().fetchToken(params, tokenCallback);
        } else {
            if (Preferences.with(getContext()).getIASGStep() != null && BrandedManager.isBranded(getContext()))
                getHomeActivity().dismissSplashscreen();
            fetchBrowse();
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        //Remove previous items
        menu.clear();
        //Inflate new menu
        inflater.inflate(R.menu.menu_content_list_no_filter, menu);
        // With no product, -1 is passed in place of a product color.
        int col = product != null ? product.color : -1;
        int itemsColor = getHomeActivity().getToolbarItemsColor(col);

        HomeActivity hostActivity = getHomeActivity();
        if (hostActivity != null) {
            hostActivity.setUpMediaRouteButton(menu, R.id.action_list_cast, itemsColor);
        }

        MenuItem item = menu.findItem(R.id.action_list_search);
        Drawable normalDrawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_search);

        // MULTIPLY tints the search icon with the same color as the other toolbar items.
        normalDrawable.setColorFilter(itemsColor, PorterDuff.Mode.MULTIPLY);
        item.setIcon(normalDrawable);
    }

    @Override
    public boolean onToolbarOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_list_search:
                // Search is blocked while the no-network overlay is showing; otherwise it opens
                // scoped to this product's id and color.
                if (!isShowingNetworkOverlay()) {
                    //Open search view
                    final Bundle extras = new Bundle();
                    extras.putLong("productId", product.vhxId);
                    extras.putInt("color", product.color);
                    SearchFragment fragment = new SearchFragment();
                    fragment.setArguments(extras);
                    getHomeActivity().navigateToFragment(fragment);
                }
                break;
        }

        return super.onToolbarOptionsItemSelected(item);
    }

    /**
     * Retrieves the collection information from the backend or DB
     */
    public void fetchBrowse() {
        //Set adapter if null
        if (adapter == null) {
            //Create the adapter
            adapter = new BrowseAdapter(getContext(), product);
            //Set listener
            adapter.setOnBrowseItemSelectedListener(this);
            //Set adapter
            list.setAdapter(adapter);
        }
        //Download missing data, update DB and rows if needed
        adapter.refreshItems();

    }

    private void showErrorScreen() {
        //No connection, show warning
        HomeActivity activity = getHomeActivity();
        if (activity != null) {
            showNoNetworkOverlay();
        }
    }

    @Override
    public ViewGroup getNoNetworkOverlayContainer() {
        // The no-network overlay is placed inside the browse content layout.
        return (RelativeLayout) findViewById(R.id.browse_content);
    }

    @Override
    public void onNetworkAvailable() {
        super.onNetworkAvailable();
        // Retries from the start, so a token still missing is requested again before browsing.
        initBrowse();
    }

    private void initViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        header = (ImageView) findViewById(R.id.browse_header_image);
        list = (RecyclerView) findViewById(R.id.browse_list);
    }

    private void initItemData() {
        boolean isBranded = BrandedManager.isBranded(getContext());
        long svodId = BrandedManager.getBrandedProductId(getContext());
        // The branded product id is the default when no arguments or no VHX_ITEM_ID is given.
        long itemID = svodId;
        if (getArguments() != null) {
            itemID = getArguments().getLong(VHX_ITEM_ID, svodId);
        }
        //Get the item selected
        product = DBManager.get(VHXItem.class, itemID);
        // An id unknown to the database falls back to the branded product, so the toolbar always
        // has a product to style from.
        if (product == null) {
            product = BrandedManager.getBrandedProduct(getContext());
        }
        // The navigation icon and title take a color derived from the product color.
        int textColor = getHomeActivity().getToolbarItemsColor(product.color);
        //Set navigation icon
        Drawable icon = ContextCompat.getDrawable(getContext(), isBranded ? R.drawable.hamburger : R.drawable.ic_back);
        icon.setColorFilter(textColor, PorterDuff.Mode.MULTIPLY);
        //Set toolbar
        toolbar.setBackgroundColor(product.color);
        toolbar.setNavigationIcon(icon);
        toolbar.setTitle(product.title);
        toolbar.setTitleTextColor(textColor);
        //Set toolbar to be the toolbar of the activity, needed for menu items
        getHomeActivity().setSupportActionBar(toolbar);
    }

    @Override
    public int getStatusBarColor() {
        // Black is used only before a product is loaded.
        return product != null ? product.color : ContextCompat.getColor(getContext(), R.color.black);
    }

    private void initList() {
        height = SizeHelper.getWideScreenHeight(getContext());
        overlay = findViewById(R.id.black_overlay);
        // The fading overlay covers exactly the header area.
        overlay.getLayoutParams().height = height;
        list.addOnScrollListener(hideHeaderOnScrollListener);
        // Keeps up to 10 off-screen rows bound, so scrolling back does not rebind them.
        list.setItemViewCacheSize(10);
        // Bottom padding equals the navigation bar height, so the last rows can scroll above it.
        list.setPadding(list.getPaddingLeft(), list.getPaddingTop(), list.getPaddingRight(), NavigationBarHelper.getNavBarHeight(getContext()));
        ViewCompat.setAlpha(overlay, 0f);

        // The hero banner is set only on phones whose resources enable has_hero_image.
        if (!SizeHelper.isTablet(getContext()) && getResources().getBoolean(R.bool.has_hero_image)) {
            header.getLayoutParams().height = height;
            header.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.svod_banner));
        }
    }

    public void clearBrowse() {
        // The next fetchBrowse then builds a new adapter and attaches it to the list.
        adapter = null;
    }

    @Override
    public void onResume() {
        if (adapter != null) {
            // Dynamic rows are refreshed on every resume, before any full redraw below.
            adapter.updateDynamicRows();
        }
        if (adapter != null && lastOrientation != getResources().getConfiguration().orientation) {
            adapter.notifyDataSetChanged();
        }
        if (isLoggedInStatus != Preferences.with(getContext()).isLoggedIn()) {
            isLoggedInStatus = Preferences.with(getContext()).isLoggedIn();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        lastOrientation = getResources().getConfiguration().orientation;
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        lastOrientation = getResources().getConfiguration().orientation;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The listener removes itself after the first layout whose right edge moved, so the
        // adapter hears of one width change per configuration change.
        getRootView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                //Once the width has changed, notify the adapter a single time
                if (right != oldRight) {
                    if (adapter != null) {
                        adapter.notifyConfigurationChanged();
                    }
                    v.removeOnLayoutChangeListener(this);
                }
            }
        });
    }


    @Override
    public void onSelectedItem(int index, List<VHXListItem> items, long collectionID) {
        navigateToVideoDetails(index, items, collectionID);
    }

    @Override
    public void onNetworkError() {
        showErrorScreen();
    }

    /**
     * Opens the collection or video detail screen for the selected item.
     *
     * @param selectedPosition the position of the selected item
     */
    public void navigateToVideoDetails(int selectedPosition, List<VHXListItem> playlistItems, long id) {
        try {
            int color = product.color;
            // Position 20 opens the collection by id without a hasAbout argument, whatever the
            // item list holds.
            if (selectedPosition == 20) {
                CollectionFragment collection = CollectionFragment.newInstance(id, false);
                collection.getArguments().putInt("color", color);
                collection.getArguments().putLong("productId", product.vhxId);
                getHomeActivity().navigateToFragment(collection);
            } else if (playlistItems == null) {
                CollectionFragment collection = CollectionFragment.newInstance(id, false);
                collection.getArguments().putInt("color", color);
                collection.getArguments().putBoolean("hasAbout", false);
                collection.getArguments().putLong("productId", product.vhxId);
                getHomeActivity().navigateToFragment(collection);
            } else {
                // Otherwise the tapped item decides: a collection opens its own screen, a video
                // opens its detail with a playlist built from the whole list.
                VHXListItem item = playlistItems.get(selectedPosition);
                if (item instanceof VHXCollection) {
                    CollectionFragment detail = CollectionFragment.newInstance(((VHXCollection) item).vhxId, true);
                    detail.getArguments().putInt("color", color);
                    detail.getArguments().putLong("productId", product.vhxId);
                    getHomeActivity().navigateToFragment(detail);
                } else if (item instanceof VHXVideo) {
                    Playlist playlist = new Playlist(playlistItems);
                    // The playlist holds only the videos, so the index is the number of videos
                    // before the selected position. With [collection, video A, video B], B's
                    // position 2 becomes 1.
                    int index = new Playlist(playlistItems.subList(0, selectedPosition)).size();
                    VHXVideoDetailFragment detail = VHXVideoDetailFragment.newInstance(playlist, ((VHXVideo) item).vhxId, item.name, index);
                    detail.getArguments().putInt("VHXVideoDetailFragment.color", color);
                    getHomeActivity().navigateToFragment(detail);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private final Callback<TokenHolder> tokenCallback = new Callback<TokenHolder>() {
        @Override
        public void success(TokenHolder token, Response response) {
            // The response can arrive after the fragment has left its activity; it is then
            // ignored.
            if (getActivity() == null) {
                return;
            }
            // The token and the freemium flag from resources are stored before browsing, so later
            // requests can use them.
            Preferences.with(getContext()).setPublicToken(token);
            Preferences.with(getContext()).setFreemiumEnabled(getResources().getBoolean(R.bool.is_freemium));
            if (browsePressed) {
                browsePressed = false;
                getHomeActivity().dismissSubscribeDialog();
                if (BrandedManager.isBranded(getContext()))
                    getHomeActivity().dismissSplashscreen();
            }
            // Browsing starts whether or not browsePressed was set.
            fetchBrowse();
        }

        @Override
        public void failure(RetrofitError error) {
            if (getActivity() == null) {
                return;
            }
            // A toast is shown only when browsePressed is set. The no-network overlay shows in any
            // case, and its retry asks for the token again.
            if (browsePressed) {
                browsePressed = false;
                ToastHelper.showToast(getContext(),
                        NetworkHelper.isNetworkAvailable(getContext()) ? R.string.could_not_reach_server : R.string.no_internet_connection);
            }
            showErrorScreen();
        }
    };
}
