/*
 * Tests comments on the video screen. launch goes through the launcher into HomeActivity, runs the
 * services it started and lets time pass. openComments waits for a title in the rotating carousel,
 * opens that video and selects its Comments tab by the tab's text. The top-level list and the
 * reply list share one id and are told apart by the view that holds each. Tests post comments
 * through the screen's box or directly through the API client, page both lists by scrolling, and
 * check the sign-in prompt for signed-out viewers. They also check the relative time under a
 * shifted default zone, and rebuilding the activity from parcelled state while the server is down.
 * host is made before each test; home is set by launch and replaced by the state test.
 */
package tv.vhx.comment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Parcel;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import tv.vhx.LauncherActivity;
import tv.vhx.Preferences;
import tv.vhx.R;
import tv.vhx.api.RestClient;
import tv.vhx.browse.HomeActivity;
import tv.vhx.host.AppHost;
import tv.vhx.model.VHXComment;

/** B6: comments on the video screen, through the video detail's comment tab, comment box and reply screen. */
@RunWith(RobolectricTestRunner.class)
public class CommentsTest {

    private AppHost host;
    /**
     * Set by launch, and replaced by the activity rebuilt from saved state.
     */
    private HomeActivity home;

    @Before
    public void start() throws Exception {
        host = new AppHost("phone");
    }

    /** Signs Ada in; she has turned autoplay off, so the video screen opens without starting the player. */
    private void signIn() throws Exception {
        host.signIn("ada@example.com", "ada-pass");
        // Autoplay is turned off after sign-in so that the preference is written for the signed-in
        // user.
        Preferences.with(host.app).setAutoplay(false);
    }

    @After
    public void stop() {
        host.stop();
    }

    private void launch() throws Exception {
        home = (HomeActivity) host.follow(host.start(LauncherActivity.class));
        // Runs the services the launch started, which do not run on their own under Robolectric.
        host.runStartedServices();
        host.pass(600);
    }

    /** Opens the video from the home rows and shows its comments tab; returns the video screen. */
    private View openComments(String title) throws Exception {
        // The featured carousel turns on its own: its card comes round again.
        host.passUntil(title, () -> AppHost.findText(home.getWindow().getDecorView(), title) != null);
        host.clickText(home.getWindow().getDecorView(), title);
        host.pass(600);
        View video = home.findViewById(R.id.video_content);
        TabLayout tabs = (TabLayout) video.findViewById(R.id.tab_layout);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if ("Comments".contentEquals(tabs.getTabAt(i).getText())) {
                // Tab views sit in the strip at child index 0 of the TabLayout, so the i-th child
                // is the tab matched by its text.
                host.click(((ViewGroup) tabs.getChildAt(0)).getChildAt(i));
            }
        }
        host.pass(600);
        return video;
    }

    private RecyclerView commentList(View video) {
        // The comment list and the reply list share the comment_list id, so each is found inside
        // its own container.
        return (RecyclerView) video.findViewById(R.id.comments_view).findViewById(R.id.comment_list);
    }

    private RecyclerView replyList(View video) {
        return (RecyclerView) video.findViewById(R.id.detail_comments_view).findViewById(R.id.comment_list);
    }

    private void send(View box, String text) {
        // The text is typed, then sent, then time is given for the post to return.
        host.type((EditText) box.findViewById(R.id.comment_box_input), text);
        host.click(box.findViewById(R.id.send_button));
        host.pass(600);
    }

    @Test
    public void aViewerReadsCommentsOpensRepliesAndPostsAComment() throws Exception {
        signIn();
        launch();
        View video = openComments("Welcome to Noize TV");
        RecyclerView list = commentList(video);
        String shown = AppHost.describe(list);
        assertTrue(shown, shown.contains("Is there a schedule for new episodes?"));
        assertTrue(shown, shown.contains("Great start, cannot wait for more."));
        assertTrue(shown, shown.contains("Cleo Martin"));
        // The authors' thumbnails are read from the reply.
        assertNotNull(((VHXComment) list.getChildAt(0).getTag()).getUserThumb());

        // A blank comment is not sent; a real one is, and the list shows it.
        View box = video.findViewById(R.id.comment_box);
        send(box, "   ");
        // A blank comment shows no toast at all, which is how the test tells that nothing was
        // sent.
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        send(box, "Loved the tour.");
        host.passUntil("the posted comment", () -> AppHost.describe(list).contains("Loved the tour."));
        // The two comments on screen before plus the one posted give 3.
        assertEquals(3, list.getAdapter().getItemCount());

        // Tapping a comment opens its reply screen, which lists the comment first and then its
        // replies.
        host.clickText(list, "Is there a schedule for new episodes?");
        host.pass(600);
        String replies = AppHost.describe(replyList(video));
        assertTrue(replies, replies.contains("Is there a schedule for new episodes?"));
        assertTrue(replies, replies.contains("New episodes come out on Fridays."));
    }

    @Test
    public void commentsAndRepliesLoadTheirNextPageOnScroll() throws Exception {
        signIn();
        final String videoUri = host.server.getBaseUrl() + "/videos/1";
        final AtomicInteger posted = new AtomicInteger();
        // Posts 110 comments on video 1: notes 1 to 55 are top-level comments, and notes 56 to 110
        // carry a comment field, which makes them replies to comment 1.
        for (int i = 1; i <= 110; i++) {
            Map<String, String> body = new HashMap<>();
            body.put("video", videoUri);
            body.put("content", "Note " + i);
            if (i > 55) {
                body.put("comment", host.server.getBaseUrl() + "/comments/1");
            }
            RestClient.getApiService().postComment(body, new Callback<VHXComment>() {
                @Override
                public void success(VHXComment comment, Response response) {
                    posted.incrementAndGet();
                }

                @Override
                public void failure(RetrofitError error) {
                    // A failed post throws its error from the callback instead of being counted.
                    throw new AssertionError(error);
                }
            });
        }
        host.passUntil("comments posted", () -> posted.get() == 110);
        launch();
        View video = openComments("Welcome to Noize TV");
        RecyclerView list = commentList(video);
        // The first page holds 50 of the 57 top-level comments, the 2 already there plus the 55
        // posted.
        assertEquals(50, list.getAdapter().getItemCount());
        list.scrollToPosition(49);
        host.pass(600);
        // Scrolling to the last loaded item loads the next page, which brings all 57.
        assertEquals(57, list.getAdapter().getItemCount());

        // Position 56 is the last item, so the tapped comment is bound before the tap.
        list.scrollToPosition(56);
        host.pass(600);
        host.clickText(list, "Great start, cannot wait for more.");
        host.pass(600);
        RecyclerView replies = replyList(video);
        // Scrolling into the reply list loads its second page.
        replies.scrollToPosition(50);
        host.pass(600);
        // The second page is added after the first (the parent comment and 55 replies).
        assertEquals(56, replies.getAdapter().getItemCount());
    }

    @Test
    public void aSignedOutViewerIsAskedToSignInToComment() throws Exception {
        launch();
        // Signed out, the gate is shown first; Browse dismisses it and opens the home.
        Dialog gate = ShadowDialog.getLatestDialog();
        host.click(gate.findViewById(R.id.branded_start_browse));
        host.pass(600);
        View video = openComments("Welcome to Noize TV");
        View box = video.findViewById(R.id.comment_box);
        assertEquals("Sign in to comment", ((EditText) box.findViewById(R.id.comment_box_input)).getHint().toString());
        // Signed out, the comment box shows a sign-in hint and no send button.
        assertFalse(box.findViewById(R.id.send_button).isShown());
        // The box's click area asks for sign-in instead of taking text.
        host.click(box.findViewById(R.id.click_area));
        host.pass(600);
        Dialog asked = ShadowDialog.getLatestDialog();
        assertTrue(asked.isShowing());
        String shown = AppHost.describe(asked.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Already a subscriber? Sign in"));
    }

    /** The device is five hours ahead of UTC; the stand-in stamps the posted comment in UTC. */
    @Test
    public void aCommentJustPostedIsShownAsJustNowAheadOfUtc() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // The default zone is global to the JVM, so the previous zone is saved here and restored
        // in the finally block.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
        try {
            signIn();
            launch();
            View video = openComments("Welcome to Noize TV");
            RecyclerView list = commentList(video);
            send(video.findViewById(R.id.comment_box), "Loved the tour.");
            host.passUntil("the posted comment", () -> AppHost.describe(list).contains("Loved the tour."));
            String shown = AppHost.describe(list);
            // A fresh comment reads as "just now" here, even though the device's zone is five
            // hours ahead of the zone the post was stamped in.
            assertTrue(shown, shown.contains("just now"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** What the system does with a stopped screen's state: it keeps it as a parcel, then rebuilds the screen from it. */
    private static Bundle parcelled(Activity activity) {
        Bundle state = new Bundle();
        // Saving goes through the instrumentation, as it would when the system stops the activity.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(activity, state);
        Parcel parcel = Parcel.obtain();
        // Writing the state to a Parcel and reading it back makes any state that cannot be
        // parcelled fail here, not later.
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // The activity's class loader is needed to unmarshal the app's own parcelable classes.
        Bundle kept = parcel.readBundle(activity.getClassLoader());
        parcel.recycle();
        return kept;
    }

    @Test
    public void theReplyScreenRebuiltFromItsStateOfflineIsKeptAgain() throws Exception {
        signIn();
        launch();
        View video = openComments("Welcome to Noize TV");
        host.clickText(commentList(video), "Is there a schedule for new episodes?");
        host.pass(600);
        // The state is taken while the reply screen is showing, so the rebuilt activity must
        // restore it.
        Bundle state = parcelled(home);
        host.server.stop(); // offline: the rebuilt reply screen cannot refresh its comment
        // A new HomeActivity is built from that state and taken through setup, as the system would
        // do.
        home = Robolectric.buildActivity(HomeActivity.class).setup(state).get();
        host.pass(600);
        // The reply screen is looked up by the tag under which it was restored.
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag("VHXVideoDetailFragment.CommentDetailsFragment"));
        // The rebuilt reply screen's comment goes into the next parcel too.
        parcelled(home);
    }
}
