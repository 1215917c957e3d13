/*
 * Supplies the up-next rows of a RecyclerView from a Playlist, one cell per entry with the single
 * view type 1. Each holder gets the listener current when it is created, and each bind hands it
 * the adapter's current playlist before binding the row index.
 */
package tv.vhx.upnext;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import tv.vhx.R;
import tv.vhx.video.playback.Playlist;

public class UpNextAdapter extends RecyclerView.Adapter<UpNextHolder> {

	private final LayoutInflater inflater;
	private Playlist playlist;
	private OnUpNextItemSelectedListener onUpNextItemSelectedListener;

	public interface OnUpNextItemSelectedListener {
		public void onUpNextItemSelected(int position, Playlist playlist);
		public void onEllipsisPressed(int position, Playlist playlist);
	}

	public UpNextAdapter(Context context, Playlist playlist) {
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.playlist = playlist;
	}

	@Override
	public UpNextHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Every view type, including unknown ones, falls through to the cell layout.
		switch (viewType) {
			default:
			case 1: {
				UpNextHolder holder = new UpNextHolder(playlist, inflater.inflate(R.layout.up_next_cell_layout, parent, false));
				// The listener is copied into the holder only here, so holders created before
				// setOnUpNextItemSelectedListener keep the earlier one, which may be null.
				holder.setOnUpNextItemSelectedListener(onUpNextItemSelectedListener);
				return holder;
			}
		}
	}


	@Override
	public void onBindViewHolder(UpNextHolder holder, int position) {
		if (holder.getItemViewType() == 1) {
			// A recycled holder may still point at a playlist replaced by updateItems; reassigning
			// it first keeps the index and the list in step.
			holder.playlist = playlist;
			holder.bindVideo(position);
		}
	}

	@Override
	public int getItemViewType(int position) {
		return 1;
	}

	@Override
	public int getItemCount() {
		return playlist.size();
	}

	public void updateItems(Playlist newPlaylist) {
		this.playlist = newPlaylist;
		notifyDataSetChanged();
	}

	public void setOnUpNextItemSelectedListener(OnUpNextItemSelectedListener onUpNextItemSelectedListener) {
		this.onUpNextItemSelectedListener = onUpNextItemSelectedListener;
	}
}
