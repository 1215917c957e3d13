/*
 * Robolectric tests of the settings screen against a stub server, for a signed-in customer. home()
 * signs in the way the app does: it gets a password-grant token, stores it with the e-mail,
 * launches the launcher activity and follows it to home. settings() opens the settings activity
 * from the drawer. clickRow, rename, pick and clickText drive the preference list and the dialogs
 * it opens, matching views by their described text. customer() reads the server's record with the
 * same token, so a test can check what the server stored as well as the local preferences.
 */
package tv.vhx.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import tv.vhx.LauncherActivity;
import tv.vhx.Preferences;
import tv.vhx.R;
import tv.vhx.api.RestClient;
import tv.vhx.api.TokenHolder;
import tv.vhx.host.AppHost;
import tv.vhx.model.VHXOfflineVideo;

/** B10: the settings screen (phone activity, tablet dialog) on a signed-in customer. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private AppHost host;
    /**
     * Token from home(), reused by customer() as the bearer credential.
     */
    private TokenHolder token;

    @After
    public void stop() {
        host.stop();
    }

    /** Signs ada in as the app does (password grant, token stored) and launches the app to its home. */
    private Activity home(String device) throws Exception {
        host = new AppHost(device);
        // The REST client is set up before getApiService is used on the next lines.
        RestClient.init(host.app);
        Preferences.with(host.app).setUserEmail("ada@example.com");
        token = RestClient.getApiService().fetchToken(RestClient.getLoginMap(host.app, "ada-pass"));
        Preferences.with(host.app).setToken(token);
        // Follows the launcher to the activity it starts, which is the home screen.
        return host.follow(host.start(LauncherActivity.class));
    }

    private Activity settings() throws Exception {
        Activity home = home("phone");
        host.click(home.findViewById(R.id.drawer_settings));
        Activity settings = host.follow(home);
        assertEquals(SettingsActivity.class, settings.getClass());
        return settings;
    }

    /** Clicks the settings row that shows the text, scrolling the list to it. */
    private void clickRow(View root, String text) {
        // Only rows that are laid out have view holders, so each position is scrolled to, measured
        // and laid out at a fixed 1080 by 1800 size before its holder is looked up.
        RecyclerView list = findList(root);
        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            list.scrollToPosition(position);
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1800);
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
            // Matching ": " + text + a line break needs the text to be a whole value in the
            // description, so a title that only begins with the text is not clicked.
            if (holder != null && AppHost.describe(holder.itemView).contains(": " + text + "\n")) {
                host.click(holder.itemView);
                return;
            }
        }
        // Reached when no position matched; the whole screen's description goes in the failure
        // message.
        throw new AssertionError("no row " + text + " in\n" + AppHost.describe(root));
    }

    /**
     * Depth-first search that returns the first RecyclerView in child order, or null when the tree
     * has none.
     */
    private static RecyclerView findList(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private String customer() throws Exception {
        // Asks the stub server for the signed-in customer's own record.
        HttpURLConnection c = (HttpURLConnection) new URL(host.server.getBaseUrl() + "/me/").openConnection();
        c.setRequestProperty("Authorization", "Bearer " + token.getAccessToken());
        // The "\A" delimiter makes next() return the whole response body as one token.
        try (Scanner s = new Scanner(c.getInputStream()).useDelimiter("\\A")) {
            return s.next();
        }
    }

    /** Goes back from a screen the app started to the one below it, as the system would. */
    private void back(Activity from, Activity to) {
        from.onBackPressed();
        host.idle();
        // Checks that the back press closed the upper screen before the lower one is resumed.
        assertTrue(from.isFinishing());
        // The lower activity is paused and resumed by hand, so its resume handling runs as it
        // would when the system brings it back.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(to);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(to);
        host.idle();
    }

    /**
     * Clicking the row opens an input dialog. The text is typed into it and confirmed with the
     * positive button, and the dialog is returned.
     */
    private MaterialDialog rename(View root, String row, String name) {
        clickRow(root, row);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        host.type(dialog.getInputEditText(), name);
        host.click(dialog.getActionButton(DialogAction.POSITIVE));
        return dialog;
    }

    @Test
    public void aNewDisplayNameIsSavedAndTheDrawerShowsIt() throws Exception {
        Activity home = home("phone");
        host.click(home.findViewById(R.id.drawer_settings));
        Activity settings = host.follow(home);
        assertEquals(SettingsActivity.class, settings.getClass());
        View root = settings.getWindow().getDecorView();

        rename(root, "Add a display name", "Ada L.");
        // Waits for the row's title to show the new name before checking the stored preference and
        // the server's record.
        host.settle("the new name", () -> AppHost.describe(root).contains("#title: Ada L.\n"));
        assertEquals("Ada L.", Preferences.with(host.app).getUserName());
        assertTrue(customer().contains("\"name\":\"Ada L.\""));

        // Back to home, whose resume shows the saved name in the drawer.
        back(settings, home);
        assertEquals("Ada L.", ((TextView) home.findViewById(R.id.user_name)).getText().toString());
    }

    @Test
    public void anEmptyNameIsRefusedByTheApiAndTheOldNameStays() throws Exception {
        View root = settings().getWindow().getDecorView();
        rename(root, "Add a display name", "Ada L.");
        host.settle("the new name", () -> AppHost.describe(root).contains("#title: Ada L.\n"));

        // The row is now titled with the name saved above, so the second rename finds it by that
        // title.
        rename(root, "Ada L.", "");
        host.settle("the refusal", () -> ShadowToast.getTextOfLatestToast() != null);
        // An empty name makes the app show the could-not-reach-server toast, and the name in
        // preferences, on the row and on the server stays the earlier one.
        assertEquals(host.app.getString(R.string.could_not_reach_server), ShadowToast.getTextOfLatestToast());
        assertEquals("Ada L.", Preferences.with(host.app).getUserName());
        assertTrue(AppHost.describe(root).contains("#title: Ada L.\n"));
        assertTrue(customer().contains("\"name\":\"Ada L.\""));
    }

    /** Clicks the nearest clickable view that holds the text. */
    private void clickText(View view, String text) {
        View found = find(view, text);
        if (found == null) {
            throw new AssertionError("no " + text + " in\n" + AppHost.describe(view));
        }
        // Climbs from the matching text to its first clickable ancestor, so a label inside a list
        // row clicks the row.
        while (!found.isClickable()) {
            found = (View) found.getParent();
        }
        host.click(found);
    }

    /**
     * Depth-first search for the first TextView whose whole text equals the given text, or null.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private String pick(View root, String row, String choice) throws Exception {
        clickRow(root, row);
        Dialog picker = ShadowDialog.getLatestDialog();
        // The picker's content is described before the choice is clicked, since the picker closes
        // afterwards.
        String shown = AppHost.describe(picker.getWindow().getDecorView());
        clickText(picker.getWindow().getDecorView(), choice);
        // Advances the main looper's clock by 300 ms, so work the click posted with a delay can
        // run.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        host.settle("the picker to close", () -> !picker.isShowing());
        return shown;
    }

    @Test
    public void theQualityPickersStoreTheChosenRowAndShowIt() throws Exception {
        View root = settings().getWindow().getDecorView();

        // Choosing 720p shows the HD description in the picker and stores video quality 2.
        assertTrue(pick(root, "Video quality", "720p").contains("#video_quality_row_description_view: HD"));
        assertEquals(2, Preferences.with(host.app).getVideoQuality());
        host.settle("the summary", () -> AppHost.describe(root).contains("Video quality\ntext #summary: 720p\n"));

        pick(root, "Download quality", "1080p");
        // Choosing 1080p for downloads stores sync quality 0 and shows it as the row's summary.
        assertEquals(0, Preferences.with(host.app).getSyncQuality());
        assertTrue(AppHost.describe(root).contains("Download quality\ntext #summary: 1080p\n"));
    }

    @Test
    public void theSwitchesChangeWhatThePlayerReads() throws Exception {
        View root = settings().getWindow().getDecorView();
        Preferences preferences = Preferences.with(host.app);
        // Values are read before the clicks and each is expected to flip, so the test holds for
        // any starting defaults.
        boolean continuous = preferences.getContinuousPlayback();
        boolean autoplay = preferences.getAutoplay();
        boolean background = preferences.getBackgroundAudio();

        clickRow(root, "Continuous playback");
        clickRow(root, "Autoplay");
        clickRow(root, "Background audio");

        assertEquals(!continuous, preferences.getContinuousPlayback());
        assertEquals(!autoplay, preferences.getAutoplay());
        assertEquals(!background, preferences.getBackgroundAudio());
    }

    /** S7: the change is refused while a download is incomplete, and the switch shows what the app keeps. */
    @Test
    public void wifiOnlyIsRefusedWhileADownloadIsIncomplete() throws Exception {
        Activity settings = settings();
        View root = settings.getWindow().getDecorView();
        // The Wi-Fi-only switch preference, found by its key in the settings fragment, shows what
        // the app keeps.
        SwitchPreferenceCompat wifiOnly = (SwitchPreferenceCompat) ((SettingsActivity.SettingsFragment) ((AppCompatActivity) settings)
                .getSupportFragmentManager().findFragmentById(R.id.settings_fragment)).findPreference("sync_over_wifi_only");
        assertTrue(Preferences.with(host.app).isToSyncOverWifiOnly());
        assertTrue(wifiOnly.isChecked());

        // A saved offline video record makes a download exist, so the change is refused with a
        // dialog and both the preference and the switch stay on.
        VHXOfflineVideo download = new VHXOfflineVideo();
        download.vhxId = 101;
        download.save();
        clickRow(root, "Download over Wi-Fi only");
        Dialog refusal = ShadowDialog.getLatestDialog();
        assertTrue(AppHost.describe(refusal.getWindow().getDecorView()).contains(host.app.getString(R.string.wifi_only_change_message)));
        refusal.dismiss();
        assertTrue(Preferences.with(host.app).isToSyncOverWifiOnly());
        assertTrue(wifiOnly.isChecked());

        // With the record deleted the same click goes through and turns both off.
        download.delete();
        clickRow(root, "Download over Wi-Fi only");
        assertFalse(Preferences.with(host.app).isToSyncOverWifiOnly());
        assertFalse(wifiOnly.isChecked());
    }

    @Test
    public void supportRateAndPrivacyOpenTheirScreens() throws Exception {
        Activity settings = settings();
        View root = settings.getWindow().getDecorView();

        clickRow(root, "Contact support");
        // Contact support starts a chooser that wraps a SENDTO intent with a mailto address.
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getData().toString().startsWith("mailto:support+"));

        // Lets the previous click's work finish before the next row is clicked.
        host.idle();
        clickRow(root, "Rate this app");
        Intent store = shadowOf(settings).getNextStartedActivity();
        assertEquals("market://details?id=tv.vhx.noizetv", store.getData().toString());

        host.idle();
        clickRow(root, "Privacy policy");
        // Privacy policy opens its own activity, whose web view loads the policy page.
        Activity policy = host.follow(settings);
        assertEquals(PrivacyPolicyActivity.class, policy.getClass());
        assertEquals("https://www.noizetv.example/privacy",
                shadowOf((WebView) policy.findViewById(R.id.privacy_policy_web_view)).getLastLoadedUrl());
    }

    @Test
    public void aTabletShowsTheSettingsInADialog() throws Exception {
        Activity home = home("tablet");
        host.click(home.findViewById(R.id.drawer_settings));
        // On a tablet no activity is started; the settings open in a SettingsDialog instead.
        assertEquals(null, shadowOf(home).getNextStartedActivity());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof SettingsDialog);
        View root = dialog.getWindow().getDecorView();
        assertTrue(AppHost.describe(root).contains("#title: Download over Wi-Fi only"));

        pick(root, "Video quality", "540p");
        // Choosing 540p stores video quality 3.
        assertEquals(3, Preferences.with(host.app).getVideoQuality());
        dialog.dismiss();
        host.idle();
        assertFalse(dialog.isShowing());
        // Dismissing the dialog removes the settings fragment from the home's fragment manager.
        assertEquals(null, ((AppCompatActivity) home).getSupportFragmentManager().findFragmentById(R.id.settings_fragment));
    }

    /** The screen is rotated while the system's permission dialog or overlay settings screen is up, then they answer. */
    @Test
    public void aRecreatedScreenTakesTheAnswersToRequestsItsEarlierSelfMade() throws Exception {
        host = new AppHost("phone");
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        // An array, so the lambdas can record an answer.
        final boolean[] answered = new boolean[1];
        SettingsActivity settings = controller.get();
        // The overlay check and the storage permission request are made by the first instance.
        settings.checkOverlayPermission((permission, granted) -> answered[0] = true);
        settings.requestPermission("android.permission.WRITE_EXTERNAL_STORAGE", (permission, granted) -> answered[0] = true, null);
        host.idle();

        SettingsActivity recreated = controller.recreate().get();
        // Both answers are delivered to the recreated instance.
        shadowOf(recreated).callOnActivityResult(SettingsActivity.PERMISSION_REQUEST_CODE, Activity.RESULT_CANCELED, null);
        recreated.onRequestPermissionsResult(SettingsActivity.PERMISSION_REQUEST_CODE,
                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, new int[]{0});
        host.idle();
        // Neither callback given to the earlier instance ran, and the new screen stayed open.
        assertFalse(answered[0]);
        assertFalse(recreated.isFinishing());
    }
}
