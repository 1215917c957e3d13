package tv.vhx.tv.presenter;

import android.view.View;

import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowHeaderPresenter;

import tv.vhx.R;

/**
 * Header of a browse row: the row's name (bound by RowHeaderPresenter into the layout's
 * row_header), with a settings icon for the settings row, whose header name is empty.
 */
public class IconHeaderItemPresenter extends RowHeaderPresenter {

    public IconHeaderItemPresenter() {
        super(R.layout.tv_icon_header_item, false);
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
        super.onBindViewHolder(viewHolder, item);
        // The loading row's name is blank ("   "), the settings row's name is empty.
        String name = ((Row) item).getHeaderItem().getName();
        viewHolder.view.findViewById(R.id.header_icon)
                .setVisibility(name.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
