/*
 * Robolectric test of the system search path on a TV. A browse run first signs the app in and
 * loads the catalog; the static API service is then cleared by reflection, so the content provider
 * must set up its own client as in a fresh process. The provider is registered under its authority
 * and queried for suggestions. select() starts GlobalSearchSelectActivity with the chosen
 * suggestion's data URI, follows it to the details activity and ticks once so the details load.
 */
package tv.vhx.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static tv.vhx.tv.TvScreens.screen;
import static tv.vhx.tv.TvScreens.tick;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import tv.vhx.api.RestClient;
import tv.vhx.host.AppHost;
import tv.vhx.util.VideoContentProvider;

/** T8: the system's search asks VideoContentProvider for suggestions and opens the chosen one. */
@RunWith(RobolectricTestRunner.class)
public class GlobalSearchSelectActivityTest {

    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void suggestionsFromTheCatalogOpenTheirDetails() throws Exception {
        host = new AppHost("tv");
        // Set before the first activity, so the test starts from a new process's state.
        TvScreens.newProcess();
        // The app has run once (it holds a token); the system later starts a process for the provider alone.
        TVBrowseActivity browse = host.start(TVBrowseActivity.class);
        host.waitFor("the catalog rows", () -> screen(browse).contains("Live Sessions"));
        // Clearing the static field (no receiver, hence null) leaves the provider with no ready
        // API client.
        Field api = RestClient.class.getDeclaredField("apiService");
        api.setAccessible(true);
        api.set(null, null);

        Robolectric.setupContentProvider(VideoContentProvider.class, "tv.vhx.noizetv.provider");
        Cursor suggestions = host.app.getContentResolver().query(Uri.parse("content://tv.vhx.noizetv.provider/search_suggest_query"),
                null, null, new String[]{"long road"}, null);
        StringBuilder found = new StringBuilder();
        while (suggestions.moveToNext()) {
            // Each suggestion's intent data is appended with a trailing space, so the expected
            // string ends in a space.
            found.append(suggestions.getString(suggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA))).append(' ');
        }
        assertEquals("collection-300 video-6 video-7 ", found.toString());

        // A collection suggestion opens collection details, and a video suggestion opens video
        // details.
        Activity movie = select("collection-300");
        assertEquals(CollectionDetailsActivity.class, movie.getClass());
        assertTrue(screen(movie).contains("Forty years of touring drummers."));
        Activity trailer = select("video-7");
        assertEquals(VideoDetailsActivity.class, trailer.getClass());
        assertTrue(screen(trailer).contains("The Long Road (Trailer)"));
        // A suggestion the system kept for a video that is no longer stored closes its details.
        assertTrue(select("video-999").isFinishing());
    }

    private Activity select(String data) throws Exception {
        Intent chosen = new Intent(Intent.ACTION_SEARCH).setData(Uri.parse("content://tv.vhx.noizetv.provider/video/" + data));
        Activity select = host.start(GlobalSearchSelectActivity.class, chosen);
        Activity details = host.follow(select);
        tick(host, 1);
        return details;
    }
}
