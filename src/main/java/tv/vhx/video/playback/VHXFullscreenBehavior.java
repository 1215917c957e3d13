/*
 * Implements the player library's fullscreen hooks on the owning activity. Entering locks the
 * screen to sensor landscape, hides the status and navigation bars, and listens for them coming
 * back. Exiting restores a portrait or free orientation and shows the bars again. isFullscreen
 * only flips when an owner activity exists.
 */
package tv.vhx.video.playback;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.View;

import com.valrebex.player.core.FullscreenBehavior;

import tv.vhx.util.SizeHelper;
import tv.vhx.util.VHXControlLayer;

public class VHXFullscreenBehavior extends FullscreenBehavior {

    private boolean isFullscreen;
    private VHXControlLayer controlLayer;

    public VHXFullscreenBehavior(boolean startsInFullscreen, VHXControlLayer vhxControlLayer) {
        isFullscreen = startsInFullscreen;
        controlLayer = vhxControlLayer;
    }

    @Override
    public boolean isFullscreen() {
        return isFullscreen;
    }

    @Override
    public void enterFullscreen() {
        Activity ownerActivity = getOwnerActivity();
        // Without an owner activity nothing changes, so isFullscreen keeps its old value.
        if (ownerActivity != null) {
            ownerActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            // Hide system UI
            ownerActivity.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN);


            ownerActivity.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int flags) {
                    // A cleared FULLSCREEN bit means the bars came back, as Android does after a
                    // touch when these flags are set without immersive mode, so the controls are
                    // shown.
                    if ((flags & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0 && controlLayer != null) {
                        controlLayer.toggleControlsVisibility(true);
                    }
                }
            });
            isFullscreen = true;
        }
    }

    @Override
    public void exitFullscreen() {
        Activity ownerActivity = getOwnerActivity();
        if (ownerActivity != null) {
            // Phones are held in portrait; tablets are left free to rotate.
            if (!SizeHelper.isTablet(ownerActivity)) {
                ownerActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                ownerActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
            ownerActivity.getWindow().getDecorView().setSystemUiVisibility(0);
            isFullscreen = false;
        }
    }
}
