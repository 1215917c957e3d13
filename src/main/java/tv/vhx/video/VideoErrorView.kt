/*
 * Shows a video error as a title and retry button that fade in and out. Each constructor inflates
 * the same layout, routes retry taps to retryPressed, and starts the view transparent and
 * INVISIBLE. showAs sets the title and posts a fade-in delayed by FADE_DURATION through a handler
 * kept in a field. hide then removes any pending fade-in before fading out. isShown treats zero
 * alpha as hidden.
 */
package tv.vhx.video

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.support.annotation.StringRes
import android.support.v4.view.ViewCompat
import android.support.v4.view.ViewPropertyAnimatorCompat
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import tv.vhx.BaseActivity
import tv.vhx.R

class VideoErrorView : RelativeLayout {
    enum class ErrorType(@param:StringRes val titleResId: Int) {
        GENERIC(R.string.video_generic_error),
        NETWORK(R.string.video_network_error)
    }

    /**
     * The lookups run on first use after inflation; !! throws if the layout lacks the id.
     */
    val title: TextView by lazy { findViewById<TextView>(R.id.video_error_title)!! }
    val retry: Button by lazy { findViewById<Button>(R.id.video_error_retry)!! }

    /**
     * While null, retry taps do nothing.
     */
    var retryPressed: (() -> Unit)? = null

    /**
     * Holds the delayed fade-in of showAs, so hide can cancel it.
     */
    private var fadeInHandler: Handler? = null

    companion object {
        private val FADE_DURATION = 300L
    }

    constructor(context: Context): super(context) {
        inflate(getContext(), R.layout.video_error_layout, this)
        onClick(retry) { retryPressed?.invoke() }
        ViewCompat.setAlpha(this, 0f)
        visibility = View.INVISIBLE
    }

    constructor(context: Context?, attrs: AttributeSet?): super(context, attrs) {
        inflate(getContext(), R.layout.video_error_layout, this)
        onClick(retry) { retryPressed?.invoke() }
        ViewCompat.setAlpha(this, 0f)
        visibility = View.INVISIBLE
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int): super(context, attrs, defStyleAttr) {
        inflate(getContext(), R.layout.video_error_layout, this)
        onClick(retry) { retryPressed?.invoke() }
        ViewCompat.setAlpha(this, 0f)
        visibility = View.INVISIBLE
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int): super(context, attrs, defStyleAttr, defStyleRes) {
        inflate(getContext(), R.layout.video_error_layout, this)
        onClick(retry) { retryPressed?.invoke() }
        ViewCompat.setAlpha(this, 0f)
        visibility = View.INVISIBLE
    }

    fun showAs(errorType: ErrorType) {
        title.setText(errorType.titleResId)

        // Handler() without arguments needs the calling thread's Looper, so one is prepared if
        // missing.
        if (Looper.myLooper() == null) {
            Looper.prepare()
        }

        // Reusing one handler lets hide's removeCallbacksAndMessages reach every fade-in posted so
        // far.
        fadeInHandler = fadeInHandler ?: Handler()
        // Example: the fade starts 300 ms after the call and lasts 300 ms; the view becomes
        // VISIBLE as it begins.
        fadeInHandler?.postDelayed({
            alpha(this, 1f)
                    .setDuration(FADE_DURATION)
                    .withStartAction { visibility = View.VISIBLE }
        }, FADE_DURATION)
    }

    fun hide() {
        fadeInHandler?.removeCallbacksAndMessages(null)
        alpha(this, 0f)
                .setDuration(FADE_DURATION)
                .withEndAction { visibility = View.INVISIBLE }
    }

    /**
     * During or after a fade-out the view can still be VISIBLE, so alpha decides.
     */
    override fun isShown(): Boolean {
        return ViewCompat.getAlpha(this) > 0f && super.isShown()
    }

    /**
     * showAs and hide chain their duration and visibility actions onto the returned animator.
     */
    fun alpha(view: View, value: Float): ViewPropertyAnimatorCompat {
        // Clear any start/end actions left over from a previous animation
        return ViewCompat.animate(view)
                .alpha(value)
                .withStartAction(null)
                .withEndAction(null)
    }

    /**
     * Every constructor uses this for the retry button; block receives the clicked view.
     */
    fun onClick(view: View, block: (View) -> Unit) {
        BaseActivity.disableMultipleClicks(view)
        view.setOnClickListener(block)
    }
}
