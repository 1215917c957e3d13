/*
 * Runs a TV playback screen for one video out of a playlist. It finds the video from the launching
 * intent, refreshes it through DBManager with itself as the Retrofit callback, picks a stream file
 * on a worker thread, and passes the URL to the hosting PlaybackOverlayActivity, which does the
 * actual decoding and playback. Playback only starts in success(), after play() has been called. A
 * MediaSession and the on-screen controls row both drive the same
 * playPausePressed/next/prev/fastForward/rewind methods. The shared state is mItems with its index
 * mCurrentItem, mCurrentPlaybackState, the preparingVideo gate and the blockDash/blockHLS4k stream
 * fallbacks. The public updatePlaybackRow rebuilds the controls and Up Next rows for the current
 * video.
 */
package tv.vhx.tv.player;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.ControlButtonPresenterSelector;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.OnActionClickedListener;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.PlaybackControlsRow;
import androidx.leanback.widget.PlaybackControlsRowPresenter;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.valrebex.player.vhx.ForbiddenException;

import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

import tv.vhx.Preferences;
import tv.vhx.R;
import tv.vhx.api.DBManager;
import tv.vhx.model.VHXListItem;
import tv.vhx.model.VHXSubtitle;
import tv.vhx.model.VHXVideo;
import tv.vhx.model.VHXVideoFile;
import tv.vhx.tv.CardViewAdapter;
import tv.vhx.tv.InAppGateActivity;
import tv.vhx.util.ActivityExtraHelper;
import tv.vhx.util.SizeHelper;
import tv.vhx.util.imaging.ImageHelper;
import tv.vhx.video.VHXVideoDetailFragment;

/**
 * Implements the Retrofit callback so that play() can pass this to DBManager.refreshVideoInfo; the
 * refreshed video arrives in success() and errors arrive in failure().
 */
@TargetApi(21)
public class PlaybackOverlayFragment extends androidx.leanback.app.PlaybackFragment implements retrofit.Callback<VHXVideo> {

    private static final String TAG = PlaybackOverlayFragment.class.getSimpleName();

    private static final int UPDATE_PERIOD = 16;
	private static final int SIMULATED_BUFFERED_TIME = 10000;
	/**
	 * Interval of the progress polling loop: 500 ms, so the time bar moves twice a second.
	 */
	private static final int DEFAULT_UPDATE_PERIOD = 500;

	/**
	 * Holds only the VHXVideo entries of the launching playlist; mCurrentItem indexes into this
	 * filtered list, not the full playlist.
	 */
	private final ArrayList<VHXVideo> mItems = new ArrayList<>();
	/**
	 * Reused list backing the Up Next row; refreshUpNext clears and refills it on each call.
	 */
	private final ArrayList<VHXListItem> upNext = new ArrayList<>();
	private ListRow listRow;

	/**
	 * Index into mItems; stays -1 when the intent had no "position" and the video was loaded by
	 * id, in which case mItems is empty.
	 */
	private int mCurrentItem;
	private PlaybackControlsRow mPlaybackControlsRow;

	private ArrayObjectAdapter mRowsAdapter;
	private ArrayObjectAdapter mPrimaryActionsAdapter;
	private ArrayObjectAdapter mSecondaryActionsAdapter;

	private PlaybackControlsRow.PlayPauseAction mPlayPauseAction;
	private PlaybackControlsRow.SkipNextAction mSkipNextAction;
	private PlaybackControlsRow.SkipPreviousAction mSkipPreviousAction;
	private PlaybackControlsRow.FastForwardAction mFastForwardAction;
	private PlaybackControlsRow.RewindAction mRewindAction;
	private PlaybackControlsRow.ClosedCaptioningAction subtitlesAction;

	/**
	 * mHandler runs main-thread work (worker-thread results, progress polling, ad waits);
	 * nowHandler is only used for the delayed session deactivation while paused.
	 */
	private Handler mHandler;
	private Runnable mRunnable;
	private Handler nowHandler;

	/**
	 * Holds a PlaybackState.STATE_* value; it starts at 0 (STATE_NONE), so the first
	 * playbackStateChanged call switches it to STATE_PLAYING.
	 */
	private int mCurrentPlaybackState;
	private View spinner;
	private MediaSession mSession;

    private VHXVideo video;

    /**
     * True from play() until the chosen stream has been handed to the activity; togglePlayback
     * ignores presses while it is set.
     */
    private boolean preparingVideo;

    /**
     * Both lists are filled in success(); until then they are null, so subtitle handling and row
     * building only work after a successful refresh.
     */
    private List<VHXVideoFile> vhxVideoFiles;
    private List<VHXSubtitle> subtitles;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The session is created first so that media buttons reach MediaSessionCallback even if
        // the activity finishes below.
        createMediaSession();
        // Controls stay visible while nothing plays; playbackStateChanged enables fading only when
        // playback starts.
        setFadingEnabled(false);
        mCurrentItem = getActivity().getIntent().getIntExtra("position", -1);
        // A missing position (-1), an out-of-range index or a non-video entry makes get or the
        // cast throw, so the catch loads the video by "videoId" instead, leaving mItems empty.
        try {
			List<VHXListItem> playlist = ActivityExtraHelper.getPlaylist();
			video = (VHXVideo) playlist.get(mCurrentItem);
        	// filter out any non-videos from playlist
        	for (VHXListItem p : playlist) {
        		if (p instanceof VHXVideo) mItems.add((VHXVideo) p);
        		// Identity match re-maps the index: for playlist [video A, non-video X, video B]
        		// and position 2, mItems becomes [A, B] and mCurrentItem becomes 1.
        		if (p == video) mCurrentItem = mItems.size() - 1;   // update position index to correspond with filtered playlist
        	}
        } catch (Exception e) {
            // The id defaults to 0 when the extra is missing; a null result is handled just below.
            video = DBManager.get(VHXVideo.class, getActivity().getIntent().getLongExtra("videoId", 0));
        }

        // On failure the rest of setup is skipped, so mHandler, spinner and mRowsAdapter stay
        // null; onActivityCreated checks video for the same reason.
        if (video == null) {
            Toast.makeText(getActivity(), R.string.tv_error_opening_video, Toast.LENGTH_LONG).show();
            getActivity().finish();
        } else {
            // Clicking a card in the Up Next row finds that video in mItems by vhxId and jumps to
            // it; cards whose id isn't in mItems are ignored.
            setOnItemViewClickedListener(new OnItemViewClickedListener() {
                @Override
                public void onItemClicked(Presenter.ViewHolder itemViewHolder,
                                          Object item,
                                          RowPresenter.ViewHolder rowViewHolder,
                                          Row row) {
                    if (item instanceof VHXVideo) {
                        VHXVideo selectedVideo = (VHXVideo) item;
						for (int i = 0; i < mItems.size(); i++) {
							if (mItems.get(i).vhxId == selectedVideo.vhxId) {
								jumpTo(i, true);
								break;
							}
						}
                    }
                }
            });

            mHandler = new Handler(Looper.getMainLooper());
            // Inflated without a parent; onActivityCreated adds it to the video frame and
            // success() later passes it to the activity with the stream path.
            spinner = getActivity().getLayoutInflater().inflate(R.layout.loading_overlay, null);
            nowHandler = new Handler(Looper.getMainLooper());
            setBackgroundType(PlaybackOverlayFragment.BG_LIGHT);
            // Must run before play(), which clears mRowsAdapter.
            setUpRows();
        }
    }

    @TargetApi(21)
    @Override
    public void onDestroy() {
        // Deactivating stops the session from taking media button events once the screen is gone.
        if (mSession != null) {
            mSession.setActive(false);
        }
        super.onDestroy();
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        if (video != null) {
			// Free videos or logged-in users go straight to play(); others are sent to
			// InAppGateActivity, whose result comes back to onActivityResult under IASGate.
			if (video.isFree || Preferences.with(getActivity()).isLoggedIn()) { // user logged or video free
				play(video);
			} else {
				startActivityForResult(new Intent(getActivity(), InAppGateActivity.class), IASGate);
			}
			((FrameLayout)getActivity().findViewById(R.id.video_frame)).addView(spinner);
        }
	}

	/**
	 * Request code that separates the login gate's result from the subtitle picker's result in
	 * onActivityResult.
	 */
	private final int IASGate = 1000;
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == IASGate) {
			// RESULT_OK records the login flag on the activity and starts playback;
			// RESULT_CANCELED closes the screen; any other result code does nothing.
			if (resultCode == Activity.RESULT_OK) {
				((PlaybackOverlayActivity) getActivity()).setGotLogged(data.getBooleanExtra("logged", false));
				play(video);
			} else if (resultCode == Activity.RESULT_CANCELED && getActivity() != null) {
				getActivity().finish();
			}
		} else if (requestCode == TvSubtitlePickerActivity.Companion.getSUBTITLE_CHOOSER_REQUEST_CODE()) {
			// Reads the subtitle index stored for this video (-1 means none), hands it to the
			// activity and sets the CC button to ON for any index of 0 or more.
			if (resultCode == Activity.RESULT_OK) {
				int savedIndex = Preferences.with(getActivity()).getSubtitleIndex(video.vhxId, -1);
				((PlaybackOverlayActivity) getActivity()).setSelectedSubtitleIndex(savedIndex);
				updateAction(mSecondaryActionsAdapter, subtitlesAction, savedIndex >= 0 ? PlaybackControlsRow.ClosedCaptioningAction.ON : PlaybackControlsRow.ClosedCaptioningAction.OFF);
			}
			// Runs for every picker result, and playPausePressed toggles from the button's state;
			// since onSubtitlesButtonPressed paused playback before opening the picker, this
			// resumes it.
			playPausePressed();
		}
	}

	public void play(VHXVideo video) {
        // Set before the request so that play/pause presses are ignored until success() hands over
        // the stream.
        preparingVideo = true;
        DBManager.refreshVideoInfo(video, this);
        this.video = video;
        // Removes the old controls and Up Next rows until updatePlaybackRow builds them for the
        // new video.
        mRowsAdapter.clear();
	}

    @Override
    public void success(VHXVideo video, Response response) {
        // The refreshed instance replaces the field and is stored, so the subtitle and file
        // lookups below read its saved records.
        this.video = video;
        this.video.store();
		subtitles = DBManager.getSubtitles(this.video);
		vhxVideoFiles = DBManager.getVideoFiles(this.video);
		Preferences.with(getActivity()).setUserID(response.getHeaders());

		// Choose correct video file thread
		Thread t = new Thread() {
			@Override
			public void run() {
				try {
					// Runs off the main thread. getCorrectVideoFile catches every exception
					// itself (a video without files gives null), so the ForbiddenException
					// handled below comes from getUrl.
					final VHXVideoFile videoFile = getCorrectVideoFile(Preferences.with(getActivity()).getVideoQuality());
					final String videoPath = videoFile != null ? videoFile.getUrl(getActivity()) : null;
					if(videoPath == null) {
						// A null URL (or no file) first blocks DASH, then HLS 4K, retrying with a
						// new request each time. Once both are blocked, the error is shown and the
						// activity finishes, so this path retries at most twice.
						if (!blockHLS4k || !blockDash) {
							// After this, getCorrectVideoFile skips the blocked format, so the
							// retried play() picks the next file in the preference order.
							blockStream();
							// The retry clears the controls' rows, so it runs on the main thread.
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									play(video);
								}
							});
							return;
						} else {
							if (Looper.myLooper() == null) {
								Looper.prepare();
							}
							final Handler handler = new Handler(Looper.getMainLooper());
							handler.post(new Runnable() {
								@Override
								public void run() {
									if (Looper.myLooper() == null) Looper.prepare();
									Toast.makeText(getActivity(), R.string.tv_error_opening_video, Toast.LENGTH_SHORT).show();
								}
							});
							getActivity().finish();
							return;
						}
					}
					// Posted to the main thread, and checked for a detached fragment, since the
					// worker may outlive the screen.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if (getActivity() != null) {
								((PlaybackOverlayActivity)getActivity()).setVideoPath(PlaybackOverlayFragment.this.video,
										videoFile,
										videoPath,
										(PlaybackOverlayFragment.this.video != null && Preferences.with(getActivity()).getAdsEnabled()) ? PlaybackOverlayFragment.this.video.adUrl : null,
										PlaybackOverlayFragment.this.spinner);
								((PlaybackOverlayActivity) getActivity()).setPlaybackState(PlaybackOverlayActivity.LeanbackPlaybackState.IDLE);
								// Cleared only here, once the path is set, so presses made while
								// loading never reach the activity's player.
								PlaybackOverlayFragment.this.preparingVideo = false;
								((PlaybackOverlayActivity) getActivity()).playPause(true);
							}
						}
					});
				} catch (ForbiddenException e) {
					// ForbiddenException shows the expired-subscription dialog; dismissing it
					// clears the token and reopens the login gate, and a successful login calls
					// play(video) again through onActivityResult.
					if (getActivity() != null) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								new AlertDialog.Builder(getActivity(), R.style.DarkDialog)
										.setMessage(R.string.tv_error_expired_subscription)
										.setPositiveButton(R.string.info_dialog_dismiss, null)
										.setOnDismissListener(new DialogInterface.OnDismissListener() {
											@Override
											public void onDismiss(DialogInterface dialog) {
												Preferences.with(getActivity()).setToken(null);
												startActivityForResult(new Intent(getActivity(), InAppGateActivity.class), IASGate);
											}
										}).show();
							}
						});
					}
				}
			}
		};
		t.start();
	}

    @Override
    public void failure(RetrofitError error) {
        error.printStackTrace();
        if (getActivity() != null) {
            Toast.makeText(getActivity(), R.string.tv_error_opening_video, Toast.LENGTH_SHORT)
                    .show();
            getActivity().finish();
        }
    }

    @TargetApi(21)
    private void createMediaSession() {
        // Runs once per fragment; the flags let the session receive media buttons and transport
        // controls, which MediaSessionCallback routes to the same methods as the on-screen
        // buttons.
        if (mSession == null) {
            mSession = new MediaSession(getActivity(), "LeanbackSampleApp");
            mSession.setCallback(new MediaSessionCallback());
            mSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS |
                    MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
            mSession.setActive(true);
            try {
                // Failing to attach the controller is only logged; the session stays active either
                // way.
                getActivity().setMediaController(new MediaController(getActivity(), mSession.getSessionToken()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the first non-null argument in order, or null when all are null.
     */
    private VHXVideoFile firstNotNull(VHXVideoFile... fallbacks) {
        for (VHXVideoFile file : fallbacks) {
            if (file != null) {
                return file;
            }
        }
        return null;
    }

    public VHXVideoFile getCorrectVideoFile(int qualityPreference) {
        try {
            // An empty or null file list throws here, and the catch returns null, which success()
            // treats as a blocked stream.
            VHXVideoFile first = vhxVideoFiles.get(0);

            VHXVideoFile q360p = null, q540p = null, q720p = null, q1080p = null, hls = null, hls4k = null, dash4k = null;
            // A later file with the same quality label overwrites an earlier one, so the last
            // match in the list wins.
            for (VHXVideoFile vhxVideoFile : vhxVideoFiles) {
                switch (vhxVideoFile.quality) {
                    case "360p":
                    {
                        q360p = vhxVideoFile;

                        break;
                    }
                    case "540p":
                    {
                        q540p = vhxVideoFile;
                        break;
                    }
                    case "720p":
                    {
                        q720p = vhxVideoFile;
                        break;
                    }
                    case "1080p":
                    {
                        q1080p = vhxVideoFile;
                        break;
                    }
                    // Files without one of the four labels are sorted by format: any m3u8 is HLS,
                    // while 4K HLS and DASH also need h265 and must not be blocked by blockStream.
                    default:
                    {
                        if("m3u8".equals( vhxVideoFile.format )) {
                            hls = vhxVideoFile;
                        }
                        if(!blockHLS4k && "m3u8_4k".equals(vhxVideoFile.format) && "h265".equals(vhxVideoFile.codec)) {
                            hls4k = vhxVideoFile;
                        }
                        if(!blockDash && "mpd".equals(vhxVideoFile.format) && "h265".equals(vhxVideoFile.codec)) {
                            dash4k = vhxVideoFile;
                        }
                    }
                }
            }

            // A device that can't handle 4K never gets either 4K stream, whatever the preference.
            if(!SizeHelper.accept4K(getActivity())) {
                hls4k = null;
                dash4k = null;
            }

            // 0 = auto, 1 = 1080p, 2 = 720p, 3 = 540p, otherwise 360p
            switch (qualityPreference) {
                // Auto prefers DASH 4K, then HLS 4K, then HLS, then progressive files; with only
                // 360p, 720p and an m3u8 file and no 4K, it returns the m3u8 file.
                case 0:
                    return firstNotNull(dash4k, hls4k, hls, q720p, q540p, q1080p, q360p, first);
                case 1:
                    return firstNotNull(q1080p, q720p, q540p, q360p, hls4k, hls, first);
                // Each fixed preference falls back to nearby qualities, then streams, then the
                // first file; preference 2 with only 1080p and 540p files returns 540p.
                case 2:
                    return firstNotNull(q720p, q540p, q1080p, q360p, hls4k, hls, first);
                case 3:
                    return firstNotNull(q540p, q720p, q360p, q1080p, hls4k, hls, first);
                default:
                    return firstNotNull(q360p, q540p, q720p, q1080p, hls4k, hls, first);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Only blockStream sets these flags and nothing resets them, so once a format is blocked it
     * stays blocked for later videos on this screen.
     */
    private boolean blockHLS4k = false;
    private boolean blockDash = false;

    /**
     * The first call blocks DASH and the second blocks 4K HLS; in auto mode this moves the choice
     * from DASH to 4K HLS and then to plain HLS.
     */
    public void blockStream() {
        if (blockDash) {
            blockHLS4k = true;
        } else {
            blockDash = true;
        }
    }

    private void setUpRows() {
        ClassPresenterSelector presenterSelector = new ClassPresenterSelector();

        PlaybackControlsRowPresenter playbackControlsRowPresenter;
        playbackControlsRowPresenter = new PlaybackControlsRowPresenter( new DescriptionPresenter() );
        // Chooses the presenter by row class: the controls row gets a PlaybackControlsRowPresenter
        // that draws its description with DescriptionPresenter, and Up Next gets a
        // ListRowPresenter.
        presenterSelector.addClassPresenter(PlaybackControlsRow.class, playbackControlsRowPresenter);
        presenterSelector.addClassPresenter(ListRow.class, new ListRowPresenter());
        mRowsAdapter = new ArrayObjectAdapter(presenterSelector);

        playbackControlsRowPresenter.setOnActionClickedListener(new OnActionClickedListener() {
            public void onActionClicked(Action action) {
                // Matches by id and reads the action fields at click time, because
                // refreshPlaybackControlsRow makes new action objects for every video.
                if (action.getId() == mPlayPauseAction.getId()) {
                    playPausePressed();
                } else if (action.getId() == mSkipNextAction.getId()) {
                    next(mCurrentPlaybackState == PlaybackState.STATE_PLAYING);
                } else if (action.getId() == mSkipPreviousAction.getId()) {
                    prev(mCurrentPlaybackState == PlaybackState.STATE_PLAYING);
                } else if (action.getId() == mFastForwardAction.getId()) {
                    fastForward();
                } else if (action.getId() == mRewindAction.getId()) {
                    rewind();
                } else if (action.getId() == subtitlesAction.getId()) {
                    onSubtitlesButtonPressed();
                }
            }
        });


        setAdapter(mRowsAdapter);
    }

    public void onSubtitlesButtonPressed() {
        // Pauses first so the picker opens over a stopped video; onActivityResult resumes it.
        if (mCurrentPlaybackState == PlaybackState.STATE_PLAYING) {
            playPausePressed();
        }
        ArrayList<String> subs = new ArrayList<>();
        for (VHXSubtitle sub : subtitles) {
            // A null label becomes an empty entry, so list positions still line up with the
            // subtitles list.
            subs.add(sub.label != null ? sub.label : "");
        }
        Intent intent = new Intent(getActivity(), TvSubtitlePickerActivity.class);
        intent.putExtra(VHXVideoDetailFragment.VIDEO_ID_EXTRA, video.vhxId);
        intent.putStringArrayListExtra(TvSubtitlePickerActivity.Companion.getSUBTITLE_ARRAY_EXTRA(), subs);
        // The result comes back to onActivityResult under the chooser request code, which reads
        // the saved index for this video id.
        startActivityForResult(intent, TvSubtitlePickerActivity.Companion.getSUBTITLE_CHOOSER_REQUEST_CODE());
    }

    public void playPausePressed() {
        // Index PLAY means the button offers play, so the video is paused and true is passed to
        // start it; tickle shows the faded controls again or resets their fade timer.
        togglePlayback(mPlayPauseAction.getIndex() == PlaybackControlsRow.PlayPauseAction.PLAY);
        tickle();
    }

    public void fastForward() {
        ((PlaybackOverlayActivity)getActivity()).fastForward();
        // Reads the position back from the activity so the time bar shows the jump at once instead
        // of waiting for the next poll.
        long newPosition = getPosition();
        // The row exists once the first video is set (a key pressed while it loads finds none).
        if (mPlaybackControlsRow != null) mPlaybackControlsRow.setCurrentTimeLong(newPosition);
        tickle();
    }

    public void rewind() {
        ((PlaybackOverlayActivity)getActivity()).rewind();
        long newPosition = getPosition();
        if (mPlaybackControlsRow != null) mPlaybackControlsRow.setCurrentTimeLong(newPosition);
        tickle();
    }

    /**
     * Only used by the session's onSeekTo; it keeps the time bar in step like fastForward does.
     */
    private void seekTo(int timeMs) {
        ((PlaybackOverlayActivity)getActivity()).seekTo(timeMs);
        long newPosition = getPosition();
        mPlaybackControlsRow.setCurrentTimeLong(newPosition);
        tickle();
    }

    private void jumpTo(int index, boolean play) {
        // Out-of-range indexes are ignored, so next on the last video and prev on the first do
        // nothing.
        if (index >= 0 && index < mItems.size()) {
            this.mCurrentItem = index;
            play(mItems.get(index));
            // playbackStateChanged toggles, so setting PLAYING first makes it switch to PAUSED
            // (polling stops, the button shows play) until a later playbackStateChanged call flips
            // it back.
            mCurrentPlaybackState = PlaybackState.STATE_PLAYING;
            playbackStateChanged();
            tickle();
            mRowsAdapter.clear();
        }
    }

    /**
     * Set by next and cleared when polling restarts; it stops the end-of-video ad wait from
     * calling next again after a skip has already happened.
     */
    private boolean nextCalled = false;
    public void next(boolean play) {
        nextCalled = true;
        jumpTo(mCurrentItem + 1, play);
    }

    public void prev(boolean play) {
        jumpTo(mCurrentItem - 1, play);
    }

	/**
	 * Notify the given action has changed.
	 */
	private void notifyChanged(Action action) {
		// Notifies only the adapter that holds the action; an action in neither adapter, such as
		// one not yet added, triggers no notification.
		ArrayObjectAdapter adapter = mPrimaryActionsAdapter;
		if (adapter.indexOf(action) >= 0) {
			adapter.notifyArrayItemRangeChanged(adapter.indexOf(action), 1);
			return;
		}
		adapter = mSecondaryActionsAdapter;
		if (adapter.indexOf(action) >= 0) {
			adapter.notifyArrayItemRangeChanged(adapter.indexOf(action), 1);
			return;
		}
	}

    /**
     * Called when the playing state or mCurrentPlaybackState has changed.
     */
    public void playbackStateChanged() {

        // Acts as a toggle: NONE or PAUSED becomes PLAYING with polling, fading and the pause
        // icon; PLAYING becomes PAUSED, with the reverse.
        if (mCurrentPlaybackState != PlaybackState.STATE_PLAYING) {
            mCurrentPlaybackState = PlaybackState.STATE_PLAYING;
            startProgressAutomation();
			setFadingEnabled(true);
            if (mPlayPauseAction != null) {
                mPlayPauseAction.setIndex(PlaybackControlsRow.PlayPauseAction.PAUSE);
                mPlayPauseAction.setIcon(mPlayPauseAction.getDrawable(PlaybackControlsRow.PlayPauseAction.PAUSE));
				notifyChanged(mPlayPauseAction);
            }
            // Reactivates a session that the 30-minute timer may have switched off during a long
            // pause.
            if (mSession != null && !mSession.isActive()) {
                mSession.setActive(true);  // ensure we're active while playing
            }
            nowHandler.removeCallbacks(null);
        } else if (mCurrentPlaybackState != PlaybackState.STATE_PAUSED) {
            mCurrentPlaybackState = PlaybackState.STATE_PAUSED;
            stopProgressAutomation();
			setFadingEnabled(false);
            if (mPlayPauseAction != null) {
                mPlayPauseAction.setIndex(PlaybackControlsRow.PlayPauseAction.PLAY);
                mPlayPauseAction.setIcon(mPlayPauseAction.getDrawable(PlaybackControlsRow.PlayPauseAction.PLAY));
				notifyChanged(mPlayPauseAction);
            }
            // 30 * 60 * 1000 = 1,800,000 ms; if the screen is still paused then, the session stops
            // taking media buttons until playback resumes.
            nowHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mSession != null && mSession.isActive()) {
                        mSession.setActive(false);   // deactivate the session after 30 min paused
                    }
                }
            }, 30 * 60 * 1000);
        }
        // After the flip, the new state goes to the session and the current position goes to the
        // time bar.
        updatePlaybackState();
        long newPosition = getPosition();
        if (mPlaybackControlsRow != null) {
			mPlaybackControlsRow.setCurrentTimeLong(newPosition);
        }
    }

	private long getPosition() {
        // Returns -1 when detached or when hosted by another activity type.
        return ((getActivity() instanceof PlaybackOverlayActivity) ? ((PlaybackOverlayActivity)getActivity()).getPosition() : -1);
	}

	/**
	 * Updates the playback state to match mCurrentPlaybackState.
	 */
	private void updatePlaybackState() {
		long position = getPosition();
		PlaybackState.Builder stateBuilder = new PlaybackState.Builder().setActions(getAvailableActions());
		// The playback speed is always reported as 1.0, even while paused.
		stateBuilder.setState(mCurrentPlaybackState, position, 1.0f);
		if (mSession != null) {
			mSession.setPlaybackState(stateBuilder.build());
		}
	}

	/**
	 * Returns the actions that we support in our media session.
	 */
	private long getAvailableActions() {
		// With 3 videos, mCurrentItem 0 and playing, this adds PAUSE and SKIP_TO_NEXT to the three
		// base actions; with mItems empty (opened by id) only the base actions remain.
		long actions = PlaybackState.ACTION_PLAY_PAUSE
				| PlaybackState.ACTION_PLAY_FROM_MEDIA_ID
				| PlaybackState.ACTION_PLAY_FROM_SEARCH;
		if (!mItems.isEmpty()) {
			if (mCurrentPlaybackState == PlaybackState.STATE_PLAYING) {
				actions |= PlaybackState.ACTION_PAUSE;
			} else {
				actions |= PlaybackState.ACTION_PLAY;
			}

			if (mCurrentItem > 0) {
				actions |= PlaybackState.ACTION_SKIP_TO_PREVIOUS;
			}
			if (mCurrentItem < mItems.size() - 1) {
				actions |= PlaybackState.ACTION_SKIP_TO_NEXT;
			}
		}
		return actions;
	}

    /**
     * Updates the media session metadata and session activity.
     */
    private void updateMetadata(final VHXVideo video) {
        if (mSession != null) {
            final MediaMetadata.Builder metadataBuilder = new MediaMetadata.Builder();
            metadataBuilder.putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, video.name);
            metadataBuilder.putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, video.getDescriptionPlain());
            metadataBuilder.putString(MediaMetadata.METADATA_KEY_DISPLAY_ICON_URI, video.getListThumbnail());
            metadataBuilder.putString(MediaMetadata.METADATA_KEY_TITLE, video.name);
            metadataBuilder.putString(MediaMetadata.METADATA_KEY_ARTIST, "video.name");

            // Metadata is set when the thumbnail loads; a null bitmap still sets it, just without
            // art.
            ImageHelper.load(new ImageHelper.BitmapTarget(getActivity()) {
                @Override
                public void onBitmapLoaded(GlideBitmapDrawable bitmap) {
                    if (bitmap != null) {
                        metadataBuilder.putBitmap(MediaMetadata.METADATA_KEY_ART, bitmap.getBitmap());
                    }
                    mSession.setMetadata(metadataBuilder.build());
                }
            }, video.getListThumbnail());
            // Published at once, before the artwork arrives.
            updatePlaybackState();

            Intent resumeIntent = getActivity().getIntent();
            // onCreate reads "position" as an index into the whole playlist, not into the videos of mItems.
            resumeIntent.putExtra("position", mItems.isEmpty() ? -1 : ActivityExtraHelper.getPlaylist().indexOf(mItems.get(mCurrentItem)));
            resumeIntent.putExtra("videoId", video.vhxId);
            // SINGLE_TOP with CLEAR_TOP makes the session activity bring back an existing instance
            // instead of stacking a new one.
            resumeIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            resumeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with request
            // code 99, so the session always resumes the current video.
            PendingIntent pi = PendingIntent.getActivity(getActivity(), 99 /* request code */,
                    resumeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            mSession.setSessionActivity(pi);
        }
    }

	/**
	 * Starts or pauses the playback.
	 */
	private void togglePlayback(boolean playPause) {
        // Ignored while a stream is being prepared, which keeps the button and session state from
        // changing before the activity has a player to toggle.
        if(!preparingVideo) {
            ((PlaybackOverlayActivity)getActivity()).playPause(playPause);
            playbackStateChanged();
        }
	}

	/**
	 * Returns an update period.
	 *
	 * @return An update period in milliseconds.
	 */
	private int getUpdatePeriod() {
		return DEFAULT_UPDATE_PERIOD;
	}

	/**
	 * Starts a playback progress automation.
	 */
	private void startProgressAutomation() {
        // Clears the skip marker, so a finished video can advance again; the null check keeps a
        // single polling runnable running at a time.
        nextCalled = false;
		if (mRunnable == null) {
			mRunnable = new Runnable() {
				@Override
				public void run() {
                    try {
					    final int updatePeriod = getUpdatePeriod();
						final Activity activity = getActivity();
                        if (activity != null) {
							final long currentTime = ((PlaybackOverlayActivity)activity).getPosition();
							final int totalTime = mPlaybackControlsRow.getTotalTime();
							mPlaybackControlsRow.setCurrentTimeLong(currentTime);

							// The end is reached when there is a known total and the position has
							// reached it, e.g. total 120000 ms and position 120010 ms.
							if (totalTime > 0 && totalTime <= currentTime) {
								mPlaybackControlsRow.setCurrentTime(0);
								stopProgressAutomation();

								// wait for the ads to finish before moving on to the next video
								Runnable checkAdThread = new Runnable() {
									@Override
									public void run() {
										final Activity activity = getActivity();
										if (activity != null) {
											if (!((PlaybackOverlayActivity) activity).isAllAdsCompleted()) {
												mHandler.postDelayed(this, 1000);
											} else if (!nextCalled) {
												((PlaybackOverlayActivity) activity).triggerEnded();
												next(true);
											}
										}
									}
								};
								mHandler.postDelayed(checkAdThread, 3000);

							} else {
								// Reschedules itself every update period until the end is reached
								// or stopProgressAutomation removes it.
								mHandler.postDelayed(this, updatePeriod);
							}
						}
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
				}
			};
			mHandler.postDelayed(mRunnable, getUpdatePeriod());
		}

	}

	/**
	 * Stops the playback progress automation.
	 */
	private void stopProgressAutomation() {
		if (mHandler != null && mRunnable != null) {
			mHandler.removeCallbacks(mRunnable);
			// Clearing the field lets the next startProgressAutomation create and post a new
			// runnable.
			mRunnable = null;
		}
	}

	/**
	 * Refresh the PlaybackControlsRow UI
	 */
	private void refreshPlaybackControlsRow() {
		Activity activity = getActivity();
		if (activity == null) return;
		// check if this re-init is for the currently playing media
		if (mPlaybackControlsRow != null) {
			// Returns early when the row already shows this video id, so repeated calls keep the
			// existing buttons and state.
			if (((VHXVideo)mPlaybackControlsRow.getItem()).vhxId == video.vhxId) return;
			else mRowsAdapter.remove(mPlaybackControlsRow);
		}
		// store updated meta-data
		updateMetadata(video);
		// create new PlaybackControlsRow
		mPlaybackControlsRow = new PlaybackControlsRow(video);
		mRowsAdapter.add(mPlaybackControlsRow);
		// set row adapters
		ControlButtonPresenterSelector presenterSelector = new ControlButtonPresenterSelector();
		mPrimaryActionsAdapter = new ArrayObjectAdapter(presenterSelector);
		mSecondaryActionsAdapter = new ArrayObjectAdapter(presenterSelector);
		mPlaybackControlsRow.setPrimaryActionsAdapter(mPrimaryActionsAdapter);
		// create action buttons
		mSkipPreviousAction = new PlaybackControlsRow.SkipPreviousAction(activity);
		// Skip previous is dimmed on the first video and skip next on the last; both stay
		// clickable, and jumpTo ignores the out-of-range index.
		toggleAction(mSkipPreviousAction, mCurrentItem >= 1);
		mRewindAction = new PlaybackControlsRow.RewindAction(activity);
		mPlayPauseAction = new PlaybackControlsRow.PlayPauseAction(activity);
		mFastForwardAction = new PlaybackControlsRow.FastForwardAction(activity);
		mSkipNextAction = new PlaybackControlsRow.SkipNextAction(activity);
		toggleAction(mSkipNextAction, mCurrentItem < mItems.size() - 1);
		// update buttons based on current playback state
		playbackStateChanged();
		// now populate the primary action adapter with the newly created actions
		mPrimaryActionsAdapter.add(mSkipPreviousAction);
		mPrimaryActionsAdapter.add(mRewindAction);
		mPrimaryActionsAdapter.add(mPlayPauseAction);
		mPrimaryActionsAdapter.add(mFastForwardAction);
		mPrimaryActionsAdapter.add(mSkipNextAction);
		// add subtitle button if there are any
		if (!subtitles.isEmpty()) {
			mPlaybackControlsRow.setSecondaryActionsAdapter(mSecondaryActionsAdapter);
			subtitlesAction = new PlaybackControlsRow.ClosedCaptioningAction(activity, getResources().getColor(R.color.action_bar_color));
			int savedIndex = Preferences.with(getActivity()).getSubtitleIndex(video.vhxId, -1);
			updateAction(mSecondaryActionsAdapter, subtitlesAction, savedIndex >= 0 ? PlaybackControlsRow.ClosedCaptioningAction.ON : PlaybackControlsRow.ClosedCaptioningAction.OFF);
			mSecondaryActionsAdapter.add(subtitlesAction);
		}
	}

	private void toggleAction(Action action, boolean enable) {
		Drawable icon = action.getIcon();
		// Only the alpha changes: 255 is opaque for enabled and 80 is dimmed.
		icon.setAlpha(enable ? 255 : 80);
		action.setIcon(icon);
	}

	/**
	 * Refresh the ListRow UI for "Up Next"
	 */
	private void refreshUpNext() {
		// The old Up Next row is always removed first, so it disappears when the current video is
		// the last one.
		if (listRow != null) {
			mRowsAdapter.remove(listRow);
		}
		// With 4 videos and mCurrentItem 1, upNext holds the videos at indexes 2 and 3; -1 or the
		// last index adds no row.
		if (mCurrentItem != -1 && mItems.size() > mCurrentItem + 1) {
			CardViewAdapter listRowAdapter = new CardViewAdapter(getActivity());
			upNext.clear();
			for (int i = mCurrentItem + 1; i < mItems.size(); i++) {
				upNext.add(mItems.get(i));
			}
			listRowAdapter.setListItems(upNext);
			HeaderItem header = new HeaderItem(0, getString(R.string.up_next_title));
			listRow = new ListRow(header, listRowAdapter);
			mRowsAdapter.add(listRow);
		}
	}

    /**
     * Public call to perform the update of the PlaybackControlsRow
     */
    public void updatePlaybackRow() {
		// update selected view
		refreshPlaybackControlsRow();
		if (mPlaybackControlsRow != null && mPlaybackControlsRow.getItem() != null) {
			// move up next list to updated position
			refreshUpNext();
			// put udpated buttons on the screen
			mRowsAdapter.notifyArrayItemRangeChanged(0,1);
			// The new video's duration becomes the total, and the current and buffered times
			// restart at 0.
			mPlaybackControlsRow.setTotalTimeLong(video.getDuration());
			mPlaybackControlsRow.setCurrentTime(0);
			mPlaybackControlsRow.setBufferedProgress(0);
		}
    }

	/**
	 * Sets the action's index and icon and notifies the adapter.
	 */
	private void updateAction(ArrayObjectAdapter adapter, PlaybackControlsRow.MultiAction action, int index) {
		// Sets the index, loads that index's drawable and notifies the adapter at the action's
		// position.
		action.setIndex(index);
		action.setIcon(action.getDrawable(index));
		adapter.notifyArrayItemRangeChanged(adapter.indexOf(action), 1);
	}

	/**
	 * MediaSession callback functions.
	 */
	@TargetApi(21)
	private class MediaSessionCallback extends MediaSession.Callback {
		@Override
		public void onPlay() {
			// Acts only when the button offers play, so a repeated play command never toggles into
			// pause; onPause below follows the same rule.
			if (mPlayPauseAction.getIndex() == PlaybackControlsRow.PlayPauseAction.PLAY) {
				playPausePressed();
			}
	    }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            // Relaunches this activity with the new id and position -1, so onCreate's playlist
            // lookup fails and the video is loaded by id; a mediaId that isn't a number throws
            // NumberFormatException.
            Intent intent = getActivity().getIntent();
            intent.putExtra("videoId", Long.parseLong(mediaId));
            intent.putExtra("position", -1);
            startActivity(intent);
            getActivity().finish();
        }

		@Override
		public void onPause() {
			if (mPlayPauseAction.getIndex() == PlaybackControlsRow.PlayPauseAction.PAUSE) {
				playPausePressed();
			}
		}

		@Override
	    public void onSkipToNext() {
			next(true);
		}

		@Override
		public void onSkipToPrevious() {
			prev(true);
		}

		@Override
		public void onFastForward() {
			PlaybackOverlayFragment.this.fastForward();
		}

		@Override
		public void onRewind() {
			PlaybackOverlayFragment.this.rewind();
		}

		@Override
		public void onSeekTo(long pos) {
			// The cast to int overflows for positions past Integer.MAX_VALUE ms (about 24.8 days).
			PlaybackOverlayFragment.this.seekTo((int)pos);
		}
	}

}
