/*
 * Runs TV video playback: setVideoPath turns a video file, its stored subtitles and a saved
 * subtitle choice into a PlaybackInfo and creates an ImaTvPlayer inside the video frame, and the
 * PlaybackOverlayFragment then drives it through playPause, seeks and skips. Remote keys and
 * gamepad triggers are sent to the fragment or to rewind and fastForward. A background thread
 * started in onResume and interrupted in onPause reads the position each second and passes it to
 * the inner listener. That listener saves the play state every tenth second and sends firstplay,
 * play, pause, seeked, timeupdate and ended events to the analytics service. setVideoPath must run
 * before playPause(true), which uses the player without a null check.
 */
package tv.vhx.tv.player;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.util.Pair;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.valrebex.player.core.PlaybackInfo;
import com.valrebex.player.core.Subtitle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import tv.vhx.Preferences;
import tv.vhx.R;
import tv.vhx.api.DBManager;
import tv.vhx.api.analytics.AnalyticsClient;
import tv.vhx.api.analytics.AnalyticsService;
import tv.vhx.model.PlayState;
import tv.vhx.model.VHXSubtitle;
import tv.vhx.model.VHXVideo;
import tv.vhx.model.VHXVideoFile;
import tv.vhx.tv.LeanbackActivity;
import tv.vhx.util.ActivityExtraHelper;
import tv.vhx.util.LoggerHelper;
import tv.vhx.util.SizeHelper;
import tv.vhx.video.playback.Playlist;
import tv.vhx.video.player.ImaTvPlayer;

public class PlaybackOverlayActivity
		extends LeanbackActivity
{

	private static final String TAG = PlaybackOverlayActivity.class.getSimpleName();
	/**
	 * The two thresholds form a hysteresis band: a trigger counts as pressed above 0.5 and is
	 * released only once both triggers fall below 0.45, so a value hovering near one threshold
	 * cannot fire repeated skips.
	 */
	private static final float GAMEPAD_TRIGGER_INTENSITY_ON = 0.5f;
	private static final float GAMEPAD_TRIGGER_INTENSITY_OFF = 0.45f;
	/**
	 * 10 seconds, which is 10000 ms, used by both fastForward and rewind.
	 */
	private static final int TIME_TO_SKIP = (int) TimeUnit.SECONDS.toMillis( 10 );

	private ImaTvPlayer imaPlayer;
	private PlaybackOverlayFragment controlsFragment;
	private FrameLayout videoPlayerContainer;
	private TextView bitrate;
	private VHXVideo vhxVideo;
	private VHXVideoFile vhxVideoFile;

	/**
	 * Set by a trigger pull and cleared when both triggers are let go, so one pull gives exactly
	 * one skip.
	 */
	private boolean gamepadTriggerPressed = false;

	public enum LeanbackPlaybackState {
		PLAYING,
		PAUSED,
		IDLE
	}

	/**
	 * Set here and by setPlaybackState; onPause reads it to decide whether to ask to keep playing
	 * behind another activity.
	 */
	private LeanbackPlaybackState mPlaybackState = LeanbackPlaybackState.IDLE;

	/**
	 * Resume point in milliseconds taken from the video's saved play state; playPause applies it
	 * on the first play and then zeroes it, so later plays do not jump back.
	 */
	private long startPosition = 0;
	/**
	 * -1 until a video is set; fastForward does nothing while it is -1, and seekPosition clamps to
	 * it.
	 */
	private long mDuration = -1;

	private Thread trackThread;

	private String mimeType;

	private AnalyticsService analyticsService;
	/**
	 * Last position in whole seconds from timecode, sent with play, pause, firstplay and seeked
	 * events.
	 */
	private long lastTimecodeInSecs = 0;
	/**
	 * Last ten-second mark already reported, so the once-a-second ticker cannot send the same mark
	 * twice.
	 */
	private long timeUpdateValueInSecs = 0;
	/**
	 * Keeps ended from sending more than one event and stops the ticker from reporting positions
	 * after the end.
	 */
	private boolean ended;
	private Handler analyticsHandler;
	/**
	 * Marks a pause caused by a canceled visible-behind request, so onResume knows to resume.
	 */
	private boolean canceled;
	/**
	 * Chooses the firstplay event over play for the first play of each video.
	 */
	private boolean firstPlay;
	/**
	 * Handed back to the caller in the result intent on back press.
	 */
	private boolean gotLogged;
	/**
	 * Successful analytics calls are ignored; failures are only logged with their URL.
	 */
	private final Callback<String> analyticsCallback = new Callback<String>()
	{
		@Override public void success( String string, Response response )
		{
		}

		@Override public void failure( RetrofitError error )
		{
			LoggerHelper.debugLog( PlaybackOverlayActivity.this, error.getUrl() );
			error.printStackTrace();
		}
	};

	@Override protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.tv_playback );
		// Keeps the display on for the whole time the activity is shown.
		getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );

		videoPlayerContainer = findViewById( R.id.video_frame );
		bitrate = findViewById( R.id.bitrate );
		analyticsService = AnalyticsClient.getAnalyticsService( this );
		loadViews();
		// Created on the main thread during onCreate; seeked uses it to delay and merge seek
		// events.
		analyticsHandler = new Handler();

		controlsFragment = (PlaybackOverlayFragment) getFragmentManager().findFragmentById(
				R.id.playback_controls_fragment );

		canceled = false;
	}

	@Override protected void onResume()
	{
		super.onResume();
		// Each resume starts a fresh ticker; onPause interrupts the previous one and drops the
		// reference.
		startTrackPlaybackThread();
		// Resumes playback only when it was stopped by a canceled visible-behind request, once.
		if ( canceled )
		{
			canceled = false;
			playPause( true );
		}
	}

	@Override public void onBackPressed()
	{
		Intent intent = new Intent();
		intent.putExtra( "logged", gotLogged );
		setResult( Activity.RESULT_OK, intent );
		finish();
	}

	public void setGotLogged( boolean gotLogged )
	{
		this.gotLogged = gotLogged;
	}

	@Override public void onVisibleBehindCanceled()
	{
		// Set before pausing so the next onResume resumes playback.
		canceled = true;
		stopPlayback();
		super.onVisibleBehindCanceled();
	}

	@TargetApi( Build.VERSION_CODES.LOLLIPOP ) @Override protected void onPause()
	{
		super.onPause();
		if ( null != trackThread )
		{
			// The interrupt ends the ticker through its InterruptedException branch, and clearing
			// the field lets onResume start a new thread.
			trackThread.interrupt();
			trackThread = null;
		}
		// KEEP PLAYER REFERENCE TO PLAY IN BACKGROUND
		if ( SizeHelper.isFireTV( this ) )
		{
			// On Fire TV, playback is always paused when the activity loses the foreground.
			stopPlayback();
		}
		else if ( imaPlayer != null && mPlaybackState == LeanbackPlaybackState.PLAYING )
		{
			// requestVisibleBehind returns false when playing behind another activity is not
			// allowed, and then playback is paused.
			if ( !requestVisibleBehind( true ) )
			{
				stopPlayback();
			}
		}
		else
		{
			// Leanback is not playing anyway
			requestVisibleBehind( false );
		}
	}

	@Override public void onDestroy()
	{
		super.onDestroy();
		AudioManager am = (AudioManager) getSystemService( AUDIO_SERVICE );
		// Gives up audio focus before the player is released.
		am.abandonAudioFocus( null );
		if ( null != imaPlayer )
		{
			imaPlayer.release();
			imaPlayer = null;
		}
	}

	@Override protected void onNewIntent( Intent intent )
	{
		super.onNewIntent( intent );
	}

	private void loadViews()
	{
		// NO-OP
	}

	/**
	 * Replaces whatever is playing with the given file and location, resetting all per-video
	 * analytics state; the spinner is hidden from the player listeners once the player leaves
	 * buffering.
	 */
	public void setVideoPath( final VHXVideo vhxVideo, VHXVideoFile videoFile, final String location,
	                          String adTag, final View spinner )
	{

		this.vhxVideo = vhxVideo;
		this.vhxVideoFile = videoFile;

		mDuration = vhxVideo.getDuration();

		if ( vhxVideo.getPlayState() != null )
		{
			// The saved timecode becomes the start position handed to the player and the one-time
			// seek in playPause.
			startPosition = vhxVideo.getPlayState().getTimecode();
		}
		else
		{
			startPosition = 0;
		}

		if ( imaPlayer != null )
		{
			// Any previous player is released first, so only one player exists and its views can
			// be cleared below.
			imaPlayer.release();
			imaPlayer = null;
		}

		videoPlayerContainer.removeAllViews();

		PlaybackInfo.ContentType contentType;

		// Maps the file's method to a content type, for example "dash" to DASH, and any unlisted
		// string to OTHER; a null method throws NullPointerException in a string switch.
		switch ( videoFile.method )
		{
			case "hls":
				contentType = PlaybackInfo.ContentType.HLS;
				break;
			case "dash":
				contentType = PlaybackInfo.ContentType.DASH;
				break;
			case "ss":
				contentType = PlaybackInfo.ContentType.SS;
				break;
			default:
				contentType = PlaybackInfo.ContentType.OTHER;
		}

		List<VHXSubtitle> vhxSubtitles = DBManager.getSubtitles( vhxVideo );

		ArrayList<Subtitle> subtitles = new ArrayList<>();
		for ( VHXSubtitle vhxSubtitle : vhxSubtitles )
		{
			Pair<String, String> uris = vhxSubtitle.getURIs();
			// The first and second URIs from the pair are passed in that order as the Subtitle's
			// second and third arguments.
			subtitles.add( new Subtitle( vhxSubtitle.label, uris.first, uris.second ) );
		}

		// -1 means no saved choice; an out-of-range index, such as 3 with only two subtitles, also
		// leaves the selection null.
		int index = Preferences.with( this ).getSubtitleIndex( vhxVideo.vhxId, -1 );

		Subtitle selectedSubtitle = null;
		if ( index >= 0 && index < subtitles.size() )
		{
			selectedSubtitle = subtitles.get( index );

		}

		PlaybackInfo pi = new PlaybackInfo.Builder( location )
				.setContentType( contentType )
				.setSubtitles( subtitles, selectedSubtitle )
				.build();

		// Per-video state is reset before the player is built, so the first playPause sends
		// firstplay and old timecodes are not reported for the new video.
		ended = false;
		firstPlay = true;
		lastTimecodeInSecs = 0;
		timeUpdateValueInSecs = 0;
		mimeType = videoFile.mimeType;
		imaPlayer = new ImaTvPlayer( this, videoPlayerContainer, pi, adTag, startPosition );

		// State listeners are attached only when an ad tag is given; without one the controls row
		// is refreshed once right away and no listener is registered here.
		if ( adTag != null )
		{
			imaPlayer.addAdsListener( new ExoPlayer.EventListener()
			{
				@Override public void onLoadingChanged( boolean isLoading )
				{

				}

				@Override
				public void onPlayerStateChanged( boolean playWhenReady, int playbackState )
				{
					// For the ad stream, an ended ad refreshes the controls row, and any state
					// other than buffering hides the spinner.
					if ( playbackState == ExoPlayer.STATE_ENDED )
					{
						controlsFragment.updatePlaybackRow();
					}
					else if ( playbackState != ExoPlayer.STATE_BUFFERING )
					{
						spinner.setVisibility( View.GONE );
					}
				}

				@Override public void onPlaybackParametersChanged( PlaybackParameters params )
				{

				}

				@Override public void onPositionDiscontinuity( int reason )
				{

				}

				@Override
				public void onTracksChanged( TrackGroupArray trackGroups, TrackSelectionArray trackSelections )
				{

				}

				@Override public void onPlayerError( ExoPlaybackException e )
				{
					controlsFragment.updatePlaybackRow();
					e.printStackTrace();
				}

				@Override public void onTimelineChanged( Timeline timeline, int reason )
				{

				}
			} );
			imaPlayer.addPlaybackListener( new ExoPlayer.EventListener()
			{
				@Override public void onLoadingChanged( boolean isLoading )
				{

				}

				@Override
				public void onPlayerStateChanged( boolean playWhenReady, int playbackState )
				{
					if ( playbackState == ExoPlayer.STATE_ENDED )
					{
						// Content end sends the ended analytics event, which ended itself limits
						// to once per video.
						listener.ended( true, false );
					}
					if ( playbackState != ExoPlayer.STATE_BUFFERING )
					{
						controlsFragment.updatePlaybackRow();
						spinner.setVisibility( View.GONE );
					}
				}

				@Override public void onPlaybackParametersChanged( PlaybackParameters params )
				{

				}

				@Override public void onPositionDiscontinuity( int reason )
				{

				}

				@Override
				public void onTracksChanged( TrackGroupArray trackGroups, TrackSelectionArray trackSelections )
				{

				}

				@Override public void onPlayerError( ExoPlaybackException e )
				{
					// On a content error the player is dropped and marked IDLE, and the fragment
					// blocks the stream and starts the same video again.
					imaPlayer.release();
					imaPlayer = null;
					mPlaybackState = LeanbackPlaybackState.IDLE;
					controlsFragment.blockStream();
					controlsFragment.play( vhxVideo );
				}

				@Override public void onTimelineChanged( Timeline timeline, int reason )
				{

				}
			} );
		}
		else
		{
			controlsFragment.updatePlaybackRow();
		}

	}

	protected boolean isDisplayingAd()
	{
		return imaPlayer != null && imaPlayer.isDisplayingAd();
	}

	protected boolean isAllAdsCompleted()
	{
		return imaPlayer != null && imaPlayer.isAllAdsCompleted();
	}

	private void stopPlayback()
	{
		// Only pauses and keeps the player, so the activity can resume later; the fragment is told
		// so its controls match.
		if ( imaPlayer != null )
		{
			imaPlayer.pause();
			mPlaybackState = LeanbackPlaybackState.PAUSED;
			controlsFragment.playbackStateChanged();
		}
	}

	private void seekPosition( long position )
	{
		// Clamps into 0 to mDuration; with a duration of 60000, 65000 becomes 60000 and -4000
		// becomes 0.
		imaPlayer.seekTo( ( position > mDuration ) ? mDuration : ( position <
		                                                           0 ) ? 0 : position );
	}

	public long getPosition()
	{
		if ( imaPlayer == null )
		{
			// -1 signals that no player exists yet.
			return -1;
		}
		else
		{
			return imaPlayer.getCurrentPosition();
		}
	}

	public void setPlaybackState( LeanbackPlaybackState state )
	{
		mPlaybackState = state;
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate( R.menu.menu_playback_overlay, menu );
		return true;
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if ( id == R.id.action_settings )
		{
			return true;
		}

		return super.onOptionsItemSelected( item );
	}

	public void playPause( boolean doPlay )
	{
		if ( doPlay && mPlaybackState != LeanbackPlaybackState.PLAYING )
		{

			mPlaybackState = LeanbackPlaybackState.PLAYING;
			// A saved timecode of 120000 gives a seek to 120000 before play, a seeked event, and a
			// zero start so it is not applied twice.
			if ( startPosition > 0 )
			{
				imaPlayer.seekTo( startPosition );
				listener.seeked();
				startPosition = 0;
			}
			imaPlayer.play();

			// The first play of a video sends firstplay directly; later plays go through
			// listener.play.
			if ( firstPlay )
			{
				firstPlay = false;
				analyticsService.sendVideoAnalytics( AnalyticsClient.getAnalyticsMap( this, "firstplay", 0, null,
				                                                                      true, lastTimecodeInSecs,
				                                                                      vhxVideo, mimeType,
				                                                                      false ), analyticsCallback );
			}
			else
			{
				listener.play();
			}
		}
		else
		{
			if ( imaPlayer != null )
			{
				// The pause branch does nothing without a player, and sends the pause event only
				// once a video is set.
				mPlaybackState = LeanbackPlaybackState.PAUSED;
				imaPlayer.pause();
				if ( vhxVideo != null )
				{
					listener.pause();
				}
			}

		}
	}

	public void fastForward()
	{
		// The player position plus 10000 ms goes through seekPosition, so skipping near the end
		// lands on the duration.
		if ( mDuration != -1 )
		{
			// Skip forward
			seekPosition( imaPlayer.getCurrentPosition() + TIME_TO_SKIP );
			listener.seeked();
		}
	}

	public void rewind()
	{
		// Skipped while no player exists yet (the video still loads), like fast-forward.
		if ( imaPlayer != null )
		{
			// Skip backwards
			seekPosition( imaPlayer.getCurrentPosition() - TIME_TO_SKIP );
			listener.seeked();
		}
	}

	public void seekTo( long newPosition )
	{
		seekPosition( newPosition );
		listener.seeked();
	}

	public void setSelectedSubtitleIndex( int index )
	{
		// The index is passed straight to the player; the saved preference is not changed here.
		imaPlayer.setSubtitleTrack( index );
	}

	private void startTrackPlaybackThread()
	{
		trackThread = new Thread()
		{
			@Override public void run()
			{

				final Handler handler = new Handler( PlaybackOverlayActivity.this.getMainLooper() );

				final Runnable runnable = new Runnable()
				{
					@Override
					public void run()
					{
						String text = "";
						if ( vhxVideoFile != null )
						{
							text += "[" + vhxVideoFile.format + "/" + vhxVideoFile.codec + "]  ";
						}
						bitrate.setText( text );
					}
				};

				// Ticks once a second until the activity finishes or onPause interrupts it. A
				// timecode is reported only for a loaded video with a position above 0 that has not
				// ended.
				while ( !isFinishing() )
				{
					try
					{
						this.sleep( 1000 );
						// A position is reported only when a player and a file MIME type exist,
						// the position is above 0 and the video has not ended.
						if ( imaPlayer != null && mimeType != null && imaPlayer.getCurrentPosition() > 0 && !ended )
						{
							listener.timecode( imaPlayer.getCurrentPosition() );
						}
					}
					catch ( InterruptedException e )
					{
						return;
					}
					catch ( Exception e )
					{
						// Other errors are printed and the loop keeps ticking.
						e.printStackTrace();
					}
				}
			}
		};

		trackThread.start();
	}

	public void triggerEnded()
	{
		// Sends the ended event, which is skipped if this video already sent one.
		listener.ended( true, false );
	}

	@Override public boolean onKeyDown( int keyCode, KeyEvent event )
	{
		switch ( keyCode )
		{
			case KeyEvent.KEYCODE_CAPTIONS:
				controlsFragment.onSubtitlesButtonPressed();
				break;
			case KeyEvent.KEYCODE_MEDIA_PAUSE:
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			case KeyEvent.KEYCODE_MEDIA_PLAY:
				// Play and pause keys are ignored while an ad is showing.
				if ( !isDisplayingAd() )
				{
					controlsFragment.playPausePressed();
				}
				break;
			case KeyEvent.KEYCODE_BUTTON_L2:
			case KeyEvent.KEYCODE_MEDIA_REWIND:
				controlsFragment.rewind();
				break;
			case KeyEvent.KEYCODE_BUTTON_R2:
			case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
				controlsFragment.fastForward();
				break;
			case KeyEvent.KEYCODE_BUTTON_L1:
			case KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD:
				// Track-skip keys return true and consume the event; the other handled keys still
				// go on to the superclass.
				controlsFragment.prev( true );
				return true;
			case KeyEvent.KEYCODE_BUTTON_R1:
			case KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD:
				controlsFragment.next( true );
				return true;
		}
		return super.onKeyDown( keyCode, event );
	}

	@Override
	public boolean onGenericMotionEvent( MotionEvent event )
	{
		// With the left trigger at 0.6 and no pull in progress, rewind runs once; later events at
		// 0.5 do nothing, and only when both triggers are under 0.45 does a new pull count. The
		// left trigger is checked first, so rewind wins if both are pressed.
		if ( event.getAxisValue( MotionEvent.AXIS_LTRIGGER ) > GAMEPAD_TRIGGER_INTENSITY_ON && !gamepadTriggerPressed )
		{
			rewind();
			gamepadTriggerPressed = true;
		}
		else if ( event.getAxisValue( MotionEvent.AXIS_RTRIGGER ) > GAMEPAD_TRIGGER_INTENSITY_ON &&
		          !gamepadTriggerPressed )
		{
			fastForward();
			gamepadTriggerPressed = true;
		}
		else if ( event.getAxisValue( MotionEvent.AXIS_LTRIGGER ) < GAMEPAD_TRIGGER_INTENSITY_OFF &&
		          event.getAxisValue( MotionEvent.AXIS_RTRIGGER ) < GAMEPAD_TRIGGER_INTENSITY_OFF )
		{
			gamepadTriggerPressed = false;
		}
		return super.onGenericMotionEvent( event );
	}

	private final PlaybackEventListener listener = new PlaybackEventListener()
	{
		@Override
		public Playlist getPlaylist()
		{
			// Builds a new Playlist on each call from the one ActivityExtraHelper holds.
			return new Playlist( ActivityExtraHelper.getPlaylist() );
		}

		@Override public void play()
		{
			analyticsService.sendVideoAnalytics( AnalyticsClient.getAnalyticsMap( PlaybackOverlayActivity.this, "play",
			                                                                     0, null, true, lastTimecodeInSecs,
			                                                                     vhxVideo, mimeType, false ),
			                                     analyticsCallback );
		}

		@Override public void pause()
		{
			analyticsService.sendVideoAnalytics( AnalyticsClient.getAnalyticsMap( PlaybackOverlayActivity.this, "pause",
			                                                                      0, null, true, lastTimecodeInSecs,
			                                                                      vhxVideo, mimeType, false ),
			                                     analyticsCallback );
		}

		@Override public void timecode( long timecode )
		{
			// For 30500 ms the second is 30, a multiple of 10, so if 30 differs from the last mark
			// the play state is saved with the full milliseconds and duration and a timeupdate is
			// sent; 31 sends nothing, and a paused player staying at 30 is not sent again.
			int timecodeInSecs = (int) TimeUnit.MILLISECONDS.toSeconds( timecode );
			lastTimecodeInSecs = timecodeInSecs;
			if ( timecodeInSecs != 0 && ( timecodeInSecs % 10 == 0 ) )
			{
				if ( timecodeInSecs != timeUpdateValueInSecs )
				{
					timeUpdateValueInSecs = timecodeInSecs;
					PlayState.createEntry( vhxVideo.vhxId, timecode, mDuration );
					analyticsService.sendVideoAnalytics( AnalyticsClient.getAnalyticsMap( PlaybackOverlayActivity.this,
					                                                                      "timeupdate", 10, null, true,
					                                                                      timeUpdateValueInSecs,
					                                                                      vhxVideo, mimeType,
					                                                                      false ), analyticsCallback );
				}
			}
		}

		@Override public void seeked()
		{
			// Each seek cancels the pending message and schedules a new one 3000 ms later, so
			// quick repeated skips send one seeked event carrying the latest lastTimecodeInSecs.
			analyticsHandler.removeCallbacksAndMessages( null );
			analyticsHandler.postDelayed( new Runnable()
			{
				@Override public void run()
				{
					analyticsService.sendVideoAnalytics( AnalyticsClient.getAnalyticsMap( PlaybackOverlayActivity.this,
					                                                                      "seeked", 0, null, true,
					                                                                      lastTimecodeInSecs,
					                                                                      vhxVideo, mimeType,
					                                                                      false ), analyticsCallback );
				}
			}, 3000 );
		}

		@Override public void ended( boolean didEveryCase, boolean isEpisodeFinished )
		{
			// Only the first end per video is reported; setVideoPath clears the flag, and the
			// timecodes are zeroed so the event carries 0.
			if ( !ended )
			{
				ended = true;
				lastTimecodeInSecs = 0;
				timeUpdateValueInSecs = 0;
				analyticsService.sendVideoAnalytics( AnalyticsClient.getAnalyticsMap( PlaybackOverlayActivity.this,
				                                                                      "ended", 0, null, true, 0L,
				                                                                      vhxVideo, mimeType,
				                                                                      false ), analyticsCallback );
			}
		}

	};

	/**
	 * Callbacks for playback events; the inner listener implements it by sending analytics and
	 * saving the play state.
	 */
	public interface PlaybackEventListener
	{
		Playlist getPlaylist();

		void play();

		void pause();

		void timecode( long timecode );

		void seeked();

		void ended( boolean didEveryCase, boolean isEpisodeFinished );
	}

}
