package tv.vhx.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.widget.ImageCardView;

import java.time.Duration;

import tv.vhx.R;
import tv.vhx.host.AppHost;

/** The TV tests' steps over AppHost: sign in with the on-screen code, find a tile or a text, let time pass. */
public final class TvScreens {

    private TvScreens() {
    }

    /**
     * Drops what an earlier test's process left in static singletons (Glide, the analytics client built for that test's
     * stand-in), as a new app process would have them.
     */
    public static void newProcess() throws Exception {
        java.lang.reflect.Method glide = com.bumptech.glide.Glide.class.getDeclaredMethod("tearDown");
        glide.setAccessible(true);
        glide.invoke(null);
        java.lang.reflect.Field analytics = tv.vhx.api.analytics.AnalyticsClient.class.getDeclaredField("apiService");
        analytics.setAccessible(true);
        analytics.set(null, null);
    }

    /** Shows the activation code and has the customer activate it on the stand-in, as on the web site. */
    public static ActivationActivity activate(AppHost host, String email) throws Exception {
        ActivationActivity activation = host.start(ActivationActivity.class);
        TextView code = activation.findViewById(R.id.activation_code_value);
        host.waitFor("a code", () -> code.getText().length() == 6);
        host.call("POST", "/_stub/activate?code=" + code.getText() + "&email=" + email);
        for (int i = 0; i < 4 && !activation.isFinishing(); i++) {
            tick(host, 2);
        }
        return activation;
    }

    /** Lets the given seconds pass on the main looper's clock (the app's polls and the player run on it). */
    public static void tick(AppHost host, int seconds) {
        for (int i = 0; i < seconds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            host.idle();
        }
    }

    public static ImageCardView card(Activity activity, String title) {
        return (ImageCardView) find(activity.getWindow().getDecorView(), title, true);
    }

    /** The shown text view with this text, or (for a guided step's field) its nearest clickable parent. */
    public static View text(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text, false);
        View clickable = view;
        while (clickable != null && !clickable.hasOnClickListeners()) {
            clickable = clickable.getParent() instanceof View ? (View) clickable.getParent() : null;
        }
        return clickable != null && clickable.hasOnClickListeners() ? clickable : view;
    }

    private static View find(View view, String text, boolean card) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (card ? view instanceof ImageCardView && text.contentEquals(((ImageCardView) view).getTitleText())
                : view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text, card);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static String screen(Activity activity) {
        return AppHost.describe(activity.getWindow().getDecorView());
    }
}
