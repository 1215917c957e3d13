/*
 * Shows the TV details screen for one video. onCreate picks the video from the shared playlist at
 * the intent's position, or else looks it up in the database by id, and closes the activity if
 * neither yields a video. onActivityCreated then builds the "up next" items and the adapter: a
 * details overview row with play, watchlist and read-more actions, and, when later playlist items
 * exist, a row of cards for them. The thumbnail and a blurred background load asynchronously, and
 * the thumbnail callback starts the entrance transition that onCreate postponed. Login state is
 * saved on pause and compared on resume to refresh the cards and the watchlist action.
 */
package tv.vhx.tv;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import androidx.leanback.app.BackgroundManager;
import androidx.leanback.app.DetailsFragment;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.DetailsOverviewLogoPresenter;
import androidx.leanback.widget.DetailsOverviewRow;
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter;
import androidx.leanback.widget.FullWidthDetailsOverviewSharedElementHelper;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.OnActionClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.SparseArrayObjectAdapter;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import java.util.ArrayList;
import java.util.List;

import tv.vhx.Preferences;
import tv.vhx.R;
import tv.vhx.api.DBManager;
import tv.vhx.model.VHXCollection;
import tv.vhx.model.VHXListItem;
import tv.vhx.model.VHXVideo;
import tv.vhx.tv.player.PlaybackOverlayActivity;
import tv.vhx.tv.presenter.CustomDetailsOverviewRowPresenter;
import tv.vhx.tv.presenter.DetailsDescriptionPresenter;
import tv.vhx.util.ActivityExtraHelper;
import tv.vhx.util.imaging.ImageHelper;
import tv.vhx.watchlist.WatchlistManager;

public class VideoDetailsFragment extends DetailsFragment {

    /**
     * Intent extra key, read in onCreate and passed on unchanged to the playback activity.
     */
    public static final String POSITION_ARG = "position";
    /**
     * These values double as keys in actionsAdapter and as Action ids; the sparse adapter orders
     * actions by key, so play (1) comes before the watchlist slot (2) and read more (5).
     */
    private static final int ACTION_PLAY = 1;
    /**
     * Slot key only: the Action stored under it has id ACTION_ADD_WATCHLIST or
     * ACTION_RM_WATCHLIST, which is what the click listener tests.
     */
    private static final int ACTION_WATCHLIST = 2;
    private static final int ACTION_ADD_WATCHLIST = 3;
    private static final int ACTION_RM_WATCHLIST = 4;
    private static final int ACTION_READ_MORE = 5;

    /**
     * Sentinel that makes removeNotification do nothing.
     */
    private static final int NO_NOTIFICATION = -1;
    private static final int RELATED_VIDEO_LOADER = 1;

    private VHXVideo mSelectedVideo;
    private int mGlobalSearchVideoId = 2;
    /**
     * Kept so onActivityResult can reload the image of the row built in setupDetailsOverviewRow;
     * it stays null if the adapter was never built.
     */
    private DetailsOverviewRow row;
    private ArrayObjectAdapter mAdapter;
    private CardViewAdapter mUpNextAdapter;
    private BackgroundManager mBackgroundManager;
    private Handler mHandler;
    private SparseArrayObjectAdapter actionsAdapter;
    /**
     * Login state saved in onCreate and on every onPause, so onResume can detect a login or logout
     * that happened elsewhere.
     */
    private boolean wasLoggedIn;
    /**
     * Index of this video in the shared playlist, or -1 when the intent carries none.
     */
    private int position;

    /**
     * Playlist items after the current one, filled once by setupMovieListRow before the adapter is
     * built.
     */
    private final ArrayList<VHXListItem> upNext = new ArrayList<VHXListItem>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        wasLoggedIn = Preferences.with(getActivity()).isLoggedIn();
        mHandler = new Handler();
        actionsAdapter = new SparseArrayObjectAdapter();
        mUpNextAdapter = new CardViewAdapter(getActivity());

        position = getActivity().getIntent().getIntExtra(POSITION_ARG, -1);

        List<VHXListItem> playlist = ActivityExtraHelper.getPlaylist();
        // The position is used only if it falls inside the playlist; for example, position 3 with
        // a playlist of size 3 falls back to the database lookup by VIDEO_ID (default 0).
        if (position != -1 && playlist.size() > position) {
            // The cast assumes the playlist entry at this index is a VHXVideo.
            mSelectedVideo = (VHXVideo) playlist.get(position);
        } else {
            mSelectedVideo = DBManager.get(VHXVideo.class, getActivity().getIntent().getLongExtra(VideoDetailsActivity.VIDEO_ID, 0));
        }
        // A video that is not stored (e.g. a search suggestion older than the data) has no
        // details to show: the screen closes.
        if (mSelectedVideo == null) {
            // finish() does not stop the remaining lifecycle callbacks, so later callbacks check
            // mSelectedVideo for null themselves.
            getActivity().finish();
        }

        setOnItemViewClickedListener(new ItemViewClickedListener());
        // Holds the entrance animation until startEntranceTransition runs in the thumbnail load
        // callback.
        prepareEntranceTransition();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (mSelectedVideo == null) {
            return;
        }
        // Must run before setupAdapter, because setupDetailsOverviewRow adds the up-next row only
        // when upNext is already filled.
        setupMovieListRow();
        setupAdapter();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mSelectedVideo != null) {
            prepareBackgroundManager();
        }
    }

    private static final int PLAYBACK = 100;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Matches the request code used when the play action starts the playback activity.
        if (requestCode == PLAYBACK) {
            if (data != null) {
                // When the playback activity reports a login through the "logged" extra, the row's
                // thumbnail is loaded again.
                boolean gotLogged = data.getBooleanExtra("logged", false);
                if (gotLogged) {
                    updateImage(row, mSelectedVideo.getListThumbnail(getActivity()));
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void removeNotification(int notificationId) {
        // Cancels only a real notification id; the -1 sentinel is skipped.
        if (notificationId != NO_NOTIFICATION) {
            NotificationManager notificationManager = (NotificationManager)
                    getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(notificationId);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A login change while the screen was paused makes the up-next cards refresh.
        if(wasLoggedIn != Preferences.with(getActivity()).isLoggedIn()){
            mUpNextAdapter.notifyChanges();
        }
        if(mSelectedVideo != null) {
            updateBackground(mSelectedVideo.getListThumbnail(getActivity()));
        }

        // Re-evaluated on every resume, so the watchlist action matches the current login state.
        updateWatchlistAction();
    }

    @Override
    public void onPause() {
        super.onPause();
        wasLoggedIn =  Preferences.with(getActivity()).isLoggedIn();
    }

    @Override
    public void onStop() {
        // Pairs with attachToView in prepareBackgroundManager, which runs in onViewCreated.
        if(mBackgroundManager != null) {
            mBackgroundManager.release();
        }
        super.onStop();
    }

    private void prepareBackgroundManager() {
        mBackgroundManager = BackgroundManager.getInstance(getActivity());
        if (mBackgroundManager != null) {
            mBackgroundManager.attachToView(getView());
        }
    }

    private void setupAdapter() {

        /*  Set detail background and style.  */

        final CustomDetailsOverviewRowPresenter detailsPresenter =
                new CustomDetailsOverviewRowPresenter(new DetailsDescriptionPresenter(),new MovieDetailsOverviewLogoPresenter(),  true);
        detailsPresenter.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.black));
        detailsPresenter.setActionsBackgroundColor(ContextCompat.getColor(getActivity(), R.color.black));
        // The overview row starts in the half state rather than full screen.
        detailsPresenter.setInitialState(FullWidthDetailsOverviewRowPresenter.STATE_HALF);

        FullWidthDetailsOverviewSharedElementHelper sharedElementHelper = new FullWidthDetailsOverviewSharedElementHelper();

        // Links the shared-element enter transition to the name
        // VideoDetailsActivity.SHARED_ELEMENT_NAME.
        sharedElementHelper.setSharedElementEnterTransition(getActivity(), VideoDetailsActivity.SHARED_ELEMENT_NAME);
        detailsPresenter.setListener(sharedElementHelper);
        // The details row is left out of the entrance transition prepared in onCreate.
        detailsPresenter.setParticipatingEntranceTransition(false);

        detailsPresenter.setOnActionClickedListener(new OnActionClickedListener() {
            @Override
            public void onActionClicked(Action action) {

                // These ids come from the Action that updateWatchlistAction placed in the
                // watchlist slot.
                if (action.getId() == ACTION_ADD_WATCHLIST) {
                    WatchlistManager.instance().addToWatchlist(getActivity(), mSelectedVideo, new WatchlistManager.WatchListManagerActionCallback() {
                        @Override
                        public void finish(boolean success) {
                            if (success) {
                                // On success the slot is rebuilt to flip add and remove, then
                                // index 1 is refreshed, which is the watchlist slot because play
                                // sits at index 0.
                                updateWatchlistAction();
                                actionsAdapter.notifyArrayItemRangeChanged(1, 1);
                            } else {
                                // Failure shows its toast through mHandler, which was created on
                                // the thread that ran onCreate.
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getActivity(), R.string.my_list_failed, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    });
                } else if (action.getId() == ACTION_RM_WATCHLIST) {
                    WatchlistManager.instance().removeFromWatchlist(getActivity(), mSelectedVideo, new WatchlistManager.WatchListManagerActionCallback() {
                        @Override
                        public void finish(boolean success) {
                            if (success) {
                                updateWatchlistAction();
                                actionsAdapter.notifyArrayItemRangeChanged(1, 1);
                            } else {
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getActivity(), R.string.my_list_failed, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    });
                } else if (action.getId() == ACTION_PLAY) {
                    Intent intent = new Intent(getActivity(), PlaybackOverlayActivity.class);
                    // The playback activity gets the video id, the playlist position and flags to
                    // start playing at once in fullscreen.
                    intent.putExtra("videoId", mSelectedVideo.vhxId);
                    intent.putExtra(POSITION_ARG, position);
                    intent.putExtra("autoPlay", true);
                    intent.putExtra("fullscreen", true);
                    startActivityForResult(intent, PLAYBACK);
                } else if(action.getId() == ACTION_READ_MORE){
                    TextView body = getActivity().findViewById(R.id.lb_details_description_body);
                    // Expands the truncated description to at most 30 lines and makes it focusable
                    // so focus can move into it; the read-more action is then removed because it
                    // has served its purpose.
                    body.setMaxLines(30);
                    body.setFocusable(true);

                    body.requestFocus();

                    showReadMore(false);
                }else {
                    // Fallback for any other action: shows the action's text.
                    Toast.makeText(getActivity(), action.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Presenters are chosen by row class: the customised details presenter for the overview
        // row, a ListRowPresenter for the up-next row.
        ClassPresenterSelector presenterSelector = new ClassPresenterSelector();
        presenterSelector.addClassPresenter(DetailsOverviewRow.class, detailsPresenter);
        presenterSelector.addClassPresenter(ListRow.class,
                new ListRowPresenter());
        mAdapter = new ArrayObjectAdapter(presenterSelector);
        setupDetailsOverviewRow();
        setAdapter(mAdapter);
    }

    private void setupDetailsOverviewRow() {
        row = new DetailsOverviewRow(mSelectedVideo);
        // Loads the thumbnail asynchronously; the row shows it once the callback sets the
        // drawable.
        updateImage(row, mSelectedVideo.getListThumbnail(getActivity()));
        // Play is always present under key 1; the watchlist slot is filled or cleared by
        // updateWatchlistAction.
        actionsAdapter.set(ACTION_PLAY, new Action(ACTION_PLAY, getResources().getString(R.string.action_play)));

        updateWatchlistAction();

        row.setActionsAdapter(actionsAdapter);

        mAdapter.add(row);

        // An empty upNext, such as the last playlist item or a video opened without a position,
        // gets no up-next row.
        if(!upNext.isEmpty()) {
            mUpNextAdapter.setListItems(upNext);
            mAdapter.add(new ListRow(new HeaderItem(0, getString(R.string.up_next_title)), mUpNextAdapter));
        }
        final Handler handler = new Handler(Looper.getMainLooper());
        if(!mSelectedVideo.getDescriptionPlain().isEmpty()) {
            // Polls until the description is laid out, then shows "read more" if it is truncated
            final Runnable readMoreCheck = new Runnable() {
                @Override
                public void run() {
                    Activity activity = getActivity();
                    if (activity != null) {
                        TextView body = activity.findViewById(R.id.lb_details_description_body);
                        // Until the description is bound the text is empty, so the check
                        // reschedules itself every 200 ms; it stops once the activity is gone.
                        if (body != null && body.getText().length() > 0) {
                            int lines = body.getLineCount();
                            int max = body.getMaxLines();
                            // Counts the characters ellipsized on the last laid-out line.
                            int ellipsisCount = body.getLayout().getEllipsisCount(lines - 1);

                            // Either condition means text is hidden; for example, a 5-line body
                            // with a 3-line limit shows read more.
                            boolean shouldShowReadMore = (lines > max) || (ellipsisCount > 0);
                            showReadMore(shouldShowReadMore);
                        } else {
                            handler.postDelayed(this, 200);
                        }
                    }
                }
            };

            Activity activity = getActivity();
            if(activity != null){
                // Runs the first check immediately when already on the UI thread; otherwise it is
                // posted to it.
                activity.runOnUiThread(readMoreCheck);
            }
        } else {
            TextView body = getActivity().findViewById(R.id.lb_details_description_body);
            if (body != null) {
                // With no description the body view is hidden, provided it can already be found.
                body.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Clicks on up-next cards go to the default handler, using the activity as context, no parent
     * collection, and the up-next cards as the list for any list id.
     */
    private final class ItemViewClickedListener extends DefaultItemViewClickedListener{
        @Override
        public Context getContext(){
            return VideoDetailsFragment.this.getActivity();
        }

        @Override
        public VHXCollection getParent(long parentId){
            return null;
        }

        @Override
        public List<VHXListItem> getListItems(long listId){
            return VideoDetailsFragment.this.mUpNextAdapter.getListItems();
        }
    }

    private void updateWatchlistAction() {
        // Logged-out users get no watchlist action; otherwise the slot holds add or remove
        // depending on current membership.
        if (!Preferences.with(getActivity()).isLoggedIn()) {
            actionsAdapter.clear(ACTION_WATCHLIST);
        } else {
            if (!WatchlistManager.instance().isOnWatchlist(mSelectedVideo)) {
                actionsAdapter.set(ACTION_WATCHLIST, new Action(ACTION_ADD_WATCHLIST, getString(R.string.tv_my_list_add)));
            } else {
                actionsAdapter.set(ACTION_WATCHLIST, new Action(ACTION_RM_WATCHLIST, getString(R.string.tv_my_list_remove)));
            }
        }
    }

    private void showReadMore(boolean show){
        if(show){
            // Read more always sits under key 5, so it sorts after play and the watchlist action.
            actionsAdapter.set(ACTION_READ_MORE, new Action(ACTION_READ_MORE, getString(R.string.tv_read_more)));
        } else{
            actionsAdapter.clear(ACTION_READ_MORE);
        }
    }

    /**
     * Shows the row's image as a fixed-size, centre-cropped thumbnail whose dimensions come from
     * resources.
     */
    static class MovieDetailsOverviewLogoPresenter extends DetailsOverviewLogoPresenter {
        @Override
        public Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
            ImageView imageView = (ImageView) LayoutInflater.from(parent.getContext()).inflate(R.layout.lb_fullwidth_details_overview_logo, parent, false);
            Resources res = parent.getResources();
            int width = res.getDimensionPixelSize(R.dimen.detail_thumb_width);
            int height = res.getDimensionPixelSize(R.dimen.detail_thumb_height);
            imageView.setLayoutParams(new ViewGroup.MarginLayoutParams(width, height));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            return new MovieDetailsOverviewLogoPresenter.ViewHolder(imageView);
        }

        @Override
        public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
            DetailsOverviewRow row = (DetailsOverviewRow) item;
            ImageView imageView = (ImageView) viewHolder.view;
            imageView.setImageDrawable(row.getImageDrawable());
            // The parent presenter is told the logo is bound only when the row already has an
            // image.
            if (isBoundToImage((MovieDetailsOverviewLogoPresenter.ViewHolder) viewHolder, row)) {
                MovieDetailsOverviewLogoPresenter.ViewHolder vh = (MovieDetailsOverviewLogoPresenter.ViewHolder) viewHolder;
                vh.getParentPresenter().notifyOnBindLogo(vh.getParentViewHolder());
            }
        }

        /**
         * Exposes the inherited parent presenter and parent view holder fields to
         * onBindViewHolder.
         */
        static class ViewHolder extends DetailsOverviewLogoPresenter.ViewHolder {

            public ViewHolder(View view) {
                super(view);
            }

            @Override
            public FullWidthDetailsOverviewRowPresenter getParentPresenter() {
                return mParentPresenter;
            }

            @Override
            public FullWidthDetailsOverviewRowPresenter.ViewHolder getParentViewHolder() {
                return mParentViewHolder;
            }
        }
    }

    private void setupMovieListRow() {
        // Copies every item after the current one; for example, position 2 in a playlist of 5
        // yields the items at indexes 3 and 4.
        if (position >= 0) {
            List<VHXListItem> playlist = ActivityExtraHelper.getPlaylist();
            for (int i = position + 1; i < playlist.size(); i++) {
                upNext.add(playlist.get(i));
            }
        }
    }

    private void updateImage(final DetailsOverviewRow row, String url) {
        // Skipped when the row was never built.
        if (row != null) {
            ImageHelper.load(new ImageHelper.BitmapTarget(getActivity()) {
                @Override
                public void onBitmapLoaded(GlideBitmapDrawable bitmap) {
                            Activity activity = getActivity();
                            // Ignores results that arrive after the fragment has left its
                            // activity.
                            if(activity != null) {
                                if (bitmap != null) {
                                    row.setImageDrawable(bitmap);
                                } else {
                                    // A failed load shows dark gray, and the entrance transition
                                    // still starts, so the screen does not stay waiting.
                                    row.setImageDrawable(new ColorDrawable(Color.DKGRAY));
                                }
                                startEntranceTransition();
                            }
                }
            }, url);
        }
    }

    private void updateBackground(String url){
        // Loads a blurred version of the thumbnail for the screen background.
        ImageHelper.loadBlurred(new ImageHelper.BitmapTarget(getActivity()) {
            @Override
            public void onBitmapLoaded(GlideBitmapDrawable bitmap) {
                Activity activity = getActivity();
                // Applied only while the background manager is attached; it is released in onStop.
                if (activity != null && mBackgroundManager != null && mBackgroundManager.isAttached()) {
                    if (bitmap != null) {
                        mBackgroundManager.setDrawable(bitmap);
                    } else {
                        mBackgroundManager.setDrawable(new ColorDrawable(Color.DKGRAY));
                    }
                }
            }
        }, url);
    }
}
