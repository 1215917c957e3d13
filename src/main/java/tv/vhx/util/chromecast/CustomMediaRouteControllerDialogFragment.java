/*
 * Supplies a media-route controller dialog that fills the screen without a frame, dims what lies
 * behind it, and drives play and pause of the current cast session directly. The fragment builds
 * the inner dialog in onCreateControllerDialog and forwards its dismissal to an optional listener
 * set by the caller. Once the inner dialog is created, it looks up the shared CastContext's
 * current session and wires the play/pause button to that session's RemoteMediaClient.
 */
package tv.vhx.util.chromecast;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.MediaRouteControllerDialog;
import android.support.v7.app.MediaRouteControllerDialogFragment;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.ResultCallback;

import tv.vhx.R;

public class CustomMediaRouteControllerDialogFragment extends MediaRouteControllerDialogFragment {

    private DialogInterface.OnDismissListener onDismissListener;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_FRAME with a fullscreen no-title theme makes the dialog's window cover the
        // screen with no dialog frame.
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @Override
    public MediaRouteControllerDialog onCreateControllerDialog(Context context, Bundle savedInstanceState) {
        return new CustomMediaRouteControllerDialog(context);
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The superclass handles the dismissal first; only then is the listener, if one was set,
        // given the same dialog.
        super.onDismiss(dialog);
        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialog);
        }
    }

    private class CustomMediaRouteControllerDialog extends MediaRouteControllerDialog {

        public CustomMediaRouteControllerDialog(Context context) {
            super(context);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            Window window = getWindow();
            if (window != null) {
                WindowManager.LayoutParams lp = window.getAttributes();
                // Together with FLAG_DIM_BEHIND, this darkens the content behind the window by
                // half, on a scale where 0 means no dimming and 1 means fully dark.
                lp.dimAmount = 0.5f;

                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }

            // The view is found by its id in the superclass's layout; if it is missing or is not
            // an ImageView, no click handler is set and the button keeps its default behavior.
            final View playPause = findViewById(R.id.mr_control_play_pause);
            final Drawable playDrawable = ContextCompat.getDrawable(getContext(), R.drawable.mr_media_play_light);
            final Drawable pauseDrawable = ContextCompat.getDrawable(getContext(), R.drawable.mr_media_pause_light);

            if (playPause instanceof ImageView) {
                // Each step of the chain is checked, so a missing owner activity, session manager
                // or active cast session just leaves the button unwired.
                if (getOwnerActivity() != null && CastContext.getSharedInstance(getContext()) != null &&
                        CastContext.getSharedInstance(getContext()).getSessionManager() != null &&
                        CastContext.getSharedInstance(getContext()).getSessionManager().getCurrentCastSession() != null) {

                    final RemoteMediaClient client = CastContext.getSharedInstance(getContext()).getSessionManager().getCurrentCastSession().getRemoteMediaClient();
                    if (client != null) {
                        playPause.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Disabling the button until the remote command reports back stops
                                // a second tap from sending another command while the first is
                                // pending.
                                playPause.setEnabled(false);
                                // The current remote state picks the command: if playing, it sends
                                // pause and shows the play icon when the result arrives; otherwise
                                // it sends play and shows the pause icon. The result's status is
                                // not read, so the icon changes and the button is re-enabled on
                                // any result.
                                if (client.isPlaying()) {
                                    client.pause().setResultCallback(new ResultCallback<RemoteMediaClient.MediaChannelResult>() {
                                        @Override
                                        public void onResult(@NonNull RemoteMediaClient.MediaChannelResult mediaChannelResult) {
                                            ((ImageView) playPause).setImageDrawable(playDrawable);
                                            playPause.setEnabled(true);
                                        }
                                    });
                                } else {
                                    client.play().setResultCallback(new ResultCallback<RemoteMediaClient.MediaChannelResult>() {
                                        @Override
                                        public void onResult(@NonNull RemoteMediaClient.MediaChannelResult mediaChannelResult) {
                                            ((ImageView) playPause).setImageDrawable(pauseDrawable);
                                            playPause.setEnabled(true);
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
            }
        }
    }
}
