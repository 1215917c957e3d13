package com.valrebex.player.core;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds the JSON and user agent headers to every analytics request.
 */
class RequestInterceptor implements Interceptor {

    private static final String ACCEPT_HEADER = "Accept";
    private static final String USER_AGENT_HEADER = "User-Agent";
    private static final String ACCEPT_TYPE = "application/json";

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request.Builder builder = chain.request().newBuilder()
                .header(ACCEPT_HEADER, ACCEPT_TYPE);
        // OkHttp rejects a null header value, so the agent is only sent when the platform has one.
        String userAgent = System.getProperty("http.agent");
        if (userAgent != null) {
            builder.header(USER_AGENT_HEADER, userAgent);
        }
        return chain.proceed(builder.build());
    }
}
