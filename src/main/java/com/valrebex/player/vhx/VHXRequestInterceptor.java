/*
 * Adds a User-Agent and credentials to every request, reading them from the VHXClient singleton,
 * then copies any user id in the response back onto that singleton. An api key takes precedence
 * over an access token. With neither set, only the User-Agent is added. The singleton must be
 * initialized before any request runs.
 */
package com.valrebex.player.vhx;

import android.util.Base64;
import android.util.Log;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

class VHXRequestInterceptor implements Interceptor {

    private static final String ACCEPT_HEADER = "Accept";
    private static final String AUTHORIZATION_HEADER = "Authorization";
    private static final String AUTH_TYPE_BASIC = "Basic";
    private static final String AUTH_TYPE_BEARER = "Bearer";
    private static final String VHX_CUSTOMER_HEADER = "VHX-Customer";
    private static final String VHX_USER_ID_HEADER = "X-User-Id";
    private static final String USER_AGENT_HEADER = "User-Agent";
    private static final String ACCEPT_TYPE = "application/json";

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request originalRequest = chain.request();

        // The User-Agent comes from the platform's http.agent property and replaces any value
        // already set.
        Request requestWithUserAgent = originalRequest.newBuilder()
                .header(USER_AGENT_HEADER, System.getProperty("http.agent"))
                .build();
        String apiKey = VHXClient.getInstance().getApiKey();
        String accessToken = VHXClient.getInstance().getAccessToken();

        Log.d("RequestInterceptor", String.format("Sending request on url: %s", requestWithUserAgent.url()));
        Request request;
        if (apiKey != null) {
            // Basic auth uses the key as the user name with an empty password, so key abc becomes
            // abc: before Base64; NO_WRAP keeps line breaks out of the header value.
            String userCredentials = apiKey + ":";
            String base64EncodedCredentials = Base64.encodeToString(userCredentials.getBytes(),
                                                                    Base64.NO_WRAP);
            Request.Builder builder = requestWithUserAgent.newBuilder();
            builder.header(AUTHORIZATION_HEADER, AUTH_TYPE_BASIC + " " + base64EncodedCredentials);
            builder.header(ACCEPT_HEADER, ACCEPT_TYPE);
            // The customer header is sent only on api key requests, and only after a customer id
            // has been set.
            String vhxCustomerUrl = VHXClient.getInstance().getVhxCustomerUrl();
            if (vhxCustomerUrl != null) {
                builder.header(VHX_CUSTOMER_HEADER, vhxCustomerUrl);
            }
            request = builder.build();
        } else if (accessToken != null) {
            Request.Builder builder = requestWithUserAgent.newBuilder();
            builder.header(AUTHORIZATION_HEADER, AUTH_TYPE_BEARER + " " + accessToken);
            request = builder.build();
        } else {
            request = requestWithUserAgent;
        }
        Response response = chain.proceed(request);
        // A returned user id overwrites the stored one; when the header is absent, the previous
        // value stays.
        String userId = response.header(VHX_USER_ID_HEADER);
        if (userId != null) {
            VHXClient.getInstance().setVhxUserId(userId);
        }
        return response;
    }
}
