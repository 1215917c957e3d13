/*
 * A shared base activity that sets up the REST client, billing, Chromecast and download
 * observation, and gives subclasses subscription dialogs, runtime and overlay permission requests,
 * status and navigation bar colouring, loading dialogs and sign-out. Each onResume asks the
 * SubscriptionHandler for the product list, and its onComplete or onError callback then reopens or
 * refreshes the subscribe dialog on the UI thread. Permission callbacks are parked in a map when a
 * request goes out and taken back out when onRequestPermissionsResult or onActivityResult answers
 * with PERMISSION_REQUEST_CODE. The fetched subscription list is static, so all activity instances
 * share it.
 */
package tv.vhx;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.activeandroid.ActiveAndroid;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.valrebex.player.chromecast.CastManager;
import com.valrebex.player.chromecast.CastManagerListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import tv.vhx.api.RestClient;
import tv.vhx.branded.BrandedManager;
import tv.vhx.dialog.LoadingDialog;
import tv.vhx.dialog.SubscribeDialog;
import tv.vhx.inapp.InAppListRequestListener;
import tv.vhx.inapp.PaymentListener;
import tv.vhx.inapp.PurchaseData;
import tv.vhx.inapp.Subscription;
import tv.vhx.inapp.SubscriptionHandler;
import tv.vhx.settings.PrivacyPolicyActivity;
import tv.vhx.settings.SettingsActivity;
import tv.vhx.util.download.DLManager;
import tv.vhx.watching.ContinueWatchingManager;

@SuppressLint("NewApi")
public class BaseActivity extends AppCompatActivity implements CastManagerListener, InAppListRequestListener, SubscribeDialog.SubscribeDialogResultListener {
    /**
     * The same code is used for runtime permission requests and for the overlay settings
     * screen; both result handlers match on it.
     */
    public static final int PERMISSION_REQUEST_CODE = 90;
    /**
     * Backgrounds whose weighted luminance is above this count as light, so toolbar items over
     * them are drawn black.
     */
    private static final int LUMINANCE_THRESHOLD = 140;
    public MenuItem mediaRouteMenuItem;
    /**
     * Stays null when Google Play services is unavailable, so every use here checks for null
     * first.
     */
    private CastManager castManager;
    private DLManager.DLManagerObserver dlManagerObserver;
    private LoadingDialog loadingDialog;
    private Handler navBarHandler;
    private ArrayList<String> skuList;
    private SubscribeDialog subscribeDialog;
    private SubscriptionHandler subscriptionHandler;
    private final Class[] NON_TRANSPARENT_BAR_ACTIVITIES = {LoginActivity.class, SettingsActivity.class, PrivacyPolicyActivity.class};
    /**
     * Static, so one list is shared across all BaseActivity instances; onComplete replaces it and
     * it keeps the last good value otherwise.
     */
    private static ArrayList<Subscription> subscriptions = new ArrayList<>();
    /**
     * Keyed by the permission name, or by the overlay settings action for overlay checks; an entry
     * is removed when its answer arrives, and a second request for the same key replaces the
     * earlier listener.
     */
    private HashMap<String, PermissionRequestListener> permissionRequestListener = new HashMap<>();

    /**
     * Receives the permission or action name that was asked for, together with whether it ended up
     * granted.
     */
    public interface PermissionRequestListener {
        void onResult(@NonNull String permission, boolean granted);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The REST client is set up only once per process; later activities reuse the existing
        // service.
        if (RestClient.getApiService() == null) {
            RestClient.init(getApplication());
        }
        if (this.subscriptionHandler == null) {
            this.subscriptionHandler = new SubscriptionHandler(this);
        }
        try {
            this.castManager = new CastManager(this);
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        }
        this.dlManagerObserver = new DLManager.DLManagerObserver(this);
        // Product ids come from two string resources, and empty ids are skipped, so the list holds
        // zero, one or two entries.
        String monthlyPlan = getString(R.string.monthly_id);
        String yearlyPlan = getString(R.string.yearly_id);
        this.skuList = new ArrayList<>();
        if (!monthlyPlan.isEmpty()) {
            this.skuList.add(monthlyPlan);
        }
        if (!yearlyPlan.isEmpty()) {
            this.skuList.add(yearlyPlan);
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Assumes onCreate ran, since both objects are created there unconditionally.
        this.dlManagerObserver.onDestroy();
        this.subscriptionHandler.onDestroy();
        this.castManager = null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The cast listener is registered here and removed in onPause, so callbacks reach only the
        // activity in the foreground.
        if (this.castManager != null) {
            this.castManager.addCastManagerListener(this);
        }
        // A copy of the id list is sent on every resume; the answer comes back through onComplete
        // or onError, which post their work onto the UI thread.
        this.subscriptionHandler.requestList(this, new ArrayList(this.skuList));
        DLManager.instance().updateLicenses(getApplicationContext());
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (this.castManager != null) {
            this.castManager.removeCastManagerListener(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing handler sees every activity result first; the overlay settings result is
        // handled afterwards on the shared request code.
        if (this.subscriptionHandler != null) {
            this.subscriptionHandler.onActivityResult(requestCode, resultCode, data);
        }
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                // Returning from the overlay permission settings screen
                PermissionRequestListener overlayPermissionListener = this.permissionRequestListener.remove(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                if (overlayPermissionListener != null) {
                    overlayPermissionListener.onResult(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Settings.canDrawOverlays(this));
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public static ArrayList<Subscription> getSubscriptions() {
        return subscriptions;
    }

    public void showSubscribeDialog() {
        showSubscribeDialog(SubscribeDialog.Step.PLAN);
    }

    public void showSubscribeDialog(SubscribeDialog.Step initialStep) {
        showSubscribeDialog(SubscribeDialog.SubscribeDialogSource.HOME, initialStep);
    }

    /**
     * A new dialog is built only when none is showing. The source is saved in Preferences so
     * onResumeSubscribeDialog and getSubscribeDialogSource can read it back later.
     */
    public void showSubscribeDialog(SubscribeDialog.SubscribeDialogSource source, SubscribeDialog.Step initialStep) {
        if (this.subscribeDialog == null || !this.subscribeDialog.isShowing()) {
            Preferences.with(this).setIASGSource(source);
            this.subscribeDialog = SubscribeDialog.newInstance(this, getSubscriptions(), getPurchases(), initialStep, source, this);
            this.subscribeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Clearing the field on dismiss lets the next call create a fresh dialog.
                    BaseActivity.this.subscribeDialog = null;
                }
            });
            this.subscribeDialog.show();
        }
    }

    public void onResumeSubscribeDialog() {
        // Only branded builds resume the dialog; otherwise the call does nothing.
        if (BrandedManager.isBranded(this)) {
            SubscribeDialog.SubscribeDialogSource source = Preferences.with(this).getIASGSource();
            if (shouldResumeSubscribeDialog()) {
                // SubscribeDialog.onResume returns the dialog to keep, and it replaces the stored
                // one.
                this.subscribeDialog = SubscribeDialog.onResume(this.subscribeDialog, this, getSubscriptions(), getPurchases(), source, this);
            }
        }
    }

    public SubscribeDialog.SubscribeDialogSource getSubscribeDialogSource() {
        return Preferences.with(this).getIASGSource();
    }

    /**
     * Hook that lets subclasses stop the dialog from resuming; the base version always allows it.
     */
    public boolean shouldResumeSubscribeDialog() {
        return true;
    }

    public void dismissSubscribeDialog() {
        if (this.subscribeDialog != null) {
            this.subscribeDialog.dismiss();
            this.subscribeDialog = null;
        }
    }

    @Override
    public void onComplete(ArrayList<Subscription> subscriptions) {
        // A null list or a non-branded build leaves the previously stored subscriptions in place.
        if (subscriptions != null && BrandedManager.isBranded(this)) {
            BaseActivity.subscriptions = subscriptions;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BaseActivity.this.onResumeSubscribeDialog();
                }
            });
        }
    }

    @Override
    public void onError(Exception e) {
        // Even on failure the dialog is resumed, using whatever subscriptions were stored before.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BaseActivity.this.onResumeSubscribeDialog();
            }
        });
        e.printStackTrace();
    }

    public void restorePressed(View view) {
        SubscribeDialog.restore(this, subscriptions, getPurchases(), SubscribeDialog.SubscribeDialogSource.HOME, this);
    }

    private ArrayList<PurchaseData> getPurchases() {
        ArrayList<PurchaseData> purchases;
        try {
            purchases = this.subscriptionHandler.getPurchases();
            if (!Preferences.with(this).acceptCanceled()) {
                // Drop purchases that will not auto-renew
                int i = 0;
                // After a removal, i is stepped back so the element that moved into slot i is
                // checked too; for example, [renewing, cancelled, cancelled] ends as [renewing].
                while (i < purchases.size()) {
                    if (!purchases.get(i).autoRenewing) {
                        purchases.remove(i);
                        i--;
                    }
                    i++;
                }
            }
        } catch (Exception e) {
            // Any failure while reading purchases gives an empty list, so callers never get null.
            purchases = new ArrayList<>();
        }
        return purchases;
    }

    public void setStatusBarColor(int color) {
        // The default tint of 78 scales each channel to 78 percent, which darkens the colour.
        setStatusBarColor(color, 78);
    }

    public int getStatusBarColor() {
        if (Build.VERSION.SDK_INT >= 21) {
            return getWindow().getStatusBarColor();
        }
        return 0;
    }

    public void setStatusBarColor(int color, int tint) {
        // Tint is a per-channel percentage; for example, 78 on (200, 100, 50) gives (156, 78, 39).
        // A negative tint leaves the colour unchanged, and below API 21 the bar is not touched.
        if (tint >= 0) {
            int red = tint * Color.red(color);
            int green = tint * Color.green(color);
            int blue = tint * Color.blue(color);
            color = Color.rgb(red / 100, green / 100, blue / 100);
        }
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            // setStatusBarColor has no effect without this flag.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // A colour value of 0 is fully transparent.
            if (color == 0) {
                // Content draws under a fully transparent status bar.
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }
            window.setStatusBarColor(color);
        }
    }

    public void setStatusBarColorId(int colorId) {
        // A tint of 100 keeps the resource colour unchanged.
        setStatusBarColor(ContextCompat.getColor(this, colorId), 100);
    }

    private double getColorLuminance(int color) {
        int R = Color.red(color);
        int G = Color.green(color);
        int B = Color.blue(color);
        // The weights add up to 1000 and integer division drops the fraction. White gives 255, so
        // black items are used; grey (140, 140, 140) gives exactly 140, which is not above the
        // threshold, so white items are used.
        return ((R * 299) + (G * 587) + (B * 114)) / 1000;
    }

    public int getToolbarItemsColor(int toolBarColor) {
        // Dark items on light bars, light items on dark bars.
        return isAboveColorThreshold(toolBarColor) ? Color.BLACK : Color.WHITE;
    }

    public boolean isAboveColorThreshold(int backColor) {
        return getColorLuminance(backColor) > LUMINANCE_THRESHOLD;
    }

    public void showLoadingDialog() {
        // Keeps at most one loading dialog; dismissLoadingDialog must run before another one can
        // be shown.
        if (this.loadingDialog == null) {
            this.loadingDialog = LoadingDialog.show(this);
        }
    }

    public void dismissLoadingDialog() {
        if (this.loadingDialog != null) {
            this.loadingDialog.dismiss();
            this.loadingDialog = null;
        }
    }

    @TargetApi(21)
    public void fadeNavBar(final boolean transparent) {
        // Fades the navigation bar colour (3, 3, 3) through 11 alpha steps posted about 50 ms
        // apart over roughly half a second.
        final int startAlpha = transparent ? 128 : 256;
        int STEPS = 11;
        int DURATION = 500;
        int TIME_PER_STEP = DURATION / 10;
        // Integer division gives steps of +11 when transparent and -11 otherwise.
        final int ALPHA_CHANGE = (transparent ? 128 : -128) / STEPS;
        if (this.navBarHandler == null) {
            this.navBarHandler = new Handler(Looper.myLooper());
        } else {
            // Any steps still pending from an earlier fade are cancelled, so two fades never
            // interleave.
            this.navBarHandler.removeCallbacksAndMessages(null);
        }
        int targetColor = Color.argb(transparent ? 255 : 128, 3, 3, 3);
        // If the bar already has the target colour, no steps are posted.
        if (getWindow().getNavigationBarColor() != targetColor) {
            for (int i = 0; i < STEPS; i++) {
                // With transparent set, alpha climbs from 139 to 249; without it, alpha falls from
                // 245 to 135.
                final int alpha = startAlpha + ((i + 1) * ALPHA_CHANGE);
                this.navBarHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The cap at 255 keeps the alpha inside the valid colour range.
                        int color = Color.argb(Math.min(255, alpha), 3, 3, 3);
                        BaseActivity.this.getWindow().setNavigationBarColor(color);
                    }
                }, i * TIME_PER_STEP);
            }
        }
    }

    /**
     * The dialog cannot be dismissed without choosing an option unless the cancel button is
     * requested, which also makes it cancelable.
     */
    static void openSignOutDialog(final BaseActivity activity, int title, int message, boolean withCancelButton) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DarkDialog).setTitle(title).setMessage(message).setCancelable(false).setPositiveButton(R.string.sign_out_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.signout();
            }
        });
        if (withCancelButton) {
            builder.setCancelable(true).setNegativeButton(R.string.sign_out_cancel, null);
        }
        builder.show();
    }

    /**
     * Clears preferences, the watching cache, the downloads and all table rows, then relaunches
     * the launcher activity with the clear-top flag and finishes this one.
     */
    public void signout() {
        Preferences.with(this).clearAll();
        ContinueWatchingManager.instance().clearContinueWatchingCache();
        // The downloads go before the table rows, which list them.
        DLManager.instance().clearDownloads(this);
        clearDatabase();
        // The launcher activity is restarted with clear-top and this activity finishes, so
        // navigation begins again from the launcher.
        Intent i = getPackageManager().getLaunchIntentForPackage(getPackageName());
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }

    private static void clearDatabase() {
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        List<String> tables = new ArrayList<>();
        // Every table in the ActiveAndroid database is listed from sqlite_master, and column 1 of
        // that table is the table name.
        Cursor cursor = db.rawQuery("SELECT * FROM sqlite_master WHERE type='table';", null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            String tableName = cursor.getString(1);
            // SQLite's and Android's own bookkeeping tables are kept.
            if (!tableName.equals("android_metadata") && !tableName.equals("sqlite_sequence")) {
                tables.add(tableName);
            }
            cursor.moveToNext();
        }
        cursor.close();
        // Deletion starts only after the cursor is closed; it removes rows but keeps the table
        // schemas.
        for (String tableName : tables) {
            db.execSQL("DELETE FROM " + tableName);
        }
    }

    public void buy(String subscriptionId, String email, PaymentListener listener) {
        try {
            // Purchase failures are only logged; the listener is left to the SubscriptionHandler.
            this.subscriptionHandler.buy(this, subscriptionId, email, listener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void disableMultipleClicks(final View v) {
        if (v != null) {
            // Disables the view for one second to absorb repeated taps.
            v.setEnabled(false);
            v.postDelayed(new Runnable() {
                @Override
                public void run() {
                    v.setEnabled(true);
                }
            }, 1000L);
        }
    }

    public CastManager getCastManager() {
        return this.castManager;
    }

    public void requestPermission(@NonNull final String permission, @NonNull final PermissionRequestListener listener, @Nullable final String deniedMessage) {
        // An already granted permission answers at once; otherwise the listener waits until the
        // system reply comes back.
        if (checkPermission(permission)) {
            listener.onResult(permission, true);
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission) && deniedMessage != null) {
            Toast toast = Toast.makeText(BaseActivity.this, deniedMessage, Toast.LENGTH_LONG);
            toast.show();
        } else {
            ActivityCompat.requestPermissions(BaseActivity.this, new String[]{permission}, PERMISSION_REQUEST_CODE);
            // The listener is stored under the permission name, which onRequestPermissionsResult
            // uses to find it.
            BaseActivity.this.permissionRequestListener.put(permission, listener);
        }
    }

    private boolean checkPermission(@NonNull String permission) {
        int result = ContextCompat.checkSelfPermission(this, permission);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    public void checkOverlayPermission(PermissionRequestListener listener) {
        // Below API 23 overlays need no grant, so the result is always true. Otherwise the answer
        // comes back through onActivityResult with PERMISSION_REQUEST_CODE.
        if (Build.VERSION.SDK_INT >= 23) {
            if (!Settings.canDrawOverlays(this)) {
                // The package URI opens the overlay settings for this app itself.
                Intent myIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                startActivityForResult(myIntent, PERMISSION_REQUEST_CODE);
                // Stored under the settings action string, which is the key onActivityResult looks
                // up.
                this.permissionRequestListener.put(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, listener);
                return;
            }
            listener.onResult(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, true);
            return;
        }
        listener.onResult(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        boolean granted = true;
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                // Only the first permission in the reply is looked at, which matches
                // requestPermission asking for one at a time.
                if (permissions.length > 0 && grantResults.length > 0) {
                    PermissionRequestListener listener = this.permissionRequestListener.remove(permissions[0]);
                    if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                    }
                    if (listener != null) {
                        listener.onResult(permissions[0], granted);
                    }
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override
    public void onSubscribeSuccess() {
    }

    @Override
    public void onSubscribeCanceled() {
    }

    @Override
    public void onBuySubscription(String subscriptionId, String email, PaymentListener listener) {
        // A purchase started from the subscribe dialog goes through the same buy path as direct
        // calls.
        buy(subscriptionId, email, listener);
    }

    @Override
    public void onFinished(SubscribeDialog.Step step) {
    }

    @Override
    public void onBrowseSelected() {
    }

    @Override
    public void onSignOut() {
        signout();
    }

    @Override
    public void onSessionStarting() {
    }

    @Override
    public void onSessionStarted() {
        // The options menu is rebuilt whenever a cast session starts or ends.
        invalidateOptionsMenu();
    }

    @Override
    public void onSessionStartFailed() {
    }

    @Override
    public void onSessionEnding() {
    }

    @Override
    public void onSessionEnded() {
        invalidateOptionsMenu();
    }

    @Override
    public void onVideoLoadingSuccess() {
    }

    @Override
    public void onVideoProgressUpdated(long progressMillis) {
    }

    @Override
    public void onVideoLoadingCanceled() {
    }

    @Override
    public void onVideoLoadingFailed() {
    }

    @Override
    public void onVideoPlaybackFinished() {
    }

    @Override
    public void onVideoStartedBuffering() {
    }

    @Override
    public void onVideoFinishedBuffering() {
    }
}
