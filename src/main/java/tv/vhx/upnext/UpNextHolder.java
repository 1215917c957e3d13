/*
 * Fills an up-next row from the database video behind a playlist entry and reports taps on the row
 * or its ellipsis to a listener. The divider is optional, while bindVideo needs the header, title,
 * duration and ellipsis views to exist.
 */
package tv.vhx.upnext;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;

import tv.vhx.BaseActivity;
import tv.vhx.BaseHolder;
import tv.vhx.R;
import tv.vhx.api.DBManager;
import tv.vhx.model.VHXVideo;
import tv.vhx.util.imaging.ImageHelper;
import tv.vhx.video.playback.Playlist;
import tv.vhx.video.playback.PlaylistItem;

/**
 * Binds one playlist entry by its index into its playlist, given at construction and replaced by
 * the adapter on each bind. Clicks are reported with the last bound index.
 */
public class UpNextHolder extends BaseHolder implements View.OnClickListener {
	private final RoundedImageView itemHeader;
	private final TextView itemTitle;
	private final TextView itemDuration;
	private final ImageView ellipsis;
	private final View cellDivider;
	Playlist playlist;
	private UpNextAdapter.OnUpNextItemSelectedListener onUpNextItemSelectedListener;
	/**
	 * Index from the last bindVideo call; onClick reports this value, not the adapter position.
	 */
	private int position;

	public UpNextHolder(Playlist playlist, View itemView) {
		super(itemView);
		this.playlist = playlist;
		this.itemHeader = (RoundedImageView) itemView.findViewById(R.id.up_next_item_header);
		this.itemTitle = (TextView)itemView.findViewById(R.id.up_next_item_title);
		this.itemDuration = (TextView)itemView.findViewById(R.id.up_next_item_duration);
		this.ellipsis = (ImageView)itemView.findViewById(R.id.up_next_item_ellipsis);
		this.cellDivider= itemView.findViewById(R.id.up_next_item_divider);
	}

	@Override
	public void addNeededPadding() {
		super.addNeededPadding();
		// Padding mode hides the divider and clearPadding shows it again; both skip layouts that
		// have no divider.
		if (cellDivider != null) {
			cellDivider.setVisibility(View.GONE);
		}
	}

	@Override
	public void clearPadding() {
		super.clearPadding();
		if (cellDivider != null) {
			cellDivider.setVisibility(View.VISIBLE);
		}
	}

	public void bindVideo(int position) {
		PlaylistItem playlistItem = playlist.get(position);
		VHXVideo video = DBManager.get(VHXVideo.class, playlistItem.id);
		this.position = position;
		decideLock(video.hasLock(itemView.getContext()));
		String thumb = video.getListThumbnail();
		ImageHelper.load(itemHeader, thumb);
		itemTitle.setText(video.name);
		String duration = video.getFormattedDuration(itemView.getContext());
		// A duration formatted as "0s" hides the label; the text is still set, so a recycled row
		// never keeps an earlier entry's text.
		itemDuration.setVisibility("0s".equals(duration) ? View.GONE : View.VISIBLE);
		itemDuration.setText(duration);
		// Listeners are reattached on every bind, and the holder itself tells the two views apart
		// by id in onClick.
		itemView.setOnClickListener(this);
		ellipsis.setOnClickListener(this);
		BaseActivity.disableMultipleClicks(itemView);
	}

	@Override
	public void onClick(View view) {
		BaseActivity.disableMultipleClicks(view);
		// Only the ellipsis id goes to onEllipsisPressed; the only other view given this listener
		// is the row itself, which counts as a selection.
		if (view.getId() == R.id.up_next_item_ellipsis) {
			if (onUpNextItemSelectedListener != null) {
				onUpNextItemSelectedListener.onEllipsisPressed(position, playlist);
			}
		} else {
			if (onUpNextItemSelectedListener != null) {
				onUpNextItemSelectedListener.onUpNextItemSelected(position, playlist);
			}
		}
	}


	public void setOnUpNextItemSelectedListener(UpNextAdapter.OnUpNextItemSelectedListener onUpNextItemSelectedListener) {
		this.onUpNextItemSelectedListener = onUpNextItemSelectedListener;
	}

}
