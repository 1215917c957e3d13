package tv.vhx.tv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.app.AlertDialog;

import com.activeandroid.ActiveAndroid;

import java.util.ArrayList;
import java.util.List;

import tv.vhx.Preferences;
import tv.vhx.R;
import tv.vhx.branded.BrandedManager;
import tv.vhx.util.SizeHelper;
import tv.vhx.util.connectivity.NetworkHelper;
import tv.vhx.watching.ContinueWatchingManager;

/**
 * Base of every TV screen. Leanback fragments are framework fragments, so this is a plain
 * Activity; the manifest gives each subclass a Theme.Leanback theme.
 */
public abstract class LeanbackActivity extends Activity {

    /**
     * Same address the phone's support e-mail goes to: branded apps add the svod_link subdomain.
     */
    public static String getSupportEmail(Context context) {
        String subdomain = context.getString(R.string.svod_link).toLowerCase().replaceAll("https?://(.*).streamsite.example", "$1");
        boolean isBranded = BrandedManager.isBranded(context);
        return "support" + (isBranded ? "+" + subdomain : "") + "@streamsite.example";
    }

    /**
     * The TV client credentials, chosen the way RestClient chooses them for TV devices.
     */
    public static String getClientId(Context context) {
        return context.getString(SizeHelper.isFireTV(context) ? R.string.ftv_client_id : R.string.atv_client_id);
    }

    public static String getClientSecret(Context context) {
        return context.getString(SizeHelper.isFireTV(context) ? R.string.ftv_client_secret : R.string.atv_client_secret);
    }

    public boolean isNetworkAvailable() {
        return NetworkHelper.isNetworkAvailable(this);
    }

    /**
     * Error dialog of the account screens. A TV has no mail app, so instead of a "contact support"
     * button it shows the support address under the message.
     */
    public void supportDialog(int message) {
        new AlertDialog.Builder(this, R.style.DarkDialog)
                .setMessage(getString(message) + "\n\n" + getString(R.string.tv_having_trouble_branded, getSupportEmail(this)))
                .setCancelable(true)
                .setPositiveButton(R.string.info_dialog_dismiss, null)
                .show();
    }

    /**
     * Clears the stored account and cached content, then starts browsing again from a fresh task
     * with "fromSignOut" set, so TVBrowseActivity skips its splash screen. The QA_server
     * preferences (base URL) are kept.
     */
    public void signOut() {
        Preferences.with(this).clearAll();
        ContinueWatchingManager.instance().clearContinueWatchingCache();
        clearDatabase();

        Intent intent = new Intent(this, TVBrowseActivity.class);
        intent.putExtra("fromSignOut", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Empties every table of the app's database; SQLite's own tables are left alone.
     */
    private static void clearDatabase() {
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        List<String> tables = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
        while (cursor.moveToNext()) {
            String tableName = cursor.getString(0);
            if (!tableName.equals("android_metadata") && !tableName.equals("sqlite_sequence")) {
                tables.add(tableName);
            }
        }
        cursor.close();
        for (String tableName : tables) {
            db.execSQL("DELETE FROM " + tableName);
        }
    }
}
