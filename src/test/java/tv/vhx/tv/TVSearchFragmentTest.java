/*
 * Covers the TV search screen. Each test opens the browse screen, waits for its catalog rows,
 * clicks the title orb and follows it to the search activity. The first test types a query and
 * submits it with the keyboard's search action. It then returns a voice result through the
 * activity's result path. The second test stops the host's server so the search fails, then
 * dismisses the error screens.
 */
package tv.vhx.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.vhx.tv.TvScreens.screen;
import static tv.vhx.tv.TvScreens.tick;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;

import tv.vhx.R;
import tv.vhx.host.AppHost;

/** T4: search from the browse screen's orb, typed and by voice. */
@RunWith(RobolectricTestRunner.class)
public class TVSearchFragmentTest {

    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    /** The TV's browse screen, then its search orb. */
    private Activity openSearch() throws Exception {
        host = new AppHost("tv");
        TVBrowseActivity browse = host.start(TVBrowseActivity.class);
        // The orb is clicked only after a known row title is drawn, that is, after the catalog
        // answer has reached the browse screen.
        host.waitFor("the catalog rows", () -> screen(browse).contains("Live Sessions"));
        host.click(browse.findViewById(R.id.title_orb));
        // The tests treat the activity reached from browse by the orb click as the search screen.
        return host.follow(browse);
    }

    @Test
    public void typedAndSpokenQueriesShowVideoAndCollectionRows() throws Exception {
        Activity search = openSearch();

        EditText field = search.findViewById(R.id.lb_search_text_editor);
        // Focus goes to the editor before typing, so the typed text lands in the search field.
        field.requestFocus();
        host.type(field, "backstage");
        // The query starts only when the editor's search action fires. One simulated second on the
        // main looper then lets the answer arrive and the rows draw.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        tick(host, 1);
        String typed = screen(search);
        assertTrue(typed.contains("Backstage: Homecoming"));
        // A collection row shows its season count. Here the count is plural, against the singular
        // "1 video" checked for the spoken query.
        assertTrue(typed.contains("2 seasons"));

        // The speech orb starts the recognizer; the host hands back what it heard.
        host.click(search.findViewById(R.id.lb_search_bar_speech_orb));
        // The speech orb's click shows up as an activity started for result. Its recorded intent
        // is what receiveResult needs to route the reply back.
        ShadowActivity.IntentForResult speech = shadowOf(search).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.intent.getAction());
        // The recognizer's answer shape: a string list under EXTRA_RESULTS, here holding a single
        // heard phrase.
        Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("long road")));
        shadowOf(search).receiveResult(speech.intent, Activity.RESULT_OK, heard);
        tick(host, 1);
        String spoken = screen(search);
        assertTrue(spoken.contains("The Long Road (Trailer)"));
        assertTrue(spoken.contains("1 video"));
    }

    @Test
    public void aFailedSearchShowsTheErrorAndDismissReturnsToTheSearchWithoutItsSpinner() throws Exception {
        Activity search = openSearch();
        // Stopping the server before submitting makes every request the search makes fail.
        host.server.stop();

        EditText field = search.findViewById(R.id.lb_search_text_editor);
        field.requestFocus();
        host.type(field, "backstage");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Each poll first advances one second, then checks whether an error screen has been pushed
        // onto the fragment back stack.
        host.waitFor("the error", () -> {
            tick(host, 1);
            return search.getFragmentManager().getBackStackEntryCount() > 0;
        });
        // Each failed request put up its error; their Dismiss buttons lead back to the search.
        for (int i = 0; i < 2 && search.getFragmentManager().getBackStackEntryCount() > 0; i++) {
            // Each click on the error's button pops one error. The loop runs at most twice and
            // stops as soon as the back stack is empty, whether one or two failed requests put up
            // errors.
            host.click(search.findViewById(R.id.button));
        }
        assertEquals(0, search.getFragmentManager().getBackStackEntryCount());
        // The fragment in main_frame keeps its loading indicator in a private field named spinner,
        // read here by reflection. It must be invisible once the errors are gone.
        View spinner = ReflectionHelpers.getField(search.getFragmentManager().findFragmentById(R.id.main_frame), "spinner");
        assertEquals(View.INVISIBLE, spinner.getVisibility());
    }
}
