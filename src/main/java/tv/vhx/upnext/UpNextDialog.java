/*
 * Shows one playlist entry in a full-screen dialog with sync and share buttons, animating a
 * background and a button panel in and out. The constructor loads the entry's video from the
 * database, inflates the layout and reuses UpNextHolder for the header row; show() then binds that
 * row and wires the buttons before the enter animations run. Header, sync and share taps go to the
 * action listener, and a tap on the root view starts the animated dismiss.
 */
package tv.vhx.upnext;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import tv.vhx.R;
import tv.vhx.api.DBManager;
import tv.vhx.model.VHXVideo;
import tv.vhx.util.download.ui.VideoSyncButton;
import tv.vhx.video.playback.Playlist;
import tv.vhx.video.playback.PlaylistItem;

public class UpNextDialog {

	private final int position;
	private final Dialog dialog;
	private final View rootView;
	private final View background;
	private final View buttons;
	private final VideoSyncButton upNextSyncButton;
	private final View share;
	private final UpNextDialogActionListener listener;
	private final UpNextHolder holder;
	private final VHXVideo video;

	public interface UpNextDialogActionListener {
		void onHeaderPressed(int position, Playlist playlist);
		void onSyncPressed(VHXVideo video);
		void onSharePressed(VHXVideo video);
	}

	public UpNextDialog(Context context, Playlist playlist, int position, UpNextDialogActionListener listener) {
		PlaylistItem playlistItem = playlist.get(position);
		// The video is read once here by the entry's id and is shared by the sync button, both
		// button callbacks and getVideo().
		video = DBManager.get(VHXVideo.class, playlistItem.id);
		this.position = position;
		this.listener = listener;
		dialog = new AnimatedDialog(context, R.style.dialog);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rootView = inflater.inflate(R.layout.up_next_dialog, null);
		dialog.setContentView(rootView);
		// Sizing the window to match its parent makes the root view, which carries the
		// tap-to-dismiss listener, cover the screen.
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Runs after both ways of closing, the animated dismiss and the back key, so the
				// sync button is reset whenever the dialog closes.
				getSyncButton().reset();
			}
		});
		setCancelable(true);

		background = rootView.findViewById(R.id.dialog_background);
		buttons = rootView.findViewById(R.id.dialog_buttons);
		upNextSyncButton = (VideoSyncButton)rootView.findViewById(R.id.up_next_sync_button);
		upNextSyncButton.setMode(VideoSyncButton.SyncButtonMode.EXPANDED);
		upNextSyncButton.setupForVideo(video);

		share = rootView.findViewById(R.id.up_next_share);

		holder = new UpNextHolder(playlist, rootView.findViewById(R.id.up_next_item_layout));
		holder.setOnUpNextItemSelectedListener(new UpNextAdapter.OnUpNextItemSelectedListener() {
			@Override
			public void onUpNextItemSelected(int position, Playlist playlist) {
				if (UpNextDialog.this.listener != null) {
					UpNextDialog.this.listener.onHeaderPressed(position, playlist);
				}
			}

			@Override
			public void onEllipsisPressed(int position, Playlist playlist) {
				// no-op
			}
		});
		// The dialog's header row has no menu or separator, so both are hidden; a gone ellipsis
		// cannot be clicked, so its callback is not reached.
		rootView.findViewById(R.id.up_next_item_ellipsis).setVisibility(View.GONE);
		rootView.findViewById(R.id.up_next_item_divider).setVisibility(View.GONE);
	}

	private void setCancelable(boolean cancelable) {
		if (cancelable) {
			rootView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
		} else {
			rootView.setOnClickListener(null);
		}
	}

	private void initVideoData() {
		// Binding on each show rather than in the constructor makes the header read the database
		// at display time; the video used by the buttons stays the one loaded earlier.
		holder.bindVideo(position);
		upNextSyncButton.setTag(video);
		upNextSyncButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener != null) {
					listener.onSyncPressed(video);
				}
			}
		});
		share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener != null) {
					listener.onSharePressed(video);
				}
			}
		});
	}

	public void dismiss() {
		Animation fadeOut = AnimationUtils.loadAnimation(dialog.getContext(), R.anim.fade_out);
		Animation slideOut = AnimationUtils.loadAnimation(dialog.getContext(), R.anim.push_down_out);
		slideOut.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				// no-op
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The window closes only when the slide-out ends, so the exit animation stays
				// visible; the views are then left invisible until show() makes them visible
				// again.
				dialog.dismiss();
				background.setVisibility(View.INVISIBLE);
				buttons.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				// no-op
			}
		});
		background.startAnimation(fadeOut);
		buttons.startAnimation(slideOut);
	}

	public void show() {
		initVideoData();
		Animation fadeIn = AnimationUtils.loadAnimation(dialog.getContext(), R.anim.fade_in);
		// Each view is made visible right after its animation starts, since dismiss() left it
		// invisible.
		background.startAnimation(fadeIn);
		background.setVisibility(View.VISIBLE);
		Animation slideIn = AnimationUtils.loadAnimation(dialog.getContext(), R.anim.push_up_in);
		buttons.startAnimation(slideIn);
		buttons.setVisibility(View.VISIBLE);
		dialog.show();
	}

	public boolean isShowing() {
		return dialog.isShowing();
	}

	public VideoSyncButton getSyncButton() {
		return upNextSyncButton;
	}

	public VHXVideo getVideo() {
		return video;
	}

	class AnimatedDialog extends Dialog {
		AnimatedDialog(Context context, int themeResId) {
			super(context, themeResId);
		}

		@Override
		public void onBackPressed() {
			// Inside this inner class, dismiss() names Dialog's own inherited method rather than
			// UpNextDialog.dismiss(), so the back key closes the window at once without the exit
			// animations; the dismiss listener still runs.
			dismiss();
		}
	}
}
