package tv.vhx.util.ui;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.Layout;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

/**
 * TextView that tells listeners whether its text is cut off by its line limit. The state is
 * worked out after each layout; a listener added later gets the state after the next layout.
 */
public class EllipsizingTextView extends AppCompatTextView {

    public interface EllipsizeListener {
        void ellipsizeStateChanged(boolean ellipsized);
    }

    private final List<EllipsizeListener> ellipsizeListeners = new ArrayList<>();
    /**
     * Null until reported, and reset when a listener is added, so the next layout reports again.
     */
    private Boolean reportedEllipsized;

    public EllipsizingTextView(Context context) {
        super(context);
    }

    public EllipsizingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EllipsizingTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void addEllipsizeListener(EllipsizeListener listener) {
        if (listener == null) {
            throw new NullPointerException();
        }
        ellipsizeListeners.add(listener);
        reportedEllipsized = null;
        requestLayout();
    }

    public void removeEllipsizeListener(EllipsizeListener listener) {
        ellipsizeListeners.remove(listener);
    }

    @Override
    public void setMaxLines(int maxLines) {
        super.setMaxLines(maxLines);
        reportedEllipsized = null;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        reportedEllipsized = null;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        boolean ellipsized = isEllipsized();
        if (reportedEllipsized == null || reportedEllipsized != ellipsized) {
            reportedEllipsized = ellipsized;
            // A copy, because listeners may remove themselves while being told.
            for (EllipsizeListener listener : new ArrayList<>(ellipsizeListeners)) {
                listener.ellipsizeStateChanged(ellipsized);
            }
        }
    }

    private boolean isEllipsized() {
        Layout layout = getLayout();
        if (layout == null) {
            return false;
        }
        int lineCount = layout.getLineCount();
        if (lineCount == 0) {
            return false;
        }
        // Without an ellipsize mode the layout keeps every line and the view clips them; with one,
        // the last shown line carries the ellipsis.
        return lineCount > getMaxLines() || layout.getEllipsisCount(lineCount - 1) > 0;
    }
}
