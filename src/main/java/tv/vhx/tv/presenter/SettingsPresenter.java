/*
 * Renders the settings header of the TV browse screen from one inflated layout. Each bind checks
 * the stored login state: signed-in users get a sign-out button and an account-settings link,
 * signed-out users a sign-in button that opens InAppGateActivity and a privacy-policy link.
 * Support email and app version are filled in either way. The constructor's context serves string
 * lookups and is cast to TVBrowseActivity when sign-out is clicked.
 */
package tv.vhx.tv.presenter;

import android.content.Context;
import android.content.Intent;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.RowHeaderPresenter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import tv.vhx.BuildConfig;
import tv.vhx.Preferences;
import tv.vhx.R;
import tv.vhx.tv.InAppGateActivity;
import tv.vhx.tv.LeanbackActivity;
import tv.vhx.tv.TVBrowseActivity;

public class SettingsPresenter extends RowHeaderPresenter {

    private final Context context;

    public SettingsPresenter(Context context) {
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) parent.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.tv_settings_logged_in, parent, false);
        // Forces full opacity on the new header; the empty onSelectLevelChanged below does not
        // change it.
        view.setAlpha(1f);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder vh, Object item) {
        // Login state is read at every bind, so the button and link follow the current sign-in
        // whenever the row is rebound.
        if (Preferences.with(vh.view.getContext()).isLoggedIn())
            onBindLoggedIn(vh, item);
        else
            onBindLoggedOut(vh, item);

        ((TextView)vh.view.findViewById(R.id.tv_browse_settings_support_description)).setText(R.string.tv_customer_support);
        TextView settSupport = vh.view.findViewById(R.id.tv_browse_settings_support);
        settSupport.setText(LeanbackActivity.getSupportEmail(settSupport.getContext()));

        TextView settVersion = vh.view.findViewById(R.id.tv_browse_settings_version);
        // Inserts BuildConfig.VERSION_NAME into the app_version format.
        settVersion.setText(context.getString(R.string.app_version, BuildConfig.VERSION_NAME));
    }

    private void onBindLoggedIn(Presenter.ViewHolder vh, Object item) {
        TextView settButton = vh.view.findViewById(R.id.tv_browse_settings_button);
        // The button is optional in the layout, but the link and description views below are not;
        // a missing one throws NullPointerException.
        if (settButton != null) {
            settButton.setText(R.string.tv_sign_out);
            settButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The click fails with ClassCastException unless the constructor's context is
                    // a TVBrowseActivity.
                    TVBrowseActivity.openSignOutDialog((TVBrowseActivity) context, R.string.tv_sign_out, R.string.tv_sign_out_message, true);
                }
            });
        }

        ((TextView)vh.view.findViewById(R.id.tv_browse_settings_link_description)).setText(R.string.tv_manage_account_settings);
        TextView settLink = vh.view.findViewById(R.id.tv_browse_settings_link);
        // The account-settings link is the tv_settings_url format filled with the
        // svod_custom_domain string.
        settLink.setText(context.getString(R.string.tv_settings_url, settLink.getContext().getString(R.string.svod_custom_domain)));
    }

    private void onBindLoggedOut(Presenter.ViewHolder vh, Object item) {
        TextView settButton = vh.view.findViewById(R.id.tv_browse_settings_button);
        if (settButton != null) {
            settButton.setText(R.string.tv_sign_in);
            settButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(view.getContext(), InAppGateActivity.class);
                    view.getContext().startActivity(intent);
                }
            });
        }

        ((TextView)vh.view.findViewById(R.id.tv_browse_settings_link_description)).setText(R.string.tv_privacy_policy);
        TextView settLink = vh.view.findViewById(R.id.tv_browse_settings_link);
        // Built like the signed-in link but from the tv_privacy_url format.
        settLink.setText(context.getString(R.string.tv_privacy_url, settLink.getContext().getString(R.string.svod_custom_domain)));
    }

    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder vh) {
    }

    @Override
    protected void onSelectLevelChanged(ViewHolder vh) {
    }

}
