/*
 * Binds one browse row: a list item's lock state, title, play button, description and thumbnail,
 * plus a watched-progress bar for videos. It also repositions the spinner of a loading row on
 * tablets. The constructor looks up the child views once, and bind() then sets every visible state
 * explicitly, because recycled rows keep whatever the previous item left.
 */
package tv.vhx.collection;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import github.nisrulz.stackedhorizontalprogressbar.StackedHorizontalProgressBar;

import tv.vhx.BaseHolder;
import tv.vhx.R;
import tv.vhx.model.PlayState;
import tv.vhx.model.VHXCollection;
import tv.vhx.model.VHXListItem;
import tv.vhx.model.VHXVideo;
import tv.vhx.util.SizeHelper;
import tv.vhx.util.imaging.ImageHelper;

public class CollectionBrowseHolder extends BaseHolder {

    private final TextView title;
    private final TextView description;
    private final ImageView thumb;
    private final View play;
    private final View loading;
    private final StackedHorizontalProgressBar progress;

    public CollectionBrowseHolder(View itemView) {
        super(itemView);

        title = (TextView) itemView.findViewById(R.id.browse_cell_title);
        description = (TextView) itemView.findViewById(R.id.browse_cell_videos);
        thumb = (ImageView) itemView.findViewById(R.id.browse_cell_collection);
        play = itemView.findViewById(R.id.browse_cell_play);
        progress = (StackedHorizontalProgressBar) itemView.findViewById(R.id.browse_cell_continue_progress);
        loading = itemView.findViewById(R.id.loading);
    }

    public void bind(VHXListItem item) {
        decideLock(item.hasLock(itemView.getContext()));
        title.setText(item.name);
        // A locked item always hides the play button; a recycled row shows it again when unlocked.
        if (item.hasLock(itemView.getContext())) {
            play.setVisibility(View.GONE);
        } else {
            play.setVisibility(View.VISIBLE);
        }

        if (item instanceof VHXCollection) {
            VHXCollection collection = (VHXCollection) item;
            // Collections hide the play button even when unlocked. This is the same view as play,
            // looked up by the same id, so it overrides the visibility set just above.
            itemView.findViewById(R.id.browse_cell_play).setVisibility(View.GONE);
            this.description.setText(collection.getFormattedCount(itemView.getContext()));

        } else if (item instanceof VHXVideo) {
            VHXVideo video = (VHXVideo) item;
            String videoDuration = video.getFormattedDuration(this.description.getContext());

            // Show collection order position
            this.description.setText(video.episode_number > 0 ? this.description.getContext().getString(R.string.collection_episode_description, video.episode_number, videoDuration)
                    : videoDuration);

            // A max of 100 matches the 0 to 100 scale of getPercentageViewed().
            progress.setMax(100);
            int percentageProgress = getPercentageViewed(video.getPlayState());

            // A null play state or no progress gives 0 and hides the bar. The explicit GONE clears
            // a bar left visible by a previously bound video.
            if (percentageProgress > 0) {
                progress.setVisibility(View.VISIBLE);
            } else {
                progress.setVisibility(View.GONE);
            }
            progress.setProgress(getPercentageViewed(video.getPlayState()));
            // Runs decideLock again with the video's own lock, after the general call at the top
            // of bind().
            decideLock(video.hasLock(itemView.getContext()));
        }

        ImageHelper.load(thumb, item.thumbnail_medium);
    }

    private int getPercentageViewed(PlayState state) {
        // Example: timecode 30 and duration 120 give 30 * 100 / 120 = 25. A null state counts as
        // 0.
        return state == null ? 0 : (int) (state.getTimecode() * 100.0f / state.getDuration());
    }

    public void bindLoading(boolean isTablet) {
        // Only tablets change the spinner's layout params: it moves from centered to horizontally
        // centered, 32 density units below the top. Repeated binds set the same values.
        if (isTablet) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) loading.getLayoutParams();
            params.topMargin = SizeHelper.getPixels(itemView.getContext(), 32.0f);
            params.removeRule(RelativeLayout.CENTER_IN_PARENT);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            loading.setLayoutParams(params);
        }
    }

}
