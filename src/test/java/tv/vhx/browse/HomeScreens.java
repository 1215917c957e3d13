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

    /** The home row with this title, scrolling the rows to it; null when there is no such row. */
    public static android.view.View row(AppHost host, HomeActivity home, String title) {
        android.support.v7.widget.RecyclerView rows = home.findViewById(tv.vhx.R.id.browse_list);
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            rows.scrollToPosition(i);
            host.pass(600);
            android.view.View found = AppHost.findText(rows, title);
            if (found != null) {
                return (android.view.View) found.getParent();
            }
        }
        return null;
    }
}
