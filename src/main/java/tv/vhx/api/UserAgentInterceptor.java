/*
 * A Retrofit request interceptor that adds a User-Agent header built from the app name, version
 * name, device name and OS to each request.
 */
package tv.vhx.api;

import android.content.Context;

import retrofit.RequestInterceptor;

import tv.vhx.BuildConfig;
import tv.vhx.R;
import tv.vhx.util.DeviceHelper;

public class UserAgentInterceptor implements RequestInterceptor {

    private static final String USER_AGENT_HEADER = "User-Agent";

    private Context context;

    public UserAgentInterceptor(Context context) {
        if (context != null) {
            // The application context is kept so the interceptor does not hold on to the caller's
            // Activity.
            this.context = context.getApplicationContext();
        }
    }

    @Override
    public void intercept(RequestFacade request) {
        // addHeader runs for every request the Retrofit adapter sends.
        request.addHeader(USER_AGENT_HEADER, getUserAgent());
    }

    public String getUserAgent() {
        // Produces, for example, "AppName/3.9.3(DeviceName, OsVersion)".
        return context.getString(R.string.app_name) + "/" + BuildConfig.VERSION_NAME + "(" + DeviceHelper.getDeviceName() + ", " + DeviceHelper.getDeviceOS() + ")";
    }
}
