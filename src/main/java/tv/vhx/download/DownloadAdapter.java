package tv.vhx.download;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import tv.vhx.R;
import tv.vhx.api.DBManager;
import tv.vhx.model.VHXOfflineVideo;
import tv.vhx.util.download.DLManager;
import tv.vhx.video.playback.Playlist;

/**
 * Lists the offline videos in download order. The "no offline videos" view shows while the list
 * is empty. A tap hands the tapped position and a playlist of all listed videos to the listener.
 */
public class DownloadAdapter extends RecyclerView.Adapter<DownloadHolder> {

    public interface OnDownloadItemSelectedListener {
        void onDownloadItemSelected(int position, Playlist playlist);
    }

    private final Activity activity;
    private final View noOfflineLayout;
    private final LayoutInflater inflater;
    private List<VHXOfflineVideo> downloads = new ArrayList<>();
    private OnDownloadItemSelectedListener onDownloadItemSelectedListener;

    public DownloadAdapter(Activity activity, View noOfflineLayout) {
        this.activity = activity;
        this.noOfflineLayout = noOfflineLayout;
        this.inflater = LayoutInflater.from(activity);
    }

    public void setOnDownloadItemSelectedListener(OnDownloadItemSelectedListener listener) {
        this.onDownloadItemSelectedListener = listener;
    }

    /**
     * Reloads the list from the database. May be called from a worker thread: the query runs
     * there, and the list is swapped on the main thread.
     */
    public void refresh() {
        final List<VHXOfflineVideo> list = DBManager.getDownloadList();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                downloads = list;
                updateEmptyView();
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Deletes the download at this position (its files too) and drops its row.
     */
    public void remove(int position) {
        if (position < 0 || position >= downloads.size()) {
            return;
        }
        VHXOfflineVideo video = downloads.remove(position);
        DLManager.instance().delete(activity, video);
        notifyItemRemoved(position);
        updateEmptyView();
    }

    @Override
    public DownloadHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final DownloadHolder holder = new DownloadHolder(this, inflater.inflate(R.layout.download_cell_layout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && onDownloadItemSelectedListener != null) {
                    onDownloadItemSelectedListener.onDownloadItemSelected(position, getPlaylist());
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(DownloadHolder holder, int position) {
        holder.bind(downloads.get(position));
    }

    @Override
    public int getItemCount() {
        return downloads.size();
    }

    private void updateEmptyView() {
        if (noOfflineLayout != null) {
            noOfflineLayout.setVisibility(downloads.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The listed videos in list order, so a position in the list is the same in the playlist.
     */
    private Playlist getPlaylist() {
        List<String> ids = new ArrayList<>();
        for (VHXOfflineVideo video : downloads) {
            ids.add(String.valueOf(video.vhxId));
        }
        return Playlist.fromString(TextUtils.join(",", ids));
    }
}
