/*
 * A base fragment whose content, given by getFragmentContainer, moves between full size (NORMAL),
 * a half-scale window (PICTURE_IN_PICTURE) and DISMISSED. A SwipeRelativeLayout registered through
 * setSwipeContainer sends drags and taps here. Vertical drags scale and move the container live,
 * and on release it snaps to either mode; horizontal drags in PiP either snap back or dismiss.
 * resetVideoContentSize animates position and scale, fading the info panel, dim background and
 * borders from the current scale. setSwipeContainer must come before setPictureInPicture, which
 * uses the container.
 */
package tv.vhx.util.pip;

import android.content.res.Configuration;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.support.v4.view.ViewPropertyAnimatorUpdateListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import tv.vhx.BaseFragment;
import tv.vhx.R;

public abstract class PictureInPictureFragment extends BaseFragment implements SwipeRelativeLayout.OnInteractionListener {

    public enum FragmentMode {
        DISMISSED,
        PICTURE_IN_PICTURE,
        NORMAL
    }

    private FragmentMode fragmentMode = FragmentMode.NORMAL;

    private SwipeRelativeLayout swipeContainer;

    private final long ANIMATION_DURATION = 200;
    /**
     * Edge gap used in the minimized position; at scale s the applied shift is PIP_MARGIN times (1
     * - s).
     */
    private float PIP_MARGIN = 20;
    private float PIP_MINIMIZED_SCALE = 0.5f;
    private float DEFAULT_BACKGROUND_DIM = 0.85f;

    /**
     * X of the container as last computed by resetVideoContentSize; horizontal swipes measure
     * against it.
     */
    private float contentOriginX;
    private float backgroundDim = DEFAULT_BACKGROUND_DIM;

    private boolean enablePiP;

    private OnFragmentModeChangedListener onFragmentModeChangedListener;

    public void setOnFragmentModeChangedListener(OnFragmentModeChangedListener onFragmentModeChangedListener) {
        this.onFragmentModeChangedListener = onFragmentModeChangedListener;
    }

    public FragmentMode getFragmentMode() {
        return fragmentMode;
    }

    public boolean isPiPEnabled() {
        return enablePiP;
    }

    /**
     * Turns swiping on or off as well as allowing back to minimize instead of dismiss.
     */
    public void setPictureInPicture(boolean enable) {
        enablePiP = enable;

        swipeContainer.setSwipeEnable(enablePiP);
    }


    public void setSwipeContainer(SwipeRelativeLayout swipeContainer) {
        this.swipeContainer = swipeContainer;

        this.swipeContainer.setOnInteractionListener(this);
    }

    public void setBackgroundDim(float backgroundDim) {
        this.backgroundDim = backgroundDim;
    }

    public float getBackgroundDim() {
        return backgroundDim;
    }

    @Override
    public View inflate(LayoutInflater inflater, int layoutId, ViewGroup container) {
        View rootView = super.inflate(inflater, layoutId, container);

        listenForLayoutChange();

        return rootView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        listenForLayoutChange();
    }

    /**
     * Registers a listener that keeps the PiP window placed correctly when the root width changes,
     * for example on rotation. It records the width at registration. On the first layout with a
     * different width, it repositions the window without animation and removes itself. It runs
     * after inflation and after every configuration change.
     */
    private void listenForLayoutChange() {
        getRootView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

            private int currentWidth = getRootView().getWidth();

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (currentWidth != getRootView().getWidth()) {
                    if (fragmentMode == FragmentMode.PICTURE_IN_PICTURE) {
                        resetVideoContentSize(FragmentMode.PICTURE_IN_PICTURE, false);
                    }

                    v.removeOnLayoutChangeListener(this);
                }
                currentWidth = getRootView().getWidth();
            }
        });
    }

    private void resetVideoContentSize(final FragmentMode toState) {
        resetVideoContentSize(toState, true);
    }

    /**
     * Fade values come from the live scale: alpha = 2 * scale - 1 with the 0.5 minimum, so scale
     * 0.5 gives 0 and scale 1 gives 1. The info panel and dim background fade in as the content
     * grows, and the borders fade out.
     */
    private void resetVideoContentSize(final FragmentMode toState, boolean animate) {
        boolean maximize = toState == FragmentMode.NORMAL;

        final View videoInfoContainer = findViewById(R.id.video_info_container);
        final View dimBackground = findViewById(R.id.dim_background);
        final View playerBorders = findViewById(R.id.controller_borders);

        final float finalScale = maximize ? 1 : PIP_MINIMIZED_SCALE;

        // Stored so that later horizontal swipes and dismiss know the resting x.
        contentOriginX = getMinimizedX(finalScale);

        final float contentOriginY = getMinimizedY(finalScale);
        final long duration = animate ? ANIMATION_DURATION : 0;
        final Interpolator interpolator = new DecelerateInterpolator(0.5f);

        ViewCompat.animate(getFragmentContainer()).x(contentOriginX).y(contentOriginY).scaleX(finalScale).scaleY(finalScale).setDuration(duration).setInterpolator(interpolator).setUpdateListener(new ViewPropertyAnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(View view) {
                float alpha = (1 / PIP_MINIMIZED_SCALE * view.getScaleX()) - 1;

                if (videoInfoContainer != null) {
                    videoInfoContainer.setAlpha(alpha);
                }

                if (dimBackground != null) {
                    dimBackground.setAlpha(alpha * DEFAULT_BACKGROUND_DIM);
                }

                if (playerBorders != null) {
                    playerBorders.setAlpha(1 - alpha);
                }
            }
        }).setListener(new ViewPropertyAnimatorListener() {
            @Override
            public void onAnimationStart(View view) {

            }

            @Override
            public void onAnimationEnd(View view) {
                // The status bar turns black only when the animation ends at full size.
                if (finalScale == 1 && getHomeActivity() != null) {
                    getHomeActivity().setStatusBarColorId(R.color.black);
                }
            }

            @Override
            public void onAnimationCancel(View view) {

            }
        }).start();
    }

    /**
     * Returns the x for a given scale. With width 1000 at scale 0.5, the curve gives 250, minus a
     * 10 margin shift, is 240. With a parent of width 1200 the centering offset is 100, doubled by
     * 1 / 0.5 to 200, giving 440. At scale 1 only the offset remains. The scale must not be zero.
     */
    private float getMinimizedX(float scale) {
        float parentWidth = getRootView().getWidth();
        float containerWidth = getFragmentContainer().getWidth();
        float result = calculateAxisOnScale(containerWidth, scale) - (PIP_MARGIN - (PIP_MARGIN * scale));

        float offset = (parentWidth - containerWidth) / 2;

        return result + (offset * (1 / scale));
    }

    /**
     * Returns the y for a given scale, and 0 at scale 1. With height 600, an info height of 400
     * and scale 0.5, the result is 150 + 2 * 100 - 10 = 340.
     */
    private float getMinimizedY(float scale) {
        float videoInfoHeight = 0;
        final View videoInfoContainer = findViewById(R.id.video_info_container);
        if (videoInfoContainer != null) {
            videoInfoHeight = videoInfoContainer.getHeight();
        }
        float containerHeight = getFragmentContainer().getHeight();
        return (calculateAxisOnScale(containerHeight, scale)) + (calculateAxisOnScale(videoInfoHeight, scale) * 2) - (PIP_MARGIN - (PIP_MARGIN * scale));
    }

    /**
     * Equals value * (1 - scale)^2: 1000 at scale 0.5 gives 250, and any value at scale 1 gives 0.
     */
    private float calculateAxisOnScale(float value, float scale) {
        return scale * scale * value - 2 * value * scale + value;
    }

    public void enterPiPMode() {
        resetVideoContentSize(FragmentMode.PICTURE_IN_PICTURE);

        // The dim background stops taking clicks while minimized; exitPipMode makes it clickable
        // again.
        findViewById(R.id.dim_background).setClickable(false);

        // The mode is set while the animation is still running, so later callbacks already see
        // PICTURE_IN_PICTURE.
        fragmentMode = FragmentMode.PICTURE_IN_PICTURE;

        getHomeActivity().setStatusBarColor(getPreviousStatusBarColor());

        if (onFragmentModeChangedListener != null) {
            onFragmentModeChangedListener.onFragmentModeChanged();
        }
    }

    public void exitPipMode() {
        resetVideoContentSize(FragmentMode.NORMAL);
        findViewById(R.id.dim_background).setClickable(true);
        fragmentMode = FragmentMode.NORMAL;

        if (onFragmentModeChangedListener != null) {
            onFragmentModeChangedListener.onFragmentModeChanged();
        }
    }

    @Override
    public void onSwipingHorizontal(float distanceX) {
        View fragmentContainer = getFragmentContainer();

        if (fragmentMode == FragmentMode.PICTURE_IN_PICTURE) {
            float newX = fragmentContainer.getX() + distanceX;
            fragmentContainer.setX(newX);

            float alpha = 1 - Math.abs(contentOriginX - newX) / contentOriginX;

            if (alpha > 0) {
                fragmentContainer.setAlpha(alpha);
            }

            // The filler is shown whenever the window is off its resting x.
            findViewById(R.id.black_background_filler).setVisibility(alpha == 1 ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onSwipingVertical(float distanceY) {

        View fragmentContainer = getFragmentContainer();

        // Y is clamped to the range 0 to the minimized y, then mapped linearly to scale: y = 0
        // gives 1, and y = minY gives 0.5.
        float newY = fragmentContainer.getY() + distanceY;
        float minY = getMinimizedY(PIP_MINIMIZED_SCALE);

        if (newY > minY) {
            newY = minY;
        } else if (newY < 0) {
            newY = 0;
        }

        float newScale = 1 - PIP_MINIMIZED_SCALE * newY / minY;
        float newX = getMinimizedX(newScale);


        if (newScale > 1) {
            newScale = 1;
        } else if (newScale < PIP_MINIMIZED_SCALE) {
            newScale = PIP_MINIMIZED_SCALE;
        }

        fragmentContainer.setX(newX);
        fragmentContainer.setY(newY);
        fragmentContainer.setScaleX(newScale);
        fragmentContainer.setScaleY(newScale);

        findViewById(R.id.video_info_container).setAlpha((1 / PIP_MINIMIZED_SCALE * newScale) - 1);
        findViewById(R.id.controller_borders).setAlpha(1 - ((1 / PIP_MINIMIZED_SCALE * newScale) - 1));
        findViewById(R.id.dim_background).setAlpha(DEFAULT_BACKGROUND_DIM * ((1 / PIP_MINIMIZED_SCALE * newScale) - 1));

        // Goes from 0 at full size to 78 at PiP scale.
        float shadow = 78 - ((1 / PIP_MINIMIZED_SCALE * newScale) - 1) * 78;

        getHomeActivity().setStatusBarColor(getPreviousStatusBarColor(), (int) shadow);
    }

    @Override
    public void onFinishedSwiping(int orientation) {

        View fragmentContainer = getFragmentContainer();

        // On a horizontal release in PiP, an offset under a quarter of the width animates back;
        // for example, a width of 500 allows up to 124. Larger offsets dismiss.
        if (orientation == SwipeRelativeLayout.HORIZONTAL_STATE && fragmentMode == FragmentMode.PICTURE_IN_PICTURE) {

            float diffX = Math.abs(contentOriginX - fragmentContainer.getX());

            if (diffX >= 0 && diffX < fragmentContainer.getWidth() / 4) {
                ViewCompat.animate(fragmentContainer).x(contentOriginX).alpha(1).setListener(new ViewPropertyAnimatorListener() {
                    @Override
                    public void onAnimationStart(View view) {

                    }

                    @Override
                    public void onAnimationEnd(View view) {
                        findViewById(R.id.black_background_filler).setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(View view) {

                    }
                }).start();
            } else {
                dismiss();
            }

        } else if (orientation == SwipeRelativeLayout.VERTICAL_STATE) {
            // The 0.7 threshold is not symmetric: from PiP the scale must exceed 0.7 to restore
            // full size, while from NORMAL a scale of exactly 0.7 still restores it.
            if ((fragmentMode == FragmentMode.PICTURE_IN_PICTURE && fragmentContainer.getScaleX() > 0.7) || (fragmentMode == FragmentMode.NORMAL && fragmentContainer.getScaleX() >= 0.7)) {
                exitPipMode();
            } else {
                enterPiPMode();
            }
        }
    }

    /**
     * In NORMAL, back minimizes when PiP is enabled and dismisses otherwise. In PiP it dismisses,
     * and in DISMISSED it reports the press as unhandled.
     */
    @Override
    public boolean onBackPressed() {
        boolean handled = true;
        switch (fragmentMode) {
            case NORMAL:
                if (isPiPEnabled()) {
                    enterPiPMode();
                } else {
                    dismiss();
                }
                break;

            case PICTURE_IN_PICTURE:
                dismiss();
                break;

            default:
                handled = false;
                break;
        }

        return handled;
    }

    public abstract View getFragmentContainer();

    /**
     * In PiP, the window slides one container width off toward the side it sits on and fades out.
     * The mode becomes DISMISSED only when that animation ends, and then the activity's back
     * handling is triggered. In other modes both happen at once.
     */
    public void dismiss() {
        if (fragmentMode == FragmentMode.PICTURE_IN_PICTURE) {

            View fragmentContainer = getFragmentContainer();
            final int targetX = fragmentContainer.getX() > contentOriginX ? fragmentContainer.getWidth() : -fragmentContainer.getWidth();

            ViewCompat.animate(fragmentContainer).x(targetX).alpha(0).setListener(new ViewPropertyAnimatorListener() {
                @Override
                public void onAnimationStart(View view) {

                }

                @Override
                public void onAnimationEnd(View view) {
                    fragmentMode = FragmentMode.DISMISSED;
                    getActivity().onBackPressed();
                }

                @Override
                public void onAnimationCancel(View view) {

                }
            }).start();
        } else {
            fragmentMode = FragmentMode.DISMISSED;
            getActivity().onBackPressed();
        }

    }

    /**
     * A tap restores full size only from PiP; in other modes it is left unhandled.
     */
    @Override
    public boolean onTap() {
        boolean handled = false;

        if (fragmentMode == FragmentMode.PICTURE_IN_PICTURE) {
            exitPipMode();
            handled = true;
        }

        return handled;
    }

    /**
     * Called after enterPiPMode and exitPipMode but not on dismiss.
     */
    public interface OnFragmentModeChangedListener {
        void onFragmentModeChanged();
    }

}
