/*
 * Binds one offline video row: title, duration, thumbnail, a circular progress measured in bytes,
 * a status suffix and, for finished DRM downloads, an expiry line. Title, duration, thumbnail and
 * the remove listener are set only when the shown title differs from the video's, so repeated
 * binds of the same video skip the image load. Progress, status and expiry are recomputed on every
 * bind from the model and DLManager. The remove icon opens a confirmation dialog and then asks the
 * adapter to remove the row at its current position on the main thread.
 */
package tv.vhx.download;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.rahatarmanahmed.cpv.CircularProgressView;

import java.util.Calendar;

import tv.vhx.BaseActivity;
import tv.vhx.BaseHolder;
import tv.vhx.R;
import tv.vhx.model.VHXOfflineVideo;
import tv.vhx.util.download.DLManager;
import tv.vhx.util.imaging.ImageHelper;
import tv.vhx.util.time.ReadableRelativeTimeSpan;

/**
 * A holder for the downloads adapter
 */
public class DownloadHolder extends BaseHolder {

    private final OnUnsyncClickListener onUnsyncClickListener;
    private final ImageView icon;
    private final ImageView thumb;
    private final TextView title;
    private final TextView duration;

    private final TextView statusTextView;
    private final TextView expiration;
    private final CircularProgressView downloadProgress;

    public DownloadHolder(DownloadAdapter downloadAdapter, View itemView) {
        super(itemView);
        onUnsyncClickListener = new OnUnsyncClickListener(downloadAdapter);
        thumb = (ImageView) itemView.findViewById(R.id.download_thumb);
        icon = (ImageView) itemView.findViewById(R.id.download_icon);

        title = (TextView) itemView.findViewById(R.id.download_title);
        duration = (TextView) itemView.findViewById(R.id.download_duration);

        statusTextView = (TextView) itemView.findViewById(R.id.download_status);
        expiration = (TextView) itemView.findViewById(R.id.download_expiration);

        downloadProgress = (CircularProgressView) itemView.findViewById(R.id.download_progress);
    }

    public void bind(VHXOfflineVideo offlineVideo){

        // True on first bind or when a recycled holder receives a different video; rebinding the
        // same title leaves these views as they are.
        if(title.getText() == null || (title.getText() != null && !title.getText().toString().equals(offlineVideo.getVideoTitle()))) {
            title.setText(offlineVideo.getVideoTitle());
            duration.setText(offlineVideo.getDuration());

            ImageHelper.load(thumb, offlineVideo.getThumbnailUrl());
            // Resets the progress so a recycled holder does not briefly show the previous video's
            // byte count.
            downloadProgress.setProgress(0);

            icon.setOnClickListener(onUnsyncClickListener);
        }

        final Context context = itemView.getContext();

        // Progress is measured in bytes: the maximum is the total size and the progress is the
        // bytes received.
        downloadProgress.setMaxProgress(offlineVideo.getTotalBytes());

        // The no-argument check reads the stored flag, while the context-based one gives the
        // current result; when the second reports done but the first did not, the download has
        // just finished on this bind.
        boolean wasCompleted = offlineVideo.isCompleted();
        boolean isCompleted = offlineVideo.isCompleted(context);
        onUnsyncClickListener.setCompleted(isCompleted);
        // A recycled holder may still show another item's expiry.
        expiration.setText("");

        if(isCompleted){
            downloadProgress.setProgress(offlineVideo.getTotalBytes());
            downloadProgress.setMaxProgress(offlineVideo.getTotalBytes());
            statusTextView.setText("");

            // On that first completed bind, a non-DRM download makes DLManager refresh its queue.
            if(!wasCompleted) {
                if(!offlineVideo.hasDrm())
                    DLManager.instance().refreshQueue(context);
            }

            if(offlineVideo.hasDrm() && offlineVideo.getExpirationDate() > 0) {
                boolean isExpiring = false;

                Calendar cal = Calendar.getInstance();
                long currentTime = cal.getTime().getTime();
                long playTime = offlineVideo.getExpirationDate();

                // Milliseconds left until expiry; for example, an expiry 90 minutes away gives
                // 5,400,000, which is formatted in minute units for the expires-in text, while
                // zero or less shows the expired text.
                long diff = playTime - currentTime;

                if(diff <= 0) {
                    isExpiring = true;
                }

                if(isExpiring) {
                    expiration.setText(R.string.download_expired);
                }else{
                    String dueIn = ReadableRelativeTimeSpan.INSTANCE.fromMilliseconds(context, diff, ReadableRelativeTimeSpan.TimeSpanUnit.MINUTES);
                    String expires = context.getString(R.string.download_expires_in, dueIn);
                    expiration.setText(expires);
                }
            }

        } else {
            // Bytes received so far as reported by DLManager; zero means nothing has arrived yet.
            long reportedBytes = DLManager.instance().calculateBytes(context, offlineVideo);

            downloadProgress.setProgress(reportedBytes);
            statusTextView.setText(reportedBytes > 0 ? "" : ", " + duration.getContext().getString(R.string.download_queued));

            // Status and reason use the platform DownloadManager constants.
            int status = DLManager.instance().getStatus(context, offlineVideo);
            int reason = DLManager.instance().getReason(context, offlineVideo.getDownloadId());

            boolean waitingForWiFi = false;
            // A pending download with reason 0 is waiting for Wi-Fi unless the active network is
            // Wi-Fi; PAUSED_QUEUED_FOR_WIFI is always shown as waiting for Wi-Fi.
            if(status == DownloadManager.STATUS_PENDING && reason == 0){
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                boolean isWiFi = activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;

                waitingForWiFi = !isWiFi;
            } else if(reason == DownloadManager.PAUSED_QUEUED_FOR_WIFI){
                waitingForWiFi = true;
            }

            // Each status starts with a comma and a space so it can follow other text on the row;
            // an empty string hides it.
            String statusText = "";

            if(waitingForWiFi){
                statusText = ", " + context.getString(R.string.download_waiting_for_wifi);
            } else if(reportedBytes == 0) {
                statusText = ", " + context.getString(R.string.download_queued);
            }

            // This final text replaces the one set just after the progress update.
            statusTextView.setText(statusText);

        }
    }

    /**
     * One listener per holder, created in the constructor and reused across binds; its completed
     * flag is updated on every bind.
     */
    private class OnUnsyncClickListener implements View.OnClickListener {

        final private DownloadAdapter downloadAdapter;
        boolean isCompleted = false;

        public OnUnsyncClickListener(DownloadAdapter downloadAdapter){
            this.downloadAdapter = downloadAdapter;
        }

        public void setCompleted(boolean completed){
            isCompleted = completed;
        }

        @Override
        public void onClick(View v) {

            BaseActivity.disableMultipleClicks(v);

            new AlertDialog.Builder(itemView.getContext(), R.style.DarkDialog)
                    .setTitle(R.string.download_remove_title)
                    .setMessage(R.string.download_remove_description)
                    .setNegativeButton(R.string.dialog_cancel, null)
                    .setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // The removal is posted to the main looper, and the position is read
                            // when the post runs, so a row that moved in the meantime is removed
                            // at its new position.
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {

                                    if (downloadAdapter != null) {
                                        downloadAdapter.remove(DownloadHolder.this.getLayoutPosition());
                                    }
                                }
                            });
                        }
                })
                .show();
        }
    }
}
