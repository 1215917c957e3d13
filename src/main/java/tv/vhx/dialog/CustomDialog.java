/*
 * Builds an overlay Dialog from a caller-supplied layout and animates it in and out. The Builder
 * inflates the root layout, finds the content view (dialog_layout) and an optional shade view, and
 * show picks one of two entry paths from the fullscreen field: a slide-up, or a shade fade
 * followed by a slide-down. dismiss plays the exit animations and closes the dialog through
 * delayed posts timed to their durations. The constructor's fullscreen argument only picks the
 * theme; the constructor then resets the field to false, so setFullscreen(true) is needed for the
 * slide-up path.
 */
package tv.vhx.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import tv.vhx.BaseActivity;
import tv.vhx.R;

public class CustomDialog {

    public static class Builder {

        final Dialog dialog;
        final View layout;
        protected final View rootView;

        private Animation fadeOut;
        private Animation slideOut;

        private boolean cancelable;
        private boolean fullscreen;

        private final View shadowScreen;

        public Builder(Context context, int rootLayoutId, boolean fullscreen) {

            // Dialog construction creates a Handler, which needs a Looper on the calling thread,
            // so one is prepared when the thread has none.
            if(Looper.myLooper() == null)
                Looper.prepare();

            int theme = R.style.OverlayDialog;
            if(fullscreen){
                theme = R.style.FullscreenOverlayDialog;
            }

            this.dialog = new Dialog(context, theme);

            if(context instanceof Activity){
                dialog.setOwnerActivity((Activity) context);
            }

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

            // Inflated with a null parent, so the root's own layout params are dropped; the window
            // is forced to match the parent below.
            rootView = inflater.inflate(rootLayoutId,null);
            dialog.setContentView(rootView);

            // shadow_screen may be absent from the layout; showWindowed and dismiss check it for null.
            shadowScreen = rootView.findViewById(R.id.shadow_screen);
            layout = rootView.findViewById(R.id.dialog_layout);
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            // setFlags replaces only the masked bit, so this turns translucent status on without
            // touching other window flags.
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

            // Defaults every builder to cancelable and to the windowed entry path, whatever was
            // passed to the constructor.
            setCancelable(true);
            setFullscreen(false);

        }

        protected Builder(Context context, int rootLayoutId) {
            this(context, rootLayoutId, false);
        }

        public void setCancelable(boolean cancelable){
            this.cancelable = cancelable;
        }

        public void setFullscreen(boolean fullscreen){
            this.fullscreen = fullscreen;
        }

        public void dismiss(){

            // fadeOut doubles as a one-shot guard: it is loaded on the first call and never
            // cleared, so any later dismiss does nothing.
            if(fadeOut == null) {

                fadeOut = AnimationUtils.loadAnimation(dialog.getContext(), R.anim.fade_out);
                slideOut = AnimationUtils.loadAnimation(dialog.getContext(), R.anim.push_down_out);

                // The shade starts fading 100 ms after the slide ends; for example, with a 300 ms
                // slide and a 200 ms fade, the fade runs from 400 to 600 ms and the dialog closes
                // at 600 ms.
                fadeOut.setStartOffset(slideOut.getDuration() + 100);
                layout.startAnimation(slideOut);
                // Set right after starting the animation: the slide still draws while it runs, and
                // the view stays hidden once it ends instead of snapping back.
                layout.setVisibility(View.INVISIBLE);

                if (!fullscreen && shadowScreen != null) {
                    shadowScreen.startAnimation(fadeOut);
                    // We keep the dialog open until the shade screen has completed the animation.
                    shadowScreen.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                dialog.dismiss();
                            }catch (Exception e){}
                        }
                    }, fadeOut.getDuration() + fadeOut.getStartOffset());
                } else {
                    // With no shade to wait for (fullscreen, or no shadow screen in the layout), the
                    // dialog closes as soon as the slide ends.
                    layout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                dialog.dismiss();
                            }catch (Exception e){}
                        }
                    }, slideOut.getDuration());
                }

            }
        }

        public void show(){

            if(fullscreen){
                showFullscreen();
            }else{
                showWindowed();
            }
        }

        private void showFullscreen(){

            Animation slideIn = AnimationUtils.loadAnimation(dialog.getContext(), R.anim.push_up_in);

            layout.startAnimation(slideIn);

            try{
                dialog.show();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        private void showWindowed(){

            Animation fadeIn = AnimationUtils.loadAnimation(dialog.getContext(), R.anim.fade_in);
            Animation slideIn = AnimationUtils.loadAnimation(dialog.getContext(), R.anim.push_down_in);

            // The content slides in only after the shade has fully faded in.
            slideIn.setStartOffset(fadeIn.getDuration());

            if(shadowScreen != null){
                shadowScreen.startAnimation(fadeIn);
                shadowScreen.setVisibility(View.VISIBLE);
            }

            layout.startAnimation(slideIn);
            // The content is shown when its slide begins, which is after the start offset.
            layout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    layout.setVisibility(View.VISIBLE);
                }
            }, slideIn.getStartOffset());

            // The tap-to-dismiss listener is attached only after the slide ends, so taps during
            // the entry animation cannot dismiss; cancelable is read at that moment, not when show
            // is called.
            layout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(cancelable){
                        // Clicks on the root view, meaning the shade area around the content,
                        // dismiss the dialog.
                        rootView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                BaseActivity.disableMultipleClicks(v);
                                try {
                                    dismiss();
                                } catch (Exception ex){

                                }
                            }
                        });
                    }
                }
            }, slideIn.getStartOffset() + slideIn.getDuration());

            try{
                dialog.show();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        public boolean isShowing(){
            return dialog.isShowing();
        }

        public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
            dialog.setOnDismissListener(listener);
        }

        void setCancelListener(DialogInterface.OnCancelListener listener){
            dialog.setOnCancelListener(listener);
        }

        void setOnKeyListener(DialogInterface.OnKeyListener listener){
            dialog.setOnKeyListener(listener);
        }

    }
}
