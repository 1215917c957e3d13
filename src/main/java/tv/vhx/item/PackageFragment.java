/*
 * Shows one collection: a colored toolbar, a header image on phones, and its videos in a list on
 * phones or a grid on tablets. onCreateView loads the collection by its id argument, tints the
 * toolbar, builds the PackageAdapter and requests the first page; after that, the scroll listener
 * requests more pages near the end of the list. The adapter calls back when a video is chosen,
 * which opens the video detail screen, and on network failure, which shows the no-network overlay
 * and sets a flag so that onNetworkAvailable refetches page 1. The status bar uses the collection
 * color except while that overlay is shown.
 */
package tv.vhx.item;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import tv.vhx.CustomSpanSizeLookup;
import tv.vhx.R;
import tv.vhx.api.DBManager;
import tv.vhx.api.analytics.AnalyticsClient;
import tv.vhx.browse.HomeActivity;
import tv.vhx.model.VHXItem;
import tv.vhx.search.SearchFragment;
import tv.vhx.util.SizeHelper;
import tv.vhx.util.connectivity.NoNetworkOverlayBaseFragment;
import tv.vhx.util.imaging.ImageHelper;
import tv.vhx.video.VHXVideoDetailFragment;
import tv.vhx.video.playback.Playlist;

public class PackageFragment extends NoNetworkOverlayBaseFragment
		implements PackageAdapter.OnPackageItemSelectedListener {

	public static final String PACKAGE_ID_EXTRA = "packageId";

	private VHXItem item;
	private Toolbar toolbar;
	private PackageAdapter adapter;
	private View overlay;
	private int height;
	private boolean hadNetworkError;
	private TextView title;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
							 @Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		inflate(inflater, R.layout.activity_package, container);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle("");
		getHomeActivity().setSupportActionBar(toolbar);

		AnalyticsClient.sendEvent(getContext(), "view", "collection");

		// The header thumbnail and the adapter read this item directly, while init, the menu and
		// the status bar color check it for null.
		item = DBManager.get(VHXItem.class, getArguments().getLong(PACKAGE_ID_EXTRA));

		title = (TextView) findViewById(R.id.toolbar_title);
		final RecyclerView list = (RecyclerView) findViewById(R.id.package_list);

		height = SizeHelper.getWideScreenHeight(getContext());

		boolean isTablet = SizeHelper.isTablet(getContext());
		// Only phones have a header image and a black overlay. Both are sized to the wide-screen
		// height, and the scroll listener later fades the overlay.
		if (!isTablet) {
			final ImageView headerImage = (ImageView) findViewById(R.id.package_header_image);
			overlay = findViewById(R.id.black_overlay);
			ViewGroup.LayoutParams params = headerImage.getLayoutParams();
			params.height = height;
			headerImage.setLayoutParams(params);
			params = overlay.getLayoutParams();
			params.height = height;
			overlay.setLayoutParams(params);
			ImageHelper.load(headerImage, item.thumbnail_medium);
		} else {
			list.setClipToPadding(false);
		}
		init();

		adapter = new PackageAdapter(getContext(), item, height);
		adapter.setOnPackageItemSelectedListener(this);
		list.setAdapter(adapter);
		// The collection's video count becomes the adapter's total, and fetchNextPage stops once
		// that many elements are loaded.
		adapter.setTotalElements(item.videosCount);
		list.addOnScrollListener(onScrollListener);

		// This must run after the adapter is built, because refreshLayout notifies the adapter and
		// hands it to the span lookup.
		refreshLayout();

		adapter.fetchNextPage();

		return getRootView();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Rebuilds the layout manager so that the grid's column count follows the new orientation.
		refreshLayout();
	}

	private void refreshLayout() {
		adapter.notifyDataSetChanged();
		setListMargins();
	}

	private void setListMargins() {
		RecyclerView list = (RecyclerView) findViewById(R.id.package_list);

		Context context = getContext();
		if (list != null) {
			boolean portrait = (context.getResources().getConfiguration().orientation
					== Configuration.ORIENTATION_PORTRAIT);
			// Tablets get 2 columns in portrait and 3 in landscape, and CustomSpanSizeLookup is
			// given the same count. Phones use a single-column linear list.
			GridLayoutManager gridLayoutManager =
					new GridLayoutManager(context, portrait ? 2 : 3);
			gridLayoutManager.setSpanSizeLookup(new CustomSpanSizeLookup(adapter,
					portrait ? 2 : 3));
			RecyclerView.LayoutManager layoutManager = (SizeHelper.isTablet(context)?
					gridLayoutManager : new LinearLayoutManager(context));
			list.setLayoutManager(layoutManager);

			final int margin = 0;
			// Side padding is 10 in portrait or 34 in landscape on tablets and 0 on phones,
			// converted by SizeHelper.getPixels. The top padding of 10 is passed as is.
			float size = SizeHelper.isTablet(context) ? (portrait ? 10 : 34) : margin;
			int padding = SizeHelper.getPixels(context, size);
			list.setPadding(padding, 10, padding, 0);
		}
	}

	@Override
	public int getStatusBarColor() {
		// Black while the no-network overlay is up or before the item is loaded.
		return ((item != null) && !isShowingNetworkOverlay())?
				item.color : ContextCompat.getColor(getContext(), R.color.black);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		menu.clear();
		inflater.inflate(R.menu.menu_content_list, menu);
		// The icon color is derived from the collection color, or from -1 when there is no item.
		// It is applied to the cast button and, as a MULTIPLY tint, to the search and filter
		// icons.
		int itemsColor = getHomeActivity().getToolbarItemsColor(
				(item != null)? item.color : -1);
		HomeActivity homeActivity = getHomeActivity();
		if (homeActivity != null) {
			homeActivity.setUpMediaRouteButton(menu, R.id.action_list_cast, itemsColor);
		}
		MenuItem searchMenuItem = menu.findItem(R.id.action_list_search);
		Drawable searchIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_search);
		searchIcon.setColorFilter(itemsColor, PorterDuff.Mode.MULTIPLY);
		searchMenuItem.setIcon(searchIcon);

		MenuItem filterMenuItem = menu.findItem(R.id.action_list_filter);
		Drawable filterIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_filter);
		filterIcon.setColorFilter(itemsColor, PorterDuff.Mode.MULTIPLY);
		filterMenuItem.setIcon(filterIcon);
	}

	@Override
	public boolean onToolbarOptionsItemSelected(MenuItem item) {
		// Inside this method, item is the menu item; the collection is reached as this.item.
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;
			case R.id.action_list_search:
				Bundle b = new Bundle();
				// Search is limited to this collection's id and drawn in its color.
				b.putLong(SearchFragment.PRODUCT_ID, this.item.vhxId);
				b.putInt(SearchFragment.COLOR, this.item.color);
				SearchFragment sf = new SearchFragment();
				sf.setArguments(b);
				getHomeActivity().navigateToFragment(sf);
				return true;
			case R.id.action_list_filter:
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext(),
							R.style.AppThemeLightDialogAlert);
				builder.setTitle(R.string.sort_by)
					.setSingleChoiceItems(R.array.sort_collection_options, adapter.getSortIndex(),
								new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, int which) {
							adapter.sortBy(which);
							// Dismiss the dialog shortly after the selection
							new Handler().postDelayed(new Runnable() {
								public void run() {
									dialog.dismiss();
								}
							}, 200);
						}
				});
				builder.show();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}

	private void init() {
		if (item != null) {
			int color = item.color;
			// Tint the back icon to contrast with the item color
			Drawable navigationIcon =
					ContextCompat.getDrawable(getActivity(), R.drawable.ic_back);
			navigationIcon.setColorFilter(getHomeActivity().getToolbarItemsColor(color),
					PorterDuff.Mode.MULTIPLY);

			toolbar.setBackgroundColor(color);
			toolbar.setNavigationIcon(navigationIcon);
			getHomeActivity().setStatusBarColor(color);

			this.title.setText(item.title);
			int itemColor = getHomeActivity().getToolbarItemsColor(color);
			this.title.setTextColor(itemColor);
		}
	}

	@Override
	public void onPackageItemSelected(VHXItem item, int position) {
		// The playlist holds every element loaded so far, and position picks the starting entry.
		// vhxId and title come from the item the holder was built with.
		VHXVideoDetailFragment fragment = VHXVideoDetailFragment.newInstance(new Playlist(adapter.getElements()), item.vhxId, item.title, position);
		// Videos are shown with the color of the collection
		fragment.getArguments().putInt(VHXVideoDetailFragment.COLOR_EXTRA, this.item.color);
		fragment.getArguments().putBoolean(VHXVideoDetailFragment.NO_WATCHLIST_EXTRA, true);
		getHomeActivity().navigateToFragment(fragment);
	}

	@Override
	public void onNetworkError() {
		// In event of network error, show network error overlay
		showNoNetworkOverlay();
		hadNetworkError = true;
	}

	@Override
	public void onNetworkAvailable() {
		super.onNetworkAvailable();

		// In event of network available, if this page experienced a network error, re-attempt fetch
		if ((adapter != null) && (hadNetworkError)) {
			// Restarts from page 1 through fetchPage, which does not re-arm the adapter's single
			// retry.
			adapter.fetchPage(1);
			hadNetworkError = false;
		}
	}

	@Override
	public synchronized void showNoNetworkOverlay() {
		super.showNoNetworkOverlay();
		HomeActivity homeActivity = getHomeActivity();
		if (homeActivity != null) {
			// Re-reads getStatusBarColor after the superclass shows the overlay, so the bar
			// follows the overlay state.
			homeActivity.setStatusBarColor(getStatusBarColor());
		}
	}

	@Override
	public synchronized void hideNoNetworkOverlay() {
		super.hideNoNetworkOverlay();
		HomeActivity homeActivity = getHomeActivity();
		if (homeActivity != null) {
			homeActivity.setStatusBarColor(getStatusBarColor());
		}
	}

	private final RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
		private int previousTotal = 0,
				totalItemCount;
		// Starts true, so scrolling requests no page until the first page has grown the element
		// count.
		private boolean fetchingPage = true;

		@Override
		public void onScrolled(RecyclerView recyclerView, int dX, int dY) {
			super.onScrolled(recyclerView, dX, dY);

			if (!SizeHelper.isTablet(getContext())) {
				float pos = recyclerView.computeVerticalScrollOffset();
				// Fades the overlay in as the list scrolls. With a height of 600, an offset of 300
				// gives an alpha of 0.5.
				ViewCompat.setAlpha(overlay, pos / height);
			}

			if (adapter != null &&
					adapter == recyclerView.getAdapter()) {
				// Wait until the first elements have loaded
				if (adapter.isStillLoading()) {
					return;
				}

				// Counts loaded elements only, not header or section rows.
				totalItemCount = adapter.getElementsSize();
				if (fetchingPage) {
					// A fetch counts as finished only when there are more elements than before. If
					// a page adds none, scrolling requests no further pages.
					if (totalItemCount > previousTotal) {
						fetchingPage = false;
						previousTotal = totalItemCount;
					}
				}

				int visibleItemCount = recyclerView.getChildCount();
				int firstVisibleItem = getFirstVisibleItem(recyclerView);
				int visibleThreshold = 5;
				// Fetches when the first visible row comes within 5 of the end of the loaded
				// elements. For example, with 20 elements, 6 visible rows and a first visible row
				// of 10, 20 - 6 = 14 <= 15 triggers a fetch.
				if (!fetchingPage && (totalItemCount - visibleItemCount) <=
						(firstVisibleItem + visibleThreshold)) {
					fetchingPage = true;
					fetchNextPage();
				}
			}
		}

		private int getFirstVisibleItem(RecyclerView recyclerView) {
			// The cast holds for both layouts, since GridLayoutManager extends
			// LinearLayoutManager.
			return ((LinearLayoutManager) recyclerView.getLayoutManager())
					.findFirstVisibleItemPosition();
		}

		private void fetchNextPage() {
			adapter.fetchNextPage();
		}
	};
}
