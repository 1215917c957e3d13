/*
 * Loads a list page by page, through the subclass's fetchPage, as the user scrolls near its end. A
 * scroll listener added on attach decides when to ask for the next page. tryToFetchPage lets only
 * one request run at a time, and the onElementsUpdated and onError callbacks clear that flag and
 * record the page reached. Failures are retried up to maxRetries before failedLoadingPage is
 * called.
 */
package tv.vhx.util;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import java.util.List;

import retrofit.RetrofitError;

import tv.vhx.BaseAdapter;
import tv.vhx.BaseHolder;
import tv.vhx.model.BaseModel;

public abstract class PaginatedAdapter<X extends BaseModel, T extends BaseHolder> extends BaseAdapter<X, T> {
	private int currentPage;
	private int retries;
	/**
	 * Defaults to 0, so unless setMaxRetries is called the first failure goes straight to
	 * failedLoadingPage.
	 */
	private int maxRetries;
	private boolean isLoadingPage;
	private RecyclerView.OnScrollListener loadPageOnScroll;

	protected PaginatedAdapter(Context context) {
		super(context);
		currentPage = 1;
		retries = 0;
	}

	protected abstract void fetchPage(int page);
	protected abstract void failedLoadingPage(RetrofitError error, int page);

	@Override
	public void onError(RetrofitError error, int page) {
		// Rolls back to the page before the failed one and retries the failed page. Example: page
		// 3 fails with maxRetries 2 and retries 0, so currentPage becomes 2, retries becomes 1 and
		// page 3 is fetched again. retries is reset only when it runs out, not on success, so it
		// counts failures across pages.
		currentPage = page - 1;
		isLoadingPage = false;
		if (retries < maxRetries) {
			retries++;
			tryToFetchPage(currentPage + 1);
		} else {
			retries = 0;
			failedLoadingPage(error, page);
		}
	}

	@Override
	public void onElementsUpdated(List<X> elements, int page) {
		// Records the delivered page so that the next scroll fetch asks for page + 1.
		currentPage = page;
		isLoadingPage = false;
		super.onElementsUpdated(elements, page);
	}

	@Override
	public boolean isStillLoading() {
		return isLoadingPage;
	}

	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		super.onAttachedToRecyclerView(recyclerView);
		loadPageOnScroll = new RecyclerView.OnScrollListener() {
			private int previousTotal = 0;
			// Starts true so the first growth in element count only arms the listener instead of
			// triggering a fetch. A load that ended without growth (failed or dropped) re-arms it.
			private boolean fetchingPage = true;

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				int totalItemCount = getElementsSize();

				// The list shrank, as after a reload, so the baseline drops and later growth is
				// noticed again.
				if (previousTotal > totalItemCount) {
					previousTotal = totalItemCount;
				}

				if (fetchingPage && (totalItemCount > previousTotal || (totalItemCount > 0 && !isLoadingPage))) {
					fetchingPage = false;
					previousTotal = totalItemCount;
				}

				int visibleThreshold = 8;
				int visibleItemCount = recyclerView.getChildCount();
				int firstVisibleItem = getFirstVisibleItem(recyclerView);
				// Fires when the items beyond the visible ones reach no more than 8 past the first
				// visible position. Example: 40 items, 10 visible, first visible 22: 30 <= 30, so
				// the next page is requested.
				if (!fetchingPage && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
					fetchingPage = true;
					// Runs the fetch after the scroll callback returns rather than inside it.
					recyclerView.post(new Runnable() {
						@Override
						public void run() {
							fetchNextPage();
						}
					});
				}
			}

			private int getFirstVisibleItem(RecyclerView recyclerView) {
				// Needs a LinearLayoutManager or a subclass of it, or the cast throws.
				return ((LinearLayoutManager)recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
			}
		};

		recyclerView.addOnScrollListener(loadPageOnScroll);
	}

	@Override
	public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
		super.onDetachedFromRecyclerView(recyclerView);
		if (loadPageOnScroll != null) {
			recyclerView.removeOnScrollListener(loadPageOnScroll);
		}
	}

	public void setMaxRetries(int maxRetries) {
		this.maxRetries = maxRetries;
	}

	/**
	 * Restarts from page 1; if a load is in flight, tryToFetchPage drops the call and no reload is
	 * sent.
	 */
	public void reloadItems() {
		currentPage = 1;
		tryToFetchPage(1);
	}

	private void fetchNextPage() {
		// totalElements comes from BaseAdapter; fetching continues while the list is empty or
		// holds fewer elements than that.
		if (getElementsSize() == 0 || getElementsSize() < totalElements){
			tryToFetchPage(currentPage + 1);
		}
	}

	private void tryToFetchPage(int page) {
		// Ignores the request while one is in flight; only onElementsUpdated or onError clears the
		// flag.
		if (!isLoadingPage) {
			isLoadingPage = true;
			fetchPage(page);
		}
	}
}
