/*
 * Builds the app's settings screen. The activity inflates activity_settings, routes the toolbar
 * back arrow to onBackPressed, logs a view event and tints the status bar. SettingsFragment loads
 * the preference tree from XML, seeds each control from the shared Preferences store, and writes
 * the new value back when a control changes. The display name is edited in a dialog and stored
 * only after the server answers with 204. Click handlers call disableMultipleClicks, which
 * switches a preference off for one second so repeated taps are ignored.
 */
package tv.vhx.settings;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.ListPreferenceDialogFragmentCompat;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import tv.vhx.BaseActivity;
import tv.vhx.Preferences;
import tv.vhx.R;
import tv.vhx.api.DBManager;
import tv.vhx.api.RestClient;
import tv.vhx.api.analytics.AnalyticsClient;
import tv.vhx.model.VHXOfflineVideo;
import tv.vhx.util.SupportEmailHelper;
import tv.vhx.util.ToastHelper;

public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);

        toolbar.setNavigationIcon(R.drawable.ic_back);
        // The arrow goes through onBackPressed, so the toolbar and the system Back key leave the
        // screen the same way.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                disableMultipleClicks(v);
                onBackPressed();
            }
        });

        // Sent on every onCreate, so an activity recreated after a configuration change logs the
        // event again.
        AnalyticsClient.sendEvent(this, "view", "settings");

        setStatusBarColorId(R.color.off_black);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Row divider decoration added to the fragment's list in onCreateView.
     */
    public static class SettingsDividerItemDecoration extends DividerItemDecoration
    {
        /**
         * Package-private shortcut used by the fragment; it fixes the orientation to HORIZONTAL.
         */
        SettingsDividerItemDecoration(final Context context) {
            super(context, DividerItemDecoration.HORIZONTAL);
        }

        public SettingsDividerItemDecoration(final Context context, final int orientation) {
            super(context, orientation);
        }

        @Override
        public void getItemOffsets(final Rect outRect, final View view, final RecyclerView parent, final RecyclerView.State state)
        {
            outRect.left = 0;
            outRect.right = 0;
            super.getItemOffsets(outRect, view, parent, state);
        }
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {
        /**
         * Kept in a field so the asynchronous name-update callback can refresh the same preference
         * after onCreatePreferences has returned.
         */
        private Preference displayName;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Must run first: every findPreference below looks up a key defined in this XML. A
            // missing key returns null, and the next method call on it fails.
            addPreferencesFromResource(R.xml.settings);

            ListPreference videoQualityPref = (ListPreference)findPreference("video_quality");
            // setValueIndex takes a position in the entry-values array, so the stored quality is
            // used as an index; for example, 0 selects the first entry.
            videoQualityPref.setValueIndex(Preferences.with(getActivity()).getVideoQuality());

            ListPreference syncQualityPref = (ListPreference)findPreference("sync_quality");
            syncQualityPref.setValueIndex(Preferences.with(getActivity()).getSyncQuality());

            displayName = findPreference("display_name");

            String username = Preferences.with(getActivity()).getUserName();
            // Title and hint are refreshed only when the XML declares this key as a
            // CustomPreference. The click listener below is attached either way.
            if (displayName instanceof CustomPreference) {
                ((CustomPreference)displayName).setTitle(username, username.isEmpty());
                // The hint is decided from the title actually set. For example, a blank stored
                // name gives a title of length 0, so the display-name hint becomes the summary.
                boolean showHint = (displayName.getTitle().length() == 0);
                ((CustomPreference)displayName).setSummary(showHint ? getString(R.string.settings_display_name_hint) : null, showHint);
            }

            displayName.setOnPreferenceClickListener(displayNameClicked);

            Preference contactSupport = findPreference("contact_support");
            contactSupport.setOnPreferenceClickListener(contactSupportClicked);

            Preference rateApp = findPreference("rate_app");
            rateApp.setOnPreferenceClickListener(rateAppClicked);

            Preference privacyPolicy = findPreference("privacy_policy");
            privacyPolicy.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(getActivity(), PrivacyPolicyActivity.class);
                    getActivity().startActivity(intent);

                    return true;
                }
            });

            Preference syncOverWifiPref = findPreference("sync_over_wifi_only");
            ((SwitchPreferenceCompat)syncOverWifiPref).setChecked(Preferences.with(getActivity()).isToSyncOverWifiOnly());
            syncOverWifiPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The setting changes only when no download is incomplete. Otherwise a dialog
                    // explains why, and both the switch and Preferences keep their old value.
                    List<VHXOfflineVideo> incompleteDownloads = DBManager.getIncompleteDownloads();
                    if (incompleteDownloads.isEmpty()) {
                        // Stores the inverse of isChecked because the change listener runs before
                        // the switch flips, so isChecked still holds the old state here; newValue
                        // is not read.
                        Preferences.with(getActivity()).setSyncOverWifiOnly(!((SwitchPreferenceCompat)preference).isChecked());
                    } else {
                        new AlertDialog.Builder(getActivity())
                                .setMessage(R.string.wifi_only_change_message)
                                .setPositiveButton(R.string.info_dialog_dismiss, null)
                                .show();
                    }
                    // Reuses the same list as the check above, so showing the dialog and rejecting
                    // the toggle always go together.
                    return incompleteDownloads.isEmpty();
                }
            });

            SwitchPreferenceCompat continuousPlaybackPref = (SwitchPreferenceCompat)findPreference("continuous_playback");
            continuousPlaybackPref.setChecked(Preferences.with(getActivity()).getContinuousPlayback());
            continuousPlaybackPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Same inverted read as the Wi-Fi switch: the switch still shows its previous
                    // state when this runs.
                    Preferences.with(getActivity()).setContinuousPlayback(!((SwitchPreferenceCompat)preference).isChecked());
                    return true;
                }
            });

            SwitchPreferenceCompat autoplayPreference = (SwitchPreferenceCompat)findPreference("autoplay");
            boolean autoplayValue = Preferences.with(getContext()).getAutoplay();
            autoplayPreference.setChecked(autoplayValue);
            autoplayPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    Preferences.with(getActivity()).setAutoplay(!((SwitchPreferenceCompat)preference).isChecked());
                    return true;
                }
            });

            boolean backgroundAudioValue = Preferences.with(getContext()).getBackgroundAudio();
            SwitchPreferenceCompat backgroundAudioPreference = (SwitchPreferenceCompat)findPreference("background_audio");

            // The bool resource picks the branch. When it is false, the switch is removed from the
            // app_settings category. When it is true, the switch is seeded from Preferences and
            // wired like the other switches.
            if(!getActivity().getResources().getBoolean(R.bool.background_audio)) {
                CustomPreferenceCategory appSettings = (CustomPreferenceCategory)findPreference("app_settings");
                appSettings.removePreference(backgroundAudioPreference);
            } else {
                backgroundAudioPreference.getPreferenceManager().getPreferenceScreen().removePreference(backgroundAudioPreference);
                backgroundAudioPreference.setChecked(backgroundAudioValue);
                backgroundAudioPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        Preferences.with(getActivity()).setBackgroundAudio(!((SwitchPreferenceCompat)preference).isChecked());
                        return true;
                    }
                });
            }

        }

        /**
         * Runs after the base class has built the list. It removes the list's padding and adds the
         * settings divider; a null view or list leaves both unchanged.
         */
        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
        {
            View v = super.onCreateView(inflater, container, savedInstanceState);
            RecyclerView lv = getListView();
            if (v != null) {
                lv = getListView();
                if (lv != null) {
                    lv.setPadding(0, 0, 0, 0);
                    lv.addItemDecoration(new SettingsDividerItemDecoration(lv.getContext()));
                }
            }
            return v;
        }

        /**
         * ListPreferenceWithValue rows open in their own dialog fragment; every other dialog
         * preference keeps the library's default dialog.
         */
        @Override
        public void onDisplayPreferenceDialog(Preference preference) {
            if (preference instanceof ListPreferenceWithValue) {
                // Create a new instance of ListPreferenceWithValueDialog with the key of the related
                // Preference
                ListPreferenceDialogFragmentCompat dialog = ListPreferenceWithValueDialog
                        .newInstance(preference.getKey());
                // The target fragment lets the dialog find its preference by key through this
                // fragment.
                dialog.setTargetFragment(this, 0);
                dialog.show(getActivity().getSupportFragmentManager(), null);
            } else {
                super.onDisplayPreferenceDialog(preference);
            }
        }

        /**
         * Opens an input dialog filled in with the stored name, and empty input is accepted. The
         * entered name goes to the server. It is saved and shown locally only on a 204 status; any
         * other success status changes nothing. A network failure shows a could-not-reach-server
         * toast.
         */
        final Preference.OnPreferenceClickListener displayNameClicked = new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                disableMultipleClicks(preference);

                new MaterialDialog.Builder(getActivity())
                        .theme(Theme.LIGHT)
                        .title(R.string.settings_display_name_dialog_title)
                        .positiveText(R.string.info_dialog_dismiss)
                        .inputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS)
                        .input(getString(R.string.settings_display_name_hint), Preferences.with(getActivity()).getUserName(), true,
                                new MaterialDialog.InputCallback() {
                                    @Override
                                    public void onInput(MaterialDialog materialDialog, final CharSequence charSequence) {
                                        final String name = charSequence.toString();
                                        RestClient.getApiService().updateUserDisplayName(
                                                RestClient.getDisplayNameMap(getActivity(), name),
                                                new Callback<String>() {
                                                    @Override
                                                    public void success(String s, Response response) {
                                                        // The response body string is not used; only the
                                                        // status decides whether the name is kept.
                                                        if (response.getStatus() == 204) {
                                                            Preferences.with(getActivity()).setUserName(name);

                                                            if (displayName instanceof CustomPreference) {
                                                                ((CustomPreference)displayName).setTitle(name, name.isEmpty());
                                                                // Same title and hint refresh as in
                                                                // onCreatePreferences. For example, saving an empty
                                                                // name brings the hint back as the summary.
                                                                boolean showHint = (displayName.getTitle().length() == 0);
                                                                ((CustomPreference)displayName).setSummary(showHint ? getString(R.string.settings_display_name_hint) : null, showHint);
                                                            }
                                                        }
                                                    }

                                                    @Override
                                                    public void failure(RetrofitError error) {
                                                        error.printStackTrace();
                                                        ToastHelper.showToast(getContext(), R.string.could_not_reach_server);
                                                    }
                                                }
                                        );
                                    }
                                }
                        )
                        .show();

                // Returning false lets the preference carry on with its normal click handling
                // after the dialog is shown.
                return false;
            }
        };

        final Preference.OnPreferenceClickListener rateAppClicked = new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                disableMultipleClicks(preference);

                // Tries the store app's market URI for this package first. If no activity handles
                // it, the catch opens the store's web page for the same package name.
                Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                // The new-document and multiple-task flags open the store in a separate task, and
                // no-history keeps it out of the back stack once the user leaves it.
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

                try {
                    startActivity(goToMarket);

                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
                }

                return false;
            }
        };

        final Preference.OnPreferenceClickListener contactSupportClicked = new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                disableMultipleClicks(preference);

                // Building and launching the support email is left entirely to SupportEmailHelper.
                SupportEmailHelper.openFeedbackEmailIntent(getActivity());
                return false;
            }
        };

    }

    /**
     * Disables the preference and posts a re-enable to the main looper 1000 ms later, so a second
     * tap within that second is ignored; a null preference does nothing. The posted runnable is
     * never cancelled, so it also runs if the screen has already closed.
     */
    private static void disableMultipleClicks(final Preference preference) {
        if (preference != null) {
            preference.setEnabled(false);
            final Handler handler = new Handler(preference.getContext().getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    preference.setEnabled(true);
                }
            }, 1000);
        }
    }

}
