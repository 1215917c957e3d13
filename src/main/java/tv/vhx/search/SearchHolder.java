/*
 * Binds one row of a search results list. The same holder class wraps three layouts: a result
 * cell, a loading cell and a message cell. Each view lookup is null when the layout lacks that
 * view, so each bind method may only be used on the layout that has its views. Result rows show a
 * thumbnail, title and either a video count or a duration, and a click forwards the bound item to
 * the selection listener the adapter sets on each bind.
 */
package tv.vhx.search;

import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import tv.vhx.BaseActivity;
import tv.vhx.BaseHolder;
import tv.vhx.R;
import tv.vhx.model.VHXCollection;
import tv.vhx.model.VHXItem;
import tv.vhx.model.VHXListItem;
import tv.vhx.model.VHXVideo;
import tv.vhx.util.SizeHelper;
import tv.vhx.util.imaging.ImageHelper;

public class SearchHolder extends BaseHolder implements View.OnClickListener {
    /**
     * A single static slot shared by every holder, set by the adapter to its product on each
     * search.
     */
    private static VHXItem item;
    private final boolean isTablet;
    private final ImageView itemHeader;
    private final TextView itemTitle;
    private final TextView description;
    private final TextView message;
    private final ImageView messageIcon;
    private final ImageView playIcon;
    private VHXListItem listItem;

    private SearchAdapter.OnSearchItemSelectedListener onSearchItemSelectedListener;

    public SearchHolder(@NonNull View itemView) {
        super(itemView);
        itemHeader      = (ImageView) itemView.findViewById(R.id.search_item_header);
        itemTitle       = (TextView)  itemView.findViewById(R.id.search_item_title);
        description     = (TextView)  itemView.findViewById(R.id.search_item_description);
        message         = (TextView)  itemView.findViewById(R.id.search_message);
        messageIcon     = (ImageView) itemView.findViewById(R.id.search_icon);
        isTablet        = SizeHelper.isTablet(itemView.getContext());
        playIcon        = (ImageView) itemView.findViewById(R.id.icon);

        // Only message layouts have this text view. Tablets pin the message to the top while
        // phones centre it vertically.
        if (message != null) {
            message.setGravity( (isTablet ? Gravity.TOP : Gravity.CENTER_VERTICAL ) | Gravity.CENTER_HORIZONTAL );
        }
    }

    /**
     * The lock state is decided first, and for videos it also hides the play icon. Only
     * collections and videos get a click listener, so other item types stay inert.
     */
    public void bindItem(@NonNull VHXListItem listItem) {
        this.listItem = listItem;

        decideLock(listItem.hasLock(itemView.getContext()));

        String thumb = listItem.getListThumbnail();
        ImageHelper.load(itemHeader, thumb);
        itemTitle.setText(listItem.name);

        if (listItem instanceof VHXCollection) {
            VHXCollection collection = (VHXCollection) listItem;

            if (playIcon != null){
                playIcon.setVisibility(View.GONE);
            }

            // For example, itemsCount 1 reads "1 Video" and 3 reads "3 Videos".
            description.setText(collection.itemsCount + " Video" + (collection.itemsCount == 1 ? "" : "s"));

            itemView.setOnClickListener(this);
        }
        else if (listItem instanceof VHXVideo) {
            String duration = ((VHXVideo)listItem).getFormattedDuration(itemView.getContext());

            // A formatted duration of "0s" hides the description instead of showing a zero length.
            description.setVisibility("0s".equals(duration) ? View.GONE : View.VISIBLE);
            description.setText(duration);
            if (playIcon != null) {
                if (listItem.hasLock(itemView.getContext())) {
                    playIcon.setVisibility(View.GONE);
                }
                else {
                    playIcon.setVisibility(View.VISIBLE);
                }
            }

            itemView.setOnClickListener(this);
        }
    }

    /**
     * This makes the row visible, undoing the INVISIBLE the adapter sets when it creates or hides
     * a message row.
     */
    public void bindMessage(String text, @NonNull Drawable icon) {
        itemView.setVisibility(View.VISIBLE);
        message.setText(text);
        messageIcon.setImageDrawable(icon);
    }

    /**
     * Repeat clicks on the view are disabled before forwarding, and a row bound without a listener
     * does nothing.
     */
    @Override
    public void onClick(View view) {
        BaseActivity.disableMultipleClicks(view);

        if (onSearchItemSelectedListener != null) {
            onSearchItemSelectedListener.onSearchItemSelected(listItem);
        }
    }

    static void setParentInfo(@NonNull VHXItem item) {
        SearchHolder.item = item;
    }

    void setOnSearchItemSelectedListener(SearchAdapter.OnSearchItemSelectedListener onSearchItemSelectedListener) {
        this.onSearchItemSelectedListener = onSearchItemSelectedListener;
    }
}
