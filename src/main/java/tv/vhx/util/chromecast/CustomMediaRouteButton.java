/*
 * Replaces the cast route button's remote-indicator icon with the app's own drawable, optionally
 * tinted. Every constructor and setIconColorFilter end in setRemoteIndicatorDrawable, which swaps
 * the superclass's private indicator field and then attaches the new drawable to this view.
 */
package tv.vhx.util.chromecast;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.MediaRouteButton;
import android.util.AttributeSet;
import android.util.Log;

import java.lang.reflect.Field;

import tv.vhx.R;

public class CustomMediaRouteButton extends MediaRouteButton {

    private static final String TAG = "CustomMediaRouteButton";

    public CustomMediaRouteButton(Context context) {
        this(context, null);
    }

    public CustomMediaRouteButton(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.mediaRouteButtonStyle);
    }

    public CustomMediaRouteButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        Drawable remoteIndicator = ContextCompat.getDrawable(context, R.drawable.custom_media_route_button);
        setRemoteIndicatorDrawable(remoteIndicator);
    }

    /**
     * Loads a fresh drawable on each call and multiplies its pixels by itemsColor, so white areas
     * take the given color and transparent areas stay transparent.
     */
    public void setIconColorFilter(Context context, int itemsColor) {
        Drawable remoteIndicator = ContextCompat.getDrawable(context, R.drawable.custom_media_route_button);
        remoteIndicator.setColorFilter(itemsColor, PorterDuff.Mode.MULTIPLY);

        setRemoteIndicatorDrawable(remoteIndicator);
    }

    @Override
    public void setRemoteIndicatorDrawable(Drawable d) {
        // The indicator field is private in MediaRouteButton, so it is replaced through reflection
        try {
            Field f = MediaRouteButton.class.getDeclaredField("mRemoteIndicator");
            f.setAccessible(true);
            // Clearing the old drawable's callback and unscheduling it stops it from invalidating
            // or animating this view after it is replaced.
            Drawable previousDrawable = (Drawable) f.get(this);
            if (previousDrawable != null) {
                previousDrawable.setCallback(null);
                unscheduleDrawable(previousDrawable);
            }

            f.set(this, d);

            if (d != null) {
                d.setCallback(this);
                // The new drawable gets the current drawable state and visibility, so it draws
                // correctly before the next state change.
                d.setState(getDrawableState());
                d.setVisible(getVisibility() == VISIBLE, false);
            }
        } catch (Exception e) {
            Log.e(TAG, "problem changing drawable:" + e.getMessage());
        }
        refreshDrawableState();
    }
}
