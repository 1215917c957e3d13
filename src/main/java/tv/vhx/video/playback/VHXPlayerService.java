/*
 * Runs as a started Android service that holds at most one VHXVideoPlayer, the TrackInfo it plays,
 * a cast manager and an optional floating mini-player window. Callers reach it through static
 * methods that start the service and then read the static reference set in onCreate, so calls made
 * before the system creates the service get null. getPlayerFor reuses the current player when the
 * track ID matches and moves it into the requested view. Otherwise it builds a new player and
 * loads it from a completed download, from the active cast session, or from video info fetched
 * over the network. Outcomes reach the caller through VHXPlayerResultCallback, either at once or
 * later from an asynchronous callback.
 */
package tv.vhx.video.playback;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.kaltura.dtg.ContentManager;
import com.valrebex.player.chromecast.CastInterceptor;
import com.valrebex.player.chromecast.CastManager;
import com.valrebex.player.core.PlaybackInfo;
import com.valrebex.player.vhx.FetchListener;
import com.valrebex.player.vhx.VHXClient;
import com.valrebex.player.vhx.model.VHXVideoInfo;

import java.util.HashMap;
import java.util.List;

import tv.vhx.BaseActivity;
import tv.vhx.Preferences;
import tv.vhx.R;
import tv.vhx.api.DBManager;
import tv.vhx.api.RestClient;
import tv.vhx.api.TokenHolder;
import tv.vhx.model.VHXOfflineVideo;
import tv.vhx.model.VHXVideoFile;
import tv.vhx.util.LoggerHelper;
import tv.vhx.util.download.CustomContentManager;
import tv.vhx.util.download.DLManager;

public class VHXPlayerService extends Service {

    /**
     * Keys under which getExtraAnalyticsParameters stores the user ID and platform ID in the map
     * given to each new player.
     */
    private final String PLAYER_ANALYTICS_USER_ID_PARAMETER = "user_id";
    private final String PLAYER_ANALYTICS_PLATFORM_ID_PARAMETER = "platform_id";

    /**
     * Set in onCreate and cleared in onDestroy. Every static accessor reads it, so it stays null
     * until the system has actually created the service.
     */
    private static VHXPlayerService service;
    private VHXVideoPlayer vhxVideoPlayer;
    /**
     * Track loaded into vhxVideoPlayer. getPlayerFor compares its track ID to decide whether the
     * existing player can be reused. It is set only after a load has been issued, and
     * destroyPlayer clears it.
     */
    private TrackInfo currentTrackInfo;
    private CastManager castManager;
    /**
     * Non-null only while the floating window is attached. isPlayingOnPiPMode judges PiP by this
     * field alone.
     */
    MiniPlayerView miniPlayerView;

    /**
     * getService may start the service as a side effect, and this returns false while the service
     * is not yet created.
     */
    public static boolean isPlayingOnPiPMode(final Context context) {
        return getService(context) != null && getService(context).miniPlayerView != null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        service = this;

        // The cast setup can throw when Google Play services is missing. castManager then stays
        // null, and later code here tests it for null before calling methods on it.
        try {

            castManager = new CastManager(this);
            // Rewrites what is sent to the cast device: positive video IDs are first resolved into
            // full playback info, and other IDs pass through unchanged.
            castManager.setInterceptor(new CastInterceptor() {
                @Override
                public void intercept(@NonNull Chain chain) {
                    if (chain.playbackInfo().getVideoId() <= 0) {
                        // Not an accepted VimeoVideoID, so we use it as is.
                        chain.send(chain.playbackInfo());
                    } else {
                        // We fetch the video information.
                        VHXClient.getInstance().loadVHXVideoInfo(chain.playbackInfo().getVideoId(), new FetchListener<VHXVideoInfo>() {
                            @Override
                            public void onSuccess(@NonNull VHXVideoInfo videoInfo) {
                                // Rebuilds the outgoing playback info with the fetched quality
                                // list and selects the adaptive quality. That quality's URL is
                                // fetched before sending, and any exception there is routed to
                                // onFailure.
                                PlaybackInfo playbackInfo = new PlaybackInfo.Builder(chain.playbackInfo(), videoInfo.getVideoQualities(), videoInfo.getVideoQuality(VHXVideoInfo.Resolution.rAdaptive)).build();
                                try {
                                    playbackInfo.getSelectedVideoQuality().fetchUrl();
                                    chain.send(playbackInfo);
                                } catch (Exception e) {
                                    onFailure(e);
                                }

                            }

                            @Override
                            public void onFailure(Throwable throwable) {
                                // The chain is still completed, with null in place of playback
                                // info.
                                chain.send(null);
                            }
                        });
                    }
                }
            });

            // Cast handling starts as soon as the service is created rather than following an
            // activity's lifecycle, and onDestroy makes the matching onPause call.
            castManager.onResume();

        } catch (GooglePlayServicesNotAvailableException e) {
            LoggerHelper.debugLog(this, "Can't start CastManager. Reason: Google Services not available.");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (castManager != null) {
            castManager.onPause();
        }
        // With the reference cleared, the next accessor call starts a new service.
        service = null;
    }

    private void createPiPPlayer() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // The window is half the screen width at 16:9. On a 1080-pixel-wide display, width is 540
        // and height is (9*540)/16 = 303.75, truncated to 303.
        int width = (int) (displayMetrics.widthPixels * 0.5);
        int height = (int) ((9.0*width)/16.0);
        // TYPE_SYSTEM_ALERT draws over other apps, which is why enterPiPMode checks the overlay
        // permission first. The flags leave key input and touches outside the window to whatever
        // is behind it.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(width, height, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE|WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL|WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.OPAQUE);
        layoutParams.gravity = Gravity.START|Gravity.BOTTOM;
        // Margins are fractions of the display size, so the half-width window anchored
        // bottom-start spans roughly 48% to 98% of the width, just above the bottom edge.
        layoutParams.horizontalMargin = 0.48f;
        layoutParams.verticalMargin = 0.015f;
        layoutParams.setTitle("VHX MiniPlayer");

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        miniPlayerView = new MiniPlayerView(this);
        miniPlayerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        windowManager.addView(miniPlayerView,layoutParams);
        // Playback is started only after the view has been attached to the window manager.
        miniPlayerView.startPlayer();
    }

    private void removePiPPlayer() {
        // Does nothing when no window is attached. Nulling the field afterwards is what makes
        // isPlayingOnPiPMode report false.
        if (miniPlayerView != null) {
            WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            windowManager.removeView(miniPlayerView);
            miniPlayerView = null;
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Clients use the static methods rather than binding, so no binder is offered.
        return null;
    }

    /**
     * Starts the service if needed, but the static reference is set only in onCreate, which runs
     * later on the main thread. A first call can therefore return null, as enterPiPMode and the
     * static accessors below allow for.
     */
    public static VHXPlayerService getService(Context context) {
        if (service == null) {
            Intent intent = new Intent(context,VHXPlayerService.class);
            context.startService(intent);
        }
        return service;
    }

    /**
     * After this, the next getPlayerFor always builds a fresh player. Pending fetch and download
     * callbacks compare against the player they were created for, so they skip loading once it is
     * gone.
     */
    public void destroyPlayer() {
        if (vhxVideoPlayer != null) {
            vhxVideoPlayer.removeVideoPlayer();
            vhxVideoPlayer = null;
        }
        currentTrackInfo = null;
    }

    public static TrackInfo getCurrentTrackInfo(Context context) {
        // Null both before the service exists and while nothing has been loaded.
        return getService(context) != null ? getService(context).currentTrackInfo : null;
    }

    /**
     * Starts the service without reading the reference, giving onCreate time to run before a
     * player is requested.
     */
    public static void start(Context context) {
        Intent playerService = new Intent(context,VHXPlayerService.class);
        context.startService(playerService);
    }

    /**
     * Does nothing while the service is not yet created. The floating window is added only after
     * the overlay permission is granted. A refusal shows a toast and releases the current player.
     */
    public static void enterPiPMode(BaseActivity activity) {
        LoggerHelper.debugLog(activity, "Checking permissions...");
        if (VHXPlayerService.getService(activity) != null) {
            activity.checkOverlayPermission(new BaseActivity.PermissionRequestListener() {
                @Override
                public void onResult(String permission, boolean granted) {
                    if (granted) {
                        LoggerHelper.debugLog(activity, "Starting PiP window.");
                        VHXPlayerService.getService(activity).createPiPPlayer();
                    } else {
                        Toast.makeText(activity,"The app is not allowed to do this. Reason: 1", Toast.LENGTH_SHORT).show();
                        releasePlayer(activity);
                    }
                }
            });
        }
    }

    /**
     * Maps the stored quality preference: 1 gives 1080p, 2 gives 720p, 3 gives 540p, and any other
     * value falls back to adaptive. Only the network-loading path uses this.
     */
    private VHXVideoInfo.Resolution getPreferredResolution() {
        VHXVideoInfo.Resolution res;

        int quality = Preferences.with(this).getVideoQuality();
        switch (quality) {
            case 1:
                res = VHXVideoInfo.Resolution.r1080p;
                break;
            case 2:
                res = VHXVideoInfo.Resolution.r720p;
                break;
            case 3:
                res = VHXVideoInfo.Resolution.r540p;
                break;
            default:
                res = VHXVideoInfo.Resolution.rAdaptive;
                break;
        }
        return res;
    }

    /**
     * Reuses the current player only when a player and a current track exist and the track IDs
     * match. The returned player may still be unloaded, because the download and network paths
     * load it asynchronously and the callback reports the outcome then.
     */
    private VHXVideoPlayer getPlayerFor(final TrackInfo trackInfo, final FrameLayout parentView, final VHXPlayerResultCallback vhxPlayerResultCallback) {
        if (vhxVideoPlayer == null || currentTrackInfo == null || trackInfo.getTrackID() != currentTrackInfo.getTrackID()) {
            destroyPlayer();
            // The parent is emptied so that only the new player's views are in it.
            parentView.removeAllViews();
            vhxVideoPlayer = new VHXVideoPlayer(parentView.getContext(),parentView);
            // Captured so that asynchronous callbacks can tell whether this player is still the
            // current one when they fire.
            final VHXVideoPlayer requestedPlayer = vhxVideoPlayer;
            vhxVideoPlayer.setExtraAnalyticsParameters(getExtraAnalyticsParameters());
            vhxVideoPlayer.setCastManager(castManager);
            final VHXOfflineVideo offlineVideo = DLManager.instance().getOfflineVideoForId(this, trackInfo.getTrackID());
            // Downloaded files are used only when not casting and the download is complete.
            // Otherwise the cast or network path below runs.
            if (!vhxVideoPlayer.isCasting() && offlineVideo != null && offlineVideo.isCompleted(parentView.getContext())) {
                trackInfo.setQuality(offlineVideo.getQuality());
                trackInfo.setTrackURI(offlineVideo.getPath());
                List<VHXVideoFile> files = DBManager.getVideoFiles(offlineVideo.vhxId);
                // The MIME type comes from the first stored file. With no stored files, the track
                // keeps the MIME type it already had.
                if (!files.isEmpty()) {
                    trackInfo.setMimeType(files.get(0).mimeType);
                }


                String uri = trackInfo.getTrackURI();
                // With no stored path, the download manager is started and asked for a playback
                // URL keyed by the video's ID once it is ready. A null URL makes
                // initPlayerForOfflineVideo report failure.
                if (uri == null) {
                    CustomContentManager.getInstance(parentView.getContext()).start(new ContentManager.OnStartedListener() {
                        @Override
                        public void onStarted() {
                            // The player may have been destroyed or replaced meanwhile; then
                            // nothing is loaded.
                            if (vhxVideoPlayer == requestedPlayer) {
                                String url = CustomContentManager.getInstance(parentView.getContext()).getPlaybackURL(String.valueOf(offlineVideo.vhxId));
                                initPlayerForOfflineVideo(url,offlineVideo,trackInfo,vhxPlayerResultCallback);
                            }
                        }
                    });
                } else {
                    initPlayerForOfflineVideo(uri,offlineVideo,trackInfo,vhxPlayerResultCallback);
                }
            } else {
                // When the connected cast session already holds this track, the new player takes
                // that session's playback info and fetches nothing. The cast device is then told
                // to play or pause to match the local player's state.
                if (castManager != null && castManager.isConnected()) {
                    PlaybackInfo castPlaybackInfo = castManager.getPlaybackInfo();
                    if (castPlaybackInfo != null && trackInfo.getTrackID() == castManager.getPlaybackInfo().getVideoId()) {
                        vhxVideoPlayer.loadVideo(castPlaybackInfo);
                        currentTrackInfo = trackInfo;
                        if (vhxPlayerResultCallback != null) {
                            vhxPlayerResultCallback.onResult(true);
                        }
                        if (vhxVideoPlayer.isPlaying()) {
                            castManager.play();
                        } else {
                            castManager.pause();
                        }

                        return vhxVideoPlayer;
                    }
                }

                // Network path: video info is fetched by track ID and built into playback info at
                // the preferred resolution and the track's accent color.
                VHXClient.getInstance().loadVHXVideoInfo(trackInfo.getTrackID(), new FetchListener<VHXVideoInfo>() {

                    // Guards the refresh-and-retry below, so an Unauthorized response is retried
                    // once only.
                    boolean retrying = false;

                    @Override
                    public void onSuccess(@NonNull VHXVideoInfo vhxVideoInfo) {
                        // The player may have been destroyed, or replaced for another track,
                        // while the fetch was in flight, so loading is skipped in that case.
                        if (vhxVideoPlayer == requestedPlayer) {
                            vhxVideoPlayer.loadVideo(vhxVideoInfo.getPlaybackInfoBuilder(getPreferredResolution()).setAccentColor(trackInfo.getTrackAccentColor()).build());
                            currentTrackInfo = trackInfo;
                            vhxVideoPlayer.startPlayback();
                        }
                        if (vhxPlayerResultCallback != null) {
                            vhxPlayerResultCallback.onResult(true);
                        }
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        // Only this exact message triggers a token refresh. The same listener is
                        // passed again with retrying set, so a second failure reaches the else
                        // branch and the callback hears false.
                        if (!retrying && "Server response: Unauthorized".equals(throwable.getMessage())) {
                            retrying = true;
                            TokenHolder tokenHolder = new TokenHolder();
                            tokenHolder.setAccessToken(VHXClient.getInstance().getAccessToken());
                            RestClient.refreshToken(getApplicationContext(), tokenHolder);
                            VHXClient.getInstance().loadVHXVideoInfo(trackInfo.getTrackID(), this);
                        } else {
                            if (vhxPlayerResultCallback != null) {
                                vhxPlayerResultCallback.onResult(false);
                            }
                        }
                    }
                });
            }
        } else {
            // The player is moved with setParentView unless the container above its current parent
            // view already equals the requested one.
            ViewGroup playerContainer = (ViewGroup) vhxVideoPlayer.getParentView().getParent();
            if (playerContainer == null || !playerContainer.equals(parentView)) {
                vhxVideoPlayer.setParentView(parentView);
            }
            // Reusing the player anywhere other than the mini-player view closes the floating
            // window.
            if (!parentView.equals(miniPlayerView)) {
                removePiPPlayer();
            }

            if (vhxPlayerResultCallback != null) {
                vhxPlayerResultCallback.onResult(true);
            }
        }
        return vhxVideoPlayer;
    }

    /**
     * Loads a downloaded video from a local path or a download-manager URL, carrying the track's
     * metadata plus the download's DRM callback and offline license ID. The callback hears true
     * before playback starts. A null path reports false and leaves the new player unloaded.
     */
    private void initPlayerForOfflineVideo(String path, VHXOfflineVideo offlineVideo, TrackInfo trackInfo, VHXPlayerResultCallback vhxPlayerResultCallback) {
        if (path != null) {
            vhxVideoPlayer.loadVideo(new PlaybackInfo.Builder(path)
                    .setVideoId(trackInfo.getTrackID())
                    .setInitialTime((int) trackInfo.getInitialTimecode())
                    .setAdsUrl(trackInfo.getAdURI())
                    .setSubtitles(trackInfo.getSubtitles())
                    .setMimeType(trackInfo.getMimeType())
                    .setVideoTitle(trackInfo.getTrackTitle())
                    .setVideoDescription(trackInfo.getTrackDescription())
                    .setVideoDuration(trackInfo.getTrackDuration())
                    .setVideoThumbnail(trackInfo.getTrackThumbnailURL())
                    .setAccentColor(trackInfo.getTrackAccentColor())
                    .setMediaDrmCallback(offlineVideo.getMediaDrmCallback())
                    .setOfflineLicenseId(offlineVideo.getOfflineLicenseId())
                    .build());
            if (vhxPlayerResultCallback != null) {
                vhxPlayerResultCallback.onResult(true);
            }
            currentTrackInfo = trackInfo;
            vhxVideoPlayer.startPlayback();
        } else {
            if (vhxPlayerResultCallback != null) {
                vhxPlayerResultCallback.onResult(false);
            }
        }

    }

    /**
     * On a call that has to start the service, the reference is still null, so nothing is
     * released.
     */
    public static void releasePlayer(Context context) {
        if (getService(context) != null) {
            getService(context).destroyPlayer();
        }
    }

    /**
     * Null both before the service exists and after destroyPlayer.
     */
    public static VHXVideoPlayer getPlayer(Context context) {
        return getService(context) != null ? getService(context).vhxVideoPlayer : null;
    }

    /**
     * Until the service is created there is no player: the callback hears a failure and null is
     * returned.
     */
    public static VHXVideoPlayer getPlayer(TrackInfo trackInfo, FrameLayout parentView, final VHXPlayerResultCallback vhxPlayerResultCallback) {
        // getService can start the service here, but this call still reports failure.
        if (getService(parentView.getContext()) == null) {
            if (vhxPlayerResultCallback != null) {
                vhxPlayerResultCallback.onResult(false);
            }
            return null;
        }
        return getService(parentView.getContext()).getPlayerFor(trackInfo,parentView,vhxPlayerResultCallback);
    }

    /**
     * Builds a new map on each call, holding the stored user ID and the platform ID integer
     * resource.
     */
    public HashMap<String,Object> getExtraAnalyticsParameters() {
        HashMap<String,Object> analyticsMap = new HashMap<>();
        analyticsMap.put(PLAYER_ANALYTICS_USER_ID_PARAMETER, Preferences.with(this).getUserID());
        analyticsMap.put(PLAYER_ANALYTICS_PLATFORM_ID_PARAMETER, getResources().getInteger(R.integer.platform_id));

        return analyticsMap;
    }

    /**
     * Receives true when getPlayerFor reused a player, attached to a cast session, loaded a
     * download, or fetched video info. It receives false when no playable source was found or the
     * fetch failed.
     */
    public interface VHXPlayerResultCallback {
        void onResult(boolean result);
    }

}
