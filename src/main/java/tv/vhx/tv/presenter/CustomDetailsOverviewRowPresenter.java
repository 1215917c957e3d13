/*
 * Customises Leanback's full-width details overview row with its own layout, a logo raised to
 * overlap the top of the overview panel, and fixed margins for the description and actions.
 * onLayoutLogo records the description frame's top padding in a static field and uses it to offset
 * the logo. onLayoutOverviewFrame repositions the overview panel, description frame and actions
 * row only when the row enters or leaves the small state or the logo changes. Because the padding
 * field is static, every instance shares the largest value seen.
 */
package tv.vhx.tv.presenter;

import android.content.res.Resources;
import androidx.leanback.widget.DetailsOverviewLogoPresenter;
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter;
import androidx.leanback.widget.Presenter;
import android.view.View;
import android.view.ViewGroup;

import tv.vhx.R;

public class CustomDetailsOverviewRowPresenter extends FullWidthDetailsOverviewRowPresenter {

    private boolean isVideo;
    /**
     * Largest description-frame top padding seen so far; it only grows and is shared by all
     * instances.
     */
    private static int padding = 0;

    public CustomDetailsOverviewRowPresenter(Presenter detailsPresenter) {
        super(detailsPresenter);
    }

    public CustomDetailsOverviewRowPresenter(Presenter detailsPresenter, DetailsOverviewLogoPresenter logoPresenter, boolean isVideo) {
        super(detailsPresenter, logoPresenter);
        this.isVideo = isVideo;
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.tv_custom_details_overview;
    }

    @Override
    protected void onLayoutLogo(ViewHolder viewHolder, int oldState, boolean logoChanged) {
        // Remember the largest top padding seen on the description frame
        if (viewHolder.getDetailsDescriptionFrame().getPaddingTop() > padding)
            padding = viewHolder.getDetailsDescriptionFrame().getPaddingTop();

        View v = viewHolder.getLogoViewHolder().view;
        if (v != null) {
            // Shift the logo up so it overlaps the top of the overview frame
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            lp.setMarginStart(v.getResources().getDimensionPixelSize(R.dimen.lb_details_v2_actions_height));
            // Raises the logo by 70% of the thumbnail height plus half the recorded padding: a 200
            // px thumbnail and 40 px padding give a top margin of -140 - 20 = -160 px.
            lp.topMargin = (int) (-v.getResources().getDimensionPixelSize(R.dimen.detail_thumb_height)*0.7 - (padding/2));
            v.setLayoutParams(lp);
        }
    }

    @Override
    protected void onLayoutOverviewFrame(ViewHolder viewHolder, int oldState, boolean logoChanged) {
        // Relayout only when the state moves into or out of STATE_SMALL, or when the logo changed.
        // Otherwise the earlier margins are kept.
        boolean wasSmall = oldState == STATE_SMALL;
        // For example, a move from STATE_SMALL to STATE_FULL lays out again, while a move between
        // two non-small states with an unchanged logo returns here.
        if (wasSmall == (viewHolder.getState() == STATE_SMALL)
                && !logoChanged) {
            return;
        }

        Resources res = viewHolder.view.getResources();
        // Clears the thumbnail plus twice the actions height: a 300 px thumbnail and 56 px actions
        // height give a 412 px start margin for the actions row.
        int frameMarginLeftForDetails = res
                .getDimensionPixelSize(R.dimen.detail_thumb_width) + res.getDimensionPixelSize(R.dimen.lb_details_v2_actions_height)*2;
        int frameMargin = 0;

        /** adjust info background panel */
        if (viewHolder.getOverviewView() != null) {
            ViewGroup.MarginLayoutParams lpFrame =
                    (ViewGroup.MarginLayoutParams) viewHolder.getOverviewView().getLayoutParams();
            // Zero side margins and wrap-content height let the info panel span the full width and
            // size to its contents.
            lpFrame.rightMargin = frameMargin;
            lpFrame.leftMargin = frameMargin;
            lpFrame.height = ViewGroup.MarginLayoutParams.WRAP_CONTENT;
            viewHolder.getOverviewView().setLayoutParams(lpFrame);
        }

        /** adjust title/subtitle */
        View description = viewHolder.getDetailsDescriptionFrame();
        if (description != null) {
            ViewGroup.MarginLayoutParams lpDesc =
                    (ViewGroup.MarginLayoutParams) description.getLayoutParams();

            // Subtracting the frame's own left padding makes the visible text start one
            // actions-height from the edge; padding 16 with actions height 56 gives a 40 px
            // margin.
            int left = res.getDimensionPixelSize(R.dimen.lb_details_v2_actions_height)-description.getPaddingLeft();
            lpDesc.setMarginStart(left);
            // Keeps the side padding but sets the top to tv_title_top_padding and the bottom to
            // zero; this top padding is what onLayoutLogo may later record.
            description.setPadding(description.getPaddingLeft(), res.getDimensionPixelSize(R.dimen.tv_title_top_padding), description.getPaddingRight(), 0);
            description.setLayoutParams(lpDesc);
        }

        /** adjust actions */
        View action = viewHolder.getActionsRow();
        if (action != null) {
            ViewGroup.MarginLayoutParams lpActions =
                    (ViewGroup.MarginLayoutParams) action.getLayoutParams();
            lpActions.setMarginStart(frameMarginLeftForDetails);
            lpActions.height = res
                    .getDimensionPixelSize(R.dimen.lb_details_v2_actions_height);

            // Clears left and top padding so the buttons line up with the start margin set above.
            action.setPadding(0, 0, action.getPaddingRight(), action.getPaddingBottom());

            action.setLayoutParams(lpActions);
        }

    }
}
