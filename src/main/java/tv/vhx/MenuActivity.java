/*
 * Base activity for screens with the navigation drawer; isHome, which returns true here and can be
 * overridden, switches between two modes. In home mode, initDrawer wires the toolbar hamburger,
 * drawer texts and toggle, and each resume refreshes the user's email, avatar and name. Back must
 * be pressed twice within the quit toast's window to exit. Otherwise the drawer is locked closed
 * and back and up act directly. initDrawer must run after the layout is set, since it looks up
 * views in it, and it sets the drawerLayout field that onOptionsItemSelected reads. Settings use
 * one cached dialog whose dismissal clears it and reruns onResume.
 */
package tv.vhx;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;

import tv.vhx.api.analytics.AnalyticsClient;
import tv.vhx.branded.BrandedManager;
import tv.vhx.settings.SettingsDialog;
import tv.vhx.util.NavigationBarHelper;
import tv.vhx.util.SupportEmailHelper;
import tv.vhx.util.imaging.ImageHelper;

public class MenuActivity extends GcmActivity {

    // ---------------------------------------------------------------------------------------------
    // Vars
    // ---------------------------------------------------------------------------------------------

    protected DrawerLayout drawerLayout;

    /**
     * Built once in onCreate and reused, so cancel() hides the same toast that the first back
     * press showed.
     */
    private Toast quitMessage;
    /**
     * Time in ms of the last back press that showed the toast. It starts at 0, so the first press
     * always shows it.
     */
    private long quitMessageShownAt;
    /**
     * Non-null only while a settings dialog exists; the dismiss listener clears it so the next
     * openSettings builds a fresh one.
     */
    private MaterialDialog settingsDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isHome()) {
            AnalyticsClient.sendEvent(this, "view", "browse");
        }

        quitMessage = Toast.makeText(this, R.string.quit_message, Toast.LENGTH_LONG);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);

        // QA overlays appear for every build type except release and universal. Each view is
        // optional in a given layout, hence the null checks.
        if (!"release".equals(BuildConfig.BUILD_TYPE) && !"universal".equals(BuildConfig.BUILD_TYPE)) {
            View server = findViewById(R.id.qa_server);
            if (server != null) {
                server.setVisibility(View.VISIBLE);

                TextView text = (TextView) server.findViewById(R.id.qa_server_text);
                if (text != null) {
                    // The regex strips the http or https scheme, so only the host and path are
                    // shown.
                    text.setText("Server: " + Preferences.with(this).getBaseUrl().replaceAll("https?://", "") + "\n" +
                            "Test IAS purchasing");
                }

                SwitchCompat testSwitch = (SwitchCompat) server.findViewById(R.id.test_ias);
                if (testSwitch != null) {
                    // The switch shows as on when canceled purchases are not accepted;
                    // acceptCanceledPressed writes the inverse back.
                    testSwitch.setChecked(!Preferences.with(this).acceptCanceled());
                }
            }
            View banner = findViewById(R.id.qa_banner);
            if (banner != null) {
                banner.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (isHome()) {
            setupUserInfo();
        }

        // Rebuilds the options menu on every resume, including the manual onResume call after
        // settings close.
        invalidateOptionsMenu();
    }

    @Override
    public void onBackPressed() {
        // The first back press shows the quit toast. A second press while it is visible exits.
        // When isHome() is false, back goes straight to super.
        if (isHome()) {
            // A text toast has no view from API 30 on: the toast counts as visible for its long duration (3.5 s).
            if (System.currentTimeMillis() - quitMessageShownAt > 3500) {
                // Worked case: a press at t=0 shows the toast. A press at t=2000 ms is within 3500
                // ms, so the toast is cancelled and the activity exits. A press at t=5000 ms
                // instead restarts the window.
                quitMessageShownAt = System.currentTimeMillis();
                quitMessage.show();
            } else {
                quitMessage.cancel();
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        if (item.getItemId() == android.R.id.home) {
            // Up opens the drawer only on home screens whose drawer is unlocked; this reads the
            // drawerLayout set by initDrawer.
            if (isHome() && drawerLayout.getDrawerLockMode(Gravity.START) == DrawerLayout.LOCK_MODE_UNLOCKED) {
                drawerLayout.openDrawer(Gravity.START);
            } else {
                // Calls super directly, bypassing the two-press quit logic in this class's
                // onBackPressed.
                super.onBackPressed();
            }
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    // ---------------------------------------------------------------------------------------------
    // Public Methods
    // ---------------------------------------------------------------------------------------------

    protected void setupUserInfo() {
        TextView email = (TextView) findViewById(R.id.user_email);
        // The email view marks a layout with the user header. Without it nothing else is touched;
        // with it, the avatar and name views must also exist.
        if (email != null) {
            email.setText(Preferences.with(this).getUserEmail());

            ImageView avatar = (ImageView) findViewById(R.id.user_avatar);
            // The default avatar is set first so a placeholder is shown before the thumbnail load
            // starts.
            avatar.setImageResource(R.drawable.default_avatar_copy);
            ImageHelper.loadAvatar(avatar, Preferences.with(this).getThumbnail());

            TextView userName = (TextView) findViewById(R.id.user_name);
            userName.setText(Preferences.with(this).getUserName());
            // An empty user name hides the row rather than leaving a blank line.
            userName.setVisibility(userName.getText().length() == 0 ? View.GONE : View.VISIBLE);
        }
    }

    public void signOutPressed(View view) {
        BaseActivity.disableMultipleClicks(view);

        openSignOutDialog(this, R.string.sign_out_title, R.string.sign_out_description, true);
    }

    public void tosPressed(View view) {
        // TOS link opens in browser
        BaseActivity.disableMultipleClicks(view);
        try {
            // The URL is the custom domain string plus /tos. Any exception from starting the
            // browser, such as no app handling the URL, is swallowed.
            String url = getString(R.string.svod_custom_domain) + "/tos";
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(browserIntent);
        } catch (Exception e) {
        }
    }

    public void havingTrouble(View view) {
        SupportEmailHelper.openFeedbackEmailIntent(view.getContext());
    }

    protected boolean isHome() {
        // Subclasses returning false get a locked drawer, plain back and up behavior, no user-info
        // refresh and no browse event.
        return true;
    }

    public void closeDrawer() {
        // Does nothing if initDrawer has not yet set the layout.
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(Gravity.START);
        }
    }

    protected void initDrawer() {
        drawerLayout = (DrawerLayout) findViewById(R.id.home_drawer_layout);

        if (isHome()) {
            boolean isBranded = BrandedManager.isBranded(this);

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                toolbar.setTitle("");
                toolbar.setNavigationIcon(R.drawable.hamburger);
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        drawerLayout.openDrawer(Gravity.START);
                    }
                });
            }

            String title = getString(R.string.svod_title);
            TextView drawerTitle = (TextView) findViewById(R.id.drawer_title);
            TextView drawerDesc = (TextView) findViewById(R.id.drawer_description);
            // Branded apps fill the logged-out drawer header. AVOD mode shows the free-account
            // wording, including on the subscribe button; otherwise the header shows the join
            // message with the app title.
            if (isBranded) {
                if (Preferences.with(this).isAVODEnabled()) {
                    drawerTitle.setText(getString(R.string.svod_title));
                    drawerDesc.setText(getString(R.string.drawer_description_avod));

                    TextView subscribeText = (TextView) drawerLayout.findViewById(R.id.subscribe_button_text);
                    subscribeText.setText(R.string.avod_create_free_account);
                } else {
                    drawerTitle.setText(getString(R.string.drawer_title_not_signed, title));
                    drawerDesc.setText(getString(R.string.subscription_join_message));
                }

                TextView appLoggedOutVersion = (TextView) findViewById(R.id.drawer_logged_out_app_version);
                appLoggedOutVersion.setText(getString(R.string.version, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE));
            }


            View havingTrouble = drawerLayout.findViewById(R.id.drawer_having_trouble);
            // Bottom padding is a third of the navigation bar height, using integer division; for
            // example, a 50 px bar gives 16 px.
            havingTrouble.setPadding(0, 0, 0, NavigationBarHelper.getNavBarHeight(this) / 3);


            TextView appVersion = (TextView) drawerLayout.findViewById(R.id.drawer_app_version);
            appVersion.setText(BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")");

            setSupportActionBar(toolbar);

            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
            toggle.setHomeAsUpIndicator(R.drawable.hamburger);
            // Registering the toggle as a drawer listener keeps its indicator in step with the
            // drawer opening and closing.
            drawerLayout.addDrawerListener(toggle);

            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        } else {
            // A drawer locked closed also makes onOptionsItemSelected treat up as back.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    protected void openSettings() {
        if (settingsDialog == null) {
            // Created lazily. The listener nulls the field before calling onResume, so a later
            // openSettings builds a new dialog rather than reusing the dismissed one.
            settingsDialog = SettingsDialog.newInstance(this, getSupportFragmentManager(), new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    settingsDialog = null;
                    // refresh the activity once settings are closed
                    MenuActivity.this.onResume();
                }
            });
        }

        // Repeated calls while the dialog is showing do not show it again.
        if (!settingsDialog.isShowing()) {
            settingsDialog.show();
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Event Listeners
    // ---------------------------------------------------------------------------------------------

    public void acceptCanceledPressed(View view) {
        BaseActivity.disableMultipleClicks(view);

        if (view instanceof SwitchCompat) {
            SwitchCompat checkbox = (SwitchCompat) view;
            // A checked switch stores acceptCanceled as false, the same inversion that
            // setContentView reads back.
            Preferences.with(this).setAcceptCanceled(!checkbox.isChecked());
        }
    }

}
