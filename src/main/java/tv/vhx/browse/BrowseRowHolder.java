/*
 * Binds one row of a browse screen, which is either a plain horizontal list or, when the layout
 * has no plain list view, a featured carousel with a page indicator. The constructor sizes the
 * carousel from the screen dimensions or pads the plain row. bind attaches the adapter; for the
 * carousel it also wraps the adapter for endless scrolling, keeps the indicator in step on scroll,
 * fades side items and starts an auto-advance task. Clicking the row wrapper reports the
 * collection id to the listener set through setOnBrowseItemSelectedListener.
 */
package tv.vhx.browse;

import android.content.Context;
import android.content.res.Configuration;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.yarolegovich.discretescrollview.DiscreteScrollView;
import com.yarolegovich.discretescrollview.InfiniteScrollAdapter;
import com.yarolegovich.discretescrollview.transform.DiscreteScrollItemTransformer;

import java.lang.ref.WeakReference;

import tv.vhx.BaseHolder;
import tv.vhx.R;
import tv.vhx.util.SizeHelper;
import tv.vhx.util.ui.PageIndicatorAdapter;

class BrowseRowHolder extends BaseHolder {

	/**
	 * Twelve seconds, in milliseconds, between auto-advance ticks of the carousel.
	 */
	private static final int DISCRETE_SCROLL_VIEW_TIMER_INTERVAL = 12 * 1000;
	private final float TABLET_CAROUSEL_ASPECT_RATIO = 16f / 6f;
	private final float PHONE_CAROUSEL_ASPECT_RATIO = 16f / 9f;
	private final float TABLET_SIZE_FACTOR_FOR_PORTRAIT = 0.84f;
	private final View wrapper;
	private TextView title;
	private RecyclerView list;
	private RecyclerView pageIndicator;
	private BrowseAdapter.OnBrowseItemSelectedListener onBrowseItemSelectedListener;
	private DiscreteScrollViewTimerTask discreteScrollViewTimerTask;
	private RecyclerView.OnScrollListener onScrollListener;

	BrowseRowHolder(View itemView) {
		super(itemView);

		wrapper = itemView.findViewById(R.id.browse_list_cell_wrapper);
		title = (TextView) itemView.findViewById(R.id.browse_list_cell_title);
		list = (RecyclerView) itemView.findViewById(R.id.browse_list_cell_list);
		// A layout without the browse list id is treated as the featured carousel layout.
		if (list == null) {
			list = (RecyclerView) itemView.findViewById(R.id.featured_collection_view);

			if (list != null) {
				Context context = list.getContext();
				if (SizeHelper.isTablet(context)) {

					float sizeFactor = 1f;
					int orientation = context.getResources().getConfiguration().orientation;
					if (orientation == Configuration.ORIENTATION_PORTRAIT) sizeFactor = TABLET_SIZE_FACTOR_FOR_PORTRAIT;

					// For example, on a tablet whose bigger dimension is 1920 px: 1920 / (16/6) =
					// 720 px in landscape, and 720 * 0.84 = 604.8, truncated to 604 px in
					// portrait.
					list.getLayoutParams().height = (int) ((SizeHelper.getBiggerScreenDimension(context) / TABLET_CAROUSEL_ASPECT_RATIO) * sizeFactor);
				} else {
					// For example, a phone whose smaller dimension is 1080 px gets 1080 / (16/9) =
					// 607.5, truncated to a height of 607 px.
					list.getLayoutParams().height = (int) (SizeHelper.getSmallerScreenDimension(context) / PHONE_CAROUSEL_ASPECT_RATIO);
				}

			}

			// pageIndicator is assigned only on this path, and bind uses it only for featured
			// rows.
			pageIndicator = (RecyclerView) itemView.findViewById(R.id.page_indicator);
		} else {
			Context context = list.getContext();
			int browsePadding = context.getResources().getDimensionPixelSize(SizeHelper.isTablet(context) ? R.dimen.tablet_browse_padding : R.dimen.phone_browse_padding);
			wrapper.setPadding(browsePadding, wrapper.getPaddingTop(), browsePadding, wrapper.getPaddingBottom());

			int padding = context.getResources().getDimensionPixelSize(R.dimen.browse_item_padding);
			// The list is inset by the browse padding minus the item padding, so with 16 px and 4
			// px the list gets 12 px on each side.
			list.setPadding(browsePadding - padding, list.getPaddingTop(), browsePadding - padding, list.getPaddingBottom());
		}
	}

	public void bind(final BrowseCellAdapter adapter) {
		if (title != null) {
			title.setText(adapter.getCollection().name);
		}

		// view type 0 is the featured carousel row
		if (getItemViewType() == BrowseAdapter.FEATURED) {
			adapter.useFeaturedLayout(true);
			pageIndicator.setAdapter(new PageIndicatorAdapter(adapter));
			final InfiniteScrollAdapter infiniteScrollAdapter = InfiniteScrollAdapter.wrap(adapter);
			final DiscreteScrollView discreteScrollView = (DiscreteScrollView) list;
			discreteScrollView.setAdapter(infiniteScrollAdapter);
			// The cache size equals the real element count, so every distinct carousel item can
			// keep its view.
			discreteScrollView.setItemViewCacheSize(adapter.getElementsSize());

			// Held listeners are removed first, so rebinding a reused holder does not stack scroll
			// listeners.
			if (onScrollListener != null) {
				discreteScrollView.removeOnScrollListener(onScrollListener);
			}

			onScrollListener = new RecyclerView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
					super.onScrollStateChanged(recyclerView, newState);

					// A drag invalidates the timer, so its next tick skips the advance but still
					// re-arms.
					if(newState == RecyclerView.SCROLL_STATE_DRAGGING) {
						discreteScrollViewTimerTask.invalidate();
					}

					if (pageIndicator.getAdapter() != null) {
						// The infinite adapter's position is mapped back to the index within the
						// wrapped adapter before it is shown in the indicator.
						int newPosition = infiniteScrollAdapter.getRealPosition(discreteScrollView.getCurrentItem());
						((PageIndicatorAdapter) pageIndicator.getAdapter()).setSelectedPosition(newPosition);
					}
				}
			};

			discreteScrollView.addOnScrollListener(onScrollListener);
			discreteScrollView.setItemTransformer(new DiscreteScrollItemTransformer() {
				@Override
				public void transformItem(View item, float position) {
					// Alpha is 1 for the centered item and 0.5 for an item one position away.
					float alpha = (1 - 0.5f * Math.abs(position));
					item.setAlpha(alpha);
				}
			});

			// The task reposts itself for as long as the view lives, so it is created only once
			// per holder; a second task would double the advance rate.
			if (discreteScrollViewTimerTask == null) {
				discreteScrollViewTimerTask = new DiscreteScrollViewTimerTask(discreteScrollView);
			}
		}
		else {
			list.setAdapter(adapter);
		}

		wrapper.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onBrowseItemSelectedListener != null) {
					// The click passes position -1 and no item, only the collection id.
					onBrowseItemSelectedListener.onSelectedItem(-1, null, adapter.getCollection().vhxId);
				}
			}
		});

	}

	void setOnBrowseItemSelectedListener(BrowseAdapter.OnBrowseItemSelectedListener onBrowseItemSelectedListener) {
		this.onBrowseItemSelectedListener = onBrowseItemSelectedListener;
	}

	private static class DiscreteScrollViewTimerTask implements Runnable {

		/**
		 * The weak reference lets the view be collected, and run stops reposting once it is gone.
		 */
		private WeakReference<DiscreteScrollView> discreteScrollViewReference;
		private boolean valid = true;

		DiscreteScrollViewTimerTask(DiscreteScrollView discreteScrollView) {
			this.discreteScrollViewReference = new WeakReference<>(discreteScrollView);
			discreteScrollView.postDelayed(this, DISCRETE_SCROLL_VIEW_TIMER_INTERVAL);
		}

		private void invalidate() {
			valid = false;
		}

		@Override
		public void run() {
			DiscreteScrollView discreteScrollView = discreteScrollViewReference.get();
			if (discreteScrollView != null) {
				if (valid) {
					try {
						// Any exception from the scroll is swallowed so that the loop keeps
						// running.
						discreteScrollView.smoothScrollToPosition(discreteScrollView.getCurrentItem() + 1);
					} catch (Exception e) {
						// Nothing to do
					}
				}

				// valid is reset here, so a single drag skips only one tick.
				valid = true;
				discreteScrollView.postDelayed(this, DISCRETE_SCROLL_VIEW_TIMER_INTERVAL);
			}
		}

	}

}
