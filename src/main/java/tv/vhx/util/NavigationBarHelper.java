package tv.vhx.util;

import android.content.Context;
import android.content.res.Resources;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewConfiguration;

/**
 * Height of the on-screen navigation bar, used as bottom padding for lists drawn under a
 * translucent bar.
 */
public class NavigationBarHelper {

    /**
     * Returns the bar height in pixels, or 0 when the device has hardware navigation keys and so
     * no on-screen bar.
     */
    public static int getNavBarHeight(Context context) {
        Resources resources = context.getResources();

        int showId = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        boolean hasNavBar;
        if (showId > 0) {
            hasNavBar = resources.getBoolean(showId);
        } else {
            boolean hasMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();
            boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
            hasNavBar = !hasMenuKey && !hasBackKey;
        }
        if (!hasNavBar) {
            return 0;
        }

        int heightId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        return heightId > 0 ? resources.getDimensionPixelSize(heightId) : 0;
    }
}
