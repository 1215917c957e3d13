/*
 * Adapter that shows one indicator per item of another adapter and marks the item at
 * selectedPosition as selected. It listens for the wrapped adapter's full-change notifications and
 * refreshes itself.
 */
package tv.vhx.util.ui;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import tv.vhx.R;

public class PageIndicatorAdapter extends RecyclerView.Adapter<PageIndicatorAdapter.PageIndicatorHolder> {

    private final RecyclerView.Adapter adapter;
    private int selectedPosition;

    public PageIndicatorAdapter(RecyclerView.Adapter adapter) {
        this.adapter = adapter;
        // Only onChanged is overridden, so only full-change notifications from the wrapped adapter
        // refresh the indicator count here.
        this.adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                PageIndicatorAdapter.this.notifyDataSetChanged();
            }
        });
    }

    @Override
    public PageIndicatorHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new PageIndicatorHolder(inflater.inflate(R.layout.page_indicator_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(PageIndicatorHolder holder, int position) {
        boolean isSelected = position == selectedPosition;
        // The guard skips setSelected when the state already matches.
        if (holder.itemView.isSelected() != isSelected) {
            holder.itemView.setSelected(isSelected);
        }
    }

    @Override
    public int getItemCount() {
        return adapter.getItemCount();
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        // A full refresh rebinds every indicator so the previous selection is cleared. The
        // position is not checked; an out-of-range value selects nothing.
        notifyDataSetChanged();
    }

    class PageIndicatorHolder extends RecyclerView.ViewHolder {

        PageIndicatorHolder(View itemView) {
            super(itemView);
        }
    }
}
