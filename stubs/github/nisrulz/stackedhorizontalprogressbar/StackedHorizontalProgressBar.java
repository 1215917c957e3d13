/* Stand-in for StackedHorizontalProgressBar: a horizontal ProgressBar drawing primary over secondary progress on a track. */
package github.nisrulz.stackedhorizontalprogressbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ProgressBar;

/**
 * A determinate horizontal ProgressBar whose drawable, built in code, stacks a translucent track,
 * then translucent secondary progress, then primary progress in the theme's accent colour, or
 * white when the theme defines none.
 */
public class StackedHorizontalProgressBar extends ProgressBar {
    private static final int BACKGROUND_COLOR = 0x4DFFFFFF;
    private static final int SECONDARY_PROGRESS_COLOR = 0x99FFFFFF;

    public StackedHorizontalProgressBar(Context context) {
        this(context, null);
    }

    public StackedHorizontalProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }

    public StackedHorizontalProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setIndeterminate(false);
        setProgressDrawable(createProgressDrawable(context));
    }

    /** Track, then secondary progress, then primary progress (the theme's accent colour) on top. */
    private static Drawable createProgressDrawable(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
        int primaryColor = a.getColor(0, 0xFFFFFFFF);
        a.recycle();
        LayerDrawable layers = new LayerDrawable(new Drawable[]{
                new ColorDrawable(BACKGROUND_COLOR),
                new ClipDrawable(new ColorDrawable(SECONDARY_PROGRESS_COLOR), Gravity.START, ClipDrawable.HORIZONTAL),
                new ClipDrawable(new ColorDrawable(primaryColor), Gravity.START, ClipDrawable.HORIZONTAL)});
        layers.setId(0, android.R.id.background);
        layers.setId(1, android.R.id.secondaryProgress);
        layers.setId(2, android.R.id.progress);
        return layers;
    }
}
