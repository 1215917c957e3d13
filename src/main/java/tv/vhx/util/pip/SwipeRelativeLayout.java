/*
 * Watches every touch event before this layout's children get it. A drag becomes scaled distance
 * steps along one axis, reported to a listener; a touch that ends without a swipe and that no
 * child consumed is reported as a tap. Once a move passes the threshold, the gesture locks to the
 * horizontal or vertical axis until the finger lifts or the gesture is cancelled. Swipes are
 * tracked only after setSwipeEnable(true), and their scale comes from rate, which the listener
 * setter adjusts by display density.
 */
package tv.vhx.util.pip;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import tv.vhx.util.LoggerHelper;

public class SwipeRelativeLayout extends RelativeLayout {

	/**
	 * Anchor of the active pointer; each reported move advances it by the scaled step rather than
	 * the full dx or dy.
	 */
	private float mLastTouchX;
	private float mLastTouchY;
	private int mActivePointerId = MotionEvent.INVALID_POINTER_ID;

	private boolean isSwipeEnabled;
	private OnInteractionListener onInteractionListener;

	public static final int HORIZONTAL_STATE = 1;
	public static final int VERTICAL_STATE = 2;
	private boolean tapped;

	/**
	 * Divisor applied to raw pixel movement, both for the threshold test and for the distances
	 * passed to the listener.
	 */
	private float rate = 2;
	private final int THRESHOLD = 5;
	private final int NO_STATE = 0;

	/**
	 * pressed makes dispatchTouchEvent return true through a gesture; moved records that some move
	 * passed the threshold.
	 */
	boolean pressed = false;
	boolean moved = false;
	private int swipingState = NO_STATE;

	public SwipeRelativeLayout(Context context) {
		super(context);
	}

	public SwipeRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SwipeRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setSwipeEnable(boolean enable){
		isSwipeEnabled = enable;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		final int action = MotionEventCompat.getActionMasked(ev);
		switch (action) {
		case MotionEvent.ACTION_DOWN: {
			final int pointerIndex = MotionEventCompat.getActionIndex(ev);
			final float x = MotionEventCompat.getAxisValue(ev, MotionEvent.AXIS_X, pointerIndex);
			final float y = MotionEventCompat.getAxisValue(ev, MotionEvent.AXIS_Y, pointerIndex);
			mLastTouchX = x;
			mLastTouchY = y;
			mActivePointerId = MotionEventCompat.getPointerId(ev, 0);
			pressed = true;
			tapped=false;
			break;
		}
		case MotionEvent.ACTION_UP:
		{
			mActivePointerId = MotionEvent.INVALID_POINTER_ID;
			if (onInteractionListener!=null) {
				// A gesture counts as a swipe only if an axis was locked and a move passed the
				// threshold; anything else is marked as a tap, and only when a listener is set.
				if (swipingState!=NO_STATE && moved) {
					onInteractionListener.onFinishedSwiping(swipingState);
				}else{
					tapped=true;
				}
			}
			swipingState = NO_STATE;
			mLastTouchX = 0;
			mLastTouchY = 0;
			// pressed stays true past the up only when the gesture was a swipe, so only then is
			// the up reported as handled regardless of the children.
			pressed = pressed && moved;
			moved = false;
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			final int pointerIndex = MotionEventCompat.findPointerIndex(ev,
					mActivePointerId);

			final float x = MotionEventCompat.getAxisValue(ev,
					MotionEvent.AXIS_X, pointerIndex);
			final float y = MotionEventCompat.getAxisValue(ev,
					MotionEvent.AXIS_Y, pointerIndex);

			final float dx = x - mLastTouchX;
			final float dy = y - mLastTouchY;

			if (isSwipeEnabled){
				// Example with rate 3: dx 20 and dy 6 give 20 / 3 ≈ 6.67 ≥ 5, so the axis locks
				// horizontal and 6.67 is reported. Once locked, every later move reports along
				// that axis whatever its size. When |dx| equals |dy| before locking, neither
				// branch runs, yet moved is still set.
				if (swipingState!=NO_STATE || Math.abs(dx)/rate>=THRESHOLD || Math.abs(dy)/rate>=THRESHOLD) {
					if ((Math.abs(dx)>Math.abs(dy) && swipingState==NO_STATE) || swipingState==HORIZONTAL_STATE) {
						swipingState = HORIZONTAL_STATE;
						if (onInteractionListener!=null) {
							onInteractionListener.onSwipingHorizontal(dx/rate);
						}
						mLastTouchX +=dx/rate;
					}else if ((Math.abs(dx)<Math.abs(dy) && swipingState==NO_STATE) || swipingState==VERTICAL_STATE) {
						swipingState = VERTICAL_STATE;
						if (onInteractionListener!=null) {
							onInteractionListener.onSwipingVertical(dy/rate);
						}
						mLastTouchY +=dy/rate;
					}
					moved = true;
				}
			}

			break;
		}

		case MotionEvent.ACTION_CANCEL: {
			mActivePointerId = MotionEvent.INVALID_POINTER_ID;
			// A cancelled gesture ends here, so the next one starts without an axis.
			swipingState = NO_STATE;
			moved = false;
			break;
		}

		case MotionEvent.ACTION_POINTER_UP: {
			final int pointerIndex = MotionEventCompat
					.getActionIndex(ev);
			final int pointerId = MotionEventCompat.getPointerId(ev,
					pointerIndex);

			// Re-anchoring on the remaining pointer stops the next dx and dy from jumping by the
			// gap between the two fingers.
			if (pointerId == mActivePointerId) {
				// This was our active pointer going up. Choose a new
				// active pointer and adjust accordingly.
				int newPointerIndex;
				if (pointerIndex == 0) {
					newPointerIndex = 1;
				}else{
					newPointerIndex = 0;
				}
				mLastTouchX = MotionEventCompat.getX(ev,
						newPointerIndex);
				mLastTouchY = MotionEventCompat.getY(ev,
						newPointerIndex);
				mActivePointerId = MotionEventCompat.getPointerId(ev,
						newPointerIndex);
			}
			break;
		}
		}
		boolean result = super.dispatchTouchEvent(ev);
		// A tap is reported only after an up that was not a swipe, and only when no child consumed
		// the event.
		if (!result && tapped && onInteractionListener!=null) {
			onInteractionListener.onTap();
		}
		result = result || pressed;
		return result;
	}

	public void setOnInteractionListener(OnInteractionListener listener) {

		// Scale the swipe rate by the display density
		float displayDensity = getResources().getDisplayMetrics().density;
		LoggerHelper.debugLog(this, "DENSITY: " + displayDensity);
		// Example: density 3 replaces rate with 3, while density 1.5 gives 2 × 1.5 = 3.
		if (displayDensity>rate){
			rate=displayDensity;
		}else{
			rate *= displayDensity;
		}
		this.onInteractionListener = listener;
	}

	/**
	 * Swiping callbacks receive distances already divided by rate, and onFinishedSwiping receives
	 * HORIZONTAL_STATE or VERTICAL_STATE.
	 */
	public interface OnInteractionListener {
		void onSwipingHorizontal(float distanceX);
		void onSwipingVertical(float distanceY);
		void onFinishedSwiping(int swipingState);
		boolean onTap();
	}

}
