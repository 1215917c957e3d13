/*
 * Turns video player callbacks into analytics events posted through a Retrofit service. Each
 * callback maps to an event name. `sendEvent` builds a payload from the fixed playback details,
 * the latest progress, live player state and a session id, then enqueues it asynchronously and
 * ignores the outcome. The session id and the last-event time are static, so every instance shares
 * them. A new session starts after 30 minutes with no events. Seek events are debounced through a
 * `Handler` tied to the constructing thread.
 */
package com.valrebex.player.core;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.GsonBuilder;
import com.valrebex.player.vhx.VHXClient;
import com.valrebex.player.vhx.tls.EnableTls12;

import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import tv.vhx.Preferences;

class AnalyticsClient implements VimeoVideoPlayerListener {

    /**
     * Idle time after which `getSessionId` starts a new session.
     */
    private static final int SESSION_INACTIVITY_LIMIT_IN_MINUTES = 30;
    /**
     * Delay of 2000 ms used to coalesce a burst of seeks into one "seeked" event.
     */
    private static final long SEEK_MINIMUM_UPDATE_INTERVAL = TimeUnit.SECONDS.toMillis(2);

    private static final int TIME_OUT_IN_SECONDS = 20;
    private static final long KEEP_ALIVE_IN_MINUTES = 5;

    private static final String EVENT_ERROR = "error";
    private static final String EVENT_FIRST_PLAY = "firstplay";
    private static final String EVENT_PLAY = "play";
    private static final String EVENT_PAUSE = "pause";
    private static final String EVENT_WAITING = "waiting";
    private static final String EVENT_ENDED = "ended";
    private static final String EVENT_SEEK = "seeked";
    private static final String EVENT_TIMEUPDATE = "timeupdate";

    Runnable postSeekEvent = new Runnable() {
        @Override
        public void run() {
            sendEvent(EVENT_SEEK);
        }
    };

    /**
     * These are static, so all clients in the process share one session and its activity clock.
     */
    private static String currentSession;
    private static long lastEvent;

    /**
     * Both outcomes are discarded, so a failed post is neither retried nor reported.
     */
    private final Callback<Void> analyticsCallback = new Callback<Void>() {
        @Override
        public void onResponse(Call<Void> call, Response<Void> response) {
        }

        @Override
        public void onFailure(Call<Void> call, Throwable t) {
        }
    };

    private Context context;

    private long videoId;
    private long videoDuration;
    private boolean isDrmEnabled;
    private String videoURI;
    private String mimeType;
    private String subtitleName;
    private VimeoVideoPlayer player;
    private final Map<String, Object> extraParameters;
    private AnalyticsService analyticsService;
    private Handler handler;
    private int timeUpdateValueInSecs;
    private int currentProgressInSecs;
    private String versionName;

    public AnalyticsClient(@NonNull final Context context,
                           @NonNull final VimeoVideoPlayer player,
                           @NonNull final PlaybackInfo playbackInfo,
                           @Nullable final Map<String, Object> extraParameters) {
        this.context = context.getApplicationContext();
        this.player = player;
        this.videoId = playbackInfo.getVideoId();
        // A negative duration from the playback info is clamped to 0 before it is compared with
        // the player's own value.
        this.videoDuration = Math.max(playbackInfo.getVideoDuration(), 0);
        this.isDrmEnabled = playbackInfo.getMediaDrmCallback() != null;
        this.videoURI = playbackInfo.getUrl();
        this.mimeType = playbackInfo.getMimeType();
        this.subtitleName = playbackInfo.getSelectedSubtitleName();
        // Substitutes an empty map for null, so `getAnalyticsMap` can call `get` without a null
        // check.
        this.extraParameters = extraParameters == null ? new HashMap<String, Object>() : extraParameters;
        this.analyticsService = getAnalyticsService(this.context);
        // `new Handler()` binds to the current thread's `Looper`, so the constructor must run on a
        // thread that has one, such as the main thread.
        this.handler = new Handler();

        try {
            this.versionName = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            // Fallback version string reported as `platform_version` when the package lookup
            // fails.
            this.versionName = "1.1.2";
        }
    }

    public void onSubtitleChanged(@Nullable final String selectedSubtitle) {
        if (selectedSubtitle != null) {
            this.subtitleName = selectedSubtitle;
        } else {
            // A null subtitle is reported as "None" rather than omitted.
            this.subtitleName = "None";
        }
    }

    @NonNull
    private static String getSessionId() {
        long sessionInactivityThreshold = TimeUnit.MINUTES.toMillis(SESSION_INACTIVITY_LIMIT_IN_MINUTES);
        // Renews the session on first use or after more than 30 idle minutes. For example, a last
        // event at 10:00 and a call at 10:31 give a new id; a call at 10:29 keeps the old one.
        if (currentSession == null || System.currentTimeMillis() - lastEvent > sessionInactivityThreshold) {
            lastEvent = System.currentTimeMillis();
            // The session id is a random 64-bit value in hex.
            currentSession = Long.toHexString(new Random().nextLong());
        }
        return currentSession;
    }

    @Override
    public void onVideoLoaded() {
    }

    @Override
    public void onVideoPlayerStarted() {
        sendEvent(EVENT_FIRST_PLAY);
    }

    @Override
    public void onVideoPlayerResumed() {
        sendEvent(EVENT_PLAY);
    }

    @Override
    public void onVideoPlayerPaused() {
        sendEvent(EVENT_PAUSE);
    }

    @Override
    public void onVideoPlayerFinished() {
        sendEvent(EVENT_ENDED);
    }

    @Override
    public void onVideoPlayerError(Exception e) {
        sendEvent(EVENT_ERROR);
    }

    @Override
    public void onVideoPlayerProgress(long currentTimeInMillis) {
        currentProgressInSecs = (int) TimeUnit.MILLISECONDS.toSeconds(currentTimeInMillis);
        // Fires once at each nonzero 10-second mark. For example, 20500 ms truncates to 20 s; if
        // the last mark was 10, an event is sent and the mark becomes 20. Further callbacks within
        // second 20 send nothing, and second 0 is skipped.
        if (currentProgressInSecs != timeUpdateValueInSecs && currentProgressInSecs % 10 == 0 && currentProgressInSecs != 0) {
            timeUpdateValueInSecs = currentProgressInSecs;
            sendEvent(EVENT_TIMEUPDATE);
        }
    }

    @Override
    public void onVideoPlayerSeeked(long newPositionMillis) {
        // Each seek cancels the pending post and reschedules it, so rapid seeks send only one
        // event, 2 s after the last seek.
        handler.removeCallbacks(postSeekEvent);
        handler.postDelayed(postSeekEvent, SEEK_MINIMUM_UPDATE_INTERVAL);
    }

    @Override
    public void onVideoPlayerStartedBuffering() {
        sendEvent(EVENT_WAITING);
    }

    @Override
    public void onVideoPlayerFinishedBuffering() {
    }

    @Override
    public void onFullscreenStateChanged(boolean isFullscreen) {
    }

    @Override
    public void onCastStateChanged(boolean isCasting) {
    }

    private void sendEvent(@NonNull final String eventName) {
        final Map<String, Object> payload = getAnalyticsMap(eventName);

        // `enqueue` runs the request in the background; this method returns before the request
        // completes.
        analyticsService.sendVideoAnalytics(payload).enqueue(analyticsCallback);

        // Refreshes session activity after the payload is built. That payload has already called
        // `getSessionId`, so this event still used the session in effect before the refresh.
        lastEvent = System.currentTimeMillis();
    }

    private Map<String, Object> getAnalyticsMap(final String eventName) {
        // `seconds` is 10 only for "timeupdate", which matches the 10-second spacing of those
        // events.
        final int time = EVENT_TIMEUPDATE.equals(eventName) ? 10 : 0;
        final int timecode;

        // "error" and "ended" report timecode 0. "timeupdate" reports the mark that triggered it.
        // Other events report the latest progress.
        if (EVENT_ERROR.equals(eventName) || EVENT_ENDED.equals(eventName)) {
            timecode = 0;
        } else {
            if (EVENT_TIMEUPDATE.equals(eventName)) {
                timecode = timeUpdateValueInSecs;
            } else {
                timecode = currentProgressInSecs;
            }
        }

        // Takes the larger of the player's duration and the initial duration in milliseconds, then
        // truncates to seconds. For example, 0 and 125400 give 125.
        final long videoDuration = TimeUnit.MILLISECONDS.toSeconds(Math.max(player.getVideoDuration(), this.videoDuration));
        final Map<String, Object> payload = new HashMap<>();
        if (extraParameters.get("platform_id") != null) {
            payload.put("platform_id", extraParameters.get("platform_id"));
        }
        String vhxUserId = "";
        // The user id is sent only for a positive video id with a client instance and user id
        // present; otherwise it is an empty string.
        if (videoId > 0 && VHXClient.getInstance() != null && VHXClient.getInstance().getVhxUserId() != null) {
            vhxUserId = VHXClient.getInstance().getVhxUserId();
        }
        payload.put("user_id", vhxUserId);
        payload.put("type", "video");
        payload.put("name", eventName);
        payload.put("seconds", time);
        payload.put("video_id", videoId);
        payload.put("device_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        payload.put("session_id", getSessionId());
        payload.put("device", getDeviceType(context));
        payload.put("current_src", videoURI);

        // Unlike the other fields, `current_type` is left out entirely when null.
        if (mimeType != null) {
            payload.put("current_type", mimeType);
        }
        payload.put("current_subtitle", subtitleName);
        payload.put("timecode", timecode);
        payload.put("duration", videoDuration);
        payload.put("is_drm", isDrmEnabled ? 1 : 0);
        payload.put("is_fullscreen", player.isFullscreen() ? 1 : 0);
        payload.put("is_trailer", 0);
        payload.put("is_chromecast", player.isCasting() ? 1 : 0);
        payload.put("is_airplay", 0);
        payload.put("platform", "android");
        payload.put("platform_version", versionName);
        return payload;
    }

    private static String getDeviceType(final Context context) {
        final UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // Reports "android_tv" only when the UI mode type is television.
        final boolean isTV = uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
        return isTV ? "android_tv" : "android";
    }

    private static GsonBuilder getBaseGsonBuilder() {
        // Serializes null fields and skips fields that are final, transient or static.
        return new GsonBuilder()
                .setDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSS'Z'")
                .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                .serializeNulls();
    }

    private static AnalyticsService getAnalyticsService(@NonNull Context context) {
        final GsonBuilder gsonBuilder = AnalyticsClient.getBaseGsonBuilder();

        // A pool with zero idle connections keeps none open between requests. Connect and read
        // each time out after 20 s.
        OkHttpClient.Builder okBuilder = new OkHttpClient.Builder()
                .addInterceptor(new RequestInterceptor())
                .connectionPool(new ConnectionPool(0, KEEP_ALIVE_IN_MINUTES, TimeUnit.MINUTES))
                .connectTimeout(TIME_OUT_IN_SECONDS, TimeUnit.SECONDS)
                .readTimeout(TIME_OUT_IN_SECONDS, TimeUnit.SECONDS);

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Preferences.with(context).getPlayerAnalyticsUrl())
                .addConverterFactory(GsonConverterFactory.create(gsonBuilder.create()))
                .client(EnableTls12.onPreApi22(okBuilder).build())
                .build();

        return retrofit.create(AnalyticsService.class);
    }
}
