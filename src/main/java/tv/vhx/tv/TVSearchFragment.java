/*
 * Runs a submitted query as two remote searches, one for videos and one for collections, and shows
 * each result list as a row of a two-row results adapter. A submit goes to loadQuery, which puts
 * placeholder rows at index 0 and 1, shows the spinner, records mQuery and sends both requests.
 * Each receiver replaces only its own index, and only while its captured query still equals
 * mQuery, so late answers to an older query are dropped. Speech input goes through a recognizer
 * activity whose result returns in onActivityResult. When speech is unavailable, onActivityCreated
 * hides the orb and sends focus to a zero-width badge instead.
 */
package tv.vhx.tv;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import androidx.leanback.app.ProgressBarManager;
import androidx.leanback.app.SearchFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.SpeechRecognitionCallback;
import android.support.v4.app.ActivityOptionsCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit.RetrofitError;

import tv.vhx.Preferences;
import tv.vhx.R;
import tv.vhx.api.DBManager;
import tv.vhx.api.ListReceiver;
import tv.vhx.api.RestClient;
import tv.vhx.branded.BrandedManager;
import tv.vhx.model.VHXCollection;
import tv.vhx.model.VHXListItem;
import tv.vhx.model.VHXVideo;

public class TVSearchFragment extends SearchFragment
        implements SearchFragment.SearchResultProvider {
    private static final String TAG = "SearchFragment";
    private static final boolean DEBUG = false;

    private static final boolean FINISH_ON_RECOGNIZER_CANCELED = true;

    /**
     * Request code passed to startActivityForResult and matched again in onActivityResult.
     */
    private static final int REQUEST_SPEECH = 0x00000010;

    /**
     * onPause clears every callback and message still queued on this handler.
     */
    private final Handler mHandler = new Handler();

    /**
     * Handed to SearchFragment through getResultsAdapter; after the first search it holds the
     * videos row at index 0 and the collections row at index 1, which the receivers replace by
     * those fixed indices.
     */
    private ArrayObjectAdapter mRowsAdapter;
    /**
     * Null until the first search, which lets loadQuery choose between adding and replacing rows;
     * receivers compare their own query against it to discard stale results.
     */
    private String mQuery;
    private int mSearchLoaderId = 1;
    /**
     * Reset for every new query and set by either receiver when its list is non-empty; the
     * placeholder rows alone already make the adapter size 2, so size cannot tell whether anything
     * was found.
     */
    private boolean mResultsFound = false;

    private CardViewAdapter videosAdapter;
    private ListRow videosRow;

    private CardViewAdapter collectionsAdapter;
    private ListRow collectionsRow;

    /**
     * Shared by both placeholder rows and never filled here, so those rows show no cards until a
     * receiver swaps in a real row.
     */
    private CardViewAdapter emptyAdapter;
    /**
     * Loading overlay that is attached over the results frame in onActivityCreated, shown by
     * loadQuery and hidden when a result list or an error arrives.
     */
    private View spinner;

    private boolean hasSpeech;
    /**
     * Login state sampled in onCreate and onPause, then compared in onResume to detect a change
     * made while the screen was away.
     */
    private boolean wasLoggedIn;

    final ProgressBarManager mProgressBarManager = new ProgressBarManager();

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        wasLoggedIn = Preferences.with(getActivity()).isLoggedIn();
        mRowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());
        // Inflated without a parent because the results frame it joins only exists once the
        // activity view is built, in onActivityCreated.
        spinner = getActivity().getLayoutInflater().inflate(R.layout.loading_overlay, null);
        spinner.setVisibility(View.INVISIBLE);

        emptyAdapter = new CardViewAdapter(getActivity());
        videosAdapter = new CardViewAdapter(getActivity(), true);
        collectionsAdapter = new CardViewAdapter(getActivity());
        // With this fragment as provider, SearchFragment calls onQueryTextChange and
        // onQueryTextSubmit here and shows whatever getResultsAdapter returns.
        setSearchResultProvider(this);
        setOnItemViewClickedListener(new ItemViewClickedListener());
        // No speech recognizer on Fire TV
        hasSpeech = !getActivity().getPackageManager().hasSystemFeature("amazon.hardware.fire_tv");

        // With this callback set, SearchFragment calls recognizeSpeech instead of running its own
        // recognizer; the spoken text comes back through onActivityResult under REQUEST_SPEECH.
        setSpeechRecognitionCallback(new SpeechRecognitionCallback() {
            @Override
            public void recognizeSpeech() {
                try {
                    startActivityForResult(getRecognizerIntent(), REQUEST_SPEECH);
                    hasSpeech = true;
                } catch (ActivityNotFoundException e) {
                    Log.e(TAG, "Cannot find activity for speech recognizer");
                    hasSpeech = false;
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (!hasSpeech) {

            // A fully transparent color gives the badge a drawable without showing any image.
            setBadgeDrawable(new ColorDrawable(0));

            View badge = getActivity().findViewById(R.id.lb_search_bar_badge);
            View text = getActivity().findViewById(R.id.lb_search_text_editor);

            // Set the next focus to badge, so speech orb becomes badge
            badge.setFocusable(true);
            badge.setVisibility(View.VISIBLE);
            // Zero width keeps the badge focusable yet takes no space, so it can stand in for the
            // hidden orb in the focus order.
            badge.getLayoutParams().width = 0;

            text.setNextFocusLeftId(R.id.lb_search_bar_badge);
            text.setNextFocusUpId(R.id.lb_search_bar_badge);

            getActivity().findViewById(R.id.lb_search_bar_speech_orb).setVisibility(View.INVISIBLE);

            text.requestFocus();
        }

        // Looked up on the activity because the results frame belongs to the fragment layout,
        // which is attached by now but not during onCreate.
        FrameLayout results = getActivity().findViewById(R.id.lb_results_frame);
        results.addView(spinner);

    }

    @Override
    public void onResume() {
        super.onResume();

        // When login state changed while paused, every row is marked changed so its cards are
        // bound again.
        if (wasLoggedIn != Preferences.with(getActivity()).isLoggedIn()) {
            mRowsAdapter.notifyArrayItemRangeChanged(0, mRowsAdapter.size());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        wasLoggedIn = Preferences.with(getActivity()).isLoggedIn();

        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_SPEECH: {
                switch (resultCode) {
                    case Activity.RESULT_OK: {
                        // Passing true makes SearchFragment take the recognized text from the
                        // intent and submit it, which reaches onQueryTextSubmit and then
                        // loadQuery.
                        setSearchQuery(data, true);
                        return;
                    }
                    default: {
                        // On cancel or failure, focus returns to the orb only when there are no
                        // real results, so someone browsing results keeps their place.
                        if (!hasResults()) {
                            getView().findViewById(R.id.lb_search_bar_speech_orb).requestFocus();
                        }
                        return;
                    }
                }
            }
        }
    }

    @Override
    public ObjectAdapter getResultsAdapter() {
        return mRowsAdapter;
    }

    @Override
    public boolean onQueryTextChange(String newQuery) {
        // Typing alone never searches; only a submit starts requests.
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        loadQuery(query);
        return true;
    }

    public boolean hasResults() {
        // After a query whose two lists both came back empty, size is 2 but mResultsFound is
        // false, so this returns false.
        return mRowsAdapter.size() > 0 && mResultsFound;
    }

    private boolean hasPermission(final String permission) {
        final Context context = getActivity();
        return PackageManager.PERMISSION_GRANTED == context.getPackageManager().checkPermission(
                permission, context.getPackageName());
    }

    private void loadQuery(String query) {

        // This exact string sets a new API base URL, reinitializes the REST client and signs out
        // instead of searching.
        if (query.equals("live@app.example")) {
            Preferences.with(getActivity()).setBaseUrl("https://api.app.example");
            RestClient.init(getActivity());
            ((LeanbackActivity)getActivity()).signOut();
        } else if (query.matches("qa([0-9]+)@app.example")) {
            final String qa = query.replaceAll("qa([0-9]+)@app.example", "$1");
            try {
                int qaNumber = Integer.parseInt(qa);
                Preferences.with(getActivity()).setBaseUrl(String.format(Locale.US, "https://api.qa%d.app.example", qaNumber));
                RestClient.init(getActivity());
                ((LeanbackActivity)getActivity()).signOut();
            } catch (Exception ignored) {
            }
        } else if (!TextUtils.isEmpty(query)) {

            // True only for the first non-empty search, before mQuery has ever been set.
            boolean first = mQuery == null;

            // Fresh placeholder rows with blank headers clear out the previous query's results
            // while the new requests are pending.
            videosRow = new ListRow(new HeaderItem(""), emptyAdapter);
            collectionsRow = new ListRow(new HeaderItem(""), emptyAdapter);

            if (first) {

                getActivity().findViewById(R.id.lb_search_bar_badge).setVisibility(View.INVISIBLE);

                mRowsAdapter.add(videosRow);
                mRowsAdapter.add(collectionsRow);
            } else {
                // Replacing instead of adding keeps the adapter at exactly two rows, so index 0
                // and index 1 used by the receivers stay valid.
                mRowsAdapter.replace(0, videosRow);
                mRowsAdapter.replace(1, collectionsRow);
            }


            spinner.setVisibility(View.VISIBLE);

            // Set before the requests go out; any receiver still in flight for an earlier query
            // now fails its equality check.
            mQuery = query;
            mResultsFound = false;

            // Both searches use the same subscription URL, built from the branded product id.
            String subscriptionUrl = "https://api.app.example/subscriptions/" + BrandedManager.getBrandedProductId(getActivity());

            // Only page 1 of each search is requested; more pages are never fetched from this
            // screen.
            RestClient.getApiService().searchForVideos(subscriptionUrl, query, 1,
                    new DBManager.FetchListCallback(new VideosReceiver(query), null, 1));

            RestClient.getApiService().searchForCollections(subscriptionUrl, query, 1,
                    new DBManager.FetchListCallback(new CollectionsReceiver(query), null, 1));
        }
    }

    public void focusOnSearch() {
        // Needs the fragment view to exist, because the search bar is looked up inside it.
        getView().findViewById(R.id.lb_search_bar).requestFocus();
    }

    /**
     * Videos open their details screen with a shared-element transition from the clicked card's
     * image to the element named SHARED_ELEMENT_NAME; collections open theirs with a plain scene
     * transition.
     */
    private final class ItemViewClickedListener implements OnItemViewClickedListener {
        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                                  RowPresenter.ViewHolder rowViewHolder, Row row) {
            if (item instanceof VHXVideo) {
                VHXVideo video = (VHXVideo) item;
                Intent intent = new Intent(getActivity(), VideoDetailsActivity.class);
                intent.putExtra(VideoDetailsActivity.VIDEO_ID, video.vhxId);

                Bundle bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(
                        getActivity(),
                        ((ImageCardView) itemViewHolder.view).getMainImageView(),
                        VideoDetailsActivity.SHARED_ELEMENT_NAME).toBundle();
                getActivity().startActivity(intent, bundle);
            } else if (item instanceof VHXCollection) {
                VHXListItem listItem = (VHXListItem) item;
                Intent intent = new Intent(getActivity(), CollectionDetailsActivity.class);
                intent.putExtra(CollectionDetailsActivity.COLLECTION_ID, listItem.vhxId);

                Bundle bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity()).toBundle();
                TVSearchFragment.this.startActivity(intent, bundle);
            }

        }
    }

    /**
     * Keeps the query that was current when the request was made, so subclasses can compare it
     * with mQuery; total counts and extra pages are ignored because only page 1 is requested.
     */
    private abstract class ResultsReceiver implements ListReceiver<VHXListItem> {

        final String query;

        public ResultsReceiver(String query) {
            this.query = query;
        }

        @Override
        public Context getContext() {
            return getActivity();
        }

        @Override
        public void setTotalElements(int totalElements) {
        }

        @Override
        public void setElements(List<VHXListItem> elements, boolean fromDatabase) {
            // View.post runs the hide on the UI thread whatever thread delivers the list; the
            // spinner hides on whichever of the two searches answers first.
            spinner.post(new Runnable() {
                @Override
                public void run() {
                    spinner.setVisibility(View.INVISIBLE);
                }
            });
        }

        @Override
        public void addElements(List<VHXListItem> elements) {
        }

        @Override
        public void onError(RetrofitError error, int page) {
            // The error screen replaces the content of main_frame and joins the back stack, so
            // Back returns to the search screen.
            spinner.setVisibility(View.INVISIBLE);
            BrowseErrorFragment fragment = new BrowseErrorFragment();

            getFragmentManager().beginTransaction().replace(R.id.main_frame,
                    fragment).addToBackStack(null).commit();
        }
    }

    private class VideosReceiver extends ResultsReceiver {

        public VideosReceiver(String query) {
            super(query);
        }

        @Override
        public void setElements(List<VHXListItem> elements, boolean fromDatabase) {
            // Typing "a" and then "ab" leaves a late "a" answer with query "a" while mQuery is
            // "ab", so that answer is ignored.
            if (mQuery.equals(query)) {
                super.setElements(elements, fromDatabase);

                if (elements.size() > 0) {

                    mResultsFound = true;
                    videosAdapter.setListItems(elements);
                    videosRow = new ListRow(new HeaderItem(getString(R.string.video_title)),
                            videosAdapter);

                } else {

                    videosAdapter.setListItems(new ArrayList<VHXListItem>());
                    videosRow = new ListRow(new HeaderItem(getString(R.string.tv_no_video_search)),
                            videosAdapter);
                }

                // A new row object is swapped in at index 0 so the adapter reports the change and
                // the header text updates with the cards.
                mRowsAdapter.replace(0, videosRow);
            }
        }

        @Override
        public void onElementsUpdated(List<VHXListItem> elements, int page) {
            // Refreshes the video cards whatever query this receiver belongs to.
            videosAdapter.notifyChanges();
        }
    }

    private class CollectionsReceiver extends ResultsReceiver {

        public CollectionsReceiver(String query) {
            super(query);
        }

        @Override
        public void setElements(List<VHXListItem> elements, boolean fromDatabase) {
            if (mQuery.equals(query)) {

                super.setElements(elements, fromDatabase);

                if (elements.size() > 0) {

                    mResultsFound = true;
                    collectionsAdapter.setListItems(elements);
                    collectionsRow = new ListRow(
                            new HeaderItem(getString(R.string.collection_title)),
                            collectionsAdapter);

                } else {

                    collectionsAdapter.setListItems(new ArrayList<VHXListItem>());
                    collectionsRow = new ListRow(
                            new HeaderItem(getString(R.string.tv_no_collection_search)),
                            collectionsAdapter);
                }

                // Mirrors the videos receiver but always writes to index 1.
                mRowsAdapter.replace(1, collectionsRow);
            }
        }

        @Override
        public void onElementsUpdated(List<VHXListItem> elements, int page) {
            collectionsAdapter.notifyChanges();
        }
    }
}
