/*
 * Drives one tab of the search screen, either video results or collection results for a single
 * product, as a RecyclerView adapter. searchFrom starts a first-page lookup through DBManager,
 * passing this adapter. The overridden setElements and onError then move the Stage field out of
 * SEARCHING. The stage and whether the element list is empty together decide what the single
 * non-result row shows: a loading cell, the search prompt, a no-results message, or nothing. A
 * search listener hears the count of each loaded result set, and the item-selected listener is
 * passed on to every bound result holder.
 */
package tv.vhx.search;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import retrofit.RetrofitError;

import tv.vhx.R;
import tv.vhx.api.DBManager;
import tv.vhx.model.VHXItem;
import tv.vhx.model.VHXListItem;
import tv.vhx.svod.ListItemAdapter;
import tv.vhx.util.SizeHelper;

public class SearchAdapter extends ListItemAdapter<SearchHolder> {
    private final Context context;
    private final boolean isTablet;
    private final LayoutInflater inflater;

    private final boolean isVideos;
    private final VHXItem item;

    private String lastQuery = "";
    private Stage stage;
    private final String noResultFormat;

    /**
     * The search lifecycle for this tab. Only NO_INPUT and NO_RESULTS produce a visible message
     * row; SEARCHING with an empty list produces the loading row.
     */
    enum Stage {
        NO_INPUT,
        SEARCHING,
        LOADED,
        NO_RESULTS
    }

    private View message;
    private OnSearchItemSelectedListener onSearchItemSelectedListener;
    private OnSearchListener onSearchListener;

    public SearchAdapter(@NonNull Context context, @NonNull VHXItem item, boolean isVideos) {
        super(context, item);
        this.item = item;
        this.isVideos = isVideos;
        this.context = context;
        stage = Stage.NO_INPUT;
        isTablet = SizeHelper.isTablet(context);
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        noResultFormat = context.getString(R.string.search_no_result);
    }

    @Override
    protected boolean hasHeader() { return false; }

    /**
     * The stage is set before super.setElements so that any rebind it triggers already sees LOADED
     * or NO_RESULTS. The listener also hears a count of zero, which the fragment uses to switch
     * tabs.
     */
    @Override
    public void setElements(List<VHXListItem> elements, boolean fromDatabase) {

        stage = Stage.LOADED;
        if (elements.isEmpty()) {
            stage = Stage.NO_RESULTS;
        }

        if (onSearchListener != null) {
            onSearchListener.onSearch(elements.size());
        }

        super.setElements(elements, fromDatabase);
    }

    /**
     * An empty list still reports one row, so there is always a place for the loading cell or the
     * message cell.
     */
    @Override
    public int getItemCount() {
        return elements.isEmpty() ? 1 : elements.size();
    }

    /**
     * This only acts when the query changed or there is nothing to show. Repeating a query that
     * already has results is a no-op, but repeating one that found nothing asks again. An empty
     * query never reaches the network and just resets to the prompt. Results are cleared and the
     * view notified at once, so the old list disappears while page 1 loads.
     */
    void searchFrom(@NonNull String searchQuery) {
        if (!lastQuery.equals(searchQuery) || elements == null || elements.isEmpty()) {
            if (elements != null) {
                elements.clear();
            }

            if (!searchQuery.isEmpty()) {
                stage = Stage.SEARCHING;
                if (isVideos) {
                    DBManager.searchVideosFrom(this, searchQuery, item, 1);
                }
                else {
                    DBManager.searchCollectionsFrom(this, searchQuery, item, 1);
                }
            }
            else {
                stage = Stage.NO_INPUT;
            }

            notifyDataSetChanged();
            SearchHolder.setParentInfo(item);
            lastQuery = searchQuery;
        }
    }

    /**
     * This skips re-issuing while a request is in flight. For example, lastQuery "cat" with 5
     * loaded results makes searchFrom do nothing and only rebinds. With 0 results, "cat" is
     * requested again.
     */
    void refreshLastSearch() {
        if (stage != Stage.SEARCHING && lastQuery != null) {
            searchFrom(lastQuery);
        }
        notifyDataSetChanged();
    }

    /**
     * A RetrofitError with no response is reported as a network failure. Only a failed first page
     * turns the tab into NO_RESULTS; a later page failing leaves the loaded rows alone.
     */
    @Override
    public void onError(RetrofitError error, int page) {
        if (error.getResponse() == null && onSearchItemSelectedListener != null) {
            onSearchItemSelectedListener.onNetworkError();
        }
        if (page == 1) {
            stage = Stage.NO_RESULTS;
            notifyDataSetChanged();
        }
    }

    @Override
    public SearchHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        SearchHolder holder;

        // View types come from getItemViewType: anything other than CELL and LOADING is the
        // message cell.
        if (viewType == CELL) {
            holder = new SearchHolder(inflater.inflate(isTablet ? R.layout.search_cell_layout_tablet : R.layout.search_cell_layout, parent, false));
        }
        else if (viewType == LOADING) {
            holder = new SearchHolder(inflater.inflate(R.layout.cell_loading, parent, false));
        }
        else {
            // Holds the most recently created message view for getMessage. It starts invisible and
            // only bindMessage makes it visible.
            message = inflater.inflate(R.layout.search_cell_message, parent, false);
            message.setVisibility(View.INVISIBLE); // Should stay invisible unless empty.
            holder = new SearchHolder(message);
        }

        return holder;
    }

    /**
     * Result rows get the item and the selection listener on every bind, because holders are
     * recycled between positions.
     */
    @Override
    public void onBindViewHolder(SearchHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        if (holder.getItemViewType() == CELL) {
            VHXListItem listItem = getElement(position);
            holder.bindItem(listItem);
            holder.setOnSearchItemSelectedListener(onSearchItemSelectedListener);
        }
        else if (holder.getItemViewType() != LOADING && stage == Stage.NO_INPUT) {
            String message = context.getString(R.string.search) + " " + (isVideos ? context.getString(R.string.search_videos) : context.getString(R.string.search_collections));
            holder.bindMessage(message, ContextCompat.getDrawable(context, R.drawable.icon_search_large));
        }
        else if (stage == Stage.NO_RESULTS) {
            holder.bindMessage(String.format(noResultFormat, isVideos ? context.getString(R.string.search_videos) : context.getString(R.string.search_collections)),
                               ContextCompat.getDrawable(context, R.drawable.no_results_icon_alt));
        }
        else if (holder.getItemViewType() != LOADING && holder.itemView != null) {
            holder.itemView.setVisibility(View.INVISIBLE); // Should stay invisible unless empty.
        }
    }

    /**
     * When the list is non-empty every position is CELL, so the message row never appears beside
     * results.
     */
    @Override
    public int getItemViewType(int position) {
        // CELL: result item, LOADING: loading, OTHER: message
        return !elements.isEmpty() ? CELL : stage == Stage.SEARCHING ? LOADING : OTHER;
    }

    public View getMessage() {
        return message;
    }

    public void setOnSearchItemSelectedListener(OnSearchItemSelectedListener onSearchItemSelectedListener) {
        this.onSearchItemSelectedListener = onSearchItemSelectedListener;
    }

    void setOnSearchListener(OnSearchListener listener) {
        onSearchListener = listener;
    }

    interface OnSearchItemSelectedListener {
        void onSearchItemSelected(VHXListItem item);
        void onNetworkError();
    }

    interface OnSearchListener {
        void onSearch(int itemsFound);
    }
}
