package tv.vhx;

import android.content.Context;
import android.provider.Settings;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import tv.vhx.api.RestClient;
import tv.vhx.util.ToastHelper;
import tv.vhx.util.connectivity.NetworkHelper;

/**
 * Base for screens that can turn on push notifications: it registers the device with the push
 * service and sends the push token to the API. Notifications count as on once the API took the
 * token.
 */
public class GcmActivity extends BaseActivity {

    public void registerForPushNotifications() {
        final Context context = getApplicationContext();
        final String senderId = getString(R.string.gcm_sender_id);

        // Registration blocks on the push service, so it runs off the main thread.
        new Thread() {
            @Override
            public void run() {
                try {
                    String pushToken = GoogleCloudMessaging.getInstance(context).register(senderId);
                    sendPushToken(context, pushToken);
                } catch (IOException e) {
                    e.printStackTrace();
                    ToastHelper.showToast(context, R.string.please_try_again);
                }
            }
        }.start();
    }

    private static void sendPushToken(final Context context, String pushToken) {
        Map<String, String> deviceParams = new HashMap<>();
        deviceParams.put("token", pushToken);
        deviceParams.put("platform", "android");
        deviceParams.put("device_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));

        RestClient.getApiService().sendPushToken(deviceParams, new Callback<String>() {
            @Override
            public void success(String s, Response response) {
                Preferences.with(context).setReceiveNotifications(true);
            }

            @Override
            public void failure(RetrofitError error) {
                error.printStackTrace();
                ToastHelper.showToast(context, NetworkHelper.isNetworkAvailable(context) ?
                        R.string.could_not_reach_server : R.string.no_internet_connection);
            }
        });
    }
}
