/* Stand-in for discrete-scrollview's InfiniteScrollAdapter: shows a wrapped adapter's items over and over in both directions. */
package com.yarolegovich.discretescrollview;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

public class InfiniteScrollAdapter<T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T> {
    private final RecyclerView.Adapter<T> wrapped;
    private RecyclerView recyclerView;
    private int lastCount;

    private InfiniteScrollAdapter(RecyclerView.Adapter<T> wrapped) {
        this.wrapped = wrapped;
        wrapped.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                wrappedChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                wrappedChanged();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                wrappedChanged();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                wrappedChanged();
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                wrappedChanged();
            }
        });
    }

    private void wrappedChanged() {
        notifyDataSetChanged();
        // Items arrived after the list was attached: move to the middle as on attach.
        if (lastCount == 0 && wrapped.getItemCount() > 0 && recyclerView != null) {
            recyclerView.scrollToPosition(getCenter());
        }
        lastCount = wrapped.getItemCount();
    }

    public static <T extends RecyclerView.ViewHolder> InfiniteScrollAdapter<T> wrap(RecyclerView.Adapter<T> adapter) {
        return new InfiniteScrollAdapter<>(adapter);
    }

    /** The wrapped adapter's position shown at an (unbounded) position of this adapter. */
    public int getRealPosition(int position) {
        int count = wrapped.getItemCount();
        return count == 0 ? 0 : position % count;
    }

    /** A position near the middle that shows the wrapped adapter's first item. */
    private int getCenter() {
        int count = wrapped.getItemCount();
        int middle = Integer.MAX_VALUE / 2;
        return count == 0 ? 0 : middle - middle % count;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
        wrapped.onAttachedToRecyclerView(recyclerView);
        lastCount = wrapped.getItemCount();
        // Start in the middle so the user can scroll left of the first item too.
        recyclerView.scrollToPosition(getCenter());
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        wrapped.onDetachedFromRecyclerView(recyclerView);
        this.recyclerView = null;
    }

    @Override
    public T onCreateViewHolder(ViewGroup parent, int viewType) {
        return wrapped.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(T holder, int position) {
        wrapped.onBindViewHolder(holder, getRealPosition(position));
    }

    @Override
    public int getItemViewType(int position) {
        return wrapped.getItemViewType(getRealPosition(position));
    }

    @Override
    public int getItemCount() {
        return wrapped.getItemCount() == 0 ? 0 : Integer.MAX_VALUE;
    }
}
