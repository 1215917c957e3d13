/*
 * Reads the X-Ads-Enabled header from successful file-format responses and stores whether ads are
 * on, leaving every response unchanged.
 */
package tv.vhx.api;

import android.content.Context;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Response;

import java.io.IOException;

import tv.vhx.Preferences;

/**
 * Used to dynamically determine if ads are enabled based on response headers
 */
class HeaderInterceptor implements Interceptor {
    private final Context context;

    HeaderInterceptor(Context context) {
        this.context = context;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        // Only responses below 300 for URLs containing "files?format=" change the setting; all
        // others leave it as it was.
        if (response.code() < 300 && response.request().urlString().contains("files?format=")) {
            try {
                Preferences.with(context).setAdsEnabled(Integer.parseInt(response.headers().get("X-Ads-Enabled")) == 1);
            } catch (Exception ex) {
                // A missing header makes parseInt(null) throw NumberFormatException, as does any
                // non-numeric value, so ads are switched off.
                Preferences.with(context).setAdsEnabled(false);
                ex.printStackTrace();
            }
        }
        return response;
    }
}
