package tv.vhx.settings;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.ListPreferenceDialogFragmentCompat;

import tv.vhx.util.VideoQualityListAdapter;

/**
 * Quality picker for the video and download quality preferences: each row shows the quality and
 * its description. A tap stores the choice (the adapter does that) and closes the dialog.
 */
public class ListPreferenceWithValueDialog extends ListPreferenceDialogFragmentCompat {

    private static final String SYNC_QUALITY_KEY = "sync_quality";

    public static ListPreferenceDialogFragmentCompat newInstance(String key) {
        ListPreferenceWithValueDialog fragment = new ListPreferenceWithValueDialog();
        Bundle arguments = new Bundle(1);
        arguments.putString(ARG_KEY, key);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        ListPreference preference = (ListPreference) getPreference();

        VideoQualityListAdapter adapter = new VideoQualityListAdapter(builder.getContext(),
                preference.getEntries(), preference.getEntryValues(),
                SYNC_QUALITY_KEY.equals(preference.getKey()), preference);
        adapter.setOnVideoQualitySelectedListener(new VideoQualityListAdapter.OnVideoQualitySelectedListener() {
            @Override
            public void onSelected(int quality) {
                dismiss();
            }
        });

        builder.setAdapter(adapter, null);
        // Rows apply the choice themselves, so there is no OK button.
        builder.setPositiveButton(null, null);
    }
}
