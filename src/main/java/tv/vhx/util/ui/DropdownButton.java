/*
 * Image button showing an expand icon that animates to 180 degrees when selected and back to 0
 * when deselected, over 200 ms.
 */
package tv.vhx.util.ui;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.widget.ImageView;

import tv.vhx.R;

public class DropdownButton extends AppCompatImageView {

    private final float ROTATION_ANGLE = 180f;

    private static final long ANIMATION_DURATION = 200;

    public DropdownButton(Context context) {
        super(context);
        setupDrawable();
    }

    public DropdownButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setupDrawable();
    }

    public DropdownButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupDrawable();
    }

    private void setupDrawable() {
        setImageResource(R.drawable.icon_info_expand);
        setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);

        // The animation targets an absolute angle, so repeating the same state adds no extra turn,
        // and toggling mid-animation reverses from the current angle.
        if (selected) {
            ViewCompat.animate(this).rotation(ROTATION_ANGLE).setDuration(ANIMATION_DURATION).start();
        } else {
            ViewCompat.animate(this).rotation(0).setDuration(ANIMATION_DURATION).start();
        }
    }
}
