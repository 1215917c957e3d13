package tv.vhx.tablet;

import tv.vhx.browse.HomeActivity;

/**
 * Home on tablets, the screen LauncherActivity and the download notifications open there.
 * HomeActivity already switches to the tablet variants where they differ (settings in a dialog,
 * tablet cells and layouts), and BaseFragment accepts only a HomeActivity as host, so this is
 * HomeActivity as it is.
 */
public class HomeTabletActivity extends HomeActivity {
}
