/*
 * Shows the choices of a quality ListPreference as rows with a label, a description and a radio
 * button, for either playback or sync quality depending on isSync. Tapping a row saves the row
 * position as the chosen quality in Preferences and redraws the list. After a short delay on the
 * main looper it copies the position into the ListPreference and tells the registered listener.
 * Radio states are always read back from Preferences, so the stored index and the row position
 * must agree.
 */
package tv.vhx.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.preference.ListPreference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import tv.vhx.BaseActivity;
import tv.vhx.Preferences;
import tv.vhx.R;

public class VideoQualityListAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final CharSequence[] entries;
    private final CharSequence[] description;
    /**
     * Selects both the description array and which stored preference, sync or playback quality, is
     * read and written.
     */
    private final boolean isSync;
    private final ListPreference listPreference;
    /**
     * Optional; clicks work without one, and the delayed callback checks for null before using it.
     */
    private OnVideoQualitySelectedListener onVideoQualitySelectedListener;

    public VideoQualityListAdapter(Context context, CharSequence[] entries,
                                   CharSequence[] entryValues, boolean isSync,
                                   ListPreference listPreference) {
        this.isSync = isSync;
        this.listPreference = listPreference;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.entries = entries;
        // The description array is indexed by row position, so it needs at least as many items as
        // entries or getView throws for the extra rows.
        int descriptionResId = isSync ? R.array.video_sync_quality_description :
                R.array.video_quality_description;
        description = context.getResources().getStringArray(descriptionResId);
    }

    @Override
    public int getCount() {
        return entries.length;
    }

    @Override
    public Object getItem(int i) {
        // The item for a row is just its position, which is also the value saved as the quality.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        // The handler saves the index first, so that notifyDataSetChanged redraws every radio
        // button from the updated preference.
        View.OnClickListener cellClicked = new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                BaseActivity.disableMultipleClicks(view);
                if (isSync) {
                    Preferences.with(view.getContext()).setSyncQuality(i);
                } else {
                    Preferences.with(view.getContext()).setVideoQuality(i);
                }
                notifyDataSetChanged();
                // Runs 200 ms later on the main looper. Any exception thrown by the listener is
                // caught and dropped, so it cannot escape into the main looper.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listPreference.setValueIndex(i);
                        try {
                            if (onVideoQualitySelectedListener != null) {
                                onVideoQualitySelectedListener.onSelected(i);
                            }
                        } catch (Exception e) {
                        }
                    }
                }, 200);
            }
        };

        // A new row is inflated on every call and the passed-in view is not reused, so each row's
        // state is rebuilt from Preferences.
        View newView = inflater.inflate(R.layout.video_quality_list_preference_row, viewGroup, false);
        newView.setClickable(true);
        TextView text = newView.findViewById(R.id.video_quality_row_text_view);
        text.setText(entries[i]);
        TextView textDescription = newView.findViewById(R.id.video_quality_row_description_view);
        textDescription.setText(description[i]);
        RadioButton button = newView.findViewById(R.id.video_quality_row_radio_button);
        // A row is checked only when the stored quality index equals its position.
        if (isSync) {
            button.setChecked(Preferences.with(newView.getContext()).getSyncQuality() == i);
        } else {
            button.setChecked(Preferences.with(newView.getContext()).getVideoQuality() == i);
        }
        // The button and the whole row share one handler, so tapping either one selects the row.
        button.setOnClickListener(cellClicked);
        newView.setOnClickListener(cellClicked);
        return newView;
    }

    public void setOnVideoQualitySelectedListener(OnVideoQualitySelectedListener onVideoQualitySelectedListener) {
        this.onVideoQualitySelectedListener = onVideoQualitySelectedListener;
    }

    public interface OnVideoQualitySelectedListener {
        void onSelected(int quality);
    }
}
