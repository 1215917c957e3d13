/*
 * Card presenter for the search row whose externally set state decides, when a view holder is
 * created, between a "searching" text, a "no results" text and a normal card; binding skips the
 * text views.
 */
package tv.vhx.tv.presenter;

import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.Presenter;
import android.view.ViewGroup;
import android.widget.TextView;

import tv.vhx.R;

public class SearchPresenter extends CardPresenter {

    private final int WAITING = 0;
    private final int SEARCHING = 1;
    public final int RESULTS_FOUND = 2;
    private final int RESULT_NOT_FOUND = 3;

    /**
     * Read only in onCreateViewHolder, so a new state affects views created afterwards, not ones
     * already built.
     */
    private int state = WAITING;

    public void setState(int newState) {
        state = newState;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        return state == SEARCHING ? new ViewHolder(createText(parent, parent.getContext().getString(R.string.tv_searching)))
                : state == RESULT_NOT_FOUND ? new ViewHolder(createText(parent, parent.getContext().getString(R.string.tv_no_results_for_search)))
                : super.onCreateViewHolder(parent);
    }

    private TextView createText(ViewGroup parent, String content) {
        TextView textView = new TextView(parent.getContext());
        textView.setText(content);

        int cardHeight = parent.getContext().getResources().getDimensionPixelSize(R.dimen.card_height);
        // Pads the text by 40% of the card height above and below, e.g. 120 px each for a 300 px
        // card.
        int padding = (int) (cardHeight * 0.4);
        textView.setPadding(0,padding,0,padding);

        return textView;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object o) {
        // Text views from the searching or no-results states have nothing to bind, so only image
        // cards reach CardPresenter.
        if (viewHolder.view instanceof ImageCardView)
            super.onBindViewHolder(viewHolder, o);
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        if (viewHolder.view instanceof ImageCardView)
            super.onUnbindViewHolder(viewHolder);
    }

}
