/*
 * A compound view that shows and controls the download state of one video with a circular progress
 * bar, an icon and two alternative labels. setupForVideo starts a VideoSyncTask for the video and
 * registers this view as its listener. The task reports progress through onUpdateProgress, which
 * posts to the UI thread and calls updateProgress. updateProgress maps the flags to one of five
 * label indices and an icon. syncingVideo and videoSyncTask change together: a new video cancels
 * the old task first, and detaching from the window cancels it too.
 */
package tv.vhx.util.download.ui;

import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.rahatarmanahmed.cpv.CircularProgressView;

import tv.vhx.R;
import tv.vhx.model.VHXVideo;
import tv.vhx.util.download.VideoSyncTask;

public class VideoSyncButton extends RelativeLayout implements VideoSyncTask.VideoSyncTaskUpdateListener {

    public enum SyncButtonMode {
        NORMAL, EXPANDED
    }

    /**
     * Fade time in milliseconds for showing or hiding the progress bar.
     */
    private static final long ANIMATION_DURATION = 200;

    private CircularProgressView syncProgressBar;
    private ImageView syncIcon;
    private TextView syncStateLabel;
    private TextView expandedSyncStateLabel;
    private VideoSyncTask videoSyncTask;

    /**
     * Video of the running task; callbacks for any other video are rejected in onUpdateProgress.
     */
    private VHXVideo syncingVideo;

    private final String EXPANDED_STATE_LABELS[];
    private final String STATE_LABELS[];

    public VideoSyncButton(Context context) {
        super(context);
        initViews();
        // Both arrays are loaded after initViews, so nothing reached from initViews may read them.
        // Each array needs at least five entries because updateProgress indexes 0 through 4.
        EXPANDED_STATE_LABELS = getResources().getStringArray(R.array.sync_states_up_next_labels);
        STATE_LABELS = getResources().getStringArray(R.array.sync_states_button_labels);
    }

    public VideoSyncButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
        EXPANDED_STATE_LABELS = getResources().getStringArray(R.array.sync_states_up_next_labels);
        STATE_LABELS = getResources().getStringArray(R.array.sync_states_button_labels);
    }

    public VideoSyncButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
        EXPANDED_STATE_LABELS = getResources().getStringArray(R.array.sync_states_up_next_labels);
        STATE_LABELS = getResources().getStringArray(R.array.sync_states_button_labels);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public VideoSyncButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
        EXPANDED_STATE_LABELS = getResources().getStringArray(R.array.sync_states_up_next_labels);
        STATE_LABELS = getResources().getStringArray(R.array.sync_states_button_labels);
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.sync_button_layout, this, true);

        syncProgressBar = (CircularProgressView) findViewById(R.id.sync_progress_bar);
        syncStateLabel = (TextView) findViewById(R.id.sync_state_label);
        expandedSyncStateLabel = (TextView) findViewById(R.id.expanded_sync_state_label);
        syncIcon = (ImageView) findViewById(R.id.sync_icon);

        // Starts with the short label visible and the expanded one gone.
        setMode(SyncButtonMode.NORMAL);
    }

    /**
     * Cancels any task and draws the idle state. A total of 1 with zero progress gives label 0,
     * the download icon and a hidden bar, without using zero as the bar's maximum.
     */
    public void reset() {
        setupForVideo(null);
        updateProgress(0, 1, false, false, false);
    }

    /**
     * Synchronized so that cancelling the old task and creating the new one are not interleaved by
     * another caller. Passing null only cancels.
     */
    public synchronized void setupForVideo(VHXVideo video) {
        if (videoSyncTask != null) {
            videoSyncTask.cancel();
            videoSyncTask = null;
            syncingVideo = null;
        }
        if (video != null) {
            syncingVideo = video;
            videoSyncTask = new VideoSyncTask(getContext(), video, this);
            // The task is given this view as its listener, so its progress arrives in
            // onUpdateProgress.
            videoSyncTask.execute();
        }
    }

    public void setMode(SyncButtonMode mode) {
        switch (mode) {
            case NORMAL:
                expandedSyncStateLabel.setVisibility(GONE);
                syncStateLabel.setVisibility(VISIBLE);
                break;
            case EXPANDED:
                syncStateLabel.setVisibility(GONE);
                expandedSyncStateLabel.setVisibility(VISIBLE);
                break;
        }
    }

    /**
     * Touches views, so it must run on the UI thread. Success outranks every other flag, and
     * waitingWifi counts only when enqueued is true. For example, if enqueued is true and progress
     * is 0, label index 1 is used with the stop icon; progress 500 gives index 2.
     */
    public void updateProgress(long progress, long totalBytes, final boolean enqueued, final boolean successful, final boolean waitingWifi) {

        String state, expandedState;
        long currentProgress;
        int icon;

        if (successful) {
            currentProgress = totalBytes;
            state = STATE_LABELS[4];
            expandedState = EXPANDED_STATE_LABELS[4];
            icon = R.drawable.sync_icon_remove;
        } else if (enqueued && waitingWifi) {
            currentProgress = progress;
            state = STATE_LABELS[3];
            expandedState = EXPANDED_STATE_LABELS[3];
            icon = R.drawable.sync_icon_wifi;
        } else if (enqueued) {
            currentProgress = progress;

            if (currentProgress > 0) {
                state = STATE_LABELS[2];
            } else {
                state = STATE_LABELS[1];
            }

            if (currentProgress > 0) {
                expandedState = EXPANDED_STATE_LABELS[2];
            } else {
                expandedState = EXPANDED_STATE_LABELS[1];
            }
            icon = R.drawable.sync_icon_stop;
        } else {
            currentProgress = 0;
            state = STATE_LABELS[0];
            expandedState = EXPANDED_STATE_LABELS[0];
            icon = R.drawable.ic_download;
        }

        // The bar is visible only mid-download: 500 of 1000 gives alpha 1, while 0 of 1000 or 1000
        // of 1000 gives 0.
        float progressBarAlpha = currentProgress > 0 && currentProgress < totalBytes ? 1 : 0;

        if (syncProgressBar != null) {
            syncProgressBar.setMaxProgress(totalBytes);
            syncProgressBar.setProgress(currentProgress);

            ViewCompat.animate(syncProgressBar).alpha(progressBarAlpha).setDuration(ANIMATION_DURATION);
        }

        if (syncStateLabel != null) {
            syncStateLabel.setText(state);
            // Both labels are updated whatever the mode, so switching with setMode shows current
            // text.
            expandedSyncStateLabel.setText(expandedState);
        }

        if (syncIcon != null) {
            syncIcon.setImageResource(icon);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancels the task so it stops reporting to a view that is off screen.
        setupForVideo(null);
    }

    @Override
    public boolean onUpdateProgress(VHXVideo video, final long progress, final long totalBytes, final boolean enqueued, final boolean successful, final boolean waitingWifi) {
        // The returned flag tells the task whether this view still wants its updates. A task left
        // over from an earlier video gets false.
        final boolean isValid = video.equals(syncingVideo);
        if (isValid) {
            // post queues the update on the view's UI thread, since the callback may come from the
            // task's own thread.
            post(new Runnable() {
                @Override
                public void run() {
                    updateProgress(progress, totalBytes, enqueued, successful, waitingWifi);
                }
            });
        }
        return isValid;
    }

}
