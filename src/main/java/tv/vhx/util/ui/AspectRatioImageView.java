/*
 * Image view that derives one side from the other using an aspect ratio (width divided by height,
 * 16:9 by default). onMeasure takes the base side from the constraint base and derives the other
 * side with calculateLength. If the derived side exceeds the view's max size, it clamps that side
 * and recomputes the base from it so the ratio holds.
 */
package tv.vhx.util.ui;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;

public class AspectRatioImageView extends AppCompatImageView {

  private static final float DEFAULT_ASPECT_RATIO = 16f / 9;

  private float aspectRatio = DEFAULT_ASPECT_RATIO;

  private AspectRatioConstraintBase aspectRatioConstraintBase = AspectRatioConstraintBase.WIDTH;

  public AspectRatioImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    boolean isWidthBasedConstraint = AspectRatioConstraintBase.WIDTH == aspectRatioConstraintBase;

    // The base side is the spec size whatever the spec mode is.
    int baseLength = View.MeasureSpec.getSize(heightMeasureSpec);
    if (isWidthBasedConstraint) baseLength = View.MeasureSpec.getSize(widthMeasureSpec);

    int maxLength = isWidthBasedConstraint ? getMaxHeight() : getMaxWidth();

    int calculatedLength = calculateLength(aspectRatioConstraintBase, widthMeasureSpec, heightMeasureSpec);

    // Example: width base 1600 at 16/9 gives height 900; with maxHeight 600 the height becomes 600
    // and the width is recomputed as 600 × 16/9 = 1066.
    if (calculatedLength > maxLength) {
      calculatedLength = maxLength;

      if (isWidthBasedConstraint) {
        // The clamped pixel count is passed where a spec is expected; MeasureSpec.getSize reads a
        // small non-negative value with no mode bits back as itself.
        baseLength = calculateLength(AspectRatioConstraintBase.HEIGHT, widthMeasureSpec, calculatedLength);
      } else {
        baseLength = calculateLength(AspectRatioConstraintBase.WIDTH, calculatedLength, heightMeasureSpec);
      }
    }

    if (isWidthBasedConstraint) {
      setMeasuredDimension(baseLength, calculatedLength);
    } else {
      setMeasuredDimension(calculatedLength, baseLength);
    }
  }

  private int calculateLength(
          AspectRatioConstraintBase aspectRatioConstraintBase,
          int widthMeasureSpec,
          int heightMeasureSpec) {

    boolean isWidthBasedConstraint = AspectRatioConstraintBase.WIDTH == aspectRatioConstraintBase;

    int baseLength = View.MeasureSpec.getSize(heightMeasureSpec);
    if (isWidthBasedConstraint) baseLength = View.MeasureSpec.getSize(widthMeasureSpec);

    // A width base is divided by the ratio and a height base multiplied by it; the cast truncates,
    // so 1000 wide at 16/9 gives 562.
    return (int) (baseLength * (isWidthBasedConstraint ? 1 / aspectRatio : aspectRatio));
  }

  public float getAspectRatio() {
    return aspectRatio;
  }

  /**
   * No layout request is made, so a new ratio applies at the next measure pass.
   */
  public void setAspectRatio(float aspectRatio) {
    this.aspectRatio = aspectRatio;
  }

  public AspectRatioConstraintBase getAspectRatioConstraintBase() {
    return aspectRatioConstraintBase;
  }

  public void setAspectRatioConstraintBase(AspectRatioConstraintBase aspectRatioConstraintBase) {
    this.aspectRatioConstraintBase = aspectRatioConstraintBase;
  }

  public enum AspectRatioConstraintBase {
    WIDTH,
    HEIGHT
  }
}
