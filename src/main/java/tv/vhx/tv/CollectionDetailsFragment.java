/*
 * Shows a TV details screen for one collection: an overview row with thumbnail, description and
 * watch actions at adapter index 0, followed by rows of content cards. onCreate resolves the
 * collection from a global-search URI or from the intent's id extra. onActivityCreated then builds
 * the adapter and starts the loads: series load their sub-collections through seasonsReceiver, and
 * other types fetch items into a single CollectionCardViewAdapter row. A separate watching request
 * picks the continue or start action. rowAdapters is shared by the row builder and the click
 * listener, which use its indexes as row ids; image callbacks check getActivity before touching
 * views.
 */
package tv.vhx.tv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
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

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import tv.vhx.Preferences;
import tv.vhx.R;
import tv.vhx.api.DBManager;
import tv.vhx.api.ListHolder;
import tv.vhx.api.ListReceiver;
import tv.vhx.api.RestClient;
import tv.vhx.branded.BrandedManager;
import tv.vhx.model.VHXCollection;
import tv.vhx.model.VHXItem;
import tv.vhx.model.VHXListItem;
import tv.vhx.model.VHXVideo;
import tv.vhx.tv.collections.CollectionCardViewAdapter;
import tv.vhx.tv.player.PlaybackOverlayActivity;
import tv.vhx.tv.presenter.CustomDetailsOverviewRowPresenter;
import tv.vhx.tv.presenter.DetailsDescriptionPresenter;
import tv.vhx.util.ActivityExtraHelper;
import tv.vhx.util.LoggerHelper;
import tv.vhx.util.ToastHelper;
import tv.vhx.util.imaging.ImageHelper;

public class CollectionDetailsFragment extends DetailsFragment {

    /**
     * Request code for the continue-watching launch, so onActivityResult can tell its result apart
     * from others.
     */
    private static final int PLAYBACK = 100;

    /**
     * Action ids double as keys in the SparseArrayObjectAdapter, which orders items by key, so
     * continue, start and read more show in that order.
     */
    private static final int ACTION_CONTINUE_WATCHING = 1;
    private static final int ACTION_START_WATCHING    = 2;
    private static final int ACTION_TRAILER           = 3;
    private static final int ACTION_READ_MORE         = 4;

    /**
     * Sent as the "position" extra for continue watching, where start watching sends 0.
     */
    private static final int NO_POSITION = -1;

    private VHXItem                       product;
    private VHXCollection                 mainCollection;
    /**
     * One adapter per content row in series mode, with the videos adapter (if any) at index 0;
     * each index equals the ListRow and HeaderItem id.
     */
    private ArrayList<CardViewAdapter>    rowAdapters;
    private BackgroundManager             mBackgroundManager;
    private ArrayObjectAdapter            mAdapter;
    /**
     * Created on the first page that holds videos and reused by later pages, so all videos of a
     * series share one row.
     */
    private CardViewAdapter               videosAdapter;

    private SparseArrayObjectAdapter      actionsAdapter;
    private DetailsOverviewRow            row;
    /**
     * Holds the single content row for non-series collections; it stays null in series mode.
     */
    private CollectionCardViewAdapter     collectionCardViewAdapter;

    /**
     * Login state snapshot from onCreate and onPause, compared in onResume to detect a login or
     * logout made on another screen.
     */
    private boolean                       wasLoggedIn;
    /**
     * Id of the first video from the watching response; it is sent to playback only by the
     * continue action, which is added only when this is above 0.
     */
    private long                          continueWatchingId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setOnItemViewClickedListener(new ItemViewClickedListener());
        setOnItemViewSelectedListener(onItemViewSelectedListener);

        // Taken before the first onResume so that resume has a baseline to compare against.
        wasLoggedIn = Preferences.with(getActivity()).isLoggedIn();

        rowAdapters = new ArrayList<>();

        product = BrandedManager.getBrandedProduct(getActivity());

        if (hasGlobalSearchIntent()) {
            LoggerHelper.debugLog(this, "global search");

        } else {
            // Falls back to id 0 when the extra is missing.
            mainCollection = DBManager.get(VHXCollection.class, getActivity().getIntent().getLongExtra(CollectionDetailsActivity.COLLECTION_ID, 0));

        }

        // Holds the entrance transition until updateImage calls startEntranceTransition after the
        // thumbnail load.
        prepareEntranceTransition();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Size above 1 means at least one content row exists beyond the overview row; rebinding
        // every row lets the cards reflect the new login state.
        if (wasLoggedIn != Preferences.with(getActivity()).isLoggedIn() && mAdapter.size() > 1) {
            mAdapter.notifyArrayItemRangeChanged(0, mAdapter.size());
        }

        if (mainCollection != null) {
            // Reloaded on each resume because onStop releases the background manager.
            updateBackground(mainCollection.getListThumbnail(getActivity()));
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        wasLoggedIn = Preferences.with(getActivity()).isLoggedIn();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PLAYBACK) {
            // A missing result intent counts as not logged in.
            boolean gotLogged = data != null && data.getBooleanExtra("logged", false);

            if (gotLogged) {
                // After a login during playback, both images are reloaded.
                updateImage(row, mainCollection.getListThumbnail(getActivity()));
                updateBackground(mainCollection.getListThumbnail(getActivity()));
            }

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Must run first, because the load callbacks below add to mAdapter and actionsAdapter,
        // which setupAdapter creates.
        setupAdapter();

        if (mainCollection.getCollectionType() == VHXCollection.CollectionType.SERIES) {
            // Page 1 of the sub-collections; the results arrive in seasonsReceiver.
            DBManager.loadSubCollections(seasonsReceiver, product, mainCollection, 1);

        } else {
            collectionCardViewAdapter = new CollectionCardViewAdapter(getActivity(), product, mainCollection);
            collectionCardViewAdapter.fetchItems(new CollectionCardViewAdapter.OnFetchItemsListener() {
                @Override
                public void onItemsLoaded() {
                    // Row id 1 is beyond the empty rowAdapters, so clicks on this row fall through
                    // to collectionCardViewAdapter in getListItems.
                    ListRow listRow = new ListRow(1, null, collectionCardViewAdapter);
                    mAdapter.add(listRow);
                }

                @Override
                public void onError(RetrofitError error) {
                    showError();
                }
            });
        }

        // With no API service, no watch action is ever added.
        if (RestClient.getApiService() != null) {
            RestClient.getApiService().getCollectionWatching(mainCollection.vhxId, new Callback<ListHolder<VHXVideo>>() {
                @Override
                public void success(ListHolder<VHXVideo> vhxVideoListHolder, Response response) {
                    // Category collections never get a watch action, nor does a screen already left.
                    if (mainCollection.getCollectionType() != VHXCollection.CollectionType.CATEGORY && getActivity() != null) {
                        if (!vhxVideoListHolder.elements.isEmpty()) {
                            continueWatchingId = vhxVideoListHolder.elements.get(0).vhxId;

                            if (continueWatchingId > 0) {
                                // A positive id from the first element means there is a video to
                                // resume.
                                actionsAdapter.set(ACTION_CONTINUE_WATCHING, new Action(ACTION_CONTINUE_WATCHING, getString(R.string.tv_continue_watching_button)));

                            } else {
                                actionsAdapter.set(ACTION_START_WATCHING, new Action(ACTION_START_WATCHING, getString(R.string.tv_start_watching)));
                            }

                        } else {
                            actionsAdapter.set(ACTION_START_WATCHING, new Action(ACTION_START_WATCHING, getString(R.string.tv_start_watching)));
                        }

                        // Forces the actions row to rebind after the action was set.
                        actionsAdapter.notifyItemRangeChanged(0, actionsAdapter.size());
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    showError();
                }
            });
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Needs the fragment's view, so it runs after super.onViewCreated.
        prepareBackgroundManager();
    }

    @Override
    public void onStop() {
        // Paired with the attach in onViewCreated; updateBackground checks isAttached before using
        // the manager.
        mBackgroundManager.release();

        super.onStop();
    }

    /**
     * Parses the last URI path segment as "collection-<id>": for example "collection-42" splits
     * into "collection" and "42" and loads collection 42. A missing URI, a segment with no second
     * part, or a non-numeric id throws, and the catch leaves found false.
     */
    private boolean hasGlobalSearchIntent() {
        Intent intent = getActivity().getIntent();
        boolean found = false;

        try {
            Uri data = intent.getData();
            LoggerHelper.debugLog(this, "Called collection: " + data.toString());
            String path = data.getLastPathSegment();

            String[] params = path.split("-");

            if (params[0].equals("collection")) {
                long collectionId = Long.parseLong(params[1]);

                LoggerHelper.debugLog(this, "collectionId: " + collectionId);

                // Sets mainCollection as a side effect, so onCreate skips the intent-extra lookup.
                mainCollection = DBManager.get(VHXCollection.class, collectionId);

                found = true;
            }
        } catch (Exception e) {
            //No global search
        }

        return found;
    }

    /**
     * Receives sub-collection pages for series; setupElements fills rowAdapters and
     * onElementsUpdated turns them into ListRows.
     */
    private ListReceiver<VHXListItem> seasonsReceiver = new ListReceiver<VHXListItem>() {
        @Override
        public Context getContext() {
            return getActivity();
        }

        @Override
        public void setElements(List<VHXListItem> elements, boolean fromDatabase) {
            // Results read from the database are ignored; only a non-empty network result resets
            // the rows.
            if (!fromDatabase) {
                if (!elements.isEmpty()) {
                    rowAdapters.clear();

                    //Clean adapters
                    if (mAdapter.size() > 1) {
                        // Starts at index 1 so the overview row at index 0 stays.
                        mAdapter.removeItems(1, mAdapter.size());
                    }

                    setupElements(elements);
                }
            }
        }

        @Override
        public void setTotalElements(int totalElements) {
        }

        @Override
        public void addElements(List<VHXListItem> elements) {
            setupElements(elements);
        }

        // Splits a page into videos and collections. Videos are added to the one shared videos
        // adapter at rowAdapters index 0. Each collection gets its own adapter appended after it,
        // so a page of 2 videos and 3 seasons yields indexes 0 (videos) and 1 to 3 (seasons).
        private void setupElements(List<VHXListItem> elements) {
            List<VHXListItem> videos = new ArrayList<VHXListItem>();
            int i;

            for (i = 0; i < elements.size(); i++) {
                if (elements.get(i) instanceof VHXVideo) {
                    videos.add(elements.get(i));
                }
            }

            List<VHXCollection> collections = new ArrayList<VHXCollection>();
            for (i = 0; i < elements.size(); i++) {
                if (elements.get(i) instanceof VHXCollection) {
                    collections.add((VHXCollection)elements.get(i));
                }
            }

            if (videos.size() > 0) {
                if (videosAdapter == null) {
                    videosAdapter = new CardViewAdapter(getActivity());

                    rowAdapters.add(0, videosAdapter);
                }

                videosAdapter.getListItems().addAll(videos);
            }

            for (i = 0; i < collections.size(); i++) {
                CollectionCardViewAdapter adapter = new CollectionCardViewAdapter(getActivity(), product, collections.get(i));

                rowAdapters.add(adapter);
            }
        }

        @Override
        public void onError(RetrofitError error, int page) {
            ToastHelper.debugToast(getActivity(), "Error: " + error.getMessage());
            showError();
        }

        // Counters shared by every fetch callback started in onElementsUpdated; they are reset on
        // each call.
        private int itemsLoaded = 0;
        private int itemsToLoad = 0;

        @Override
        public void onElementsUpdated(List<VHXListItem> elements, int page) {
            if (mainCollection.getCollectionType() == VHXCollection.CollectionType.SERIES) {
                final ArrayList<ListRow> listRows = new ArrayList<>();
                // Rows are held back until every collection fetch has reported. For example, 3
                // seasons and no videos gives itemsToLoad 3, and the rows are inserted on the
                // third onItemsLoaded; with videos alone there is no fetch to wait for.
                itemsToLoad = rowAdapters.size();
                itemsLoaded = 0;

                for (int i = 0; i < rowAdapters.size(); i++) {
                    // The header id and ListRow id take this index, which the click listener maps
                    // back into rowAdapters.
                    final CardViewAdapter cardViewAdapter = rowAdapters.get(i);

                    HeaderItem header;

                    if (cardViewAdapter instanceof CollectionCardViewAdapter) {
                        header = new HeaderItem(i, ((CollectionCardViewAdapter)cardViewAdapter).getCollection().name);

                        ((CollectionCardViewAdapter)cardViewAdapter).fetchItems(new CollectionCardViewAdapter.OnFetchItemsListener() {
                            @Override
                            public void onItemsLoaded() {
                                //Store rows and wait until all loads
                                itemsLoaded++;

                                if (itemsLoaded == itemsToLoad) {
                                    // Inserted after the overview row, once all rows are ready at
                                    // the same time.
                                    mAdapter.addAll(1, listRows);
                                }
                            }

                            @Override
                            public void onError(RetrofitError error) {
                                showError();
                            }
                        });

                    } else {
                        // The videos row already holds its items, so it needs no fetch and is not
                        // counted.
                        itemsToLoad--;

                        header = new HeaderItem(i, "Videos");
                        cardViewAdapter.notifyChanges();
                    }

                    listRows.add(new ListRow(i, header, cardViewAdapter));
                }
                // Covers the case with no collection rows, where no fetch callback would ever
                // insert the rows.
                if (itemsToLoad == 0) {
                    mAdapter.addAll(1, listRows);
                }
            }
        };
    };

    /**
     * Supplies the click handler with the parent collection and sibling items of the clicked row,
     * keyed by row id.
     */
    private final class ItemViewClickedListener extends DefaultItemViewClickedListener {
        @Override
        public Context getContext() {
            return getActivity();
        }

        @Override
        public VHXCollection getParent(long rowId) {
            // Only season rows have their own parent; the videos row and the non-series row (id 1
            // with an empty rowAdapters) fall back to the main collection.
            if (rowId >= 0 && rowId < rowAdapters.size() && rowAdapters.get((int)rowId) instanceof CollectionCardViewAdapter) {
                return ((CollectionCardViewAdapter)rowAdapters.get((int)rowId)).getCollection();

            } else {
                return mainCollection;
            }
        }

        @Override
        public List<VHXListItem> getListItems(long rowId) {
            if (rowId >= 0 && rowId < rowAdapters.size()) {
                return rowAdapters.get((int) rowId).getListItems();

            } else {
                // Row ids outside rowAdapters belong to the non-series row; null is returned when
                // there is no such row either.
                if (collectionCardViewAdapter != null) {
                    return collectionCardViewAdapter.getListItems();

                } else {
                    return null;
                }
            }
        }
    }

    private void prepareBackgroundManager() {
        mBackgroundManager = BackgroundManager.getInstance(getActivity());
        mBackgroundManager.attachToView(getView());
    }

    /**
     * The ClassPresenterSelector renders the DetailsOverviewRow with the custom details presenter
     * and each ListRow with a plain ListRowPresenter. The overview row opens half-expanded on
     * black, and the shared-element helper matches the enter transition named by the activity.
     */
    private void setupAdapter() {
        CustomDetailsOverviewRowPresenter detailsPresenter =
                new CustomDetailsOverviewRowPresenter(new DetailsDescriptionPresenter(), new MovieDetailsOverviewLogoPresenter(), false);

        detailsPresenter.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.black));
        detailsPresenter.setActionsBackgroundColor(ContextCompat.getColor(getActivity(), R.color.black));
        detailsPresenter.setInitialState(FullWidthDetailsOverviewRowPresenter.STATE_HALF);

        FullWidthDetailsOverviewSharedElementHelper sharedElementHelper = new FullWidthDetailsOverviewSharedElementHelper();
        sharedElementHelper.setSharedElementEnterTransition(getActivity(), CollectionDetailsActivity.SHARED_ELEMENT_NAME);
        detailsPresenter.setListener(sharedElementHelper);
        // Entrance is instead driven by prepareEntranceTransition in onCreate and
        // startEntranceTransition in updateImage.
        detailsPresenter.setParticipatingEntranceTransition(false);

        detailsPresenter.setOnActionClickedListener(new OnActionClickedListener() {
            @Override
            public void onActionClicked(Action action) {
                if (action.getId() == ACTION_CONTINUE_WATCHING) {
                    Intent intent = new Intent(getActivity(), PlaybackOverlayActivity.class);
                    intent.putExtra("videoId", continueWatchingId);
                    intent.putExtra("position", NO_POSITION);
                    // Launched for a result so onActivityResult can react to a login made in the
                    // player.
                    startActivityForResult(intent, PLAYBACK);

                } else if (action.getId() == ACTION_START_WATCHING) {
                    Intent intent = new Intent(getActivity(), PlaybackOverlayActivity.class);

                    // For a series, playback starts at the first item of row 0, which is the
                    // videos row when videos exist and otherwise the first season's fetched items;
                    // that row's items become the playlist.
                    if (mainCollection.getCollectionType() == VHXCollection.CollectionType.SERIES) {
                        if (!rowAdapters.isEmpty() && !rowAdapters.get(0).getListItems().isEmpty()) {
                            intent.putExtra("videoId", rowAdapters.get(0).getListItems().get(0).vhxId);
                            intent.putExtra("position", 0);

                            ActivityExtraHelper.setPlaylist(rowAdapters.get(0).getListItems());
                        }

                    } else {
                        if (!collectionCardViewAdapter.getListItems().isEmpty()) {
                            intent.putExtra("videoId", collectionCardViewAdapter.getListItems().get(0).vhxId);
                            intent.putExtra("position", 0);

                            ActivityExtraHelper.setPlaylist(collectionCardViewAdapter.getListItems());
                        }
                    }

                    // Started without a result, so a login during this playback does not trigger
                    // the image reload in onActivityResult.
                    startActivity(intent);

                } else if (action.getId() == ACTION_READ_MORE) {
                    TextView body = getActivity().findViewById(R.id.lb_details_description_body);
                    // Lets the description grow to 30 lines and take focus, then removes the
                    // read-more action since it is no longer needed.
                    body.setMaxLines(30);
                    body.setFocusable(true);
                    body.requestFocus();
                    showReadMore(false);

                } else {
                    Toast.makeText(getActivity(), action.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        });
        ClassPresenterSelector presenterSelector = new ClassPresenterSelector();
        presenterSelector.addClassPresenter(DetailsOverviewRow.class, detailsPresenter);
        presenterSelector.addClassPresenter(ListRow.class, new ListRowPresenter());
        mAdapter = new ArrayObjectAdapter(presenterSelector);
        setupDetailsOverviewRow();
        setAdapter(mAdapter);
    }

    /**
     * Adds or removes the read-more action by its key in the sparse adapter.
     */
    private void showReadMore(boolean show) {
        if (show) {
            actionsAdapter.set(ACTION_READ_MORE, new Action(ACTION_READ_MORE, getString(R.string.tv_read_more)));

        } else {
            actionsAdapter.clear(ACTION_READ_MORE);
        }
    }

    private void setupDetailsOverviewRow() {
        row = new DetailsOverviewRow(mainCollection);

        // Created here, before the watching request in onActivityCreated can respond, because its
        // callback writes into this adapter.
        actionsAdapter = new SparseArrayObjectAdapter();

        updateImage(row, mainCollection.getListThumbnail(getActivity()));

        row.setActionsAdapter(actionsAdapter);

        mAdapter.add(0, row);

        // Keeps focus on the overview row when the screen opens.
        setSelectedPosition(0, false);

        final Handler handler = new Handler(Looper.getMainLooper());

        if (!mainCollection.getDescriptionPlain().isEmpty()) {
            // Retries until the description is laid out, then shows "read more" if it is truncated
            Runnable readMoreCheck = new Runnable() {
                @Override
                public void run() {
                    Activity activity = getActivity();

                    if (activity != null) {
                        TextView body = activity.findViewById(R.id.lb_details_description_body);

                        // Empty text or a missing view means the description is not laid out yet,
                        // so the check is posted again 200 ms later; it stops once the activity is
                        // gone.
                        if (body != null && body.getText().length() > 0) {
                            int lines = body.getLineCount();
                            int max = body.getMaxLines();

                            // getEllipsisCount on the last line shows truncation within maxLines.
                            // For example, maxLines 3 with 3 laid-out lines and 12 ellipsized
                            // characters on line index 2 gives needsReadMore true.
                            int ellipsisCount = body.getLayout().getEllipsisCount(lines - 1);

                            boolean needsReadMore = (lines > max) || (ellipsisCount > 0);

                            showReadMore(needsReadMore);

                        } else {
                            handler.postDelayed(this, 200);
                        }
                    }
                }
            };

            Activity activity = getActivity();

            if (activity != null) {
                // Runs the first check on the UI thread; retries go through the main-looper
                // handler.
                activity.runOnUiThread(readMoreCheck);
            }

        } else {
            TextView body = getActivity().findViewById(R.id.lb_details_description_body);

            if (body != null) {
                // A collection with no plain description hides the body view instead of leaving an
                // empty block.
                body.setVisibility(View.GONE);
            }
        }
    }

    private final OnItemViewSelectedListener onItemViewSelectedListener = new OnItemViewSelectedListener() {
        // Selection changes are received but cause no action.
        @Override
        public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
        }
    };

    /**
     * Hides the spinner, then swaps the details container for the error fragment. The transaction
     * goes on the back stack so back returns here. It is skipped when there is no fragment
     * manager, for example after the fragment is detached.
     */
    private void showError() {
        getProgressBarManager().hide();

        BrowseErrorFragment errorFragment = new BrowseErrorFragment();
        if (getFragmentManager() != null) {
            getFragmentManager().beginTransaction().replace(R.id.details_fragment, errorFragment)
                    .addToBackStack(null).commit();
        }
    }

    static class MovieDetailsOverviewLogoPresenter extends DetailsOverviewLogoPresenter {

        /**
         * Exposes the parent presenter and view holder fields inherited from
         * DetailsOverviewLogoPresenter.ViewHolder so onBindViewHolder can reach them.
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

        @Override
        public Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
            // Inflates the library logo layout and resizes it to the app's detail thumbnail
            // dimensions with center crop.
            ImageView imageView = (ImageView) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.lb_fullwidth_details_overview_logo, parent, false);

            Resources res = parent.getResources();

            int width  = res.getDimensionPixelSize(R.dimen.detail_thumb_width);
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

            // The parent is told the logo is bound only when isBoundToImage reports the row has an
            // image.
            if (isBoundToImage((MovieDetailsOverviewLogoPresenter.ViewHolder) viewHolder, row)) {
                MovieDetailsOverviewLogoPresenter.ViewHolder vh = (MovieDetailsOverviewLogoPresenter.ViewHolder) viewHolder;
                vh.getParentPresenter().notifyOnBindLogo(vh.getParentViewHolder());
            }
        }
    }

    /**
     * Loads the thumbnail into the overview row; a null bitmap becomes a dark gray placeholder.
     * The entrance transition starts in both cases, so the screen still appears when the load
     * fails.
     */
    private void updateImage(final DetailsOverviewRow row, String url) {
        ImageHelper.BitmapTarget bitmapTarget = new ImageHelper.BitmapTarget(getActivity()) {
            @SuppressWarnings("deprecation")
            @Override
            public void onBitmapLoaded(GlideBitmapDrawable bitmap) {
                Activity activity = getActivity();

                if (activity != null) {
                    if (bitmap != null) {
                        row.setImageDrawable(bitmap);

                    } else {
                        row.setImageDrawable(new ColorDrawable(Color.DKGRAY));
                    }

                    startEntranceTransition();
                }
            }
        };

        ImageHelper.load(bitmapTarget, url);
    }

    /**
     * Loads a blurred copy as the screen background. The result is applied only while the activity
     * exists and the manager is still attached, because onStop may release it before the load
     * finishes.
     */
    private void updateBackground(String url) {
        ImageHelper.BitmapTarget bitmapTarget = new ImageHelper.BitmapTarget(getActivity()) {
            @Override
            public void onBitmapLoaded(GlideBitmapDrawable bitmap) {
                Activity activity = getActivity();

                if (activity != null && mBackgroundManager != null && mBackgroundManager.isAttached()) {
                    if (bitmap != null) {
                        mBackgroundManager.setDrawable(bitmap);

                    } else {
                        mBackgroundManager.setDrawable(new ColorDrawable(Color.DKGRAY));
                    }
                }
            }
        };

        ImageHelper.loadBlurred(bitmapTarget, url);
    }
}
