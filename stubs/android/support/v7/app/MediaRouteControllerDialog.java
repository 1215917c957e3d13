/*
 * Stand-in for mediarouter-v7's MediaRouteControllerDialog: shows the selected route, a play/pause
 * button (id "mr_control_play_pause" of the app's resources, for subclasses to wire) and a button
 * that stops casting by going back to the device's own route.
 */
package android.support.v7.app;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.media.MediaRouter;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MediaRouteControllerDialog extends Dialog {

    public MediaRouteControllerDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final MediaRouter router = MediaRouter.getInstance(getContext());
        int padding = (int) (16 * getContext().getResources().getDisplayMetrics().density);

        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        TextView title = new TextView(getContext());
        title.setText(router.getSelectedRoute().getName());
        layout.addView(title);

        // This stub's play/pause button has no image or click handler and no volume control,
        // unlike the library dialog, which shows and drives the media session's playback.
        ImageButton playPause = new ImageButton(getContext());
        int playPauseId = getContext().getResources().getIdentifier("mr_control_play_pause", "id", getContext().getPackageName());
        if (playPauseId != 0) {
            playPause.setId(playPauseId);
        }
        layout.addView(playPause);

        Button stop = new Button(getContext());
        stop.setText("Stop casting");
        stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                router.getDefaultRoute().select();
                dismiss();
            }
        });
        layout.addView(stop);

        setContentView(layout);
    }
}
