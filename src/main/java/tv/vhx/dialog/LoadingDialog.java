/*
 * Shows a full-screen, non-cancelable loading overlay whose shade fades in and out through
 * ViewCompat property animations. The constructor builds and shows the Dialog at once unless the
 * owning Activity is finishing, and the static show then starts the fade-in. The instance listens
 * to its own fade-out, so the underlying Dialog closes only when that animation ends or is
 * cancelled. show returns null for a null context.
 */
package tv.vhx.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import tv.vhx.R;

public class LoadingDialog implements ViewPropertyAnimatorListener {

    private Dialog dialog;
    private View shadowScreen;

    /**
     * Private, so instances come only from the static show methods, which skip construction on a
     * null context.
     */
    private LoadingDialog(Context context, boolean fullscreen){

        if(context != null){

            if(Looper.myLooper() == null)
                Looper.prepare();

            int theme = R.style.Dialog;
            if(fullscreen){
                theme = R.style.FullscreenDialog;
            }

            this.dialog = new Dialog(context, theme);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            View rootView = inflater.inflate(R.layout.loading_overlay, null);
            dialog.setContentView(rootView);

            // The dialog itself adds no dim; the darkening comes from the shade view's alpha.
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

            Window window = dialog.getWindow();
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

            shadowScreen = rootView.findViewById(R.id.shadow_screen);
            // Starts the shade transparent so showAnimated can fade it in.
            //noinspection deprecation
            ViewCompat.setAlpha(shadowScreen, 0);
            dialog.setCancelable(false);

            if(context instanceof Activity && ((Activity) context).isFinishing()){
                // activity is gone, don't show dialog.
            }else{
                // The dialog appears here, before showAnimated runs, with the shade still
                // transparent.
                dialog.show();
            }
        }
    }

    public static LoadingDialog show(Context context){
        return show(context, false);
    }

    public static LoadingDialog show(Context context, boolean fullscreen){

        LoadingDialog loadingDialog = null;

        if(context != null){
            loadingDialog = new LoadingDialog(context, fullscreen);
            loadingDialog.showAnimated();
        }

        return loadingDialog;
    }

    public void dismiss(){
        dismissAnimated();
    }

    /**
     * The listener is set to null because a view's property animator keeps its listener; otherwise
     * a fade-in after an earlier dismiss would close the dialog when it ended.
     */
    private void showAnimated(){
        if(shadowScreen != null) {
            //noinspection deprecation
            ViewCompat.animate(shadowScreen).alpha(1).setDuration(300).setListener(null);
        }
    }

    private void dismissAnimated(){
        if(shadowScreen != null) {
            //noinspection deprecation
            ViewCompat.animate(shadowScreen).alpha(0).setDuration(300).setListener(this);
        }
    }

    /**
     * Alpha above zero counts as showing, which includes a shade partway through either fade.
     */
    private boolean isShowing(){
        //noinspection deprecation
        return shadowScreen != null && ViewCompat.getAlpha(shadowScreen) > 0;
    }

    @Override
    public void onAnimationStart(View view) {

    }

    @Override
    public void onAnimationEnd(View view) {
        // Dismiss failures are swallowed, for example when the window was never shown because the
        // Activity was finishing.
        try{dialog.dismiss();} catch (Exception ex){}
    }

    @Override
    public void onAnimationCancel(View view) {
        try{dialog.dismiss();} catch (Exception ex){}
    }
}
