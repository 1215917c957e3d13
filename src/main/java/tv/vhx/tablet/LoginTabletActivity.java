package tv.vhx.tablet;

import tv.vhx.LoginActivity;
import tv.vhx.R;
import tv.vhx.browse.HomeActivity;

/**
 * Sign-in on tablets: the same form in a narrow centered column, leading to the tablet home.
 */
public class LoginTabletActivity extends LoginActivity {

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_login_tablet;
    }

    @Override
    protected Class<? extends HomeActivity> getHomeActivityClass() {
        return HomeTabletActivity.class;
    }
}
