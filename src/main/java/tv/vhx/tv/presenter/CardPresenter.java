/*
 * Builds and fills Leanback image cards for a browse row, each a VHXListItemCardView whose content
 * line depends on the bound object. A String becomes a "view more" tile, a collection shows its
 * formatted count, and a video shows either its parent name or a remaining-time label, as the
 * constructor flag chooses. Binding sizes the main image from dimension resources and loads the
 * thumbnail through ImageHelper; unbinding clears images so a recycled card starts blank.
 */
package tv.vhx.tv.presenter;

import android.content.res.Resources;
import androidx.leanback.widget.BaseCardView;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.Presenter;
import android.support.v4.content.ContextCompat;
import android.view.ViewGroup;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import tv.vhx.R;
import tv.vhx.model.PlayState;
import tv.vhx.model.VHXCollection;
import tv.vhx.model.VHXListItem;
import tv.vhx.model.VHXVideo;
import tv.vhx.util.imaging.ImageHelper;

public class CardPresenter extends Presenter {

    /**
     * When true, video cards show video.parentName in place of the remaining-time text.
     */
    private boolean showParent = false;

    public CardPresenter() { }

    public CardPresenter(boolean showParentName) {
        showParent = showParentName;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup) {
        // Stays null if creating the card throws, since the exception is only printed.
        ViewHolder viewHolder = null;
        try {
            // Unselected cards use menu_color and the selected card action_bar_color;
            // VHXListItemCardView swaps between them.
            int defaultBackgroundColor = ContextCompat.getColor(viewGroup.getContext(), R.color.menu_color);
            int selectedBackgroundColor = ContextCompat.getColor(viewGroup.getContext(), R.color.action_bar_color);
            ImageCardView cardView = new VHXListItemCardView(viewGroup.getContext(), defaultBackgroundColor, selectedBackgroundColor);

            cardView.setFocusable(true);
            cardView.setFocusableInTouchMode(true);
            viewHolder = new ViewHolder(cardView);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object o) {
        try {
            ImageCardView cardView = (ImageCardView) viewHolder.view;

            // A String item gets the fixed "view more" title, the string itself as content and the
            // tile_more drawable; no thumbnail is loaded.
            if (o instanceof String) {
                cardView.setTitleText(cardView.getContext().getString(R.string.tv_view_more));
                cardView.setContentText(o.toString());
                cardView.setMainImage(ContextCompat.getDrawable(cardView.getContext(), R.drawable.tile_more));
            } else {
                // Any other object is cast to VHXListItem; a mismatched type throws
                // ClassCastException, which the catch below only prints.
                VHXListItem item = (VHXListItem) o;
                cardView.setTitleText(item.name);

                if (item instanceof VHXCollection) {
                    cardView.setContentText(((VHXCollection) item).getFormattedCount(cardView.getContext()));
                } else if (item instanceof VHXVideo) {
                    VHXVideo video = (VHXVideo) item;
                    String detailText = showParent ? video.parentName : getTimeLeft(video);
                    cardView.setContentText(detailText);
                }

                Resources res = cardView.getResources();
                int width = res.getDimensionPixelSize(R.dimen.card_width);
                int height = res.getDimensionPixelSize(R.dimen.card_height);
                cardView.setMainImageDimensions(width, height);

                String thumb = item.getListThumbnail(cardView.getContext());
                // With no thumbnail URL the main image is left untouched, which after an unbind
                // means empty.
                if (thumb != null) {
                    ImageHelper.load(cardView.getMainImageView(), thumb);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        try {
            ImageCardView cardView = (ImageCardView) viewHolder.view;
            // Clearing badge and main image and restoring CARD_TYPE_INFO_UNDER returns a recycled
            // card to its default look.
            cardView.setBadgeImage(null);
            cardView.setMainImage(null);
            cardView.setCardType(BaseCardView.CARD_TYPE_INFO_UNDER);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private String getTimeLeft(VHXVideo video) {
        PlayState playState = video.getPlayState();
        // With a play state the time left is duration minus timecode and the label gets " left";
        // otherwise the full duration is used, both read as milliseconds.
        long timeLeft = playState != null ? (playState.getDuration() - playState.getTimecode()) : video.getDuration();

        long minutes = TimeUnit.MILLISECONDS.toSeconds(timeLeft) / 60;
        String timeString;

        // Integer division drops partial minutes: 5,430,000 ms is 5430 s, so 90 minutes, which
        // becomes "1h 30m"; 45 minutes stays "45m".
        if (minutes > 59) {
            int hours = (int) (minutes / 60);
            minutes = minutes % 60;

            timeString = String.format(Locale.US, "%dh %02dm", hours, minutes);
        } else {
            timeString = String.format(Locale.US, "%dm", minutes);
        }
        return timeString + (playState != null ? " left" : "");
    }
}
