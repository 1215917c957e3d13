/*
 * One test signs in, opens the phone home and waits for data to reach the database. It then signs
 * out through the drawer and its confirmation dialog, and checks that preferences and every table
 * are empty. Last, it checks that the launcher runs again and shows the sign-in gate. rows() is
 * the database check, summing row counts over the app's tables.
 */
package tv.vhx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.support.v7.app.AlertDialog;

import com.activeandroid.ActiveAndroid;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import tv.vhx.browse.HomeActivity;
import tv.vhx.host.AppHost;

/** A5: sign out from the drawer clears what was stored and starts the app again at the gate. */
@RunWith(RobolectricTestRunner.class)
public class SignOutTest {

    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    /** Rows in every table of the app's database. */
    private static long rows() {
        List<String> tables = new ArrayList<>();
        // Lists user tables only; android_metadata and sqlite_sequence are bookkeeping tables kept
        // by Android and SQLite that would stay non-zero.
        try (Cursor c = ActiveAndroid.getDatabase().rawQuery(
                "SELECT name FROM sqlite_master WHERE type='table' AND name NOT IN ('android_metadata','sqlite_sequence')", null)) {
            while (c.moveToNext()) {
                tables.add(c.getString(0));
            }
        }
        long rows = 0;
        for (String table : tables) {
            // Table names are quoted so a name that is an SQL keyword still works; each COUNT(*)
            // cursor has exactly one row.
            try (Cursor c = ActiveAndroid.getDatabase().rawQuery("SELECT COUNT(*) FROM \"" + table + "\"", null)) {
                c.moveToFirst();
                rows += c.getLong(0);
            }
        }
        return rows;
    }

    @Test
    public void signingOutFromTheDrawerClearsTheStoredStateAndStartsAgainAtTheGate() throws Exception {
        host = new AppHost("phone");
        host.signIn("ada@example.com", "ada-pass");
        Activity home = host.follow(host.start(LauncherActivity.class));
        assertEquals(HomeActivity.class, home.getClass());
        // Without stored rows first, the later zero-row check would prove nothing.
        host.waitFor("rows stored", () -> rows() > 0);
        // A signed-in user must get no gate, so no dialog shown so far may still be showing.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse("no gate for a signed-in user", d.isShowing());
        }

        home.findViewById(R.id.drawer_sign_out).performClick();
        // Idling lets the click's work run so the confirm dialog exists before it is read.
        host.idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        host.click(confirm.getButton(DialogInterface.BUTTON_POSITIVE));

        assertTrue(home.isFinishing());
        assertFalse(Preferences.with(home).isLoggedIn());
        assertFalse(Preferences.with(home).hasToken());
        assertEquals("@", Preferences.with(home).getUserEmail()); // its default: none stored
        assertEquals(0, rows());

        // Sign-out finishes home and starts the launcher, which routes back to home with the gate,
        // as on a fresh branded phone launch.
        Activity launcher = host.follow(home);
        assertEquals(LauncherActivity.class, launcher.getClass());
        Activity again = host.follow(launcher);
        assertEquals(HomeActivity.class, again.getClass());
        Dialog gate = ShadowDialog.getLatestDialog();
        assertTrue(gate.isShowing());
        assertTrue(AppHost.describe(gate.getWindow().getDecorView()).contains("branded_start_sign_in"));
    }
}
