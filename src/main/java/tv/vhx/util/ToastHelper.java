package tv.vhx.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import tv.vhx.BuildConfig;

/**
 * Short toasts from any thread. Download and network callbacks call in from worker threads, so a
 * toast asked for off the main thread is posted to the main looper.
 */
public class ToastHelper {

    public static void showToast(final Context context, final int messageResId) {
        if (context == null) return;
        showToast(context, context.getString(messageResId));
    }

    public static void showToast(final Context context, final String message) {
        if (context == null || message == null) return;

        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Shown in debug builds only; release builds drop the message.
     */
    public static void debugToast(Context context, String message) {
        if (BuildConfig.DEBUG) {
            showToast(context, message);
        }
    }
}
