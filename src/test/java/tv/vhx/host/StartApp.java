package tv.vhx.host;

import android.app.Activity;
import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import tv.vhx.LauncherActivity;

/**
 * The start command (README): runs the app as a device would, from LauncherActivity through each activity it starts,
 * printing what each screen shows and writing a PNG of it under target/screens/. -Ddevice=phone|tablet|tv.
 * Not part of the test run (surefire leaves it out unless asked for by name).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        String device = System.getProperty("device", "phone");
        AppHost host = new AppHost(device);
        System.out.println("API stand-in at " + host.server.getBaseUrl() + ", device " + device);
        Activity activity = host.start(LauncherActivity.class);
        for (int screen = 1; activity != null && screen <= 5; screen++) {
            host.idle();
            show(device + "-" + screen, activity);
            activity = host.follow(activity);
        }
        host.stop();
    }

    private static void show(String name, Activity activity) throws Exception {
        System.out.println("== " + activity.getClass().getName() + (activity.isFinishing() ? " (finished)" : ""));
        if (activity.isFinishing()) {
            return;
        }
        System.out.print(AppHost.describe(activity.getWindow().getDecorView()));
        AppHost.png(activity.getWindow().getDecorView(), new File("target/screens/" + name + ".png"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("-- dialog over it:");
            System.out.print(AppHost.describe(dialog.getWindow().getDecorView()));
            AppHost.png(dialog.getWindow().getDecorView(), new File("target/screens/" + name + "-dialog.png"));
        }
    }
}
