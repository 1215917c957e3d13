/*
 * Binds one browse-list cell to a collection or a video: the constructor looks up the cell's views
 * once, any of which except title, videos and thumb may be missing from the layout, and bind()
 * sets text, lock, play badge, trailer button, progress bar and thumbnail on each call. Because
 * holders are reused, bind sets visibility in both directions for every optional view it touches.
 * Featured cells size the thumbnail from its height, show the video's duration as its subtitle and
 * use a black placeholder image.
 */
package tv.vhx.browse;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import github.nisrulz.stackedhorizontalprogressbar.StackedHorizontalProgressBar;

import tv.vhx.BaseHolder;
import tv.vhx.R;
import tv.vhx.model.PlayState;
import tv.vhx.model.VHXCollection;
import tv.vhx.model.VHXListItem;
import tv.vhx.model.VHXVideo;
import tv.vhx.util.imaging.ImageHelper;
import tv.vhx.util.ui.AspectRatioImageView;
import tv.vhx.video.VHXVideoDetailFragment;

class BrowseCellHolder extends BaseHolder {

    /**
     * Set once at construction; changes the thumbnail's aspect-ratio base, the video subtitle and
     * the placeholder drawable.
     */
    private final boolean      isFeaturedCell;
    private final TextView     title;
    private final TextView     videos;
    private final StackedHorizontalProgressBar progress;
    private final ImageView    thumb;
    private final View         lock;
    private       View         trailerButton;
    private       TextView     descriptionTextView;


    BrowseCellHolder(View itemView) {
        this(itemView, false);
    }

    BrowseCellHolder(View itemView, boolean isFeaturedCell) {
        super(itemView);
        this.isFeaturedCell = isFeaturedCell;
        title = (TextView) itemView.findViewById(R.id.browse_cell_title);
        videos = (TextView) itemView.findViewById(R.id.browse_cell_videos);
        progress = (StackedHorizontalProgressBar) itemView.findViewById(R.id.browse_cell_continue_progress);
        thumb = (ImageView) itemView.findViewById(R.id.browse_cell_collection);
        // Featured cells keep a fixed height and derive the width from the aspect ratio, rather
        // than the other way round.
        if (this.thumb instanceof AspectRatioImageView && isFeaturedCell) {
            ((AspectRatioImageView) this.thumb).setAspectRatioConstraintBase(AspectRatioImageView.AspectRatioConstraintBase.HEIGHT);
        }
        lock = itemView.findViewById(R.id.lock_overlay);
        trailerButton = itemView.findViewById(R.id.watch_trailer_button);
        descriptionTextView = (TextView) itemView.findViewById(R.id.browse_cell_description);
        // The play badge starts hidden; bind shows it only for videos the user can play without a
        // lock.
        View play = itemView.findViewById(R.id.browse_cell_play);
        if (play != null) {
            play.setVisibility(View.GONE);
        }
    }

    public void bind(final VHXListItem item, boolean showProgress) {
        if (item != null) {
            title.setText(item.name);
            if (item instanceof VHXCollection) {
                videos.setText(((VHXCollection) item).getFormattedCount(itemView.getContext()));
                if (lock != null) lock.setVisibility(item.hasLock(lock.getContext()) ? View.VISIBLE : View.GONE);
                // Holders are recycled, so a collection must hide the play badge and the progress
                // bar that an earlier video may have shown.
                View play = itemView.findViewById(R.id.browse_cell_play);
                if (play != null) {
                    play.setVisibility(View.GONE);
                }
                if (progress != null) {
                    progress.setVisibility(View.GONE);
                }
                if (trailerButton != null) {
                    // A positive trailerId means the collection has a trailer; otherwise the
                    // button is hidden so a recycled cell does not keep an earlier listener
                    // visible.
                    if (((VHXCollection) item).trailerId > 0) {
                        trailerButton.setVisibility(View.VISIBLE);
                        trailerButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Context context = view.getContext();
                                // Navigation works only when the cell sits inside HomeActivity; in
                                // any other context the tap does nothing.
                                if (context instanceof HomeActivity) {
                                    VHXVideoDetailFragment videoDetailFragment = VHXVideoDetailFragment.newInstanceForTrailer(((VHXCollection) item).trailerId,
                                            item.name);
                                    ((HomeActivity) context).navigateToFragment(videoDetailFragment);
                                }
                            }
                        });
                    } else {
                        trailerButton.setVisibility(View.GONE);
                    }
                }
            } else if (item instanceof VHXVideo) {
                // The subtitle defaults to the parent's name, is replaced by the duration in
                // featured cells, and is blanked for a video whose owning collection has a
                // positive id.
                String description = ((VHXVideo) item).parentName;
                if (isFeaturedCell) {
                    description = ((VHXVideo) item).getFormattedDuration(itemView.getContext());
                } else if (item.getOwner() instanceof VHXCollection && ((VHXCollection) item.getOwner()).vhxId > 0) {
                    description = "";
                }
                // The remaining time is shown only when the description is null; the empty string
                // set above suppresses it as well.
                videos.setText(description != null ? description : getTimeLeft(((VHXVideo) item).getPlayState()));
                if (lock != null) lock.setVisibility(item.hasLock(itemView.getContext()) ? View.VISIBLE : View.GONE);
                View play = itemView.findViewById(R.id.browse_cell_play);
                if (play != null) {
                    if (item.hasLock(itemView.getContext())) {
                        play.setVisibility(View.GONE);
                    } else {
                        play.setVisibility(View.VISIBLE);
                    }
                }
                if (trailerButton != null) {
                    trailerButton.setVisibility(View.GONE);
                }
                if (progress != null) {
                    // The bar hides only when progress was not requested and nothing has been
                    // watched. With showProgress false and 30 of 120 seconds watched it still
                    // shows, at 25.
                    if (!showProgress && getPercentageViewed(((VHXVideo) item).getPlayState()) <= 0) {
                        progress.setVisibility(View.GONE);
                        progress.setProgress(0);
                    } else {
                        progress.setVisibility(View.VISIBLE);
                        progress.setMax(100);
                        progress.setProgress(getPercentageViewed(((VHXVideo) item).getPlayState()));
                    }
                }
            }
            if (descriptionTextView != null) {
                if (!item.getDescriptionPlain().isEmpty()) {
                    descriptionTextView.setVisibility(View.VISIBLE);
                    descriptionTextView.setText(item.getDescriptionPlain());
                } else {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }

            ImageHelper.load(thumb, item.getListThumbnail(),
                    isFeaturedCell ? R.drawable.black_placeholder : R.drawable.placeholder);
        }
    }

    /**
     * Returns 0 without a play state, otherwise the truncated percentage: timecode 30 and duration
     * 120 give 3000/120 = 25.
     */
    private int getPercentageViewed(PlayState playState) {
        if (playState == null) {
            return 0;
        }
        return (int) (playState.getTimecode() * 100f / playState.getDuration());
    }

    /**
     * Returns an empty string without a play state; with duration 120 and timecode 30 it formats
     * the 90 remaining into the duration_left string.
     */
    private String getTimeLeft(PlayState playState) {
        String timeLeft = "";
        if (playState != null) {
            long diff = playState.getDuration() - playState.getTimecode();
            timeLeft = itemView.getContext().getString(R.string.duration_left, VHXVideo.getFormattedDuration(itemView.getContext(), diff));
        }

        return timeLeft;
    }
}
