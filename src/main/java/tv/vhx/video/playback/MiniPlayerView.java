/*
 * Small grey-bordered frame that hosts the player for the current track and swallows every touch.
 */
package tv.vhx.video.playback;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import tv.vhx.R;

class MiniPlayerView extends FrameLayout {

    public MiniPlayerView(Context context) {
        super(context);
        setPadding(2,2,2,2);
        setBackgroundColor(ContextCompat.getColor(context, R.color.grey));
    }

    public void startPlayer() {
        VHXVideoPlayer player = VHXPlayerService.getPlayer(VHXPlayerService.getCurrentTrackInfo(getContext()), this, null);
        player.play();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true consumes touches so they do not fall through to views beneath the mini
        // player.
        return true;
    }
}
