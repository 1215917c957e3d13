package tv.vhx.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import tv.vhx.R;

/**
 * The build's other flavours, for a test's {@code @Config(shadows = ...)}: the same resources with one configuration
 * value of that flavour.
 */
public final class BuildResources {

    private BuildResources() {
    }

    /** The non-branded build: svod_id 0. */
    @Implements(Resources.class)
    public static class NonBranded extends ShadowResources {
        @RealObject
        Resources resources;

        @Implementation
        protected int getInteger(int id) {
            return id == R.integer.svod_id ? 0 : reflector(Real.class, resources).getInteger(id);
        }
    }

    /** The AVOD build: is_avod true. */
    @Implements(Resources.class)
    public static class Avod extends ShadowResources {
        @RealObject
        Resources resources;

        @Implementation
        protected boolean getBoolean(int id) {
            return id == R.bool.is_avod || reflector(Real.class, resources).getBoolean(id);
        }
    }

    @ForType(Resources.class)
    interface Real {
        @Direct
        int getInteger(int id);

        @Direct
        boolean getBoolean(int id);
    }
}
