/*
 * Runs one video's detail screen: a player area above a description header and a tab pager, plus
 * comment, up-next, download ("sync"), share and watchlist actions. Argument bundles come from the
 * factories or from goToVideoOnPosition and go through loadVideoInfo. It resolves the video from
 * the playlist, the local database, a network refresh, or what is already playing; initVideoData
 * then fills the views and may start playback. Playback goes checkAccess → onSubscribeSuccess →
 * startPlayer, which gets a player from VHXPlayerService and attaches listeners that report
 * buffering, ending, fullscreen changes and errors back here. The flags started, isLoadingVideo,
 * ended, wasPlaying and checkedNextVideo coordinate pausing, resuming and advancing across
 * lifecycle calls, dialogs and the comment overlay.
 */
package tv.vhx.video;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.cocosw.bottomsheet.BottomSheet;
import com.valrebex.player.chromecast.CastManager;
import com.valrebex.player.core.PlaybackInfo;
import com.valrebex.player.core.Subtitle;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import tv.vhx.BaseActivity;
import tv.vhx.MenuActivity;
import tv.vhx.PermissionManager;
import tv.vhx.Preferences;
import tv.vhx.R;
import tv.vhx.api.DBManager;
import tv.vhx.api.analytics.AnalyticsClient;
import tv.vhx.api.analytics.AnalyticsService;
import tv.vhx.branded.BrandedManager;
import tv.vhx.browse.HomeActivity;
import tv.vhx.comment.CommentBox;
import tv.vhx.comment.CommentDetailFragment;
import tv.vhx.comment.CommentsAdapter;
import tv.vhx.dialog.SubscribeDialog;
import tv.vhx.inapp.Subscription;
import tv.vhx.model.PlayState;
import tv.vhx.model.VHXComment;
import tv.vhx.model.VHXOfflineVideo;
import tv.vhx.model.VHXSubtitle;
import tv.vhx.model.VHXVideo;
import tv.vhx.upnext.UpNextAdapter;
import tv.vhx.upnext.UpNextDialog;
import tv.vhx.util.DateUtils;
import tv.vhx.util.LoggerHelper;
import tv.vhx.util.SizeHelper;
import tv.vhx.util.ToastHelper;
import tv.vhx.util.VHXControlLayer;
import tv.vhx.util.connectivity.NetworkHelper;
import tv.vhx.util.download.DLManager;
import tv.vhx.util.download.VHXVideoDownloadRequest;
import tv.vhx.util.imaging.ImageHelper;
import tv.vhx.util.pip.PictureInPictureFragment;
import tv.vhx.util.pip.SwipeRelativeLayout;
import tv.vhx.util.rating.AppReviewDialog;
import tv.vhx.util.share.ShareIntentBuilder;
import tv.vhx.util.ui.ExpandableHeaderView;
import tv.vhx.video.playback.MediaPlayerInfo;
import tv.vhx.video.playback.Playlist;
import tv.vhx.video.playback.PlaylistItem;
import tv.vhx.video.playback.TrackInfo;
import tv.vhx.video.playback.VHXFullscreenBehavior;
import tv.vhx.video.playback.VHXPlayerService;
import tv.vhx.video.playback.VHXVideoPlayer;
import tv.vhx.watchlist.WatchlistManager;

/**
 * Receives swipe and tap events from the player container, which initViews registers through
 * setSwipeContainer. It hands them to the picture-in-picture base class, adding keyboard hiding on
 * vertical swipes and play or controls toggling on unhandled taps.
 */
public class VHXVideoDetailFragment extends PictureInPictureFragment implements SwipeRelativeLayout.OnInteractionListener {

    /**
     * Keys of the argument bundle. loadVideoInfo reads most of them, while COLOR_EXTRA and
     * NO_WATCHLIST_EXTRA are read from the fragment's own arguments. The private AUTO_PLAY_EXTRA
     * and FULLSCREEN_EXTRA are written only by goToVideoOnPosition.
     */
    public static final String VIDEO_ID_EXTRA = "VHXVideoDetailFragment.videoId";
    public static final String PLAYLIST_EXTRA = "VHXVideoDetailFragment.playlist";
    public static final String DOMAIN_EXTRA = "VHXVideoDetailFragment.domain";
    public static final String POSITION_EXTRA = "VHXVideoDetailFragment.playlistPosition";
    public static final String TITLE_EXTRA = "VHXVideoDetailFragment.title";
    public static final String COLOR_EXTRA = "VHXVideoDetailFragment.color";
    public static final String TRAILER_MODE_EXTRA = "VHXVideoDetailFragment.trailerMode";
    public static final String NO_WATCHLIST_EXTRA = "VHXVideoDetailFragment.noWatchlist";
    /**
     * Duration in milliseconds of the play icon fade in showPlayButton and hidePlayButton.
     */
    private final long ANIMATION_DURATION = 200;
    /**
     * Tag of the comment detail overlay. onResume, onBackPressed and onSubscribeSuccess look it up
     * by this tag; while it exists, onResume does not resume playback.
     */
    private final String COMMENT_DETAIL_FRAGMENT_TAG = "VHXVideoDetailFragment.CommentDetailsFragment";
    private static final String AUTO_PLAY_EXTRA = "VHXVideoDetailFragment.autoPlay";
    private static final String FULLSCREEN_EXTRA = "VHXVideoDetailFragment.fullscreen";
    /**
     * Passed to setPictureInPicture on resume, when leaving fullscreen and on cast state changes;
     * while it is false, those calls turn picture-in-picture off.
     */
    private boolean pipEnabled = false;
    private String packageTitle;
    private VHXVideo video;
    private Playlist playlist;
    private int indicatorColor;
    private int actionBarColor;
    private boolean trailerMode;
    private Handler mHandler;
    private int playlistPosition;
    private boolean refreshingVideoData;
    private String domain;
    /**
     * ended is set once per playback by onVideoEnded and cleared by a replay in onVideoPressed or
     * by loadNewVideo. checkedNextVideo makes checkNextVideo act at most once per ending. Both are
     * written in synchronized listener code and read from lifecycle code, so volatile makes each
     * write visible across threads.
     */
    private volatile boolean ended;
    private volatile boolean checkedNextVideo;
    /**
     * Comes from FULLSCREEN_EXTRA, so moving to the next video keeps fullscreen; it also skips the
     * portrait lock and is handed to VHXFullscreenBehavior.
     */
    private boolean shouldGoFullscreen;
    /**
     * Copied from the playNext argument of every onVideoEnded call and read by checkNextVideo to
     * decide between advancing and resetting.
     */
    private boolean shouldGoToNextVideo;
    private boolean autoPlay;
    /**
     * Set whenever this fragment pauses playback itself (comment overlay, access dialog, onPause).
     * The matching resume point (onResume, overlay back press, onSubscribeDismissed) plays again
     * and clears it; onContentStarted pauses a load that finished while it was set.
     */
    private boolean wasPlaying;
    /**
     * Both sets of system UI flags are captured in onCreateView. onFullscreen applies one or the
     * other, and the dialog dismiss handlers re-apply fullscreenFlags.
     */
    private int defaultFlags;
    private int fullscreenFlags;
    /**
     * heightParams and widthParams are the layout's own params objects, resized in place.
     * refreshLayout swaps between them and the match-parent fullscreenParams.
     */
    private RelativeLayout.LayoutParams fullscreenParams;
    private RelativeLayout.LayoutParams heightParams;
    private RelativeLayout.LayoutParams widthParams;
    /**
     * isLoadingVideo is true from the getPlayer call until success, failure or onContentStarted,
     * and counts as playing for the pause checks. cancelLoading is set when the player is released
     * in onPause, so a late success or failure callback changes no views.
     */
    private boolean isLoadingVideo;
    private boolean cancelLoading;
    /**
     * Remembers which action asked for access, so onSubscribeSuccess can finish that same action
     * once access is granted.
     */
    private Source source = Source.NONE;
    private TrackInfo currentTrackInfo = new TrackInfo();
    /**
     * Resume position taken from the stored PlayState, then copied into currentTrackInfo by
     * startPlayer. It is 0 for a fresh start, after loadNewVideo, and after an ending is recorded.
     */
    private long initialTime = 0;
    /**
     * Once set by goToVideoOnPosition, getPreviousStatusBarColor returns black instead of the base
     * class value.
     */
    private boolean navigatingToOtherVideo;
    private UpNextDialog upNextDialog;
    /**
     * True once the player callback reported success for the current video. It is cleared by
     * loadNewVideo, by checkNextVideo's reset path and by a retry without a URL, which lets
     * startPlayer run again.
     */
    private boolean started;

    /**
     * The action that asked for access; onSubscribeSuccess switches on it. NONE matches no case
     * there.
     */
    public enum Source {
        NONE, VIDEO, SYNC, COMMENT, UP_NEXT_SYNC, WATCHLIST;
    }

    // Views
    private ViewGroup videoDetailContent;
    private SwipeRelativeLayout playerContainer;
    private ExpandableHeaderView descriptionView;
    private TabLayout videoDetailTabs;
    private ViewPager tabsViewPager;
    private CommentBox commentBox;
    private FrameLayout videoWrapper;
    private VHXVideoTopControls videoTopControls;
    private VideoErrorView videoErrorView;
    private ImageView playIcon;
    private AppReviewDialog appReviewDialog;

    // Adapters
    private VideoPagerAdapter videoPagerAdapter;

    // Player
    private VHXVideoPlayer mPlayer;
    private VHXFullscreenBehavior vhxFullscreenBehavior;

    /**
     * The track id is set on currentTrackInfo right away, so a later loadNewVideo with the same id
     * only maximizes the screen instead of reloading it.
     */
    public static VHXVideoDetailFragment newInstance(Playlist playlist, long videoId, String packageTitle, int position) {
        VHXVideoDetailFragment fragment = new VHXVideoDetailFragment();

        Bundle extras = new Bundle();
        fragment.currentTrackInfo.setTrackID(videoId);
        extras.putLong(VIDEO_ID_EXTRA, videoId);
        extras.putParcelable(PLAYLIST_EXTRA, playlist);
        extras.putString(DOMAIN_EXTRA, "");
        extras.putInt(POSITION_EXTRA, position);
        extras.putString(TITLE_EXTRA, packageTitle);
        fragment.setArguments(extras);

        return fragment;
    }

    /**
     * No playlist or position is stored, so loadVideoInfo takes the video id path and builds a
     * one-item playlist; trailer mode hides the details and plays fullscreen.
     */
    public static VHXVideoDetailFragment newInstanceForTrailer(long videoId, String packageTitle) {
        VHXVideoDetailFragment fragment = new VHXVideoDetailFragment();

        Bundle extras = new Bundle();
        extras.putLong(VIDEO_ID_EXTRA, videoId);
        extras.putString(DOMAIN_EXTRA, "");
        extras.putString(TITLE_EXTRA, packageTitle);
        extras.putBoolean(TRAILER_MODE_EXTRA, true);
        fragment.setArguments(extras);

        return fragment;
    }

    /**
     * Starts with an empty bundle so getArguments() returns a bundle for loadVideoInfo and the
     * other readers, even without a factory.
     */
    public VHXVideoDetailFragment() {
        super();
        setArguments(new Bundle());
    }

    /**
     * Only a real animation resource (nextAnim > 0) gets the listener. The dim background fades to
     * getBackgroundDim() when entering and to 0 when leaving, and the black status bar is applied
     * only after the enter animation ends.
     */
    @Override
    public Animation onCreateAnimation(int transit, final boolean enter, int nextAnim) {
        Animation result;
        if (nextAnim > 0) {
            result = AnimationUtils.loadAnimation(getContext(), nextAnim);
            result.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    if (enter) {
                        ViewCompat.animate(findViewById(R.id.dim_background)).alpha(getBackgroundDim()).start();
                    } else {
                        ViewCompat.animate(findViewById(R.id.dim_background)).alpha(0f).start();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (enter) {
                        getHomeActivity().setStatusBarColor(getStatusBarColor());
                    }
                }
            });
        } else {
            result = super.onCreateAnimation(transit, enter, nextAnim);
        }

        return result;
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode)
    {
        // Entering multi-window mode forces a started player into fullscreen, and leaving it returns
        // the player to the normal layout. The window fullscreen flag is set the opposite way.
        if (mPlayer != null && isInMultiWindowMode != isFullscreen()) {
            mPlayer.toggleFullscreen();
        }

        if (isInMultiWindowMode) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        super.onMultiWindowModeChanged(isInMultiWindowMode);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflate(inflater, R.layout.activity_video_detail, container);
        // Keeps the screen awake while this fragment lives; onDestroy clears the flag.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The current flags plus LAYOUT_STABLE are restored when leaving fullscreen. LAYOUT_STABLE
        // in both sets keeps the content from jumping when the bars are shown or hidden.
        defaultFlags = getActivity().getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;

        // Hides both status and navigation bars. On KitKat and later, immersive sticky makes bars
        // shown by a swipe hide again on their own.
        fullscreenFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            fullscreenFlags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }

        // Every change in system bar visibility re-runs refreshLayout, so the player size follows
        // the bars.
        getRootView().setOnSystemUiVisibilityChangeListener(onSystemUiVisibilityChangeListener);

        // Only registers a one-shot layout listener. It fires after the first layout pass, by
        // which time widthParams and heightParams below are assigned, and updateWindowSizeParams
        // needs them.
        forceWindowBoundsUpdate();

        // initViews must run first: loadVideoInfo and initVideoData use appReviewDialog,
        // descriptionView, videoTopControls and the other views it looks up.
        initViews();
        loadVideoInfo(getArguments());

        // Phones are locked to portrait unless the player must open fullscreen; tablets keep free
        // rotation.
        if (!SizeHelper.isTablet(getContext()) && !shouldGoFullscreen) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Setup expandable header container size
        fullscreenParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        heightParams = (RelativeLayout.LayoutParams) playerContainer.getLayoutParams();
        widthParams = (RelativeLayout.LayoutParams) videoDetailContent.getLayoutParams();

        int originalWidthParam;
        if (SizeHelper.isTablet(getContext())) {
            originalWidthParam = SizeHelper.getBiggerScreenDimension(getContext());
        } else {
            originalWidthParam = SizeHelper.getSmallerScreenDimension(getContext());
        }
        // Tablets use 55% of the larger screen side, phones the whole smaller side, and the player
        // height is 16:9 of that width. A 1080x1920 phone gives width 1080 and height 607; a
        // 2560x1600 tablet gives 1408 and 792.
        widthParams.width = (int) (originalWidthParam * (SizeHelper.isTablet(getContext()) ? 0.55f : 1.0));
        heightParams.height = (int) (widthParams.width * 9f / 16f);
        widthParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

        refreshLayout();

        return getRootView();
    }

    /**
     * The listener removes itself on its first call, so each call to this method measures the
     * window once.
     */
    private void forceWindowBoundsUpdate() {
        // Make sure we have correct window boundaries
        getActivity().getWindow().getDecorView().getRootView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                updateWindowSizeParams();
                getActivity().getWindow().getDecorView().getRootView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * Repeats the sizing in onCreateView using the measured decor view instead of the screen size.
     * When the orientation is the other way round, the height is taken as the width: a phone laid
     * out at 1920x1080 uses 1080, and a tablet at 1600x2560 uses 2560 × 0.55 = 1408.
     */
    private void updateWindowSizeParams() {
        int width = getActivity().getWindow().getDecorView().getRootView().getWidth();
        int height = getActivity().getWindow().getDecorView().getRootView().getHeight();

        // We want the bigger one on tablets and smaller on phones
        if ((SizeHelper.isTablet(getContext()) && width < height) ||
                (!SizeHelper.isTablet(getContext()) && height < width)) {
            width = height;
        }

        int originalWidthParam = (int) (width * (SizeHelper.isTablet(getContext()) ? 0.55f : 1.0));

        // Params are only changed when the width differs, but refreshLayout runs either way, so
        // fullscreen state is always re-applied.
        if (originalWidthParam != widthParams.width) {
            widthParams.width = originalWidthParam;
            heightParams.height = (int) (widthParams.width * 9f / 16f);
            widthParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        }

        refreshLayout();
    }

    /**
     * Trailers always use the full window; otherwise the fullscreen state of the player decides.
     * isFullscreen is false while there is no player.
     */
    private void refreshLayout(){
        if (isFullscreen() || trailerMode) {
            playerContainer.setLayoutParams(fullscreenParams);
            videoDetailContent.setLayoutParams(fullscreenParams);
        } else {
            playerContainer.setLayoutParams(heightParams);
            videoDetailContent.setLayoutParams(widthParams);
        }
    }

    private void initViews() {
        videoDetailContent = (ViewGroup) findViewById(R.id.video_detail_content);
        playerContainer = (SwipeRelativeLayout) findViewById(R.id.video_player);
        // Lets the picture-in-picture base class drag the player container and send its swipe and
        // tap events to this fragment.
        setSwipeContainer(playerContainer);
        descriptionView = (ExpandableHeaderView) findViewById(R.id.video_expandable_description);
        videoDetailTabs = (TabLayout) findViewById(R.id.tab_layout);
        tabsViewPager = (ViewPager) findViewById(R.id.view_pager);
        commentBox = (CommentBox) findViewById(R.id.comment_box);
        // Gives the comment box the content container for its hide-keyboard button.
        commentBox.setHideKeyboardButtonContainer(videoDetailContent);
        videoWrapper = (FrameLayout) findViewById(R.id.video_wrapper);
        videoTopControls = (VHXVideoTopControls) findViewById(R.id.video_top_bar);
        videoErrorView = (VideoErrorView) findViewById(R.id.video_error_view);
        videoTopControls.setActionCallback(new VHXVideoTopControls.VideoTopBarActionCallback() {
            @Override
            public void onMinimizeButtonPressed(View button) {
                HomeActivity homeActivity = getHomeActivity();
                if (homeActivity != null) {
                    homeActivity.onBackPressed();
                }
            }

            @Override
            public void onAddToPlaylistButtonPressed(View button) {
                toggleWatchlist(button);
            }

            @Override
            public void onShareButtonPressed(View button) {
                onSharePressed(button);
            }

            @Override
            public void onSyncButtonPressed(View button) {
                syncVideoPressed(false, video);
            }
        });
        playIcon = (ImageView) findViewById(R.id.play_button);
        appReviewDialog = (AppReviewDialog) findViewById(R.id.app_review_dialog);

        // When the review prompt ends, the player area goes back to the play button state.
        appReviewDialog.setOnReviewEndedListener(new AppReviewDialog.OnReviewEndedListener() {
            @Override
            public void onReviewEnded() {
                resetPlayer();
            }
        });

        // In picture-in-picture mode the player controls are hidden; in any other mode they are
        // shown again. The keyboard is hidden on every change.
        setOnFragmentModeChangedListener(new OnFragmentModeChangedListener() {
            @Override
            public void onFragmentModeChanged() {
                hideKeyboard();

                final VHXControlLayer vhxControlLayer = getPlayerControls();

                if (vhxControlLayer != null) {
                    if (getFragmentMode() == FragmentMode.PICTURE_IN_PICTURE) {
                        vhxControlLayer.hide();
                    } else {
                        vhxControlLayer.show();
                    }
                }
            }
        });

        videoErrorView.setRetryPressed(new Function0<Unit>() {
            @Override
            public Unit invoke() {
                hideErrorMessage();
                // Retry resumes the existing player when it still has a URL. Otherwise it clears
                // started and loads again from scratch: the player is released first, as the
                // player service hands back the same player for the same video.
                if (mPlayer != null &&
                        mPlayer.getPlaybackInfo() != null &&
                        mPlayer.getPlaybackInfo().getUrl() != null) {
                    mPlayer.play();
                } else {
                    started = false;
                    VHXPlayerService.releasePlayer(getContext());
                    startPlayer();
                }

                return null;
            }
        });
    }

    private void hideKeyboard() {
        commentBox.hideKeyboard();
    }

    /**
     * Looks up the comment box again and configures it for the current video; initVideoData calls
     * this for each video. A comment attempt without permission goes through checkAccess(COMMENT),
     * and a posted comment reloads the comment list.
     */
    private void setupCommentBox() {
        commentBox = (CommentBox) findViewById(R.id.comment_box);
        commentBox.configureForVideo(video, new CommentBox.CommentBoxActionCallback() {
            @Override
            public void onRequestPermission() {
                checkAccess(Source.COMMENT);
            }

            @Override
            public void onCommentPosted(VHXComment comment) {
                if (videoPagerAdapter != null) {
                    videoPagerAdapter.refreshComments();
                }
            }
        });
    }

    /**
     * A new adapter is built for each video. Up-next positions count from the item after the
     * current one, so playlistPosition + 1 + position is the playlist index: with the current
     * video at 2, up-next item 0 is index 3.
     */
    private void setupVideoPager() {
        videoPagerAdapter = new VideoPagerAdapter(getContext(), playlistPosition, playlist);
        videoPagerAdapter.setCommentBox(commentBox);
        videoPagerAdapter.setOnUpNextItemSelectedListener(new UpNextAdapter.OnUpNextItemSelectedListener() {
            @Override
            public void onUpNextItemSelected(int position, Playlist playlist) {
                goToVideoOnPosition(playlistPosition + 1 + position, autoPlay);
            }

            @Override
            public void onEllipsisPressed(int position, Playlist playlist) {
                upNextDialog = new UpNextDialog(getActivity(), playlist, position, new UpNextDialog.UpNextDialogActionListener() {
                    @Override
                    public void onHeaderPressed(int position, Playlist playlist) {
                        goToVideoOnPosition(playlistPosition + 1 + position, autoPlay);
                        upNextDialog.dismiss();
                    }

                    @Override
                    public void onSyncPressed(VHXVideo video) {
                        syncVideoPressed(true, video);
                    }

                    @Override
                    public void onSharePressed(VHXVideo video) {
                        showShareDialog(video);
                    }
                });

                upNextDialog.show();
            }
        });

        videoPagerAdapter.setOnCommentSelectedListener(new CommentsAdapter.OnCommentSelectedListener() {
            @Override
            public void onCommentSelected(VHXComment comment) {
                // Pause if needed
                boolean shouldPause = mPlayer != null && !isConnectedToChromecast() && !ended && (isLoadingVideo || mPlayer.isPlaying());
                if (shouldPause) {
                    wasPlaying = true;
                    mPlayer.pause();
                }

                // Launch comment fragment detail
                CommentDetailFragment commentDetailFragment = CommentDetailFragment.newInstance(video, comment);
                // The overlay is added inside video_detail_content under the tag; onBackPressed
                // removes it and resumes playback.
                getFragmentManager().beginTransaction()
                        .add(R.id.video_detail_content, commentDetailFragment, COMMENT_DETAIL_FRAGMENT_TAG)
                        .setCustomAnimations(R.anim.push_up_in, R.anim.push_down_out)
                        .commit();
            }
        });

        tabsViewPager.setAdapter(videoPagerAdapter);

        // With at least one tab, the description collapses on scroll and the tabs get the
        // indicator color and custom views; with none, the description fills the area on its own.
        if (videoPagerAdapter.getCount() >= 1) {
            setDescriptionViewAlwaysExpanded(false);
            videoDetailTabs.setupWithViewPager(tabsViewPager, false);
            videoDetailTabs.setSelectedTabIndicatorColor(indicatorColor);

            for (int i = 0; i < videoPagerAdapter.getCount(); i++) {
                TabLayout.Tab tab = videoDetailTabs.getTabAt(i);
                if (tab != null) {
                    tab.setCustomView(R.layout.video_tab_custom_layout);
                }
            }

            // Each tab selection is passed on to the adapter with its position.
            videoDetailTabs.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(tabsViewPager) {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    videoPagerAdapter.onTabSelected(tab.getPosition());
                }
            });
        } else if (videoPagerAdapter.getCount() == 0) {
            setDescriptionViewAlwaysExpanded(true);
        }

        tabsViewPager.setClipToPadding(false);
    }

    /**
     * Always expanded means no tabs, a scrolling-view behavior and match-parent heights with no
     * scroll flags. Otherwise the app bar uses its normal behavior and the description scrolls
     * away with wrap-content height.
     */
    private void setDescriptionViewAlwaysExpanded(boolean alwaysExpanded) {
        descriptionView.setAlwaysExpanded(alwaysExpanded);

        videoDetailTabs.setVisibility(alwaysExpanded ? View.GONE : View.VISIBLE);

        AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.info_and_tabs_bar_layout);
        ((CoordinatorLayout.LayoutParams)appBarLayout.getLayoutParams()).setBehavior(alwaysExpanded ? new AppBarLayout.ScrollingViewBehavior() : new AppBarLayout.Behavior());
        ((AppBarLayout.LayoutParams)descriptionView.getLayoutParams()).setScrollFlags(alwaysExpanded ? 0 : AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL);
        int layoutHeight = alwaysExpanded ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
        appBarLayout.getLayoutParams().height = layoutHeight;
        descriptionView.getLayoutParams().height = layoutHeight;
    }

    /**
     * Reloads only for a positive id that differs from the current track id; the default -1 and
     * the same id skip straight to the maximize step. Tapping the playing video while in
     * picture-in-picture with maximize true therefore only leaves picture-in-picture.
     */
    public void loadNewVideo(Bundle args, boolean maximize) {
        long videoId = args.getLong(VIDEO_ID_EXTRA, -1l);

        if (videoId > 0 && videoId != currentTrackInfo.getTrackID()) {
            // Clears every per-video state and releases the current player before loading, so
            // nothing from the previous video (position, flags, player, sync button) carries over.
            playlist = null;
            initialTime = 0;
            resetSyncButton();

            // Prepare this Fragment
            this.video = null;
            this.autoPlay = false;
            this.started = false;
            this.isLoadingVideo = false;
            this.wasPlaying = false;
            this.ended = false;
            this.checkedNextVideo = false;
            if (mPlayer != null) {
                VHXPlayerService.releasePlayer(getContext());
                mPlayer = null;
            }
            showPlayButton();
            videoWrapper.setVisibility(View.INVISIBLE);

            // Reset the track info
            this.currentTrackInfo = new TrackInfo();

            loadVideoInfo(args);
        }

        if (maximize) {
            exitPipMode();
        }
    }

    private void loadVideoInfo(Bundle args) {
        trailerMode = args.getBoolean(TRAILER_MODE_EXTRA, false);
        playlistPosition = args.getInt(POSITION_EXTRA, -1);
        // When the bundle has no explicit auto-play flag, the user's autoplay preference applies.
        autoPlay = args.getBoolean(AUTO_PLAY_EXTRA, Preferences.with(getContext()).getAutoplay());
        packageTitle = args.getString(TITLE_EXTRA);
        playlist = args.getParcelable(PLAYLIST_EXTRA);
        shouldGoFullscreen = args.getBoolean(FULLSCREEN_EXTRA, false);
        domain = args.getString(DOMAIN_EXTRA);
        indicatorColor = getArguments().getInt(COLOR_EXTRA, ContextCompat.getColor(getContext(), R.color.action_bar_color));

        // Validate playlist and get that data first!
        if (playlist == null || playlist.isEmpty() || playlistPosition < 0) {
            long videoId = args.getLong(VIDEO_ID_EXTRA, 0L);

            if (videoId != 0L) {
                // A locally stored video becomes a one-item playlist at position 0.
                video = DBManager.get(VHXVideo.class, videoId);

                if (video != null) {
                    playlist = new Playlist();
                    playlist.add(new PlaylistItem(video));
                    playlistPosition = 0;
                } else {
                    // Not stored locally, so request it
                    VHXVideo requestVideo = new VHXVideo();
                    requestVideo.vhxId = videoId;
                    DBManager.refreshVideoInfo(requestVideo, refreshVideoCallback);
                    refreshingVideoData = true;
                }
            } else {
                // Fall back to what is currently playing
                this.video = MediaPlayerInfo.getCurrentPlayingVideo(getContext());
                this.playlist = MediaPlayerInfo.getCurrentPlaylist(getContext());
                playlistPosition = MediaPlayerInfo.getCurrentPlayingVideoPosition();
            }
        } else {
            // The position is clamped to the last item: with 3 items and position 5 the video at
            // index 2 is loaded, while playlistPosition stays 5.
            int index = playlistPosition < playlist.size() ? playlistPosition : playlist.size() - 1;
            video = DBManager.get(VHXVideo.class, playlist.get(index).id);
        }

        appReviewDialog.initAppReview();

        // With no video and no fetch under way, a toast is shown and the screen is closed through
        // the activity's back handling.
        if (video != null) {
            initVideoData();
        } else if (!refreshingVideoData) {
            Toast.makeText(getContext(), R.string.video_could_not_load_details, Toast.LENGTH_SHORT).show();
            getActivity().onBackPressed();
        }
    }

    private void initVideoData() {
        // Records a view event for every video shown, including trailers and each video reached
        // from the playlist.
        AnalyticsClient.sendEvent(getContext(), "view", "video", video.vhxId, null);

        final VHXOfflineVideo offlineVideo = DLManager.instance().getOfflineVideoForId(getContext(), video.vhxId);

        // Refresh the DRM license of a completed offline copy
        if (offlineVideo != null && offlineVideo.isCompleted() && offlineVideo.hasDrm()) {
            new Thread() {
                @Override
                public void run() {
                    if (offlineVideo.updateLicense(getContext())) {
                        offlineVideo.store();
                    }
                }
            }.start();
        }

        currentTrackInfo.setTrackID(video.vhxId);
        // The stored subtitles are converted to the player's Subtitle type and attached to the
        // track.
        List<VHXSubtitle> vhxSubtitles = DBManager.getSubtitles(video);
        List<Subtitle> subtitles = new ArrayList<>();

        for (VHXSubtitle vhxSubtitle : vhxSubtitles) {
            subtitles.add(vhxSubtitle.toSubtitle());
        }

        currentTrackInfo.setSubtitles(subtitles);

        descriptionView.setTitle(video.name);
        String dateStr = DateUtils.getFormattedDate(descriptionView.getContext(), video.createdAt);
        String durationStr = video.getFormattedDuration(descriptionView.getContext());

        // A duration of "0s" shows only the date; otherwise the subtitle reads duration, a bullet,
        // then date.
        descriptionView.setSubtitle("0s".equals(durationStr) ?
                dateStr : durationStr + "  \u2022  " + dateStr);
        descriptionView.setDescriptionHtml(video.getDescriptionHtml());

        if (packageTitle == null && video != null) {
            packageTitle = video.title;
        }

        actionBarColor = ContextCompat.getColor(getContext(), R.color.action_bar_color);

        ImageView header = (ImageView) findViewById(R.id.package_video_header_image);
        ImageHelper.load(header, video.getListThumbnail());

        // A stored play state gives the resume position, except for trailers and when the same
        // video is already playing on a cast device.
        PlayState playState = DBManager.get(PlayState.class, video.vhxId);

        // Get initial time
        if (playState != null && !trailerMode) {
            // Only set initial time if we're not trying to play an ongoing video on cast!
            if (!isPlayingOnChromecast() || !isVideoPlayingOnChromecast(video.vhxId)) {
                initialTime = playState.getTimecode();
            }
        }

        // The minimize button is shown for trailers and for screens not forced fullscreen.
        videoTopControls.getMinimizeButton().setVisibility(trailerMode || !shouldGoFullscreen ? View.VISIBLE : View.INVISIBLE);
        videoTopControls.getActionButtonsContainer().setVisibility(View.VISIBLE);

        videoTopControls.getSyncButton().setVisibility(trailerMode ? View.GONE : View.VISIBLE);
        videoTopControls.getSyncButton().setupForVideo(video);

        View watchlistButton = videoTopControls.getAddToPlaylistButton();
        // Read from the fragment's own arguments, not from the bundle handed to loadNewVideo. When
        // hidden or in trailer mode the button disappears; otherwise it shows whether the video is
        // on the watchlist.
        boolean noWatchlist = getArguments().getBoolean(NO_WATCHLIST_EXTRA, false);

        if (watchlistButton != null) {
            if (noWatchlist || trailerMode) {
                watchlistButton.setVisibility(View.GONE);
            } else {
                watchlistButton.setSelected(WatchlistManager.instance().isOnWatchlist(video));
            }
        }

        setupCommentBox();
        setupVideoPager();

        // The trailer hides the whole detail layout until the player reports success, which shows
        // it again.
        if (trailerMode || shouldGoFullscreen) {
            if (trailerMode) {
                findViewById(R.id.video_detail_root).setVisibility(View.GONE);
            }
        }

        // Auto-play skips the play icon and goes through onVideoPressed. The wrapper is still
        // invisible, so that leads to the access check and then startPlayer.
        if (trailerMode || autoPlay) {
            hidePlayButton(false);
            onVideoPressed(null);
        }
    }

    /**
     * True only when a cast manager exists and reports playback; connection alone is checked by
     * isConnectedToChromecast.
     */
    private boolean isPlayingOnChromecast() {
        CastManager castManager = getCastManager();

        return castManager != null && castManager.isPlaying();
    }

    private boolean isConnectedToChromecast() {
        CastManager castManager = getCastManager();

        return castManager != null && castManager.isConnected();
    }

    /**
     * True when the cast device's current playback is this video id; false with no cast manager or
     * no playback info.
     */
    private boolean isVideoPlayingOnChromecast(long videoId) {
        CastManager castManager = getCastManager();
        if (castManager != null) {
            PlaybackInfo playbackInfo = castManager.getPlaybackInfo();

            return (playbackInfo != null) && (playbackInfo.getVideoId() == videoId);
        }

        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the keep-screen-on flag set in onCreateView and releases this fragment's
        // references; the player itself is not released here.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mPlayer = null;
        resetSyncButton();
        videoPagerAdapter = null;
        videoDetailTabs = null;
        videoDetailContent = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Picture-in-picture is offered only when it is enabled and no cast device is connected.
        setPictureInPicture(pipEnabled && !isConnectedToChromecast());

        cancelLoading = false;

        // Local playback resumes only if this fragment paused it, it has not ended and no comment
        // overlay is open. When casting, only the play and pause button is updated to match the
        // player.
        if (mPlayer != null && !isConnectedToChromecast()) {
            Fragment commentDetailFragment = getFragmentManager().findFragmentByTag(COMMENT_DETAIL_FRAGMENT_TAG);
            if (commentDetailFragment == null &&
                    wasPlaying && !ended) {
                mPlayer.play();
                wasPlaying = false;
            }
        } else if (mPlayer != null && isConnectedToChromecast()) {
            mPlayer.getVHXControlLayer().updateActionButton(mPlayer.isPlaying());
        }

        if (videoPagerAdapter != null) {
            videoPagerAdapter.refreshComments();
        }

        // Re-applies the fullscreen system UI flags and background when coming back in fullscreen.
        if (isFullscreen()) {
            vhxControlLayerListener.onFullscreen(isFullscreen());
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mHandler != null) {
            // Drops the pending ad-end polling from onVideoEnded, so it does not run while paused.
            mHandler.removeCallbacksAndMessages(null);
        }

        if (upNextDialog != null) {
            upNextDialog.dismiss();
        }

        if (mPlayer != null && !isConnectedToChromecast()) {
            // Loading counts as playing. Audio keeps going in the background when the user allows
            // it; a fragment being removed is not paused because it may be released below.
            boolean isPlaying = (isLoadingVideo || mPlayer.isPlaying()) && !ended;

            if (!isRemoving() && isPlaying && !Preferences.with(getContext()).getBackgroundAudio()) {
                wasPlaying = true;
                mPlayer.pause();
            }

            // A removed fragment releases the player unless that player is running in
            // picture-in-picture. cancelLoading keeps a pending result from touching the views.
            if (isRemoving() && !VHXPlayerService.isPlayingOnPiPMode(getContext())) {
                cancelLoading = true;
                VHXPlayerService.releasePlayer(getContext());
            }
        }
    }

    @Override
    public int getStatusBarColor() {
        return ContextCompat.getColor(getContext(), R.color.black);
    }

    /**
     * After moving to another video, the status bar returns to black, not to the color from before
     * this screen.
     */
    @Override
    public int getPreviousStatusBarColor() {
        return navigatingToOtherVideo ? ContextCompat.getColor(getContext(), R.color.black) :
                super.getPreviousStatusBarColor();
    }

    @Override
    public View getFragmentContainer() {
        return videoDetailContent;
    }

    // SwipeRelativeLayout.OnInteractionListener

    @Override
    public void onSwipingVertical(float distanceY) {
        hideKeyboard();
        super.onSwipingVertical(distanceY);
    }

    @Override
    public boolean onTap() {
        // Taps the base class does not handle act like pressing the video; the tap always counts
        // as consumed.
        boolean handledTap = super.onTap();

        if (!handledTap) {
            onVideoPressed(null);
        }

        return true;
    }

    /**
     * Back closes, in order: the comment overlay (resuming playback if it was paused for it), a
     * trailer (leaving fullscreen first, then the base handling), then fullscreen alone, then the
     * base handling.
     */
    @Override
    public boolean onBackPressed() {
        boolean didHandleBackPress = true;
        Fragment commentDetailFragment = getFragmentManager().findFragmentByTag(COMMENT_DETAIL_FRAGMENT_TAG);

        if (commentDetailFragment != null) {
            getFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.push_up_in, R.anim.push_down_out)
                    .remove(commentDetailFragment)
                    .commit();

            if (wasPlaying && mPlayer != null) {
                wasPlaying = false;
                mPlayer.play();
            }

            if (videoPagerAdapter != null) {
                videoPagerAdapter.refreshComments();
            }
        } else if (trailerMode) {
            if (isFullscreen()) {
                mPlayer.toggleFullscreen();
            }

            didHandleBackPress = super.onBackPressed();
        } else if (isFullscreen()) {
            mPlayer.toggleFullscreen();
        } else {
            didHandleBackPress = super.onBackPressed();
        }

        return didHandleBackPress;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-applies the layout for the new configuration and closes the up-next dialog instead of
        // redrawing it.
        refreshLayout();

        if (upNextDialog != null && upNextDialog.isShowing()) {
            upNextDialog.dismiss();
        }
    }

    /**
     * Three cases: a visible player toggles its controls, an ended video replays on the existing
     * player and clears the end flags, and anything else needs access before starting.
     */
    private void onVideoPressed(View v) {
        BaseActivity.disableMultipleClicks(v);
        if (videoWrapper != null && videoWrapper.isShown()) {
            VHXControlLayer playerControls = getPlayerControls();

            if (playerControls != null) {
                playerControls.toggleControlsVisibility();
            }
        } else if (ended) {
            mPlayer.startPlayback();
            videoWrapper.setVisibility(View.VISIBLE);
            hidePlayButton(false);
            ended = false;
            checkedNextVideo = false;
        } else {
            checkAccess(Source.VIDEO);
        }
    }

    /**
     * The video's own permission counts only for the VIDEO source; every other source needs
     * authenticated access. Without access, the subscribe dialog is shown and source is kept for
     * later.
     */
    public void checkAccess(Source source) {
        this.source = source;

        boolean hasVideoPerm = source == Source.VIDEO && PermissionManager.hasVideoPermission(getContext(), video);
        if (hasVideoPerm || PermissionManager.hasPermission(getContext(), PermissionManager.Permission.AUTHENTICATED_ACCESS)) {
            onSubscribeSuccess();
        } else {
            ArrayList<Subscription> subs = MenuActivity.getSubscriptions();

            // Ask to sign in when there are no subscriptions and AVOD is off, otherwise show the plans
            showSubscribeDialog(subs.isEmpty() && !Preferences.with(getContext()).isAVODEnabled() ? SubscribeDialog.Step.SIGN_IN : SubscribeDialog.Step.PLAN);

            // Playback that is under way is paused and remembered in wasPlaying so
            // onSubscribeDismissed can resume it; otherwise the play icon comes back.
            if ((started || isLoadingVideo) && !ended) {
                if (isLoadingVideo || (mPlayer != null && mPlayer.isPlaying())) {
                    wasPlaying = true;
                    mPlayer.pause();
                }
            } else {
                showPlayButton();
            }
        }
    }

    /**
     * Starts a download request for the given video. The dialog and view changes it triggers are
     * posted to the activity's main looper, and each branch first checks that the fragment still
     * has an activity.
     */
    private void requestDownload(final VHXVideo videoToDownload) {
        VHXVideoDownloadRequest downloadRequest = new VHXVideoDownloadRequest(getContext(), videoToDownload);
        downloadRequest.start(new VHXVideoDownloadRequest.DownloadRequestListener() {
            @Override
            public void onResult(VHXVideoDownloadRequest downloadRequest, VHXVideoDownloadRequest.VHXVideoDownloadRequestResult result) {
                Activity activity = getActivity();

                switch (result) {
                    case NOT_AUTHORIZED:
                    case NOT_FOUND: {
                        if (activity != null) {
                            Handler handler = new Handler(activity.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Source is set to SYNC, so access granted from this dialog
                                    // retries the download of this screen's video.
                                    source = Source.SYNC;
                                    showSubscribeDialog(null);
                                }
                            });
                        }

                        sendAnalyticsError(downloadRequest.getVideo());

                        break;
                    }
                    case FORMAT_NOT_SUPPORTED:
                        if (activity != null) {
                            ToastHelper.showToast(activity, activity.getString(R.string.video_download_unavailable));
                        }

                        break;
                    case ERROR: {
                        if (activity != null) {
                            Handler handler = new Handler(activity.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The error is shown only while the fragment is not being
                                    // removed; the toast tells a missing network apart from other
                                    // download errors.
                                    if (!isRemoving()) {
                                        videoWrapper.setVisibility(View.INVISIBLE);

                                        if (!NetworkHelper.isNetworkAvailable(getContext())) {
                                            ToastHelper.showToast(getContext(), R.string.no_internet_connection);
                                        } else {
                                            ToastHelper.showToast(getContext(), R.string.video_download_error);

                                        }
                                    }
                                }
                            });
                        }

                        sendAnalyticsError(downloadRequest.getVideo());

                        break;
                    }
                    default:
                        break;
                }
            }

            // Reports a video error event to analytics. The response is ignored, and any exception
            // is printed so reporting never interrupts the download result handling.
            private void sendAnalyticsError(VHXVideo video) {
                if (video != null) {
                    try {
                        AnalyticsService analyticsService = AnalyticsClient.getAnalyticsService(getContext());
                        analyticsService.sendVideoAnalytics(AnalyticsClient.getAnalyticsMap(getContext(), "error", 0, null, false, 0L, video, null, isConnectedToChromecast()), new Callback<String>() {
                            @Override
                            public void success(String s, Response response) {

                            }

                            @Override
                            public void failure(RetrofitError retrofitError) {

                            }
                        });
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Finishes the action recorded in source once access is granted. The up-next list is reloaded
     * in every case, as its items may depend on access.
     */
    public void onSubscribeSuccess() {
        switch (source) {
            case VIDEO:
                startPlayer();
                break;
            case UP_NEXT_SYNC: {
                requestDownload(upNextDialog.getVideo());

                break;
            }
            case SYNC:
                requestDownload(video);
                break;
            case COMMENT:
                if (commentBox != null) {
                    commentBox.updateCommentBoxPermissions();
                    commentBox.showKeyboard();
                }

                CommentDetailFragment commentDetailFragment = (CommentDetailFragment) getFragmentManager().findFragmentByTag(COMMENT_DETAIL_FRAGMENT_TAG);
                if (commentDetailFragment != null) {
                    commentDetailFragment.updateCommentPermissions();
                }
                break;
            case WATCHLIST:
                toggleWatchlist(videoTopControls.getAddToPlaylistButton());
                break;
        }

        if (videoPagerAdapter != null) {
            videoPagerAdapter.reloadUpNext();
        }
    }

    public void onSubscribeDismissed() {
        // Resumes only playback that this fragment paused for the dialog.
        if (wasPlaying && mPlayer != null) {
            wasPlaying = false;
            mPlayer.play();
        }
    }

    /**
     * Flips the button state at once, disables it until the watchlist call finishes, and puts the
     * old state back if the call fails. Without authenticated access it goes through
     * checkAccess(WATCHLIST), which calls this again on success.
     */
    private void toggleWatchlist(final View watchListButton) {
        if (PermissionManager.hasPermission(getContext(), PermissionManager.Permission.AUTHENTICATED_ACCESS)) {
            if (watchListButton != null && watchListButton.isEnabled()) {
                watchListButton.setEnabled(false);

                if (watchListButton.isSelected()) {
                    watchListButton.setSelected(false);
                    WatchlistManager.instance().removeFromWatchlist(getActivity(), video, new WatchlistManager.WatchListManagerActionCallback() {
                        @Override
                        public void finish(boolean success) {
                            if (success) {
                                Toast.makeText(watchListButton.getContext(), R.string.my_list_removed, Toast.LENGTH_SHORT).show();
                            } else {
                                watchListButton.setSelected(true);
                                Toast.makeText(watchListButton.getContext(), R.string.my_list_remove_failed, Toast.LENGTH_SHORT).show();
                            }

                            watchListButton.setEnabled(true);
                        }
                    });
                } else {
                    watchListButton.setSelected(true);
                    WatchlistManager.instance().addToWatchlist(getActivity(), video, new WatchlistManager.WatchListManagerActionCallback() {
                        @Override
                        public void finish(boolean success) {
                            if (success) {
                                Toast.makeText(watchListButton.getContext(), R.string.my_list_added, Toast.LENGTH_SHORT).show();
                            } else {
                                watchListButton.setSelected(false);
                                Toast.makeText(watchListButton.getContext(), R.string.my_list_add_failed, Toast.LENGTH_SHORT).show();
                            }

                            watchListButton.setEnabled(true);
                        }
                    });
                }
            }
        } else {
            checkAccess(Source.WATCHLIST);
        }
    }

    private void showPlayButton() {
        playIcon.setVisibility(View.VISIBLE);
        ViewCompat.animate(playIcon).alpha(1).setDuration(ANIMATION_DURATION).start();
    }

    private void hidePlayButton(boolean animate) {
        if (animate) {
            ViewCompat.animate(playIcon).alpha(0).setDuration(ANIMATION_DURATION).withEndAction(new Runnable() {
                @Override
                public void run() {
                    playIcon.setVisibility(View.GONE);
                }
            }).start();
        } else {
            playIcon.setVisibility(View.GONE);
        }
    }

    private void startPlayer() {
        // The icon is hidden even when playback is already started or loading; the guard below
        // only blocks a second player request.
        hidePlayButton(true);

        if (started || isLoadingVideo) {
            return;
        }

        // Fills the track with the resume time, title, description, duration and thumbnail before
        // the player service reads it.
        currentTrackInfo.setInitialTimecode(initialTime);

        currentTrackInfo.setTrackTitle(video.title);
        currentTrackInfo.setTrackDescription(video.getDescriptionPlain());
        currentTrackInfo.setTrackDuration(video.getDuration());
        currentTrackInfo.setTrackThumbnailURL(video.thumbnail_large);

        // An ad URI set by the video refresh is dropped when ads are off in preferences.
        if (!Preferences.with(getContext()).getAdsEnabled()) {
            currentTrackInfo.setAdURI(null);
        }

        // Only branded apps pass an accent color. With an action bar color of 0xFF336699, masking
        // with 0xFFFFFF gives "#336699".
        if (BrandedManager.isBranded(getContext())) {
            // Exclude A because of transparency
            currentTrackInfo.setTrackAccentColor(String.format("#%06X", 0xFFFFFF & actionBarColor));
        }

        // Set before the request, so a second press during loading stops at the guard above.
        isLoadingVideo = true;
        // The result is applied on the UI thread and ignored once the fragment has no activity.
        mPlayer = VHXPlayerService.getPlayer(currentTrackInfo, videoWrapper, new VHXPlayerService.VHXPlayerResultCallback() {
            @Override
            public void onResult(final boolean success) {
                Activity activity = getActivity();

                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (success) {
                                if (!cancelLoading) {
                                    videoWrapper.setVisibility(View.VISIBLE);

                                    if (trailerMode) {
                                        findViewById(R.id.video_detail_root).setVisibility(View.VISIBLE);
                                    }

                                    // On the first success only, the resolved track URI is copied
                                    // to the video and the loading state is cleared.
                                    if (!started) {
                                        video.uri = currentTrackInfo.getTrackURI();
                                        started = true;
                                        isLoadingVideo = false;
                                    }

                                    findViewById(R.id.black_background_filler).setVisibility(View.GONE);

                                    // Restore the saved subtitle selection
                                    int selectedSub = Preferences.with(getContext())
                                            .getSubtitleIndex(video.vhxId, 0);

                                    // Index = 0 is turned off, so we offset it
                                    if (selectedSub > 0) {
                                        // A stored index of 2 selects player subtitle 1; the
                                        // controls' subtitle button is set to the same index.
                                        if (VHXPlayerService.getPlayer(getContext()) != null) {
                                            VHXPlayerService.getPlayer(getContext())
                                                    .setSelectedSubtitleIndex(selectedSub - 1);

                                            if (getPlayerControls() != null) {
                                                getPlayerControls()
                                                        .updateSubsButton(selectedSub - 1);
                                            }
                                        }
                                    }
                                }
                            } else {
                                // Loading ends on failure; the error view is skipped when loading
                                // was cancelled or the fragment is being removed.
                                isLoadingVideo = false;

                                if (!cancelLoading && !isRemoving()) {
                                    videoWrapper.setVisibility(View.INVISIBLE);

                                    showErrorMessage();
                                }
                            }
                        }
                    });
                }
            }
        });

        // No player while the player service is not created yet: the callback showed the error.
        if (mPlayer == null) {
            return;
        }

        // Setup runs right after getPlayer returns, while the result callback may still be
        // pending.
        setupPlayer();

        // Trailers and screens reached in fullscreen enter fullscreen as soon as the player
        // exists.
        if ((trailerMode || shouldGoFullscreen) && !isFullscreen()) {
            mPlayer.enterFullscreen();
        }
    }

    /**
     * A reused player keeps its control layer and fullscreen behavior, so they are only created
     * when missing. The listener, playlist position and trailer mode are set again for each video.
     */
    private void setupPlayer() {
        mPlayer.addVHXVideoPlayerListener(videoPlayerListener);
        VHXControlLayer vhxControlLayer = mPlayer.getVHXControlLayer();

        if (vhxControlLayer == null) {
            vhxControlLayer = new VHXControlLayer(mPlayer);
            vhxFullscreenBehavior = new VHXFullscreenBehavior(shouldGoFullscreen, vhxControlLayer);
            vhxFullscreenBehavior.setOwnerActivity(getActivity());
            mPlayer.setFullscreenBehavior(vhxFullscreenBehavior);
            mPlayer.setControlLayer(vhxControlLayer);
        }

        vhxControlLayer.setVHXControlLayerListener(vhxControlLayerListener);
        vhxControlLayer.setPlaylistPosition(playlistPosition);
        vhxControlLayer.setTrailerMode(trailerMode);
    }

    /**
     * Hides the controls and player surface and shows the play icon; the player itself is kept.
     */
    private void resetPlayer() {
        VHXControlLayer vhxControlLayer = getPlayerControls();

        if (vhxControlLayer != null) {
            vhxControlLayer.hide();
        }

        videoWrapper.setVisibility(View.INVISIBLE);
        showPlayButton();
    }

    private void showErrorMessage() {
        // With no network, the error view shows the network message; otherwise the generic one.
        VideoErrorView.ErrorType errorType = NetworkHelper.isNetworkAvailable(getContext()) ? VideoErrorView.ErrorType.GENERIC : VideoErrorView.ErrorType.NETWORK;
        videoErrorView.showAs(errorType);

        VHXControlLayer controlLayer = getPlayerControls();
        if (controlLayer != null) {
            controlLayer.hideAllControls();
        }

        // The top action and minimize buttons are forced visible so the user can still leave or
        // act while the error shows.
        videoTopControls.toggleActionButtonsVisibility(true);
        videoTopControls.toggleMinimizeButtonVisibility(true);
    }

    private void hideErrorMessage() {
        videoErrorView.hide();

        VHXControlLayer controlLayer = getPlayerControls();
        if (controlLayer != null) {
            controlLayer.showAllControls();
        }
    }

    private VHXControlLayer getPlayerControls() {
        return mPlayer != null ? mPlayer.getVHXControlLayer() : null;
    }

    private boolean isFullscreen() {
        return mPlayer != null && mPlayer.isFullscreen();
    }

    /**
     * Moves from playlist controls and automatic advance play the next video right away.
     */
    private void goToVideoOnPosition(int position) {
        goToVideoOnPosition(position, true);
    }

    /**
     * Only positions below the playlist size load. The new bundle carries the playlist, the
     * current title and the fullscreen state, so the next video opens in the same mode.
     */
    private void goToVideoOnPosition(int position, boolean autoPlay) {
        if (position < playlist.size()) {
            navigatingToOtherVideo = true;

            Bundle args = new Bundle();

            args.putParcelable(PLAYLIST_EXTRA, playlist);
            args.putLong(VIDEO_ID_EXTRA, playlist.get(position).id);
            args.putInt(COLOR_EXTRA, indicatorColor);
            args.putString(TITLE_EXTRA, packageTitle);
            args.putInt(POSITION_EXTRA, position);
            args.putInt(COLOR_EXTRA, actionBarColor);
            args.putBoolean(AUTO_PLAY_EXTRA, autoPlay);
            args.putBoolean(FULLSCREEN_EXTRA, isFullscreen());

            loadNewVideo(args, false);
        }
    }

    private void syncVideoPressed(boolean fromUpNext, final VHXVideo video) {
        // A video already downloaded or waiting in the download queue offers removal instead;
        // otherwise the download needs access, with the source telling which video to download.
        VHXOfflineVideo offlineVideo = DLManager.instance().getOfflineVideoForId(getContext(), video.vhxId);

        if (offlineVideo != null || VHXVideoDownloadRequest.isWaitingDownloadRequest(video)) {
            new AlertDialog.Builder(getContext(), R.style.DarkDialog)
                    .setTitle(R.string.download_remove_title)
                    .setMessage(R.string.download_remove_description)
                    .setNegativeButton(R.string.dialog_cancel, null)
                    .setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            DLManager.instance().delete(getContext(), video.vhxId);
                        }
                    }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Dialogs bring the system bars back, so fullscreen flags are set again when
                    // the dialog closes.
                    if (isFullscreen()) {
                        getRootView().setSystemUiVisibility(fullscreenFlags);
                    }
                }
            }).show();
        } else {
            checkAccess(fromUpNext ? Source.UP_NEXT_SYNC : Source.SYNC);
        }
    }

    private void resetSyncButton() {
        if (videoTopControls != null) {
            videoTopControls.getSyncButton().reset();
        }
    }

    private void showSubscribeDialog(SubscribeDialog.Step step) {
        // Leaves fullscreen before showing the dialog and updates the views through onFullscreen.
        // A null step means the plan step.
        if (vhxFullscreenBehavior != null) {
            vhxFullscreenBehavior.exitFullscreen();
            vhxControlLayerListener.onFullscreen(isFullscreen());
        }

        step = step == null ? SubscribeDialog.Step.PLAN : step;

        HomeActivity homeActivity = getHomeActivity();
        if (homeActivity != null) {
            homeActivity.showSubscribeDialog(SubscribeDialog.SubscribeDialogSource.VIDEO, step);
        }
    }

    public void onSharePressed(View view) {
        BaseActivity.disableMultipleClicks(view);

        // A view whose tag holds a video shares that video; otherwise, this screen's video is
        // shared.
        VHXVideo videoToShare = view != null && view.getTag() instanceof VHXVideo ? (VHXVideo) view.getTag() : video;
        showShareDialog(videoToShare);
    }

    private void showShareDialog(VHXVideo video) {
        BottomSheet shareSheet = new ShareIntentBuilder(getContext()).buildForVideo(video);
        // Nothing is shown when the share builder returns no sheet.
        if (shareSheet != null) {
            shareSheet.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (isFullscreen()) {
                        getRootView().setSystemUiVisibility(fullscreenFlags);
                    }
                }
            });
            shareSheet.show();
        }
    }

    /**
     * Handles the video fetched in loadVideoInfo. The first response builds the one-item playlist
     * if needed and runs initVideoData; every response updates the ad URI, resume time and
     * subtitles, and stores the user id from the response headers.
     */
    private Callback<VHXVideo> refreshVideoCallback = new Callback<VHXVideo>() {
        @Override
        public void success(VHXVideo newVideo, Response response) {
            boolean isFirstReceived = video == null;
            video = newVideo;
            // The fetched video is saved locally, so the next load finds it with DBManager.get.
            video.store();

            // We need to load the initial data (what we have now is only the ID)
            if (isFirstReceived) {
                if (playlist == null) {
                    playlist = new Playlist();
                    playlist.add(new PlaylistItem(video));
                    playlistPosition = 0;
                }
                initVideoData();
            }

            if (video == null) {
                Toast.makeText(getContext(), R.string.video_could_not_load_details, Toast.LENGTH_SHORT).show();
                getActivity().onBackPressed();
            } else {
                // The ad URI is only replaced when the video has one; startPlayer may still clear
                // it when ads are off.
                if (video.adUrl != null) {
                    currentTrackInfo.setAdURI(video.adUrl);
                }

                if (video != null && video.getPlayState() != null) {
                    // Don't use initial time if we're playing on Chromecast
                    if (!isPlayingOnChromecast() ||
                            !isVideoPlayingOnChromecast(video.vhxId)) {
                        initialTime = video.getPlayState().getTimecode();
                    }
                }

                List<VHXSubtitle> vhxSubtitles = DBManager.getSubtitles(video);
                List<Subtitle> subtitles = new ArrayList<>();

                for (VHXSubtitle vhxSubtitle : vhxSubtitles) {
                    subtitles.add(vhxSubtitle.toSubtitle());
                }

                currentTrackInfo.setSubtitles(subtitles);

                Preferences.with(getContext()).setUserID(response.getHeaders());
                refreshingVideoData = false;
            }
        }

        @Override
        public void failure(RetrofitError error) {
            // The screen is closed only when there is no video to show and the fragment is still
            // attached.
            if (video == null && getActivity() != null) { // We couldn't load the video, so we close the screen.
                Toast.makeText(getActivity(), R.string.video_could_not_load_details, Toast.LENGTH_SHORT).show();
                getActivity().onBackPressed();
            }

            refreshingVideoData = false;
        }
    };

    /**
     * Player events. Buffering is passed to the controls on the UI thread; the start of an ad or
     * of the content hides the black filler.
     */
    private final VHXVideoPlayer.VHXVideoPlayerListener videoPlayerListener = new VHXVideoPlayer.VHXVideoPlayerListener() {
        @Override
        public void onStartedLoadingVideo() {
            final Activity activity = getActivity();

            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        VHXControlLayer vhxControlLayer = getPlayerControls();
                        if (vhxControlLayer != null) {
                            vhxControlLayer.onVideoPlayerStartedBuffering();
                        }
                    }
                });
            }
        }

        @Override
        public void onAdStarted() {
            findViewById(R.id.black_background_filler).setVisibility(View.GONE);
        }

        @Override
        public void onAdFinished() {

        }

        @Override
        public void onContentStarted() {
            isLoadingVideo = false;
            findViewById(R.id.black_background_filler).setVisibility(View.GONE);

            // A load that finished after this fragment paused it (overlay, access dialog) is
            // paused again once the content starts.
            if (wasPlaying) {
                VHXPlayerService.getPlayer(getContext()).pause();
            }
        }

        @Override
        public void onContentPaused() {

        }

        @Override
        public void onContentFinished() {

        }

        @Override
        public void onDecryptionError() {
            // A decryption error is handled like a back press: it closes an overlay, leaves
            // fullscreen, or leaves the screen.
            onBackPressed();
        }

        @Override
        public void onCastStateChanged(boolean isCasting) {
            // Cast changes turn picture-in-picture to the enabled setting.
            setPictureInPicture(pipEnabled);
        }
    };

    private final View.OnSystemUiVisibilityChangeListener onSystemUiVisibilityChangeListener = new View.OnSystemUiVisibilityChangeListener() {
        @Override
        public void onSystemUiVisibilityChange(int visibility) {
            // Any change in system bar visibility re-applies the layout params.
            refreshLayout();
        }
    };

    /**
     * Control layer events: video end, fullscreen changes, stops, playlist moves, control
     * visibility and errors.
     */
    private final VHXControlLayer.VHXControlLayerListener vhxControlLayerListener = new VHXControlLayer.VHXControlLayerListener() {
        @Override
        public synchronized void onVideoEnded(final boolean videoHasEnded, boolean playNext) {
            VHXVideoDetailFragment.this.shouldGoToNextVideo = playNext;

            // Prevent calling this twice
            if (!ended) {
                ended = true;

                if (mHandler == null) {
                    mHandler = new Handler();
                }

                // Polls once a second until the player is gone or reports finished, then checks
                // the next video. With an ad URI, the first check comes 3 seconds after the end
                // and then one each second.
                final Runnable waitForAdsEnd = new Runnable() {
                    @Override
                    public void run() {
                        if (mPlayer == null || mPlayer.isFinished()) {
                            if (videoHasEnded) {
                                checkNextVideo();
                            }
                        } else {
                            mHandler.postDelayed(this, 1000);
                        }
                    }
                };

                registerAnalyticsEvents(video);

                // On a cast device the next video is checked at once. With no ad and no cast
                // device, nothing is scheduled here, and checkNextVideo then runs only through
                // onStopped.
                if (isConnectedToChromecast()) {
                    LoggerHelper.debugLog(VHXVideoDetailFragment.this, "Video has finished on Chromecast, but has ended: " + videoHasEnded);

                    if (videoHasEnded) {
                        checkNextVideo();
                    }
                } else if (videoHasEnded && currentTrackInfo.getAdURI() != null) {
                    mHandler.postDelayed(waitForAdsEnd, 3000);
                }
            }
        }

        // Saves a play state at position 0 for the ended video, so it opens from the start next
        // time. The duration comes from the stored state, or else from the player when above 0;
        // with neither, no entry is written.
        private void registerAnalyticsEvents(final VHXVideo eventVideo) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (eventVideo != null) {
                            PlayState currentPlayState = DBManager.get(PlayState.class, eventVideo.vhxId);

                            if (currentPlayState != null) {
                                PlayState.createEntry(eventVideo.vhxId, 0, currentPlayState.getDuration());
                            } else if (mPlayer.getVideoDuration() > 0) {
                                PlayState.createEntry(eventVideo.vhxId, 0, mPlayer.getVideoDuration());
                            }

                            // Reset initial time so we don't conflict with this flow
                            initialTime = 0;
                        }
                    }
                });
            }
        }

        // Runs once per ending and not while ads play. It advances only when playing next was
        // asked for and another item exists: with 4 items, position 2 moves to 3, while position 3
        // takes the reset path.
        private synchronized void checkNextVideo() {
            if (!checkedNextVideo && ended && (mPlayer == null || !mPlayer.isPlayingAds())) {
                checkedNextVideo = true;

                // If it was requested to go to next video
                if (shouldGoToNextVideo &&
                        playlistPosition >= 0 &&
                        getPlaylist() != null &&
                        playlistPosition + 1 < getPlaylist().size()) {
                    ++playlistPosition;
                    goToVideoOnPosition(playlistPosition);
                } else {
                    // The review prompt, when preferences allow it outside trailers, hides the
                    // controls, leaves picture-in-picture, and starts only with a network.
                    if (!trailerMode && Preferences.with(getContext()).showAppReview()) {
                        final VHXControlLayer vhxControlLayer = getPlayerControls();

                        if (vhxControlLayer != null) {
                            vhxControlLayer.hideAllControls();
                        }

                        if (getFragmentMode() == FragmentMode.PICTURE_IN_PICTURE) {
                            exitPipMode();
                        }

                        if (NetworkHelper.isNetworkAvailable(getContext())) {
                            appReviewDialog.startReview();
                        }
                    }

                    // Clearing started lets the next press run startPlayer again; the player
                    // leaves fullscreen and the play icon returns.
                    started = false;
                    resetPlayer();

                    if (isFullscreen()) {
                        mPlayer.toggleFullscreen();
                    }

                    Activity activity = getActivity();

                    // A trailer closes after it ends instead of showing the play icon.
                    if (trailerMode && activity != null) {
                        activity.onBackPressed();
                    }
                }
            }
        }

        @Override
        public void onFullscreen(boolean isFullscreen) {
            // Fullscreen gives a black background, hides the system bars and turns
            // picture-in-picture off; leaving it restores transparency, the default flags and the
            // picture-in-picture setting.
            if (isFullscreen) {
                videoWrapper.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.black));
                getRootView().setSystemUiVisibility(fullscreenFlags);
                setPictureInPicture(false);
            } else {
                videoWrapper.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
                setPictureInPicture(pipEnabled);
                getRootView().setSystemUiVisibility(defaultFlags);
            }

            hideKeyboard();
        }

        @Override
        public void onStopped() {
            checkNextVideo();
        }

        @Override
        public void loadItemOnPlaylist(int position) {
            goToVideoOnPosition(position);
        }

        @Override
        public Playlist getPlaylist() {
            return playlist;
        }

        @Override
        public void onControlsVisibilityChanged(boolean isShowing) {
            // The minimize and action buttons stay visible before playback, after the end and
            // during an error. Otherwise they follow the controls: in fullscreen, minimize shows
            // only for trailers and actions only for logged-in users, and actions hide while ads
            // play unless casting.
            boolean showingError = videoErrorView.isShown();
            boolean showMinimizeButton = isShowing && (!isFullscreen() || trailerMode);
            videoTopControls.toggleMinimizeButtonVisibility(!started || ended || showingError || showMinimizeButton);

            boolean isLoggedIn = Preferences.with(getContext()).isLoggedIn();
            boolean showActionButtons = isShowing && (!isFullscreen() || isLoggedIn) && (mPlayer == null || !mPlayer.isPlayingAds() || mPlayer.isCasting());
            videoTopControls.toggleActionButtonsVisibility(!started || ended || showingError || showActionButtons);
        }

        @Override
        public void onError(Exception ex) {
            // If error is 403 or 404, show subscribe dialog and show proper message on the widget
            if (ex != null &&
                    ex.getMessage() != null &&
                    (ex.getMessage().contains("403") ||
                            ex.getMessage().contains("404"))) {

                // The error message text is searched for the codes. On a match, the subscribe
                // dialog is shown when the context is the home activity, an expired-subscription
                // toast follows, and the player is released.
                if (getContext() instanceof HomeActivity) {
                    ((HomeActivity) getContext()).showSubscribeDialog();
                }

                ToastHelper.showToast(getContext(), R.string.tv_error_expired_subscription);

                VHXPlayerService.releasePlayer(getContext());
            }

            // The error view is shown for every error, matched or not.
            showErrorMessage();
        }
    };
}
