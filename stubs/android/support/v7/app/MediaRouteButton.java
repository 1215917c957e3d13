/*
 * Stand-in for mediarouter-v7's MediaRouteButton: a view drawing its remote indicator; a click shows
 * the dialog factory's chooser dialog, or its controller dialog when a route other than the
 * device's own is selected.
 */
package android.support.v7.app;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.media.MediaRouter;
import android.util.AttributeSet;
import android.view.View;

public class MediaRouteButton extends View {
    private static final String CHOOSER_FRAGMENT_TAG = "android.support.v7.mediarouter:MediaRouteChooserDialogFragment";
    private static final String CONTROLLER_FRAGMENT_TAG = "android.support.v7.mediarouter:MediaRouteControllerDialogFragment";

    /**
     * This stub starts with no indicator until setRemoteIndicatorDrawable is called, so it draws
     * nothing and measures to its padding. The library button loads its cast icon from the theme.
     */
    private Drawable mRemoteIndicator;
    private MediaRouteDialogFactory mDialogFactory = MediaRouteDialogFactory.getDefault();

    public MediaRouteButton(Context context) {
        this(context, null);
    }

    public MediaRouteButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MediaRouteButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setClickable(true);
    }

    public void setDialogFactory(MediaRouteDialogFactory factory) {
        mDialogFactory = factory;
    }

    public void setRemoteIndicatorDrawable(Drawable d) {
        if (mRemoteIndicator != null) {
            mRemoteIndicator.setCallback(null);
            unscheduleDrawable(mRemoteIndicator);
        }
        mRemoteIndicator = d;
        if (d != null) {
            d.setCallback(this);
            d.setState(getDrawableState());
            d.setVisible(getVisibility() == VISIBLE, false);
        }
        refreshDrawableState();
        requestLayout();
        invalidate();
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        return showDialog() || handled;
    }

    /** Shows the chooser (or the controller of the selected route); false without a support activity. */
    public boolean showDialog() {
        // Without a support activity this stub returns false, where the library throws
        // IllegalStateException. With the dialog already showing it still returns true, where the
        // library returns false. It also picks the chooser only for the default route, with no
        // route selector.
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return false;
        }
        FragmentManager fm = activity.getSupportFragmentManager();
        MediaRouter.RouteInfo route = MediaRouter.getInstance(getContext()).getSelectedRoute();
        if (route.isDefault()) {
            if (fm.findFragmentByTag(CHOOSER_FRAGMENT_TAG) == null) {
                mDialogFactory.onCreateChooserDialogFragment().show(fm, CHOOSER_FRAGMENT_TAG);
            }
        } else if (fm.findFragmentByTag(CONTROLLER_FRAGMENT_TAG) == null) {
            mDialogFactory.onCreateControllerDialogFragment().show(fm, CONTROLLER_FRAGMENT_TAG);
        }
        return true;
    }

    private FragmentActivity getActivity() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof FragmentActivity) {
                return (FragmentActivity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return super.verifyDrawable(who) || who == mRemoteIndicator;
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (mRemoteIndicator != null) {
            mRemoteIndicator.setState(getDrawableState());
            invalidate();
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (mRemoteIndicator != null) {
            mRemoteIndicator.setVisible(getVisibility() == VISIBLE, false);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getPaddingLeft() + getPaddingRight() + (mRemoteIndicator != null ? mRemoteIndicator.getIntrinsicWidth() : 0);
        int height = getPaddingTop() + getPaddingBottom() + (mRemoteIndicator != null ? mRemoteIndicator.getIntrinsicHeight() : 0);
        setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mRemoteIndicator != null) {
            int left = getPaddingLeft();
            int right = getWidth() - getPaddingRight();
            int top = getPaddingTop();
            int bottom = getHeight() - getPaddingBottom();
            int w = Math.min(mRemoteIndicator.getIntrinsicWidth() > 0 ? mRemoteIndicator.getIntrinsicWidth() : right - left, right - left);
            int h = Math.min(mRemoteIndicator.getIntrinsicHeight() > 0 ? mRemoteIndicator.getIntrinsicHeight() : bottom - top, bottom - top);
            int l = left + (right - left - w) / 2;
            int t = top + (bottom - top - h) / 2;
            mRemoteIndicator.setBounds(l, t, l + w, t + h);
            mRemoteIndicator.draw(canvas);
        }
    }
}
