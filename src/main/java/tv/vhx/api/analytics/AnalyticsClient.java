/*
 * Builds analytics payloads for video playback and platform events and sends them to an HTTP
 * analytics endpoint, to Segment and, for platform events, to Facebook app events. The Retrofit
 * service and the Facebook logger live in static fields that are created on the first
 * getAnalyticsService call. getSessionId supplies the session id carried by every payload and
 * starts a new one after 30 minutes without a call. The video methods either return a parameter
 * map to the caller or track straight to Segment. sendEvent sends to the endpoint, forwards to
 * Facebook only when that request succeeds, and tracks to Segment whatever the request's outcome.
 */
package tv.vhx.api.analytics;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.facebook.appevents.AppEventsLogger;
import com.google.gson.GsonBuilder;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import com.squareup.okhttp.OkHttpClient;

import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

import tv.vhx.BuildConfig;
import tv.vhx.Preferences;
import tv.vhx.R;
import tv.vhx.api.RestClient;
import tv.vhx.api.UserAgentInterceptor;
import tv.vhx.branded.BrandedManager;
import tv.vhx.model.VHXVideo;
import tv.vhx.util.LoggerHelper;
import tv.vhx.util.SizeHelper;

public class AnalyticsClient {

    /**
     * Null until init runs, then shared by every caller for the life of the process.
     */
    private static AnalyticsService apiService;
    /**
     * Stays null when the facebook_app_id resource is empty, so every use must check for null
     * first.
     */
    private static AppEventsLogger logger;
    /**
     * Together with lastEvent, this holds the session state that getSessionId reads and updates.
     */
    private static String currentSession;
    /**
     * Wall-clock milliseconds of the latest getSessionId call; its starting value of 0 makes the
     * first call create a session.
     */
    private static long lastEvent;

    /**
     * Gson skips final, transient and static fields and writes null fields out rather than
     * dropping them.
     */
    private static GsonBuilder getBaseGsonBuilder()
    {
        return new GsonBuilder()
                .setDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSS'Z'")
                .excludeFieldsWithModifiers(
                        Modifier.FINAL,
                        Modifier.TRANSIENT,
                        Modifier.STATIC)
                .serializeNulls();
    }

    /**
     * The endpoint comes from Preferences at this moment, so a later change to the analytics URL
     * does not reach an apiService that already exists.
     */
    private static void init(Context context) {
        GsonBuilder gsonBuilder = getBaseGsonBuilder();

        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.setConnectTimeout(RestClient.TIME_OUT_IN_SECONDS, TimeUnit.SECONDS);
        okHttpClient.setReadTimeout(RestClient.TIME_OUT_IN_SECONDS, TimeUnit.SECONDS);
        RestClient.enableTls12OnPreApi22(okHttpClient);

        RestAdapter restAdapter = new RestAdapter.Builder()
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .setEndpoint(Preferences.with(context).getAnalyticsUrl())
                .setConverter(new GsonConverter(gsonBuilder.create()))
                .setRequestInterceptor(new UserAgentInterceptor(context))
                .setClient(new OkClient(okHttpClient))
                .build();

        AnalyticsClient.apiService = restAdapter.create(AnalyticsService.class);

        String facebookAppId = context.getResources().getString(R.string.facebook_app_id);
        // The Facebook logger is created only when an app id is configured.
        if (!"".equals(facebookAppId))
        {
            AnalyticsClient.logger = AppEventsLogger.newLogger(context);
        }
    }

    /**
     * The first call builds the service from the given context, and later calls return that same
     * instance whatever context they pass.
     */
    public static AnalyticsService getAnalyticsService(Context context) {
        if (apiService == null) {
            init(context);
        }
        return apiService;
    }


    /*
     * AnalyticsDTO
     */

    public static Map<String, Object> getAnalyticsMap(Context context,
                                                         String event,
                                                         Integer seconds,
                                                         String subtitle,
                                                         Boolean isFullscreen,
                                                         long currentPosition,
                                                         AnalyticsVideo video,
                                                         String mimeType,
                                                         boolean isChromeCastEnabled) {


        // The duration in milliseconds is clamped at zero, then truncated to whole seconds. For
        // example, 90500 ms becomes 90 and a negative duration becomes 0.
        long duration = TimeUnit.MILLISECONDS.toSeconds(Math.max(video.getDuration(), 0));

        Map<String, Object> dto = new HashMap<>();
        dto.put("type", "video");
        dto.put("name", event);
        dto.put("seconds", seconds);
        dto.put("video_id", video.getId());
        dto.put("user_id", Preferences.with(context).getUserID());
        // url and referrer are put with null values so the keys are present in the map.
        dto.put("url", null);
        dto.put("referrer", null);
        dto.put("device_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        // getSessionId also resets the inactivity timer, so building a payload keeps the current
        // session alive.
        dto.put("session_id", AnalyticsClient.getSessionId());
        dto.put("device", AnalyticsClient.getDeviceType(context));
        dto.put("current_src", video.getURI());
        dto.put("current_type", mimeType);
        dto.put("current_subtitle",  subtitle);
        dto.put("timecode", currentPosition);
        dto.put("duration", duration);
        // Booleans are sent as 1 or 0, and is_trailer and is_airplay are always 0 here.
        dto.put("is_drm", video.isDRMEnabled() ? 1 : 0);
        dto.put("is_fullscreen", isFullscreen ? 1 : 0);
        dto.put("is_trailer", 0);
        dto.put("is_chromecast", isChromeCastEnabled ? 1 : 0);
        dto.put("is_airplay", 0);
        dto.put("platform","android");

        // Here platform_id is added only for branded apps and is read straight from the
        // platform_id resource, whereas the Segment path always adds it through getPlatformId.
        if(BrandedManager.isBranded(context)) // if app is branded
        {
            dto.put("platform_id",  context.getResources().getInteger(R.integer.platform_id));
        }

        dto.put("platform_version", "v" + BuildConfig.VERSION_NAME);

        LoggerHelper.debugLog("AnalyticsEvent", "Event: " + event + " Timecode: " + currentPosition + " Duration: " +  duration + " Timestamp: " + System.currentTimeMillis());

        return dto;
    }

    public static Map<String, Object> getAnalyticsMap(Context context,
                                                         String event,
                                                         Integer seconds,
                                                         String subtitle,
                                                         Boolean isFullscreen,
                                                         long currentPosition,
                                                         VHXVideo video,
                                                         String mimeType,
                                                         boolean isChromeCastEnabled) {
        // Adapts a VHXVideo by copying its id, uri, duration and DRM flag into an AnalyticsVideo,
        // then delegates.
        AnalyticsVideo analyticsVideo = new AnalyticsVideo(video.vhxId, video.uri, video.getDuration(), video.isDrmEnabled);
        return getAnalyticsMap(context, event, seconds, subtitle, isFullscreen, currentPosition, analyticsVideo, mimeType, isChromeCastEnabled);
    }

    /*
     * Segment.com
     */

    public static void sendSegmentVideoEvent(Context context,
                                              String event,
                                              Integer seconds,
                                              String subtitle,
                                              Boolean isFullscreen,
                                              long currentPosition,
                                              AnalyticsVideo video,
                                              String mimeType,
                                              boolean isChromeCastEnabled) {

        String segmentKey = context.getResources().getString(R.string.segment_key);

        // When segment_key is empty, nothing is tracked.
        if (!"".equals(segmentKey))
        {
            long duration = TimeUnit.MILLISECONDS.toSeconds(Math.max(video.getDuration(), 0));

            Properties properties = new Properties();
            properties.put("type", "video");
            properties.put("name", event);
            properties.put("seconds", seconds);
            properties.put("video_id", video.getId());
            properties.put("user_id", Preferences.with(context).getUserID());
            properties.put("url", null);
            properties.put("referrer", null);
            properties.put("device_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
            properties.put("session_id", AnalyticsClient.getSessionId());
            properties.put("device", AnalyticsClient.getDeviceType(context));
            properties.put("current_src", video.getURI());
            properties.put("current_type", mimeType);
            properties.put("current_subtitle",  subtitle);
            properties.put("timecode", currentPosition);
            properties.put("duration", duration);
            properties.put("is_drm", video.isDRMEnabled() ? 1 : 0);
            properties.put("is_fullscreen", isFullscreen ? 1 : 0);
            properties.put("is_trailer", 0);
            properties.put("is_chromecast", isChromeCastEnabled ? 1 : 0);
            properties.put("is_airplay", 0);
            properties.put("platform", "android");

            // Unlike the map version, platform_id is always present and depends on the kind of
            // device.
            properties.put("platform_id", getPlatformId(context));

            properties.put("platform_version", "v" + BuildConfig.VERSION_NAME);

            // The event name is also used as the Segment event name.
            Analytics.with(context).track(event, properties);
        }
    }

    public static void sendSegmentVideoEvent(Context context,
                                              String event,
                                              Integer seconds,
                                              String subtitle,
                                              Boolean isFullscreen,
                                              long currentPosition,
                                              VHXVideo video,
                                              String mimeType,
                                              boolean isChromeCastEnabled) {
        AnalyticsVideo analyticsVideo = new AnalyticsVideo(video.vhxId, video.uri, video.getDuration(), video.isDrmEnabled);
        sendSegmentVideoEvent(context, event, seconds, subtitle, isFullscreen, currentPosition, analyticsVideo, mimeType, isChromeCastEnabled);
    }

    /*
     * Common
     */

    public static String getSessionId() {
        // A new random 64-bit id, written in hex, is made when more than 1,800,000 ms have passed
        // since the previous call. For example, a call 29 minutes after the last one keeps the id
        // and restarts the timer, while a call after 31 minutes replaces it.
        if (System.currentTimeMillis() - lastEvent > TimeUnit.MINUTES.toMillis(30)) {
            currentSession = Long.toHexString(new Random().nextLong());
        }

        lastEvent = System.currentTimeMillis();
        return currentSession;
    }

    /*
     * Install/Launch
     */

    public static void sendEvent(final Context context, final String name, final String view) {
        // Passing -1 and null leaves video_id and subscription_id out of the payload.
        sendEvent(context, name, view, -1, null);
    }

    public static void sendEvent(final Context context, final String name, final String view, long videoId, String subscriptionId) {

        final long svodId = BrandedManager.getBrandedProductId(context);

        // A product id of 0 means no event is sent anywhere: not to the endpoint, Facebook or
        // Segment.
        if (svodId == 0)
        {
            return;
        }

        // The map is final because the callback reads it again after the request returns.
        final Map<String, Object> dto = new HashMap<>();
        dto.put("type", "platform");
        dto.put("name", name);
        dto.put("user_id", Preferences.with(context).getUserID());
        dto.put("device_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        dto.put("session_id", AnalyticsClient.getSessionId());
        dto.put("view", view);
        dto.put("platform", "android");
        dto.put("product_id", svodId);
        dto.put("platform_id", getPlatformId(context));
        dto.put("platform_version", "v" + BuildConfig.VERSION_NAME);

        // Only positive ids are added, so the -1 from the short overload is skipped.
        if (videoId > 0) {
            dto.put("video_id", videoId);
        }

        if (subscriptionId != null) {
            dto.put("subscription_id", subscriptionId);
        }

        AnalyticsService analyticsService = getAnalyticsService(context);
        analyticsService.sendAnalytics(dto, new Callback<String>() {
                    @Override
                    public void success(String s, Response response) {
                        // The install is marked as sent only after the endpoint accepts it, so a
                        // failed request leaves it unmarked.
                        if (name.equals("install")) {
                            Preferences.with(context).sentInstalledEvent();
                        }

                        // fb analytics
                        Bundle bundle = new Bundle();
                        // Facebook receives every value as text through String.valueOf, so numbers
                        // become strings and a null becomes "null".
                        for (String key : dto.keySet()) {
                            bundle.putString(key, String.valueOf(dto.get(key)));
                        }

                        if (AnalyticsClient.logger != null) {
                            AnalyticsClient.logger.logEvent(name, bundle);
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // A failure is only logged: there is no retry and nothing is sent to
                        // Facebook.
                        Log.e("AnalyticsClient","Error: " + error.toString());
                    }
                });

        // segment.com
        String segmentKey = context.getResources().getString(R.string.segment_key);
        // This runs right after the request is queued, independent of its success.
        if (!"".equals(segmentKey))
        {
            Properties properties = new Properties();
            for (String key : dto.keySet()) {
                // putValue keeps each value's original type, unlike the string bundle sent to
                // Facebook.
                properties.putValue(key, dto.get(key));
            }

            Analytics.with(context).track(name, properties);
        }

    }

    /**
     * A non-TV device gets platform_id, a Fire TV gets ftv_platform_id, and any other TV gets
     * atv_platform_id.
     */
    private static Integer getPlatformId(Context context)
    {

        return !SizeHelper.isTV(context) ?
                context.getResources().getInteger(R.integer.platform_id) :
                (SizeHelper.isFireTV(context) ?
                         context.getResources().getInteger(R.integer.ftv_platform_id)
                        : context.getResources().getInteger(R.integer.atv_platform_id)
                );

    }

    private static String getDeviceType(Context context)
    {

        // Every TV device, Fire TV included, reports as android_tv, and every other device as
        // android.
        return !SizeHelper.isTV(context) ?
                "android" :"android_tv";
    }

}
