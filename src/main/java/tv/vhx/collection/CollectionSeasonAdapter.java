package tv.vhx.collection;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;

import tv.vhx.BaseHolder;
import tv.vhx.R;
import tv.vhx.api.ListReceiver;
import tv.vhx.model.VHXCollection;
import tv.vhx.model.VHXListItem;
import tv.vhx.util.TypedListConverter;

/**
 * Adapter that delivers the season of a collection.
 */
public class CollectionSeasonAdapter extends RecyclerView.Adapter<CollectionSeasonAdapter.SeasonsHolder> implements ListReceiver<VHXListItem> {

    private final Context context;
    private final VHXCollection collection;
    private final LayoutInflater inflater;

    /**
     * Observer in charge of updating the season views.
     */
    interface CollectionSeasonAdapterObserver {
        void onSeasonSelected(int position, List<VHXCollection> seasons);
        void onNetworkError();
        void onSeasonsLoaded(List<VHXCollection> seasons);
    }

    private CollectionSeasonAdapterObserver collectionSeasonAdapterObserver;

    /**
     * Index of the highlighted row. It changes only on a row click and is not checked against the
     * list size.
     */
    private int selected;

    /**
     * Creates a new CollectionSeasonAdapter.
     *
     * @param context current context.
     * @param collection collection to show the seasons.
     * @param selectedSeason currently selected season to show
     */
    CollectionSeasonAdapter(Context context, VHXCollection collection, int selectedSeason) {
        this.context = context;
        this.collection = collection;
        // Keeps the list non-null so getItemCount and onBindViewHolder never hit null. This writes
        // to the shared collection.
        if (collection.seasons == null) {
            collection.seasons = new ArrayList<>();
        }
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        selected = selectedSeason;
    }

    @Override
    public SeasonsHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View layout = inflater.inflate(R.layout.seasons_cell, viewGroup, false);
        return new SeasonsHolder(layout);
    }

    @Override
    public void onBindViewHolder(SeasonsHolder seasonsHolder, int position) {
        // The last row hides its divider line.
        seasonsHolder.bind(collection.seasons.get(position).name, position, position == selected, position == (collection.seasons.size() - 1));
    }

    @Override
    public int getItemCount() {
        return collection.seasons.size();
    }

    void setCollectionSeasonAdapterObserver(CollectionSeasonAdapterObserver collectionSeasonAdapterObserver) {
        this.collectionSeasonAdapterObserver = collectionSeasonAdapterObserver;
    }

    @Override
    public void setElements(List<VHXListItem> elements, boolean refresh) {
        // Replaces the list with a new one. Refreshing the view is left to the observer and to
        // onElementsUpdated.
        collection.seasons = TypedListConverter.convert(elements, new ArrayList<VHXCollection>());
        if (collectionSeasonAdapterObserver != null) {
            collectionSeasonAdapterObserver.onSeasonsLoaded(collection.seasons);
        }
    }

    @Override
    public void addElements(List<VHXListItem> elements) {
        if (collection.seasons != null) {
            // Later pages are appended without telling the observer, so the view's season count
            // does not change here.
            collection.seasons.addAll(TypedListConverter.convert(elements, new ArrayList<VHXCollection>()));
        }
    }

    @Override
    public void setTotalElements(int totalElements) { }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public void onError(RetrofitError error, int nextPage) {
        // Only failures with no HTTP response reach the observer. Error responses from the server
        // are dropped.
        if ((error == null || error.getResponse() == null) && (collectionSeasonAdapterObserver != null)) {
            collectionSeasonAdapterObserver.onNetworkError();
        }
    }

    @Override
    public void onElementsUpdated(List<VHXListItem> elements, int page) {
        notifyDataSetChanged();
    }

    /**
     * Viewholder that contains the title of the season.
     */
    class SeasonsHolder extends BaseHolder implements View.OnClickListener {

        private int position;
        private final TextView title;
        private final View check;
        private final View line;

        /**
         * Creates a new SeasonsHolder.
         *
         * @param itemView item view to deliver into this holder.
         */
        SeasonsHolder(View itemView) {
            super(itemView);
            title = (TextView)itemView.findViewById(R.id.seasons_title);
            check = itemView.findViewById(R.id.seasons_icon);
            line = itemView.findViewById(R.id.seasons_line);
        }

        /**
         * Binds the item data into this holder.
         *
         * @param name title text of the season.
         * @param position position of the season in the full list of seasons.
         * @param selected tells if this season should be selected.
         * @param last tells if this season is the last one on the list of seasons.
         */
        public void bind(String name, int position, boolean selected, boolean last) {
            title.setText(name);
            title.setTextColor(ContextCompat.getColor(context, selected ? R.color.white : R.color.white_60));
            check.setVisibility(selected ? View.VISIBLE: View.GONE);
            line.setVisibility(last ? View.GONE : View.VISIBLE);
            // The position is stored at bind time. notifyDataSetChanged rebinds every row, so it
            // stays in step with the list.
            this.position = position;
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Moves the check mark by rebinding all rows. The observer then shows that season's
            // items.
            selected = position;
            notifyDataSetChanged();
            if (collectionSeasonAdapterObserver != null) {
                collectionSeasonAdapterObserver.onSeasonSelected(position, collection.seasons);
            }
        }

    }

}
