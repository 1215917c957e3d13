/*
 * Declares the asynchronous GET request to /pixel.gif used for analytics, with each map entry sent
 * as a query parameter.
 */
package tv.vhx.api.analytics;

import java.util.Map;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.QueryMap;

public interface AnalyticsService {
    @GET("/pixel.gif")
    void sendAnalytics(@QueryMap Map<String, Object> analyticsParams, Callback<String> callback);

    @GET("/pixel.gif")
    void sendVideoAnalytics(@QueryMap Map<String, Object> analyticsParams, Callback<String> callback);
}
