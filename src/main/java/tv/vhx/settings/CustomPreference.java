package tv.vhx.settings;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * Preference whose title row can be hidden and whose summary can be drawn as a hint. Used for
 * the display name: with no name set, the title is empty and the summary shows a hint in the
 * hint color.
 */
public class CustomPreference extends Preference {

    private boolean titleEmpty;
    private boolean summaryIsHint;
    /**
     * The summary color before it is first drawn as a hint, to restore it afterwards.
     */
    private ColorStateList summaryColors;

    public CustomPreference(Context context) {
        super(context);
    }

    public CustomPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * @param isEmpty hides the title line, so only the summary shows
     */
    public void setTitle(String title, boolean isEmpty) {
        this.titleEmpty = isEmpty;
        setTitle(title);
        notifyChanged();
    }

    /**
     * @param showHint draws the summary in the hint color
     */
    public void setSummary(String summary, boolean showHint) {
        this.summaryIsHint = showHint;
        setSummary(summary);
        notifyChanged();
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        TextView titleView = (TextView) holder.findViewById(android.R.id.title);
        if (titleView != null) {
            titleView.setVisibility(titleEmpty ? View.GONE : View.VISIBLE);
        }

        TextView summaryView = (TextView) holder.findViewById(android.R.id.summary);
        if (summaryView != null) {
            if (summaryColors == null) {
                summaryColors = summaryView.getTextColors();
            }
            summaryView.setTextColor(summaryIsHint ? summaryView.getHintTextColors() : summaryColors);
        }
    }
}
