package tv.vhx.settings;

import android.content.Context;
import android.support.v7.preference.ListPreference;
import android.util.AttributeSet;

/**
 * List preference that shows the chosen entry as its summary (the summary from XML shows while
 * nothing is chosen). SettingsFragment opens ListPreferenceWithValueDialog for it.
 */
public class ListPreferenceWithValue extends ListPreference {

    public ListPreferenceWithValue(Context context) {
        super(context);
    }

    public ListPreferenceWithValue(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListPreferenceWithValue(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ListPreferenceWithValue(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public CharSequence getSummary() {
        CharSequence entry = getEntry();
        return entry != null ? entry : super.getSummary();
    }
}
