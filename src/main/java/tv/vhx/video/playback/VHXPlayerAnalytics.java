/*
 * Turns player lifecycle calls into named analytics events sent through AnalyticsClient. Each
 * event reads the current PlaybackInfo from the player, or from its cast manager when the player
 * has none, and is dropped if neither has one. An event carries the video identity, duration, DRM
 * presence, caption index, fullscreen and casting state, and the last reported timecode.
 */
package tv.vhx.video.playback;

import com.valrebex.player.core.PlaybackInfo;

import java.util.concurrent.TimeUnit;

import tv.vhx.api.analytics.AnalyticsClient;
import tv.vhx.api.analytics.AnalyticsVideo;
import tv.vhx.util.LoggerHelper;

public class VHXPlayerAnalytics {

    private static final String FIRST_PLAY_EVENT_NAME = "firstplay";
    private static final String PLAY_EVENT_NAME = "play";
    private static final String PAUSE_EVENT_NAME = "pause";
    private static final String TIME_UPDATE_EVENT_NAME = "timeupdate";
    private static final String SEEK_EVENT_NAME = "seeked";
    private static final String ENDED_EVENT_NAME = "ended";
    private static final String WAITING_EVENT_NAME = "waiting";
    private static final String ERROR_EVENT_NAME = "error";

    private final VHXVideoPlayer vhxVideoPlayer;

    /**
     * Last whole-second position reported by a time update, always a nonzero multiple of ten once
     * set; every event reports this value rather than the live position.
     */
    private long timecode = 0;

    public VHXPlayerAnalytics(final VHXVideoPlayer vhxVideoPlayer) {
        this.vhxVideoPlayer = vhxVideoPlayer;
    }

    public void sendFirstPlayEvent() {
        sendEvent(FIRST_PLAY_EVENT_NAME, 0);
    }

    public void sendPlayEvent() {
        sendEvent(PLAY_EVENT_NAME, 0);
    }

    public void sendPauseEvent() {
        sendEvent(PAUSE_EVENT_NAME, 0);
    }

    public void sendTimeUpdateEvent(long timecode) {
        // Example: 25300 ms gives 25 s and is ignored. 30000 ms gives 30, which differs from the
        // stored value, so an event is sent with interval 10. A later 30900 ms also gives 30 and
        // is suppressed as a repeat.
        long newTimecode = TimeUnit.MILLISECONDS.toSeconds(timecode);
        if (newTimecode != 0 && newTimecode != this.timecode && newTimecode % 10 == 0) {
            this.timecode = newTimecode;
            sendEvent(TIME_UPDATE_EVENT_NAME, 10);
        }
    }

    public void sendSeekedEvent() {
        sendEvent(SEEK_EVENT_NAME, 0);
    }

    public void sendEndedEvent() {
        // A final time update with interval 0 is sent before the ended event.
        sendEvent(TIME_UPDATE_EVENT_NAME, 0);
        sendEvent(ENDED_EVENT_NAME, 0);
    }

    public void sendWaitingEvent() {
        sendEvent(WAITING_EVENT_NAME, 0);
    }

    public void sendErrorEvent() {
        sendEvent(ERROR_EVENT_NAME, 0);
    }

    private void sendEvent(String eventName, int timeInterval) {
        PlaybackInfo playbackInfo = vhxVideoPlayer.getPlaybackInfo();
        if (playbackInfo == null && vhxVideoPlayer.getCastManager() != null) {
            playbackInfo = vhxVideoPlayer.getCastManager().getPlaybackInfo();
        }
        if (playbackInfo != null) {
            long duration = playbackInfo.getVideoDuration();
            AnalyticsVideo analyticsVideo = new AnalyticsVideo(playbackInfo.getVideoId(), playbackInfo.getUrl(), duration, playbackInfo.getMediaDrmCallback() != null);
            LoggerHelper.debugLog("SegmentEvent", "Event: " + eventName + " Timecode: " + timecode + " Duration: " + analyticsVideo.getDuration() + " Timestamp: " +System.currentTimeMillis());
            // The caption language is sent as the selected subtitle index in text, or null when
            // the index is negative.
            String captionLanguage = playbackInfo.getSelectedSubtitleIndex() >= 0 ? Integer.toString(playbackInfo.getSelectedSubtitleIndex()) : null;
            AnalyticsClient.sendSegmentVideoEvent(vhxVideoPlayer.getContext(), eventName, timeInterval, captionLanguage, vhxVideoPlayer.isFullscreen(), timecode, analyticsVideo, playbackInfo.getMimeType(), vhxVideoPlayer.isCasting());
        }
    }
}
