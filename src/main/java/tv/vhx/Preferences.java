/*
 * Wraps the app's SharedPreferences files behind typed getters and setters, with a short-lived
 * instance per call via with(context). Most values live in the DEFAULT file, while subtitle
 * choices, subtitle labels, the customer ID, the public token, server URLs and season picks each
 * get their own file, named by the constants below. The private get/put overloads pick the file
 * and fall back to the supplied default when no context is available. Single-value writes use
 * commit, so an immediate read sees the new value. Token setters re-read the merged token and
 * reinitialize VHXClient, and several getters combine stored flags with resource booleans.
 */
package tv.vhx;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.support.annotation.NonNull;

import com.segment.analytics.Analytics;
import com.valrebex.player.vhx.VHXClient;

import java.util.List;

import retrofit.client.Header;

import tv.vhx.api.TokenHolder;
import tv.vhx.api.User;
import tv.vhx.dialog.SubscribeDialog;
import tv.vhx.model.VHXVideo;
import tv.vhx.video.playback.Playlist;

/**
 * Writes are committed synchronously, which the lint annotation acknowledges; an instance holds
 * only a Context and caches no values, so separate instances read the same files.
 */
@SuppressLint("CommitPrefEdits")
public class Preferences {
    private static final String DEFAULT              = "default";
    private static final String SUBS                 = "subtitles";
    private static final String SUBS_LABEL           = "subtitles_label";
    private static final String CUSTOMER_ID          = "CUSTOMER_ID";
    private static final String QA_SERVER            = "QA_server";
    private static final String PUBLIC_TOKEN         = "public_token";
    private static final String SEASONS              = "seasons";
    /**
     * The current playlist is stored under this key in the DEFAULT file, as the string produced by
     * Playlist.serializeToString.
     */
    private static final String PLAYLIST_KEY         = "CurrentPlaylistInfo";
    private static final String PLAYLIST_CURRENT_POSITION = "CurrentPositionInfo";
    /**
     * Each USER_CHOICE_ key records that the user set the matching value explicitly; until it is
     * set, the getter uses a resource default instead of the stored value.
     */
    private final String AUTOPLAY                    = "AUTOPLAY";
    private final String USER_CHOICE_AUTOPLAY        = "USER_CHOICE_AUTOPLAY";
    private final String BACKGROUND_AUDIO            = "BACKGROUND_AUDIO";
    private final String USER_CHOICE_BACKGROUND_AUDIO = "USER_CHOICE_BACKGROUND_AUDIO";
    private final String IASG_SOURCE                  = "IASG_SOURCE";

    private final Context context;

    private Preferences(Context context) {
        this.context = context;
    }

    public static Preferences with(Context context) {
        return new Preferences(context);
    }

    public Context getContext() {
        // Falls back to the application context that VHXApplication.onCreate stores when null was
        // passed to with; that can still be null before onCreate runs, which the null checks below
        // guard against.
        return context != null ? context : VHXApplication.getContext();
    }

    /**
     * Empties the DEFAULT, subtitle, subtitle label, customer ID and public token files with
     * asynchronous apply; the QA_SERVER and SEASONS files are left as they are, so the base URL,
     * the installed flag and season picks persist.
     */
    public void clearAll() {
        SharedPreferences p;
        p = getPreferences(DEFAULT);
        if (p != null) {
            p.edit().clear().apply();
        }

        p = getPreferences(SUBS);
        if (p != null) {
            p.edit().clear().apply();
        }

        p = getPreferences(SUBS_LABEL);
        if (p != null) {
            p.edit().clear().apply();
        }

        p = getPreferences(CUSTOMER_ID);
        if (p != null) {
            p.edit().clear().apply();
        }

        p = getPreferences(PUBLIC_TOKEN);
        if (p != null) {
            p.edit().clear().apply();
        }
    }

    public Resources getResources() {
        return getContext() == null ? null : getContext().getResources();
    }

    private SharedPreferences getPreferences(String filename) {
        // A null filename maps to the DEFAULT file; without a context this returns null, and
        // callers then return their default value or skip the write.
        return getContext() == null ? null : filename == null ? getContext().getSharedPreferences(DEFAULT, Context.MODE_PRIVATE) : getContext().getSharedPreferences(filename, Context.MODE_PRIVATE);
    }

    /**
     * The single-key helpers read and write the DEFAULT file; only the three-argument overloads
     * take another file name.
     */
    private String get(String key, String value) {
        return get(DEFAULT, key, value);
    }

    private String get(String preferences, String key, String value) {
        SharedPreferences p = getPreferences(preferences);
        return p != null ? p.getString(key, value) : value;
    }

    private int get(String preferences, String key, int value) {
        SharedPreferences p = getPreferences(preferences);
        return p != null ? p.getInt(key, value) : value;
    }

    private int get(String key, int value) {
        SharedPreferences p = getPreferences(DEFAULT);
        return p != null ? p.getInt(key, value) : value;
    }

    private long get(String key, long value) {
        SharedPreferences p = getPreferences(DEFAULT);
        return p != null ? p.getLong(key, value) : value;
    }

    private boolean get(String key, boolean value) {
        SharedPreferences p = getPreferences(DEFAULT);
        return p != null ? p.getBoolean(key, value) : value;
    }

    private void remove(String key) {
        SharedPreferences p = getPreferences(DEFAULT);
        if (p != null) {
            p.edit().remove(key).commit();
        }
    }

    private void put(String key, String value) {
        SharedPreferences p = getPreferences(DEFAULT);
        if (p != null) {
            p.edit().putString(key, value).commit();
        }
    }

    private void put(String key, int value) {
        SharedPreferences p = getPreferences(DEFAULT);
        if (p != null) {
            p.edit().putInt(key, value).commit();
        }
    }

    private void put(String key, long value) {
        SharedPreferences p = getPreferences(DEFAULT);
        if (p != null) {
            p.edit().putLong(key, value).commit();
        }
    }

    private void put(String key, boolean value) {
        SharedPreferences p = getPreferences(DEFAULT);
        if (p != null) {
            p.edit().putBoolean(key, value).commit();
        }
    }

    /**
     * Stored by enum name so getIASGStep can restore it with valueOf; a null step removes the key.
     */
    public void setIASGStep(SubscribeDialog.Step step) {
        if (step != null) {
            put("step", step.name());
        } else {
            remove("step");
        }
    }

    public SubscribeDialog.Step getIASGStep() {
        SubscribeDialog.Step step = null;

        try {
            // valueOf throws on a null name (nothing stored) and on a name that is not in the
            // enum, and both cases leave step null.
            step = SubscribeDialog.Step.valueOf(get("step", null));
        } catch (Exception ignored) {
        }

        return step;
    }

    public void setBrowsingEnabled(boolean enabled) {
        put("browsingEnabled", enabled);
    }

    public boolean isBrowsingEnabled() {
        boolean enabled = false;

        try {
            enabled = get("browsingEnabled", false);
        } catch (Exception ignored) {
        }

        return enabled;
    }

    public void setStatusUrl(String statusUrl) {
        put("status_url", statusUrl);
    }

    public String getStatusUrl() {
        return get("status_url", null);
    }

    /**
     * Subtitle track index per video, keyed by the video's numeric id as a string in the SUBS
     * file; def comes back when the key is unset or there is no context.
     */
    public int getSubtitleIndex(long vhxId, int def) {
        SharedPreferences p = getPreferences(SUBS);
        return p != null ? p.getInt(String.valueOf(vhxId), def) : def;
    }

    public void setSubtitleIndex(long vhxId, int value) {
        SharedPreferences p = getPreferences(SUBS);
        if (p != null) {
            p.edit().putInt(String.valueOf(vhxId), value).commit();
        }
    }

    /**
     * Unlike most getters this has no null guard, so it needs a non-null context.
     */
    public boolean isAVODEnabled() {
        return getContext().getResources().getBoolean(R.bool.is_avod);
    }

    public int getVideoQuality() {
        return get("video_quality_index", 0);
    }

    /**
     * The defaults differ: the playback quality index defaults to 0 and the sync quality index to
     * 1.
     */
    public int getSyncQuality() {
        return get("sync_quality_index", 1);
    }

    public void setVideoQuality(int index) {
        put("video_quality_index", index);
    }

    public void setSyncQuality(int index) {
        put("sync_quality_index", index);
    }

    public void setUserEmail(String email) {
        put("email", email);
    }

    public String getUserEmail() {
        return get("email", "@");
    }

    public void setSubscriptionName(String name) {
        put("subscription_name", name);
    }

    public String getSubscriptionName() {
        return get("subscription_name", "");
    }

    public void setSubscriptionEmail(String email) {
        put("subscription_email", email);
    }

    public String getSubscriptionEmail() {
        return get("subscription_email", "");
    }

    /**
     * Needs a non-null user and user.thumbnail; each field is written with its own commit.
     */
    public void setUserDetails(User user) {
        put("user_name", user.name);
        put("thumb_small", user.thumbnail.small);
        put("thumb_medium", user.thumbnail.medium);
        put("thumb_large", user.thumbnail.large);
    }

    public String getUserName() {
        return get("user_name", "");
    }

    public void setUserName(String userName) { put("user_name", userName); }

    /**
     * Only the medium thumbnail is read back.
     */
    public String getThumbnail() {
        return get("thumb_medium", null);
    }

    public void setToken(TokenHolder token) {
        setToken(DEFAULT, token);
    }

    public void setPublicToken(TokenHolder token) {
        setToken(PUBLIC_TOKEN, token);
    }

    /**
     * Writes all five token fields or removes all five, then commits them in one step.
     */
    private void setToken(String fileName, TokenHolder token) {
        SharedPreferences p = getPreferences(fileName);
        if (p != null) {
            SharedPreferences.Editor editor = p.edit();

            if (token != null) {
                editor.putString("access_token", token.getAccessToken());
                editor.putString("refresh_token", token.getRefreshToken());
                editor.putString("token_scope", token.getScope());
                editor.putString("token_type", token.getTokenType());
                editor.putInt("token_expires_in", token.getExpiresIn());
            } else {
                editor.remove("access_token");
                editor.remove("refresh_token");
                editor.remove("token_scope");
                editor.remove("token_type");
                editor.remove("token_expires_in");
            }

            editor.commit();
            // Re-reads through getTokenHolder, which prefers the DEFAULT file and falls back to
            // the public token. For example, passing null while a public token is stored still
            // reinitializes VHXClient with that public token; if neither file holds an access
            // token, the client is left as it was.
            if (getTokenHolder().getAccessToken() != null) {
                VHXClient.initWithAccessToken(this.getContext(), getTokenHolder().getAccessToken(), getBaseUrl());
            }
        }
    }

    @NonNull
    public TokenHolder getTokenHolder() {
        // Example: with no user access token it reads the PUBLIC_TOKEN file; if that is empty too,
        // the result has null fields and an expiry of 0, but the holder itself is not null.
        TokenHolder token = getTokenHolder(DEFAULT);

        if (token.getAccessToken() == null) {
            token = getTokenHolder(PUBLIC_TOKEN);
        }

        return token;
    }

    @NonNull
    private TokenHolder getTokenHolder(String file) {
        TokenHolder token = new TokenHolder();
        token.setAccessToken(get(file, "access_token", null));
        token.setRefreshToken(get(file, "refresh_token", null));
        token.setScope(get(file, "token_scope", null));
        token.setTokenType(get(file, "token_type", null));
        token.setExpiresIn(get(file, "token_expires_in", 0));

        return token;
    }

    /**
     * Also true for a public token alone; isLoggedIn instead checks only for a refresh token in
     * the DEFAULT file, which is where setToken stores the user token.
     */
    public boolean hasToken() {
        return getTokenHolder().getAccessToken() != null;
    }

    public boolean isLoggedIn() {
        return get("refresh_token", null) != null;
    }

    public void setSyncOverWifiOnly(boolean enabled) {
        put("sync_over_wifi_only", enabled);
    }

    public boolean isToSyncOverWifiOnly() {
        return get("sync_over_wifi_only", true);
    }

    public void setReceiveNotifications(boolean enabled) {
        put("receive_notifications", enabled);
    }

    public boolean getReceiveNotifications() {
        // Defaults to on below Lollipop and off from Lollipop upward, the reverse of the
        // notification cell default.
        return get("receive_notifications", Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP);
    }

    public boolean isFirstTime() {
        return get("first_time", true);
    }

    public void setRanFirstTime() {
        put("first_time", false);
    }

    public void setSubtitleLabelIndex(VHXVideo video, String language) {
        SharedPreferences p = getPreferences(SUBS_LABEL);
        if (p != null) {
            p.edit().putString(String.valueOf(video.vhxId), language).commit();
        }
    }

    public String getSubtitleLabelIndex(long vhxId, String language) {
        SharedPreferences p = getPreferences(SUBS_LABEL);
        return p != null ? p.getString(String.valueOf(vhxId), language) : language;
    }

    public void setUserID(String userId) {
        SharedPreferences p = getPreferences(CUSTOMER_ID);
        if (p != null) {
            // Stored before the analytics call so that getUserID reads the new value back.
            p.edit().putString("X-User-Id", userId).commit();
            String id = getUserID();
            // The fallback id "0" has length 1, so an unset id is not sent; identify runs only
            // when a Segment key is configured, which matches the Analytics singleton that
            // VHXApplication sets up.
            if (id != null && id.length() > 1) {
                if (!"".equals(getResources().getString(R.string.segment_key ))) {
                    Analytics.with(getContext()).identify(id);
                }
            }
        }
    }

    public void setUserID(List<Header> headers) {
        // Every matching header is applied, so the last "X-User-Id" wins.
        for (Header h : headers) {
            if (h.getName().equalsIgnoreCase("X-User-Id")) {
                setUserID(h.getValue());
            }
        }
    }

    public String getUserID() {
        SharedPreferences p = getPreferences(CUSTOMER_ID);
        // Returns "0" rather than null when nothing is stored or there is no context.
        return p == null ? "0" : p.getString("X-User-Id", "0");
    }

    /**
     * Reads and increments in one call and returns the count from before the call, so the first
     * call returns 0 and stores 1; without a context it returns 0 and stores nothing.
     */
    public int getDownloadCount() {
        int count = 0;

        SharedPreferences p = getPreferences(DEFAULT);
        if (p != null) {
            count = p.getInt("download_count", 0);
            p.edit().putInt("download_count", count + 1).commit();
        }

        return count;
    }

    public void setNotificationCellEnabled(boolean value) {
        put("notification_cell", value);
    }

    private boolean isNotificationCellEnabled() {
        return get("notification_cell", Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
    }

    /**
     * All three must hold: a stored refresh token, the cell enabled (on by default from Lollipop),
     * and no close within the last 30 days.
     */
    public boolean shouldShowNotificationCell() {
        return isLoggedIn() && isNotificationCellEnabled() && !userClosedNotificationRecently();
    }

    private boolean userClosedNotificationRecently() {
        long currentTimestamp = System.currentTimeMillis()/1000;
        // -1 means the cell was never closed. Example: a close 10 days ago gives a difference of
        // 864000 seconds, which is below the limit, so this returns true and the cell stays
        // hidden.
        long timestamp = getClosedNotificationTime();
        // 30 days in seconds
        return timestamp != -1 && (currentTimestamp - timestamp) < 2592000L;
    }

    /**
     * Bumps a counter on each call by a logged-in user and returns true only on the call that
     * makes it exactly 3: calls 1 and 2 return false, call 3 returns true, and later calls return
     * false as the counter keeps growing.
     */
    public boolean showAppReview() {
        int counter;

        if(!isLoggedIn()) {
            return false;
        }

        counter = get("app_review", 0);
        counter += 1;

        put("app_review", counter);

        // Reads back the committed value rather than using counter; without a context the put is
        // skipped and get returns 0, so the prompt is not shown.
        if(get("app_review", 0) == 3) {
            return true;
        }

        return false;
    }

    public void setAcceptCanceled(boolean val) { put("accept_canceled", val); }

    public boolean acceptCanceled() { return true; }

    public void setClosedNotificationTime() {
        // Get date in unix timestamp format.
        put("closed_notification_timestamp", System.currentTimeMillis()/1000);
    }

    private long getClosedNotificationTime() {
        return get("closed_notification_timestamp", -1l);
    }

    public void setContinuousPlayback(boolean enabled) {
        put("continuous_playback", enabled);
    }

    public boolean getContinuousPlayback() {
        return get("continuous_playback", true);
    }

    public void setBaseUrl(String url) {
        SharedPreferences p = getPreferences(QA_SERVER);
        if (p != null) {
            p.edit().putString("base_url", url).commit();
        }
    }

    public String getBaseUrl() {
        // The QA_SERVER file holds the server URLs; only base_url has a setter in this class.
        return get(QA_SERVER, "base_url", "https://api.vhx.tv");
    }

    public String getAnalyticsUrl() {
        return get(QA_SERVER, "analytics_url", "https://stats-endpoint.example");
    }

    public String getPlayerAnalyticsUrl() {
        return get(QA_SERVER, "player_analytics_url", "https://analytics-collector.example");
    }

    /**
     * Exact string comparison, so a base URL that differs only by a trailing slash counts as
     * non-production.
     */
    public boolean isUsingProductionServer() {
        return getBaseUrl().equals("https://api.vhx.tv");
    }

    public void sentInstalledEvent() {
        SharedPreferences p = getPreferences(QA_SERVER);
        if (p != null) {
            p.edit().putBoolean("sent_installed", true).commit();
        }
    }

    public boolean hasSentInstalledEvent() {
        SharedPreferences p = getPreferences(QA_SERVER);
        // Reports true when no context is available, so callers then treat the event as already
        // sent.
        return p == null || p.getBoolean("sent_installed", false);
    }

    public boolean isFreemiumEnabled() {
        return get("freemium", false);
    }

    public void setFreemiumEnabled(boolean enabled) {
        put("freemium", enabled);
    }

    public void setClosedCWTimestamp(long timestamp) {
        put("cw_timestamp",timestamp);
    }

    /**
     * Valid when less than a day old and not equal to the last stored close time. Example: with
     * now at 1000000 and a timestamp of 950000, the difference is 50000, which is under 86400, so
     * it is valid unless cw_timestamp equals 950000; all values are in seconds.
     */
    public boolean validTimestamp(long timestamp) {
        long currentTimestamp = System.currentTimeMillis()/1000;
        // one day in seconds
        return (currentTimestamp - timestamp) < 86400L && timestamp != get("cw_timestamp",0L);
    }

    /**
     * Season index per collection id in the SEASONS file, 0 when unset.
     */
    public int getSelectedSeason(long collectionId) {
        SharedPreferences p = getPreferences(SEASONS);
        return p != null ? p.getInt(String.valueOf(collectionId),0) : 0;
    }

    public void setSelectedSeason(long collectionId, int season) {
        SharedPreferences p = getPreferences(SEASONS);
        if (p != null) {
            p.edit().putInt(String.valueOf(collectionId),season).commit();
        }
    }

    public void setAdsEnabled(boolean enabled) {
        put("ads_enabled",enabled);
    }

    public boolean getAdsEnabled() {
        // Needs both the stored flag and the is_avod resource flag; the resource read has no null
        // guard on the context.
        return get("ads_enabled",false) && getContext().getResources().getBoolean(R.bool.is_avod);
    }

    public void setCurrentPlaybackInfo(Playlist playlist, int currentPosition) {
        setCurrentPlaylist(playlist);
        setCurrentPlaylistPosition(currentPosition);
    }

    public void setCurrentPlaylist(Playlist playlist) {
        if (playlist != null) {
            put(PLAYLIST_KEY, playlist.serializeToString());
        } else {
            // SharedPreferences treats a null string as removing the key, so getCurrentPlaylist
            // then returns null.
            put(PLAYLIST_KEY, null);
        }
    }

    public Playlist getCurrentPlaylist() {
        String serializedPlaylist = get(PLAYLIST_KEY, null);
        return serializedPlaylist != null ? Playlist.fromString(serializedPlaylist) : null;
    }

    public void setCurrentPlaylistPosition(int playlistPosition) {
        put(PLAYLIST_CURRENT_POSITION, playlistPosition);
    }

    public int getCurrentPlaylistPosition() {
        // -1 when no position has been stored.
        return get(PLAYLIST_CURRENT_POSITION, -1);
    }

    public boolean getAutoplay() {
        if (!isLoggedIn()) {
            return false;
        }

        // Not being logged in yields false. Otherwise, once setAutoplay has run the stored value
        // wins; before that, the autoplay_videos resource decides.
        return get(USER_CHOICE_AUTOPLAY, false) ? get(AUTOPLAY, false) : getContext().getResources().getBoolean(R.bool.autoplay_videos);
    }

    public void setAutoplay(boolean enabled) {
        put(AUTOPLAY, enabled);
        put(USER_CHOICE_AUTOPLAY, true);
    }

    public boolean getBackgroundAudio() {
        // Same pattern as autoplay, but without the login check.
        return get(USER_CHOICE_BACKGROUND_AUDIO, false) ?
                get(BACKGROUND_AUDIO, false) : getContext().getResources().getBoolean(R.bool.background_audio);

    }

    public void setBackgroundAudio(boolean enabled) {
        put(BACKGROUND_AUDIO, enabled);
        put(USER_CHOICE_BACKGROUND_AUDIO, true);
    }

    public void setIASGSource(SubscribeDialog.SubscribeDialogSource source) {
        // Stored as an ordinal, so reordering the enum changes what the stored values mean.
        put(IASG_SOURCE, source.ordinal());
    }

    public SubscribeDialog.SubscribeDialogSource getIASGSource() {
        int index = get(IASG_SOURCE, SubscribeDialog.SubscribeDialogSource.HOME.ordinal());
        // Only HOME's ordinal is matched; any other stored value maps to VIDEO.
        return index == SubscribeDialog.SubscribeDialogSource.HOME.ordinal() ? SubscribeDialog.SubscribeDialogSource.HOME :
                SubscribeDialog.SubscribeDialogSource.VIDEO;
    }
}
