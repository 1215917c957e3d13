package tv.vhx.browse;

import tv.vhx.BaseFragment;
import tv.vhx.host.AppHost;

/** Test access to the home's pushed screens, for the tests of the screens it hosts. */
public class HomeScreens {

    public static HomeActivity open(AppHost host) throws Exception {
        return HomeRowsTest.openHome(host);
    }

    /** The screen on top of the home's navigation stack. */
    public static BaseFragment top(HomeActivity home) {
        return home.navigationStack.peek();
    }

    /**
     * Taps the item showing this text and returns what the detail screen was opened with. The looper is not idled
     * after: the detail screen's player animates for ever.
     */
    public static String openVideo(HomeActivity home, android.view.View root, String text) {
        android.view.View view = AppHost.findText(root, text);
        if (view == null) {
            throw new AssertionError("no \"" + text + "\" on screen:\n" + AppHost.describe(root));
        }
        while (!view.hasOnClickListeners() && view.getParent() instanceof android.view.View) {
            view = (android.view.View) view.getParent();
        }
        view.performClick();
        home.getSupportFragmentManager().executePendingTransactions();
        return HomeRowsTest.playlistOf(home.getVideoDetailFragment());
    }
}
