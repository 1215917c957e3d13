package tv.vhx.video;

import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import tv.vhx.R;
import tv.vhx.util.download.ui.VideoSyncButton;

public class VHXVideoTopControls extends RelativeLayout {

    /**
     * Milliseconds for each fade in both toggle methods.
     */
    private static final long ANIMATION_DURATION = 300;

    private View videoActionButtons;
    private View minimizeButton;
    private View shareButton;
    private View addToPlaylistButton;
    private VideoSyncButton syncButton;
    private VideoTopBarActionCallback videoTopBarActionCallback;

    public VHXVideoTopControls(Context context) {
        super(context);
        // Each constructor ends in initViews, so the child views and listeners exist whether the
        // view is created from code or from XML.
        initViews();
    }

    public VHXVideoTopControls(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public VHXVideoTopControls(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public VHXVideoTopControls(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    private void initViews() {
        // Attaches the inflated layout to this RelativeLayout, so the findViewById lookups below
        // search its new children.
        LayoutInflater.from(getContext()).inflate(R.layout.video_top_bar_view, this, true);

        // One listener serves every button; onButtonPressed tells them apart by id.
        View.OnClickListener defaultClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onButtonPressed(view);
            }
        };

        videoActionButtons = findViewById(R.id.video_top_bar_action_buttons);

        minimizeButton = findViewById(R.id.minimize_button);
        minimizeButton.setOnClickListener(defaultClickListener);

        addToPlaylistButton = findViewById(R.id.add_to_playlist_button);
        addToPlaylistButton.setOnClickListener(defaultClickListener);

        shareButton = findViewById(R.id.share_button);
        shareButton.setOnClickListener(defaultClickListener);

        syncButton = (VideoSyncButton) findViewById(R.id.sync_button);
        syncButton.setOnClickListener(defaultClickListener);
    }

    private void onButtonPressed(View view) {
        // Presses made before setActionCallback, or after the callback is set to null, are
        // dropped.
        if (videoTopBarActionCallback != null) {
            // Any id not matched here falls through with no action.
            switch (view.getId()) {
                case R.id.minimize_button:
                    videoTopBarActionCallback.onMinimizeButtonPressed(view);
                    break;
                case R.id.add_to_playlist_button:
                    videoTopBarActionCallback.onAddToPlaylistButtonPressed(view);
                    break;
                case R.id.sync_button:
                    videoTopBarActionCallback.onSyncButtonPressed(view);
                    break;
                case R.id.share_button:
                    videoTopBarActionCallback.onShareButtonPressed(view);
                    break;
            }
        }
    }

    /**
     * Only one callback is held; a new call replaces the previous one.
     */
    public void setActionCallback(VideoTopBarActionCallback videoTopBarActionCallback) {
        this.videoTopBarActionCallback = videoTopBarActionCallback;
    }

    public View getActionButtonsContainer() {
        return videoActionButtons;
    }

    public VideoSyncButton getSyncButton() {
        return syncButton;
    }

    public View getAddToPlaylistButton() {
        return addToPlaylistButton;
    }

    public View getMinimizeButton() {
        return minimizeButton;
    }

    public void toggleMinimizeButtonVisibility(boolean shouldBeVisible) {
        // Target alpha: 1 fades the button in, 0 fades it out.
        final float minimizeButtonAlpha = shouldBeVisible ? 1f : 0f;
        ViewCompat.animate(getMinimizeButton())
                .alpha(minimizeButtonAlpha)
                .setDuration(ANIMATION_DURATION)
                .withStartAction(new Runnable() {
                    @Override
                    public void run() {
                        // On a fade in, the button is made visible before its alpha rises;
                        // otherwise a button left INVISIBLE would animate without being seen.
                        if (minimizeButtonAlpha == 1f) {
                            getMinimizeButton().setVisibility(VISIBLE);
                        }
                    }
                })
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // After a fade out the button becomes INVISIBLE, which keeps its space in
                        // the layout rather than removing it as GONE would; after a fade in it
                        // stays VISIBLE.
                        getMinimizeButton().setVisibility(minimizeButtonAlpha == 0f ? INVISIBLE : VISIBLE);
                    }
                });
    }

    /**
     * Same fade as toggleMinimizeButtonVisibility, applied to the action-button container, so
     * everything inside it fades together.
     */
    public void toggleActionButtonsVisibility(boolean shouldBeVisible) {
        final float topBarAlpha = shouldBeVisible ? 1f : 0f;
        ViewCompat.animate(getActionButtonsContainer())
                .alpha(topBarAlpha)
                .setDuration(ANIMATION_DURATION)
                .withStartAction(new Runnable() {
                    @Override
                    public void run() {
                        if (topBarAlpha == 1f) {
                            getActionButtonsContainer().setVisibility(VISIBLE);
                        }
                    }
                })
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        getActionButtonsContainer().setVisibility(topBarAlpha == 0f ? INVISIBLE : VISIBLE);
                    }
                });
    }

    /**
     * Receives each button press along with the pressed view; supplied by whatever owns the top
     * bar through setActionCallback.
     */
    interface VideoTopBarActionCallback {
        void onMinimizeButtonPressed(View view);

        void onAddToPlaylistButtonPressed(View view);

        void onSyncButtonPressed(View view);

        void onShareButtonPressed(View view);
    }
}
