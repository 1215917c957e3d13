/*
 * Feeds the home library list in a RecyclerView. Item rows come from the base adapter's elements
 * and are followed by loading rows counted by getLoadingCount. Pages are fetched through
 * DBManager.loadLibrary with this adapter as the receiver: the scroll listener attached in
 * onAttachedToRecyclerView asks for the next page, and onError rolls the page counter back. After
 * each delivered batch, packages holding a single video get that video loaded and attached to the
 * item. Selection and network-error callbacks go to one OnHomeItemSelectedListener, which reaches
 * only holders created after it was set.
 */
package tv.vhx.home;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.List;

import retrofit.RetrofitError;

import tv.vhx.BaseAdapter;
import tv.vhx.LoadPageOnScroll;
import tv.vhx.R;
import tv.vhx.api.DBManager;
import tv.vhx.api.ListReceiver;
import tv.vhx.api.SimpleListReceiver;
import tv.vhx.model.VHXItem;
import tv.vhx.model.VHXListItem;
import tv.vhx.model.VHXVideo;

public class LibraryAdapter extends BaseAdapter<VHXItem, LibraryHolder> {

    private final LayoutInflater inflater;

    private OnHomeItemSelectedListener onHomeItemSelectedListener;

    /**
     * Last page number requested. It starts at 1 because the fragment loads page 1 itself, so the
     * first scroll-triggered fetch asks for page 2.
     */
    private int page = 1;

    private LoadPageOnScroll loadPageOnScroll = new LoadPageOnScroll(this){
        @Override
        public void fetchNextPage(){
            // Fetches only while fewer elements are held than totalElements and that total is
            // positive, so a zero total never triggers a request.
            if(getElementsSize() < totalElements && totalElements >0){
                DBManager.loadLibrary(LibraryAdapter.this, ++page);
            }
        }
    };

    public LibraryAdapter(Context context) {
        super(context);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void setElements(List<VHXItem> elements, boolean fromDatabase) {
        super.setElements(elements, fromDatabase);
        for (final VHXItem item : elements) {
            // A package with exactly one video is loaded in full so the item can carry that video
            // directly.
            if(item.isPackage() && item.videosCount == 1){ //if Individual video
                ListReceiver<VHXListItem> individualVideoReceiver = new SimpleListReceiver<VHXListItem>(){
                    @Override
                    public void setElements(List<VHXListItem> elements, boolean fromDatabase) {
                        // Any other count leaves the item unchanged; the single list item is cast
                        // to VHXVideo.
                        if (elements.size() == 1)
                            item.setSingleVideo((VHXVideo)elements.get(0));
                    }
                };
                DBManager.loadPackage(individualVideoReceiver, item);
            }
        }
    }

    @Override
    public LibraryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LibraryHolder holder;
        if (viewType == CELL) {
            holder = new LibraryHolder(inflater.inflate(R.layout.library_cell_layout, parent, false));
            holder.setOnHomeItemSelectedListener(onHomeItemSelectedListener);
        } else {
            holder = new LibraryHolder(inflater.inflate(R.layout.cell_loading, parent, false));
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(LibraryHolder holder, int position) {
        super.onBindViewHolder(holder,position);
        if (holder.getItemViewType() == CELL) {
            holder.bind(getElement(position));
        }
    }

    @Override
    public void onError(RetrofitError error, int page) {
        // A failed later page is asked for again by the next fetch.
        if (page > 1) this.page = page - 1;
        // A null response means no HTTP reply arrived, which is reported as a network error;
        // errors that carry a response are not passed on. Example: if page 3 fails, page becomes
        // 2, so the next fetch asks for 3 again.
        if (error.getResponse() == null && onHomeItemSelectedListener != null) {
            onHomeItemSelectedListener.onNetworkError();
        }
    }

    @Override
    public int getItemCount() {
        return super.getItemCount() + getLoadingCount();
    }

    @Override
    public int getItemViewType(int position) {
        // Positions at or past the loaded elements are loading rows, matching the extra count
        // added in getItemCount.
        return position < elements.size() ? CELL : LOADING;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        recyclerView.addOnScrollListener(loadPageOnScroll);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        // Pairs with the add in onAttachedToRecyclerView, so a detached list no longer triggers
        // page loads through this adapter.
        recyclerView.removeOnScrollListener(loadPageOnScroll);
        super.onDetachedFromRecyclerView(recyclerView);
    }

    public void setOnHomeItemSelectedListener(OnHomeItemSelectedListener onHomeItemSelectedListener) {
        this.onHomeItemSelectedListener = onHomeItemSelectedListener;
    }

    public interface OnHomeItemSelectedListener {
        void onHomeItemSelected(VHXItem item);
        void onNetworkError();
    }
}
