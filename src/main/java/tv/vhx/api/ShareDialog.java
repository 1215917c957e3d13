/*
 * Shows a full-screen overlay with a three-column grid of apps that can take a share intent. init
 * must run first: it stores the intent and lists the matching activities whose package holds
 * INTERNET permission. show then opens the dialog and runs two animation steps chained through
 * onAnimationEnd: the shadow fades in, then the grid slides up. Dismissing reverses this: the grid
 * slides down, then the shadow fades and the dialog closes. The class is also the key, click and
 * span-size listener for its own views.
 */
package tv.vhx.api;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.os.Looper;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

import tv.vhx.BaseActivity;
import tv.vhx.R;
import tv.vhx.video.ShareAdapter;
import tv.vhx.video.ShareOption;

@SuppressWarnings("ALL")
public class ShareDialog extends GridLayoutManager.SpanSizeLookup implements ViewPropertyAnimatorListener, DialogInterface.OnKeyListener, View.OnClickListener {
    /**
     * Each animation step uses half of this, 200 ms.
     */
    private final int DURATION = 400;

    private final Dialog dialog;
    private final RecyclerView grid;
    private final ShareAdapter adapter;
    private final View shadowScreen;
    /**
     * Screen height in pixels, used to push views just below the screen and as the base for the
     * slide-in target.
     */
    private final int height;

    /**
     * Tells onAnimationEnd whether the step that just ended belongs to showing or dismissing.
     */
    private boolean animatingIn;
    /**
     * Shared by every instance; filled by init and passed to each new ShareAdapter.
     */
    private static ArrayList<ShareOption> shareOptions;
    private static ArrayList<ShareOption> mailList;

    private static Intent shareIntent;

    public Context getContext() {
        return dialog != null ? dialog.getContext() : null;
    }

    private ShareDialog(Context context) {
        // Dialog needs a Looper on the calling thread, so one is prepared if that thread has none.
        if (Looper.myLooper() == null)
            Looper.prepare();

        dialog = new Dialog(context, R.style.Dialog);

        View overlay = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.share_overlay, null);
        dialog.setContentView(overlay);

        Window window = dialog.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        grid = (RecyclerView) overlay.findViewById(R.id.share_grid);
        shadowScreen = overlay.findViewById(R.id.shadow_screen);
        // The shadow starts transparent so the fade runs from 0 to 1, and isShowing reports false
        // until it begins.
        ViewCompat.setAlpha(shadowScreen, 0);

        dialog.show();
        dialog.setOnKeyListener(this);
        shadowScreen.setOnClickListener(this);

        WindowManager wm = (WindowManager) grid.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Example: on a 1920-pixel-high display the navigation overlay and grid are moved 1920
        // down, fully off-screen.
        height = size.y;

        ViewCompat.setTranslationY(overlay.findViewById(R.id.navigation_overlay), height);
        ViewCompat.setTranslationY(grid, height);

        GridLayoutManager layoutManager = new GridLayoutManager(grid.getContext(), 3);
        adapter = new ShareAdapter(this, shareOptions, shareIntent);
        // getSpanSize below decides how many of the 3 columns each item takes.
        layoutManager.setSpanSizeLookup(this);
        grid.setLayoutManager(layoutManager);
        grid.setAdapter(adapter);
    }

    public static void init(PackageManager pm, Intent shareIntent) {
        ShareDialog.shareIntent = shareIntent;
        initShareOptions(pm, shareIntent);
    }

    public static void show(Context context) {
        ShareDialog sd = new ShareDialog(context);
        sd.showAnimated();
    }

    /**
     * Always returns true so callers can report the action as handled; the dialog closes only
     * after the animations finish.
     */
    public boolean dismiss() {
        dismissAnimated();
        return true;
    }

    private void showAnimated() {
        animatingIn =  true;
        if (shadowScreen != null) {
            // With this as listener, the end of the fade starts the grid slide in onAnimationEnd.
            ViewCompat.animate(shadowScreen).alpha(1).setDuration(DURATION/2).setListener(this);
        }
    }

    private void dismissAnimated() {
        animatingIn = false;
        if (grid != null) {
            ViewCompat.animate(grid).translationY(height).setDuration(DURATION/2).setListener(this);
        }
    }

    public boolean isShowing() {
        return shadowScreen != null && ViewCompat.getAlpha(shadowScreen) > 0;
    }

    @Override
    public void onAnimationStart(View view) {}

    @Override
    public void onAnimationEnd(View view) {
        if (animatingIn) {
            // Example: height 1920 and grid height 600 give a translationY of 1320. The listener
            // is cleared so this is the last step.
            int animTo = height - grid.getHeight();
            ViewCompat.animate(grid).translationY(animTo).setDuration(DURATION/2).setListener(null);
        } else {
            // Second step of dismissal: fade the shadow and close the dialog.
            ViewCompat.animate(shadowScreen).alpha(0).setDuration(DURATION/2).setListener(null);
            dialog.dismiss();
        }
    }

    @Override
    public void onAnimationCancel(View view) {
        // A cancelled animation closes the dialog straight away.
        dialog.dismiss();
    }

    private static void initShareOptions(PackageManager pm, Intent shareIntent) {
        List<ResolveInfo> resInfoList = pm.queryIntentActivities(shareIntent, PackageManager.GET_INTENT_FILTERS);

        shareOptions = new ArrayList<>();

        ShareOption shareOption;
        for(ResolveInfo resInfo : resInfoList) {
            // Only activities whose package is granted INTERNET become options; the others are
            // skipped.
            int permission = pm.checkPermission(android.Manifest.permission.INTERNET, resInfo.activityInfo.packageName);
            boolean hasInternet = permission == PackageManager.PERMISSION_GRANTED;
            if (hasInternet) {
                shareOption = new ShareOption();
                shareOption.setTitle(String.valueOf(resInfo.activityInfo.loadLabel(pm)));
                shareOption.setIcon(resInfo.activityInfo.loadIcon(pm));
                shareOption.setPackageName(resInfo.activityInfo.packageName);
                shareOptions.add(shareOption);
            }
        }
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Back closes the overlay on key-up only; returning true consumes every key, Back or not.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            dismiss();
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        // A tap on the shadow outside the grid closes the overlay.
        BaseActivity.disableMultipleClicks(v);
        dismiss();
    }

    @Override
    public int getSpanSize(int position) {
        // View type 1 takes one of the three columns; every other type spans the full row.
        switch (adapter.getItemViewType(position)) {
            case 1:
                return 1;
        }
        return 3;
    }
}
