package tv.vhx.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Launch routing sends a screen over 6.5 inches to the tablet screens, any other to the phone ones. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SizeHelperTest {

    @Test
    @Config(qualifiers = "w411dp-h731dp-xxhdpi")
    public void aPhoneScreenIsNoTablet() {
        assertFalse(SizeHelper.isTablet(RuntimeEnvironment.getApplication()));
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp-mdpi")
    public void aTenInchScreenIsATablet() {
        assertTrue(SizeHelper.isTablet(RuntimeEnvironment.getApplication()));
    }
}
