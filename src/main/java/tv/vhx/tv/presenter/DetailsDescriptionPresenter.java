package tv.vhx.tv.presenter;

import android.content.Context;

import androidx.leanback.widget.AbstractDetailsDescriptionPresenter;

import tv.vhx.model.VHXCollection;
import tv.vhx.model.VHXListItem;
import tv.vhx.model.VHXVideo;
import tv.vhx.util.DateUtils;

/**
 * Description block of the video and collection details screens: name, a subtitle (duration and
 * date for a video, item count for a collection) and the plain-text description as body.
 */
public class DetailsDescriptionPresenter extends AbstractDetailsDescriptionPresenter {

    @Override
    protected void onBindDescription(ViewHolder holder, Object item) {
        VHXListItem listItem = (VHXListItem) item;
        Context context = holder.getTitle().getContext();

        holder.getTitle().setText(listItem.name);

        String subtitle = "";
        if (listItem instanceof VHXVideo) {
            VHXVideo video = (VHXVideo) listItem;
            String date = DateUtils.getFormattedDate(context, video.createdAt);
            String duration = video.getFormattedDuration(context);
            // A zero duration formats as "0s"; then only the date is shown.
            if ("0s".equals(duration)) {
                subtitle = date;
            } else {
                subtitle = duration + "  \u2022  " + date;
            }
        } else if (listItem instanceof VHXCollection) {
            subtitle = ((VHXCollection) listItem).getFormattedCount(context);
        }
        holder.getSubtitle().setText(subtitle);

        holder.getBody().setText(listItem.getDescriptionPlain());
    }
}
