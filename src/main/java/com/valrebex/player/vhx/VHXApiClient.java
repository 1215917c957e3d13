/*
 * Builds the Retrofit service used for VHX calls: a Gson converter with this file's date and field
 * rules, running over an OkHttp client that adds the request interceptor and 20-second timeouts.
 * getApiService builds a new client and service on every call, using the base URL it is given.
 */
package com.valrebex.player.vhx;

import android.content.Context;
import android.support.annotation.NonNull;

import com.google.gson.GsonBuilder;
import com.valrebex.player.vhx.tls.EnableTls12;

import java.lang.reflect.Modifier;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

class VHXApiClient {

    private static final String PRODUCTION_SERVER = "https://api.vhx.tv";
    private static final String QA_SERVER = "http://test-backend.example";
    
    private static final long KEEP_ALIVE_IN_MINUTES = 5;
    private static final int TIME_OUT_IN_SECONDS = 20;

    @NonNull
    private static GsonBuilder getBaseGsonBuilder() {
        GsonBuilder builder = new GsonBuilder();
        // Convert date from backend
        builder.setDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSS'Z'");

        // Exclude transient, final and static fields
        builder.excludeFieldsWithModifiers(Modifier.TRANSIENT, Modifier.FINAL, Modifier.STATIC);

        // Serialize null values
        builder.serializeNulls();
        return builder;
    }

    static VHXApiService getApiService(@NonNull Context context, String baseUrl) {
        GsonBuilder gsonBuilder = getBaseGsonBuilder();

        context.getApplicationContext();
        OkHttpClient.Builder okBuilder = new OkHttpClient.Builder()
            .addInterceptor(new VHXRequestInterceptor())
            .connectionPool(new ConnectionPool(0, KEEP_ALIVE_IN_MINUTES, TimeUnit.MINUTES))
            .connectTimeout(TIME_OUT_IN_SECONDS, TimeUnit.SECONDS)
            .readTimeout(TIME_OUT_IN_SECONDS, TimeUnit.SECONDS);

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create(gsonBuilder.create()))
                .client(EnableTls12.onPreApi22(okBuilder).build())
                .build();

        return retrofit.create(VHXApiService.class);
    }
}
