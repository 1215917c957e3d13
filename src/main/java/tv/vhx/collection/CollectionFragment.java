/*
 * Shows one collection's items in a paged, tabbed screen with a tinted toolbar, and opens nested
 * collections, video details, trailers or search from it. onCreate fixes the toolbar color and
 * product from the arguments. onCreateView loads the collection from DBManager, works out the
 * header and About flags and calls init, which builds the toolbar, the pager adapter, the tabs and
 * the tablet header. Each onResume fetches the tablet watch button state, refreshes the list
 * through checkIfNeedsToUpdateCollection and reapplies padding. The network overlay callbacks
 * switch the status bar between black and the toolbar color.
 */
package tv.vhx.collection;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import tv.vhx.R;
import tv.vhx.api.DBManager;
import tv.vhx.api.ListHolder;
import tv.vhx.api.RestClient;
import tv.vhx.api.analytics.AnalyticsClient;
import tv.vhx.branded.BrandedManager;
import tv.vhx.browse.HomeActivity;
import tv.vhx.model.VHXCollection;
import tv.vhx.model.VHXItem;
import tv.vhx.model.VHXListItem;
import tv.vhx.model.VHXVideo;
import tv.vhx.search.SearchFragment;
import tv.vhx.util.CustomViewPager;
import tv.vhx.util.SizeHelper;
import tv.vhx.util.connectivity.NoNetworkOverlayBaseFragment;
import tv.vhx.util.imaging.ImageHelper;
import tv.vhx.video.VHXVideoDetailFragment;
import tv.vhx.video.playback.Playlist;
import tv.vhx.watching.ContinueWatchingManager;
import tv.vhx.watchlist.WatchlistManager;

/**
 * The pager adapter reports taps back through onItemSelected, which this class implements so it
 * can choose the next screen.
 */
public class CollectionFragment extends NoNetworkOverlayBaseFragment implements CollectionBrowseAdapter.OnCollectionItemSelectedListener {

    /**
     * newInstance fills only the collection id and header flag; callers add COLOR_EXTRA and
     * PRODUCT_ID through getArguments() before navigating, as onItemSelected does, and
     * HAS_ABOUT_EXTRA is read with a default of true.
     */
    public static final String COLLECTION_ID_EXTRA = "collectionId";
    public static final String HAS_HEADER_EXTRA = "hasHeader";
    public static final String HAS_ABOUT_EXTRA = "hasAbout";
    public static final String COLOR_EXTRA = "color";
    public static final String PRODUCT_ID = "productId";

    /**
     * Read once in onCreate and reused for the tab indicator, the status bar and every child
     * fragment opened from here, so the color carries through navigation.
     */
    private int toolbarColor;
    private VHXItem product;
    private boolean hasHeader;
    private boolean hasAbout;
    private View wrapper;
    private ImageView image;
    private CollectionPagerAdapter pagerAdapter;
    /**
     * Stays true until the first checkIfNeedsToUpdateCollection call, so the first onResume does
     * not refresh an adapter that init has just built.
     */
    private boolean isFirstLoading = true;
    private VHXCollection collection;

    /**
     * The returned fragment has no color or product yet, so onCreate falls back to the action bar
     * color resource and the branded product.
     */
    public static CollectionFragment newInstance(long collectionID, boolean hasHeader) {
        CollectionFragment fragment = new CollectionFragment();
        Bundle args = new Bundle();
        args.putLong(COLLECTION_ID_EXTRA, collectionID);
        args.putBoolean(HAS_HEADER_EXTRA, hasHeader);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        this.toolbarColor = getArguments().getInt(COLOR_EXTRA, ContextCompat.getColor(getContext(), R.color.action_bar_color));
        // The product id comes from the arguments, or else the branded product id; when DBManager
        // has no stored item for that id, the branded product object is used instead.
        this.product = DBManager.get(VHXItem.class, getArguments().getLong(PRODUCT_ID, BrandedManager.getBrandedProductId(getContext())));

        if (this.product == null){
            this.product = BrandedManager.getBrandedProduct(getContext());
        }

    }

    @Override
    public boolean onBackPressed() {
        // Uses the default behavior.
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // The tablet layout carries the extra header views that init looks up only when SizeHelper
        // reports a tablet.
        inflate(inflater, SizeHelper.isTablet(getContext()) ? R.layout.activity_svod_playlist_tablet : R.layout.activity_svod_playlist, container);
        // With no stored collection for the id (default 0), collection stays null and init stops
        // after setting the title, leaving pagerAdapter null.
        this.collection = DBManager.get(VHXCollection.class, getArguments().getLong(COLLECTION_ID_EXTRA, 0));
        this.hasHeader = getArguments().getBoolean(HAS_HEADER_EXTRA, false);
        // About is shown only when the argument allows it (default true), a collection was found
        // and it has a description; when false, init hides the tabs and locks paging.
        this.hasAbout = getArguments().getBoolean(HAS_ABOUT_EXTRA, true) && this.collection != null && this.collection.hasDescription();

        init();

        AnalyticsClient.sendEvent(getContext(), "view","collection");

        return getRootView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Dropping these references makes the later null checks on pagerAdapter and wrapper skip
        // work when a network or update callback arrives after the fragment is gone.
        this.collection = null;
        this.pagerAdapter = null;
        this.wrapper = null;
        this.image = null;
    }

    private void init() {
        TextView title = (TextView) findViewById(R.id.toolbar_title);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        // Read the same way as toolbarColor in onCreate, so both give the same value for the same
        // arguments.
        int color = getArguments().getInt(COLOR_EXTRA, ContextCompat.getColor(getContext(), R.color.action_bar_color));
        int itemsColor = getHomeActivity().getToolbarItemsColor(color);

        // The title is cleared because the separate toolbar_title TextView shows the name.
        toolbar.setTitle("");

        Drawable back = ContextCompat.getDrawable(getContext(),R.drawable.ic_back);
        // MULTIPLY tints the back icon with the items color that HomeActivity derives from the
        // toolbar color.
        back.setColorFilter(itemsColor, PorterDuff.Mode.MULTIPLY);

        toolbar.setBackgroundColor(color);
        toolbar.setNavigationIcon(back);

        getHomeActivity().setSupportActionBar(toolbar);

        final TypedValue typedValue = new TypedValue();
        // The drop shadow view is sized to the theme's action bar height plus
        // SizeHelper.getPixels(4); if the bar resolves to 168 px and getPixels returns 12, the
        // shadow is 180 px tall. When the attribute does not resolve, the layout height is kept.
        if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
            final int actionBarSize = TypedValue.complexToDimensionPixelSize(typedValue.data, getResources().getDisplayMetrics());
            findViewById(R.id.toolbar_view_dropshadow).getLayoutParams().height = SizeHelper.getPixels(getContext(), 4) + actionBarSize;
        }

        long collectionId = getArguments().getLong(COLLECTION_ID_EXTRA, 0);

        // The continue watching and watchlist collections use their fixed ids and get localized
        // titles; any other id uses the collection name, or the literal "Collection" when none was
        // loaded.
        if (collectionId == ContinueWatchingManager.CONTINUE_WATCHING_COLLECTION_FAKE_ID) {
            title.setText(getString(R.string.continue_watching_title));
        } else if (collectionId == WatchlistManager.WATCHLIST_COLLECTION_FAKE_ID) {
            title.setText(getString(R.string.my_list_title));
        } else {
            title.setText(this.collection != null ? this.collection.name : "Collection");
        }

        title.setTextColor(itemsColor);

        // Nothing past this point runs without a collection, so the sort menu, refreshes and
        // resetUI all guard against a null adapter.
        if (this.collection == null){
            return;
        }

        CustomViewPager pager = (CustomViewPager) findViewById(R.id.collection_pager);
        final ImageView bg = (ImageView) findViewById(R.id.collection_background);
        // Tablets get the blurred thumbnail as background, phones the medium one.
        ImageHelper.load(bg, SizeHelper.isTablet(getContext()) ? this.collection.thumbnail_blurred : this.collection.thumbnail_medium);
        pagerAdapter = new CollectionPagerAdapter(getContext(), this.product, this.collection, this.hasAbout);
        pagerAdapter.setOnCollectionItemSelectedListener(this);
        pager.setAdapter(pagerAdapter);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.collection_tabs);
        tabLayout.setSelectedTabIndicatorColor(this.toolbarColor);

        // With About, the tabs are linked to the pager; without it, the tab strip is removed from
        // the layout.
        if (this.hasAbout){
            tabLayout.setupWithViewPager(pager);
        }else{
            tabLayout.setVisibility(View.GONE);
        }

        // The wrapper is kept so resetUI can reapply the tablet side padding on each resume and
        // configuration change.
        if (SizeHelper.isTablet(getContext())) {
            image = (ImageView) findViewById(R.id.collection_image);
            ImageHelper.load(image, this.collection.thumbnail_medium);

            TextView headerTitle = (TextView) findViewById(R.id.collection_title);
            headerTitle.setText(this.collection.name);

            TextView headerDescription = (TextView) findViewById(R.id.collection_description);
            headerDescription.setText(this.collection.getFormattedCount(image.getContext()));

            wrapper = findViewById(R.id.collection_wrapper);
        }

        // Nested collections opened from onItemSelected always pass true, so only callers of
        // newInstance with false hide the header.
        if (!hasHeader) {
            findViewById(R.id.collection_toolbar_header).setVisibility(View.GONE);
        }

        if (!hasAbout){
            pager.setPagingEnabled(false);
        }
    }

    @Override
    public int getStatusBarColor(){
        // Black while the no-network overlay is shown, otherwise the toolbar color.
        return isShowingNetworkOverlay() ? ContextCompat.getColor(getContext(), R.color.black) : this.toolbarColor;
    }

    /**
     * Sets up the tablet watch button from the collection's watching list. The work is posted with
     * runOnUiThread and skipped when the fragment has no activity. A non-empty list gives a
     * continue watching button that opens the first video, with the whole list as playlist at
     * index 0. Otherwise, a trailerId above 0 gives a trailer button. With neither, the button's
     * visibility and listener are left as they were.
     */
    private void setupButton(final ListHolder<VHXVideo> holder) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    View button = findViewById(R.id.collection_watch_trailer);
                    TextView btnText = (TextView) findViewById(R.id.collection_watch_trailer_text);

                    if (holder != null && holder.elements.size() != 0){
                        button.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.accent_color_button_background));
                        btnText.setText(R.string.collection_continue_watching_button);
                        button.setVisibility(View.VISIBLE);

                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                VHXVideo video = holder.elements.get(0);
                                VHXVideoDetailFragment vhxVideoDetailFragment = VHXVideoDetailFragment.newInstance(Playlist.fromVideos(holder.elements), video.vhxId, video.title, 0);
                                vhxVideoDetailFragment.getArguments().putInt(VHXVideoDetailFragment.COLOR_EXTRA, CollectionFragment.this.toolbarColor);
                                getHomeActivity().navigateToFragment(vhxVideoDetailFragment);
                            }
                        });

                    }else{
                        // This branch does not set the button background, so it keeps whatever the
                        // layout or an earlier call applied.
                        if (CollectionFragment.this.collection != null && CollectionFragment.this.collection.trailerId > 0){
                            btnText.setText(R.string.collection_watch_trailer_button);
                            button.setVisibility(View.VISIBLE);

                            button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    VHXVideoDetailFragment vhxVideoDetailFragment = VHXVideoDetailFragment.newInstanceForTrailer(CollectionFragment.this.collection.trailerId, getString(R.string.collection_trailer_title));
                                    vhxVideoDetailFragment.getArguments().putInt(VHXVideoDetailFragment.COLOR_EXTRA, CollectionFragment.this.toolbarColor);
                                    getHomeActivity().navigateToFragment(vhxVideoDetailFragment);
                                }
                            });

                        }
                    }
                }
            });
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first drops any items already in the menu, so only the collection menu's items
        // remain.
        menu.clear();
        inflater.inflate(R.menu.menu_collection, menu);

        int color = getArguments().getInt(COLOR_EXTRA, ContextCompat.getColor(getContext(), R.color.action_bar_color));
        int itemsColor = getHomeActivity().getToolbarItemsColor(color);

        HomeActivity homeActivity = getHomeActivity();
        if (homeActivity != null) {
            // The cast button is set up only while the fragment is attached to a HomeActivity.
            homeActivity.setUpMediaRouteButton(menu, R.id.action_cast, itemsColor);
        }

        MenuItem searchItem = menu.findItem(R.id.action_search);
        Drawable search = ContextCompat.getDrawable(getContext(),R.drawable.ic_search);
        search.setColorFilter(itemsColor, PorterDuff.Mode.MULTIPLY);
        searchItem.setIcon(search);

        MenuItem sortItem = menu.findItem(R.id.action_sort);
        Drawable sort = ContextCompat.getDrawable(getContext(),R.drawable.ic_filter);
        sort.setColorFilter(itemsColor, PorterDuff.Mode.MULTIPLY);
        sortItem.setIcon(sort);
    }

    @Override
    public boolean onToolbarOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.action_sort:
                // Without an adapter (no collection loaded) the sort item does nothing.
                if (pagerAdapter == null) break;
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AppThemeLightDialogAlert);
                builder .setTitle(R.string.sort_by)
                        .setSingleChoiceItems(R.array.sort_collection_options, pagerAdapter.getSortIndex(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                pagerAdapter.sortBy(which);
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialog.dismiss();
                                    }
                                }, 200);
                            }
                        });
                builder.show();
                break;
            case R.id.action_search:
                Bundle b = new Bundle();
                // Search receives this screen's product id and color under the same keys this
                // class reads, so it opens in the same product and theme.
                b.putLong(CollectionFragment.PRODUCT_ID, product.vhxId );
                b.putInt(CollectionFragment.COLOR_EXTRA, toolbarColor);

                SearchFragment sf = new SearchFragment();
                sf.setArguments(b);

                getHomeActivity().navigateToFragment(sf);
                break;
        }

        // Handled items still fall through to the base class, whose return value is passed on.
        return super.onToolbarOptionsItemSelected(menuItem);
    }

    /**
     * The first call, from the first onResume, is skipped because init has just built the adapter.
     * Later resumes refresh the list. For the watchlist and continue watching, the
     * fragment pops itself when the refreshed list is empty. A failed update leaves the shown
     * items unchanged.
     */
    private void checkIfNeedsToUpdateCollection() {
        // Let it go the first time, and always when no collection was stored.
        if (isFirstLoading || this.collection == null) {
            isFirstLoading = false;
        } else if (this.collection.vhxId == WatchlistManager.WATCHLIST_COLLECTION_FAKE_ID){
            WatchlistManager.instance().updateWatchlist(getContext(), product.vhxId, new WatchlistManager.WatchListManagerUpdateCallback() {
                @Override
                public void finish(boolean success, ListHolder<VHXListItem> watchlist) {
                    if (success){
                        // Popping the screen when the list is empty means the user never sees an
                        // empty watchlist or continue watching page.
                        if (watchlist.total == 0){
                            // The user may have left the screen before the list came back.
                            if (getActivity() != null) getActivity().onBackPressed();
                        }else if (pagerAdapter != null){
                            pagerAdapter.refreshCollectionItems();
                        }
                    }
                }
            });

        } else if (this.collection.vhxId == ContinueWatchingManager.CONTINUE_WATCHING_COLLECTION_FAKE_ID){
            ContinueWatchingManager.instance().updateContinueWatching(getContext(), product.vhxId, new ContinueWatchingManager.ContinueWatchingManagerUpdateCallback() {
                @Override
                public void finish(boolean success, ListHolder<VHXListItem> continueWatchingList) {
                    if (success){
                        if (continueWatchingList.total == 0){
                            if (getActivity() != null) getActivity().onBackPressed();
                        }else if (pagerAdapter != null){
                            pagerAdapter.refreshCollectionItems();
                        }
                    }
                }
            });

        } else if (this.pagerAdapter != null) {
            pagerAdapter.refreshCollectionItems();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The tablet button request starts first, then the list refresh, then padding; the button
        // is filled in later by the network callback.
        updateCollectionContinueWatching();
        checkIfNeedsToUpdateCollection();
        resetUI();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Padding is reapplied because the dimension and the adapter's padding may resolve
        // differently for the new configuration.
        resetUI();
    }

    private void updateCollectionContinueWatching() {
        // Only tablets with a loaded collection fetch the watching list; a failed request passes
        // null, so setupButton falls back to the trailer button.
        if (SizeHelper.isTablet(getContext()) && this.collection != null) {
            RestClient.getApiService().getCollectionWatching(this.collection.vhxId, new Callback<ListHolder<VHXVideo>>() {
                @Override
                public void success(ListHolder<VHXVideo> continueWatchingList, Response response) {
                    setupButton(continueWatchingList);
                }

                @Override
                public void failure(RetrofitError error) {
                    error.printStackTrace();
                    setupButton(null);
                }
            });
        }
    }

    private void resetUI() {
        if (pagerAdapter != null) {
            pagerAdapter.resetPadding();
        }
        if (SizeHelper.isTablet(getContext()) && wrapper != null) {
            // The same tablet_browse_padding value is used for left and right, with no vertical
            // padding.
            int margin = getContext().getResources().getDimensionPixelSize(R.dimen.tablet_browse_padding);
            wrapper.setPadding(margin, 0, margin, 0);
        }
    }

    @Override
    public void onItemSelected(int position, List<VHXListItem> elements) {
        VHXListItem item = elements.get(position);

        if (item instanceof VHXCollection) {
            CollectionFragment collectionFragment = newInstance(((VHXCollection) item).vhxId, true);
            collectionFragment.getArguments().putInt(CollectionFragment.COLOR_EXTRA, this.toolbarColor);
            collectionFragment.getArguments().putLong(CollectionFragment.PRODUCT_ID, product.vhxId);
            getHomeActivity().navigateToFragment(collectionFragment);

        } else if (item instanceof VHXVideo){
            List<VHXListItem> playlistItems = new ArrayList<>();
            for (VHXListItem listItem : elements) {
                if (listItem instanceof VHXVideo){
                    playlistItems.add(listItem);
                    if (((VHXVideo) listItem).vhxId == ((VHXVideo) item).vhxId){
                        position = (playlistItems.size() - 1);
                    }
                }
            }

            VHXVideoDetailFragment vhxVideoDetailFragment = VHXVideoDetailFragment.newInstance(new Playlist(playlistItems), ((VHXVideo)item).vhxId, item.name, position);
            vhxVideoDetailFragment.getArguments().putInt(VHXVideoDetailFragment.COLOR_EXTRA, this.toolbarColor);
            getHomeActivity().navigateToFragment(vhxVideoDetailFragment);
        }
    }

    @Override
    public void onNetworkError() {
        showNoNetworkOverlay();
    }

    @Override
    public void onNetworkAvailable() {
        // When the network comes back, the adapter's items are reloaded if a collection was
        // loaded.
        super.onNetworkAvailable();
        if (this.pagerAdapter != null){
            this.pagerAdapter.refreshCollectionItems();
        }
    }

    @Override
    public synchronized void showNoNetworkOverlay(){
        super.showNoNetworkOverlay();
        HomeActivity homeActivity = getHomeActivity();
        if (homeActivity != null) {
            homeActivity.setStatusBarColor(getStatusBarColor());
        }
    }

    @Override
    public synchronized void hideNoNetworkOverlay(){
        // After the overlay is hidden, getStatusBarColor returns the toolbar color again.
        super.hideNoNetworkOverlay();
        HomeActivity homeActivity = getHomeActivity();
        if (homeActivity != null) {
            homeActivity.setStatusBarColor(getStatusBarColor());
        }
    }
}
