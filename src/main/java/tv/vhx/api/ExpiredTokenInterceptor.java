/*
 * Attaches the stored access token as a bearer Authorization header and, when a request whose URL
 * lacks "login" gets a 401, refreshes the token through RestClient.refreshToken and sends the
 * request once more. Requests whose URL contains "oauth/" go out without the header and clear the
 * saved token if they fail. RestClient.init adds it as the first application interceptor, so the
 * retry passes again through the logging and header interceptors after it.
 */
package tv.vhx.api;

import android.content.Context;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

import tv.vhx.Preferences;

class ExpiredTokenInterceptor implements Interceptor {
    private static final String AUTHORIZATION_HEADER = "Authorization";
    private static final String AUTH_TYPE_BEARER = "Bearer";

    private final Context context;

    ExpiredTokenInterceptor(Context context) {
        this.context = context;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // The token is read once per request; the retry below uses whatever refreshToken returns
        // instead.
        TokenHolder tokenHolder = Preferences.with(context).getTokenHolder();
        Response response;
        if (request.urlString().contains("oauth/")) {
            response = chain.proceed(request);
            // Any non-2xx response from a token URL clears the saved token, but that response is
            // still returned to the caller.
            if (!response.isSuccessful()) {
                Preferences.with(context).setToken(null);
            }
        }
        else {
            // Pass regular requests through
            if (tokenHolder.getAccessToken() != null) {
                // Add header if we have an access token
                Request.Builder builder = request.newBuilder();
                String bearerToken = AUTH_TYPE_BEARER + " " + tokenHolder.getAccessToken();
                builder.header(AUTHORIZATION_HEADER, bearerToken);
                response = chain.proceed(builder.build());
            } else {
                // Without an access token the request is sent as an unchanged copy.
                response = chain.proceed(request.newBuilder().build());
            }

            // try again if access token is expired
            if (!request.urlString().contains("login") &&
                    response.code() == 401) {
                // refreshToken is synchronized, so when two requests fail with the same token only
                // the first fetches a new one and the second reads it back from Preferences.
                try {
                    // this will save new token in Preferences if acquired
                    tokenHolder = RestClient.refreshToken(context, tokenHolder);

                    // try sending the request again with new token
                    Request.Builder builder = request.newBuilder();
                    String bearerToken = AUTH_TYPE_BEARER + " " + tokenHolder.getAccessToken();
                    builder.header(AUTHORIZATION_HEADER, bearerToken);
                    // If the retry throws, response is never reassigned, so the caller receives
                    // the original 401.
                    Response expired = response;
                    response = chain.proceed(builder.build());
                    // The 401's body is closed so its connection is released.
                    expired.body().close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return response;
    }
}
