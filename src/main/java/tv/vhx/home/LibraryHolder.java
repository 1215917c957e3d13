/*
 * Binds one library cell, showing the item's title and medium thumbnail. On click it forwards the
 * bound item to the OnHomeItemSelectedListener that the adapter set when it created the holder. On
 * phones the cell drops its horizontal padding and indents the title instead.
 */
package tv.vhx.home;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import tv.vhx.BaseActivity;
import tv.vhx.BaseHolder;
import tv.vhx.R;
import tv.vhx.model.VHXItem;
import tv.vhx.util.SizeHelper;
import tv.vhx.util.imaging.ImageHelper;

class LibraryHolder extends BaseHolder implements View.OnClickListener {

    private final ImageView header;

    private final TextView title;

    private VHXItem item;

    private LibraryAdapter.OnHomeItemSelectedListener onHomeItemSelectedListener;

    LibraryHolder(View itemView) {
        super(itemView);
        header = (ImageView) itemView.findViewById(R.id.home_cell_header);
        title = (TextView) itemView.findViewById(R.id.home_cell_title);
    }

    public void bind(VHXItem item) {
        this.item = item;
        title.setText(item.title);
        // Runs on every bind, so a recycled view gets the phone padding again. The title is
        // indented by 12 through SizeHelper.getPixels.
        if (!SizeHelper.isTablet(itemView.getContext())) {
            itemView.setPadding(0, itemView.getPaddingTop(), 0, itemView.getPaddingBottom());
            title.setPadding(SizeHelper.getPixels(title.getContext(), 12f), 0, 0, 0);
        }
        ImageHelper.load(header, item.thumbnail_medium);
        itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Repeated taps are limited through BaseActivity.disableMultipleClicks. With no listener
        // set, the click does nothing more.
        BaseActivity.disableMultipleClicks(v);
        if(onHomeItemSelectedListener != null) {
            onHomeItemSelectedListener.onHomeItemSelected(item);
        }
    }

    void setOnHomeItemSelectedListener(LibraryAdapter.OnHomeItemSelectedListener onHomeItemSelectedListener) {
        this.onHomeItemSelectedListener = onHomeItemSelectedListener;
    }
}
