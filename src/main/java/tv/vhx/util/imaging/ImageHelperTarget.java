package tv.vhx.util.imaging;

import android.content.Context;
import android.view.View;

/**
 * Wraps either a View or an ImageHelper.BitmapTarget as one image destination and takes its
 * Context from whichever was given. getRealTarget prefers the view when one is set.
 */
class ImageHelperTarget {

    private Context context;
    private View targetView;
    private ImageHelper.BitmapTarget bitmapTarget;

    ImageHelperTarget(View targetView) {
        this.context = targetView.getContext();
        this.targetView = targetView;
    }

    ImageHelperTarget(ImageHelper.BitmapTarget bitmapTarget) {
        this.context = bitmapTarget.getContext();
        this.bitmapTarget = bitmapTarget;
    }

    Object getRealTarget() {
        return targetView != null ? targetView : bitmapTarget;
    }

    public Context getContext() {
        return context;
    }

}
