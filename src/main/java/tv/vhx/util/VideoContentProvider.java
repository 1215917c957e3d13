/*
 * Answers global search suggestion queries by running a video search and a collection search
 * against the REST API and returning the combined results as one MatrixCursor. onCreate must run
 * first: it stores the authority, initialises RestClient and builds the static UriMatcher that
 * both query and getType consult. Only search-suggestion URIs are served; other recognised URIs
 * make query throw, and the write operations do nothing.
 */
package tv.vhx.util;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.Log;

import tv.vhx.R;
import tv.vhx.api.ListHolder;
import tv.vhx.api.RestClient;
import tv.vhx.branded.BrandedManager;
import tv.vhx.model.VHXListItem;
import tv.vhx.model.VHXVideo;
import tv.vhx.tv.GlobalSearchSelectActivity;

/**
 * Content provider serving global search suggestions for videos and collections
 */
public class VideoContentProvider extends ContentProvider {
    private static final String TAG = "VideoContentProvider";

    // Identifiers for UriMatcher
    // ===========================
    // video                                : Data for all of the videos
    // video/*                              : Videos of a category
    // search_suggest_query                 : Handled as "*" as we provide just one data type
    // search_suggest_query/<query>         : Search results for <query>
    private static final int VIDEO = 1;
    private static final int VIDEO_WITH_CATEGORY = 2;
    private static final int SEARCH_SUGGEST = 3;
    private static final int REFRESH_SHORTCUT = 4;

    /* Authority of this provider, read from resources */
    private static String authority;

    /**
     * Used to attach a notification URI to each returned cursor.
     */
    private ContentResolver resolver;
    /**
     * Static and built in onCreate, so it is null until the provider has been created.
     */
    private static UriMatcher URI_MATCHER;

    @Override
    public boolean onCreate() {
        // Must be assigned before buildUriMatcher runs, because the matcher registers its paths
        // under this static authority.
        authority = getContext().getString(R.string.authority);
        resolver = getContext().getContentResolver();
        // The search calls in query go through RestClient, so it is initialised here before any
        // query can arrive.
        RestClient.init(getContext());
        URI_MATCHER = buildUriMatcher();
        return true;
    }

    @Nullable
    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public Cursor query(@NonNull Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        Log.i("VHX", "query() invoked with uri: " + uri);
        Cursor retCursor = null;
        int code = URI_MATCHER.match(uri);
        switch (code) {
            case SEARCH_SUGGEST:
                // The search text comes only from the first selection argument; a trailing query
                // segment in the URI is not read, and with no arguments both searches run with an
                // empty string.
                String queryString = "";
                if (selectionArgs != null && selectionArgs.length > 0) {
                    queryString = selectionArgs[0];
                }
                // Both searches are scoped to the branded product id read from the context.
                String baseUrl = "https://api.streaming.example/subscriptions/" + BrandedManager.getBrandedProductId(getContext());
                // The search calls return their results directly, so query does not return until
                // both searches finish.
                ListHolder<VHXListItem> videos = RestClient.getApiService().searchForVideos(baseUrl, queryString);
                ListHolder<VHXListItem> collections = RestClient.getApiService().searchForCollections(baseUrl, queryString);
                Log.i("VHX", "Found " + videos.elements.size() + " videos results for '" + queryString + "'");
                Log.i("VHX", "Found " + collections.elements.size() + " collections results for '" + queryString + "'");
                // Column order here fixes the order of values in every row added below; a new
                // column needs a value at the same position in both row arrays.
                retCursor = new MatrixCursor(new String[] {
                        "vhxId",
                        SearchManager.SUGGEST_COLUMN_INTENT_DATA,
                        SearchManager.SUGGEST_COLUMN_TEXT_1,
                        SearchManager.SUGGEST_COLUMN_TEXT_2,
                        SearchManager.SUGGEST_COLUMN_CONTENT_TYPE,
                        SearchManager.SUGGEST_COLUMN_PRODUCTION_YEAR,
                        SearchManager.SUGGEST_COLUMN_DURATION,
                        SearchManager.SUGGEST_COLUMN_RESULT_CARD_IMAGE
                });
                // Collections are added before videos, so they come first in the cursor.
                for (VHXListItem collection : collections.elements) {
                    collection.store();
                    ((MatrixCursor) retCursor).addRow(new Object[]{
                            collection.vhxId,
                            GlobalSearchSelectActivity.createIntentData(GlobalSearchSelectActivity.COLLECTION_TYPE, collection.vhxId),
                            collection.name,
                            collection.getDescriptionPlain(),
                            "video/*",
                            2008,
                            0,
                            collection.getListThumbnail()
                    });
                }
                // Each video row casts its item to VHXVideo for the duration, so a video result of
                // any other type throws ClassCastException and fails the whole query.
                for (VHXListItem video : videos.elements) {
                    video.store();
                    ((MatrixCursor) retCursor).addRow(new Object[]{
                            video.vhxId,
                            GlobalSearchSelectActivity.createIntentData(GlobalSearchSelectActivity.VIDEO_TYPE, video.vhxId),
                            video.name,
                            video.getDescriptionPlain(),
                            "video/*",
                            2008,
                            ((VHXVideo) video).getDuration(),
                            video.getListThumbnail()
                    });
                }
                // Observers of this URI can be notified through the resolver kept from onCreate.
                retCursor.setNotificationUri(resolver, uri);
                break;
            default:
                // VIDEO and VIDEO_WITH_CATEGORY URIs match, but they also end up here and throw.
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        return retCursor;
    }

    /**
     * Both the bare suggestion path and the path with a trailing query segment map to
     * SEARCH_SUGGEST, so either form reaches the same search branch.
     */
    private static UriMatcher buildUriMatcher() {
        UriMatcher matcher =  new UriMatcher(UriMatcher.NO_MATCH);
        matcher.addURI(authority, "video", VIDEO);
        matcher.addURI(authority, "video/*", VIDEO_WITH_CATEGORY);
        matcher.addURI(authority, SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH_SUGGEST);
        matcher.addURI(authority, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SEARCH_SUGGEST);
        return matcher;
    }

    /**
     * Writes are not supported: insert returns null, and delete and update below report zero rows
     * changed.
     */
    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        // Suggestion URIs get the search-suggestion MIME type; any URI that matches no case falls
        // through and gets an empty string.
        String type = "";
        switch(URI_MATCHER.match(uri)) {
            case SEARCH_SUGGEST:
                type = SearchManager.SUGGEST_MIME_TYPE;
                break;
            case REFRESH_SHORTCUT:
                type = SearchManager.SHORTCUT_MIME_TYPE;
                break;
        }
        return type;
    }
}
