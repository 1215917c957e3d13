/*
 * Fills a video's details panel with its name as the title and a subtitle of its duration and
 * creation date, separated by a bullet.
 */
package tv.vhx.tv.player;

import androidx.leanback.widget.AbstractDetailsDescriptionPresenter;

import tv.vhx.model.VHXVideo;
import tv.vhx.util.DateUtils;

class DescriptionPresenter extends AbstractDetailsDescriptionPresenter {

    @Override
    protected void onBindDescription(ViewHolder holder, Object item) {
        VHXVideo video = (VHXVideo) item;
        holder.getTitle().setText(video.name);
        
        String date = DateUtils.getFormattedDate(holder.getTitle().getContext(), video.createdAt);
        String duration = video.getFormattedDuration(holder.getTitle().getContext());
        String subtitle;
        
        // A formatted duration of "0s" is dropped, leaving only the date.
        if ("0s".equals(duration)) {
        	subtitle = date;
        } else {
        	subtitle = duration + "  \u2022  " + date;
        }

        holder.getSubtitle().setText(subtitle);
    }
}
