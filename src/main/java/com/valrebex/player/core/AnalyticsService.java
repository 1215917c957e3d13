package com.valrebex.player.core;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Player analytics collector. One call per player event; the payload is sent as a JSON object.
 */
interface AnalyticsService {

    @POST("/events")
    Call<Void> sendVideoAnalytics(@Body Map<String, Object> payload);
}
