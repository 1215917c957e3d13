/*
 * Inflates the no-network screen into this layout and wires its two buttons to a listener. The
 * refresh button plays a connection animation and reports back if the network is found, while the
 * videos button asks for offline videos. showOnContainer adds the view to a container and fades it
 * in; dismiss fades it out and then detaches it from whatever parent it has.
 */
package tv.vhx.util.connectivity;

import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import tv.vhx.BaseActivity;
import tv.vhx.R;
import tv.vhx.api.DBManager;
import tv.vhx.util.AnimationsContainer;

public class NoNetworkOverlayView extends RelativeLayout {

    /**
     * Fade duration, in milliseconds, for both showing and dismissing.
     */
    private final int ANIMATION_DURATION = 200;

    public interface NoNetworkOverlayActionListener {
        void onNetworkAvailable();
        void onOfflineVideosPressed();
    }

    /**
     * May be null, in which case the buttons do nothing beyond the refresh animation.
     */
    private NoNetworkOverlayActionListener noNetworkOverlayActionListener;

    public NoNetworkOverlayView(Context context) {
        super(context);
        initViews();
    }

    public NoNetworkOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public NoNetworkOverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public NoNetworkOverlayView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public NoNetworkOverlayView(Context context, NoNetworkOverlayActionListener noNetworkOverlayActionListener) {
        super(context);
        this.noNetworkOverlayActionListener = noNetworkOverlayActionListener;
        initViews();
    }

    private void initViews() {
        // Passing true for attachToRoot adds the inflated layout as children of this view, so this
        // must run before configureViews looks up the buttons.
        LayoutInflater.from(getContext()).inflate(R.layout.network_overlay, this, true);
        configureViews();
    }

    private void configureViews() {
        final ImageView networkIcon = findViewById(R.id.wifi_image);
        Button checkNetworkButton = findViewById(R.id.refresh_button);
        checkNetworkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BaseActivity.disableMultipleClicks(view);
                AnimationsContainer.FramesSequenceAnimation framesAnimation = AnimationsContainer.getInstance().createConnectionAnim(networkIcon);
                framesAnimation.start();
                // The animation starts on every tap, but the listener is told only when the check
                // finds a network; otherwise the overlay stays.
                if (NetworkHelper.isNetworkAvailable(getContext())) {
                    if (noNetworkOverlayActionListener != null) noNetworkOverlayActionListener.onNetworkAvailable();
                }
            }
        });

        Button videos = findViewById(R.id.videos_button);
        videos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (noNetworkOverlayActionListener != null) noNetworkOverlayActionListener.onOfflineVideosPressed();
            }
        });

        // The offline videos button is hidden when the download list is empty.
        if (DBManager.getDownloadList().isEmpty()) {
            videos.setVisibility(GONE);
        }
    }

    public void showOnContainer(ViewGroup container) {
        if (container != null) {
            // Setting alpha to 0 before adding the view stops it from showing fully opaque for a
            // frame before the fade-in.
            setAlpha(0f);
            container.addView(this);
            ViewCompat.animate(this).alpha(1f).setDuration(ANIMATION_DURATION).start();
        }
    }

    public void dismiss() {
        // Removal waits for the fade to end so the view stays on screen while it fades; if it has
        // no ViewGroup parent by then, nothing is removed.
        ViewCompat.animate(this).alpha(0f).setDuration(ANIMATION_DURATION).withEndAction(new Runnable() {
            @Override
            public void run() {
                ViewParent parent = getParent();
                if (parent instanceof ViewGroup) {
                    ((ViewGroup)parent).removeView(NoNetworkOverlayView.this);
                }
            }
        }).start();
    }

}
