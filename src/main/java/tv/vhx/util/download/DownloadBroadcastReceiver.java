/*
 * Reacts to system download broadcasts. When a completed download succeeded and maps to a stored
 * offline video, it shows a notification half a second later that opens the home screen for that
 * video. Every broadcast, whatever its action, ends with a DLManager queue refresh.
 */
package tv.vhx.util.download;

import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import tv.vhx.R;
import tv.vhx.api.DBManager;
import tv.vhx.browse.HomeActivity;
import tv.vhx.model.VHXOfflineVideo;
import tv.vhx.tablet.HomeTabletActivity;
import tv.vhx.util.SizeHelper;

public class DownloadBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();

        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
            // A missing extra yields 0, which is still looked up; a null database result
            // suppresses the notification.
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
            final VHXOfflineVideo currentOfflineVideo = DBManager.getOfflineVideo(downloadId);

            long downloadStatus = DLManager.instance().getStatus(context, downloadId);
            if (downloadStatus == DownloadManager.STATUS_SUCCESSFUL && currentOfflineVideo != null) {
                // The notification is posted to the current thread's looper with a 500 ms delay
                // rather than shown at once.
                new Handler(Looper.myLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showNotification(context, currentOfflineVideo.vhxId);
                    }
                }, 500);
            }
        }

        // This sits outside the action check, so any broadcast delivered here refreshes the queue,
        // not only completions.
        DLManager.instance().refreshQueue(context);
    }

    private void showNotification(Context context, long videoId) {

        Class<?> activityClass = SizeHelper.isTablet(context) ? HomeTabletActivity.class : HomeActivity.class;

        Intent intent = new Intent(context, activityClass);
        intent.putExtra(HomeActivity.LAUNCH_VIDEO_EXTRA, videoId);

        // Request code 0 with FLAG_UPDATE_CURRENT keeps one shared pending intent whose extra is
        // replaced by the latest video id.
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        String title = "Video synced successfully";
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                .setTicker(title)
                .setContentTitle(title)
                .setContentText("Tap to see your offline videos")
                .setContentIntent(pIntent)
                .setAutoCancel(true);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 0 makes each new sync notification replace the previous one instead of
        // stacking.
        notificationManager.notify(0, builder.build());
    }
}
