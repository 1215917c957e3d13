package tv.vhx;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Scroll listener that asks for the next page when the list is scrolled to within 8 rows of its
 * end, the same rule PaginatedAdapter uses. After asking, it waits until the adapter holds more
 * elements before it can ask again, so a last page (or a failed one) stops the paging. The list
 * needs a LinearLayoutManager (or a subclass).
 */
public abstract class LoadPageOnScroll extends RecyclerView.OnScrollListener {

    private static final int VISIBLE_THRESHOLD = 8;

    private final BaseAdapter adapter;
    private int previousTotal = 0;
    /**
     * Starts true, so the first elements only arm the listener.
     */
    private boolean fetchingPage = true;

    public LoadPageOnScroll(BaseAdapter adapter) {
        this.adapter = adapter;
    }

    public abstract void fetchNextPage();

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        int totalItemCount = adapter.getElementsSize();

        // The list shrank, as after a reload, so the baseline is reset.
        if (previousTotal > totalItemCount) {
            previousTotal = totalItemCount;
        }

        if (fetchingPage && totalItemCount > previousTotal) {
            fetchingPage = false;
            previousTotal = totalItemCount;
        }

        int visibleItemCount = recyclerView.getChildCount();
        int firstVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        if (!fetchingPage && (totalItemCount - visibleItemCount) <= (firstVisibleItem + VISIBLE_THRESHOLD)) {
            fetchingPage = true;
            // Posted, so the adapter does not change inside the scroll callback.
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    fetchNextPage();
                }
            });
        }
    }
}
