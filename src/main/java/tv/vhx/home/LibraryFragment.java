/*
 * Shows the user's library as a single-column list on phones and as a grid on tablets, backed by a
 * LibraryAdapter on the home_list RecyclerView. onCreateView sets up the toolbar, creates the
 * adapter and applies the layout. onResume then asks DBManager for page 1, and later pages come
 * from the adapter's own scroll handling. Tapping a cell opens a PackageFragment for packages and
 * a BrowseFragment otherwise, through the HomeActivity. Network errors reported by the adapter
 * show the no-network overlay, and onNetworkAvailable reruns onResume to reload.
 */
package tv.vhx.home;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import tv.vhx.BaseFragment;
import tv.vhx.CustomSpanSizeLookup;
import tv.vhx.R;
import tv.vhx.api.DBManager;
import tv.vhx.browse.BrowseFragment;
import tv.vhx.browse.HomeActivity;
import tv.vhx.item.PackageFragment;
import tv.vhx.model.VHXItem;
import tv.vhx.util.SizeHelper;
import tv.vhx.util.connectivity.NoNetworkOverlayBaseFragment;

public class LibraryFragment extends NoNetworkOverlayBaseFragment implements LibraryAdapter.OnHomeItemSelectedListener {

    private LibraryAdapter adapter;

    /**
     * Arguments are an empty Bundle, so getArguments() is non-null when onResume reads it.
     */
    public static LibraryFragment newInstance() {
        LibraryFragment fragment = new LibraryFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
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
        inflate(inflater, R.layout.fragment_library, container);
        int textColor = getHomeActivity().getToolbarItemsColor(Color.BLACK);
        Drawable menu = ContextCompat.getDrawable(getContext(), R.drawable.hamburger);
        // The hamburger icon is tinted in MULTIPLY mode with the color returned by
        // getToolbarItemsColor, which is given black as its argument.
        menu.setColorFilter(textColor, PorterDuff.Mode.MULTIPLY);
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(menu);
        toolbar.setTitle("");
        getHomeActivity().setSupportActionBar(toolbar);
        // The adapter must exist before refreshLayout, which hands it to the span lookup and
        // notifies it.
        setupAdapter();
        refreshLayout();
        return getRootView();
    }

    /**
     * Each call builds a fresh adapter with page 1 and no elements and swaps it into the list. The
     * fragment registers itself on the adapter for item selection and network errors.
     */
    private void setupAdapter() {
        RecyclerView list = (RecyclerView) findViewById(R.id.home_list);
        adapter = new LibraryAdapter(getContext());
        adapter.setOnHomeItemSelectedListener(this);
        list.setAdapter(adapter);
    }

    /**
     * Clearing works by replacing the adapter rather than emptying the old one.
     */
    public void clearLibrary() {
        setupAdapter();
    }

    private void refreshLayout() {
        setListMargins();
        adapter.notifyDataSetChanged();
    }

    private void setListMargins() {
        RecyclerView list = (RecyclerView) findViewById(R.id.home_list);
        Context context = getContext();

        if (list != null) {
            boolean portrait = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
            // On a tablet in portrait the grid has 2 columns and the spacing is 10 through
            // SizeHelper.getPixels; in landscape it has 3 columns and 24. Phones use a
            // LinearLayoutManager and 0 spacing.
            GridLayoutManager layoutManager = new GridLayoutManager(context, portrait ? 2 : 3);
            // CustomSpanSizeLookup gets the same column count as the grid, so its span sizes match
            // the grid.
            layoutManager.setSpanSizeLookup(new CustomSpanSizeLookup(adapter, portrait ? 2 : 3));

            LinearLayoutManager llManager = new LinearLayoutManager(context);
            list.setLayoutManager(SizeHelper.isTablet(context) ? layoutManager : llManager);

            int spacing = SizeHelper.getPixels(context, SizeHelper.isTablet(context) ? (portrait ? 10f : 24f) : 0f);
            // Left, top and right get the spacing, and the existing bottom padding is kept.
            list.setPadding(spacing, spacing, spacing, list.getPaddingBottom());

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume requests page 1 again, including the call made from onNetworkAvailable.
        if(!DBManager.loadLibrary(adapter, 1)) {
            if (getArguments() != null)
                getArguments().getBoolean("loadFailed", false);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the layout manager so the column count and padding follow the new orientation.
        refreshLayout();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Existing items are removed so that only menu_home's items remain.
        menu.clear();
        inflater.inflate(R.menu.menu_home, menu);

        int itemsColor = getHomeActivity().getToolbarItemsColor(Color.BLACK);
        HomeActivity homeActivity = getHomeActivity();
        if (homeActivity != null) {
            // Sets up the cast button at action_cast, tinted with the toolbar items color.
            homeActivity.setUpMediaRouteButton(menu, R.id.action_cast, itemsColor);
        }

    }

    @Override
    public int getStatusBarColor() {
        return ContextCompat.getColor(getContext(), R.color.black);
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    // OnHomeItemSelectedListener
    @Override
    public void onHomeItemSelected(VHXItem item) {
        HomeActivity activity = getHomeActivity();
        BaseFragment fragment;
        Bundle args = new Bundle();
        // Packages open PackageFragment keyed by packageId, and any other item opens
        // BrowseFragment keyed by VHX_ITEM_ID; both use the item's vhxId.
        if(item.isPackage()) {
            args.putLong("packageId", item.vhxId);
            fragment = new PackageFragment();
        } else {
            args.putLong("VHX_ITEM_ID", item.vhxId);
            fragment = new BrowseFragment();
        }
        fragment.setArguments(args);
        activity.navigateToFragment(fragment);
    }

    @Override
    public ViewGroup getNoNetworkOverlayContainer() {
        // The overlay shown by onNetworkError is placed inside the library_content layout.
        return (RelativeLayout) findViewById(R.id.library_content);
    }

    @Override
    public void onNetworkError() {
        showNoNetworkOverlay();
    }

    @Override
    public void onNetworkAvailable() {
        super.onNetworkAvailable();
        onResume();
    }
}
