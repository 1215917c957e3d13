/*
 * A RecyclerView adapter base that holds a list of model elements fed through ListReceiver, tracks
 * the expected total to decide whether more are still loading, and adds extra bottom padding to
 * the last row. Subclasses supply view holders and error handling.
 */
package tv.vhx;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;

import tv.vhx.api.ListReceiver;
import tv.vhx.model.BaseModel;

public abstract class BaseAdapter<X extends BaseModel, T extends BaseHolder> extends RecyclerView.Adapter<T> implements ListReceiver<X> {
    /**
     * View type constants; only CELL and OTHER are public, and CustomSpanSizeLookup relies on
     * CELL.
     */
    public static final int CELL = 2;
    protected static final int HEADER = 0;
    protected static final int LOADING = 3;
    protected static final int NOTIFICATION = 4;
    public static final int OTHER = -1;
    protected static final int SECTION = 1;
    private final Context context;
    protected List<X> elements = new ArrayList();
    /**
     * -1 means the total is not known yet.
     */
    protected int totalElements = -1;

    protected BaseAdapter(Context context) {
        this.context = context;
    }

    @Override
    public Context getContext() {
        return this.context;
    }

    protected X getElement(int position) {
        return this.elements.get(position);
    }

    @Override
    public void setElements(List<X> elements, boolean isFromDatabase) {
        // The list is kept by reference, not copied.
        this.elements = elements;
    }

    protected List<X> getElements() {
        return this.elements;
    }

    @Override
    public void onElementsUpdated(List<X> elements, int page) {
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(T holder, int position) {
        // Only the last row gets the bottom margin; every other row has it reset because holders
        // are recycled.
        if (position == getItemCount() - 1) {
            holder.addNeededPadding();
        } else {
            holder.clearPadding();
        }
    }

    @Override
    public void addElements(List<X> newElements) {
        // Existing elements are inserted ahead of the new ones, so the result is the old elements
        // followed by the new ones, and the caller's list itself becomes the stored list.
        newElements.addAll(0, this.elements);
        setElements(newElements, false);
    }

    @Override
    public int getItemCount() {
        // Counts only elements, with no loading row included.
        return this.elements.size();
    }

    protected int getLoadingCount() {
        return isStillLoading() ? 1 : 0;
    }

    public boolean isStillLoading() {
        // True while the total is unknown or exceeds what is loaded; for example, a total of 50
        // with 20 loaded is still loading.
        return this.totalElements < 0 || this.totalElements > this.elements.size();
    }

    @Override
    public void setTotalElements(int totalElements) {
        // Negative totals are ignored, so once a total is set it can never go back to the unknown
        // state.
        if (this.totalElements != totalElements && totalElements >= 0) {
            this.totalElements = totalElements;
        }
    }

    public int getElementsSize() {
        return this.elements.size();
    }

    @Override
    public abstract void onError(RetrofitError error, int page);
}
