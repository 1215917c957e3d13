package com.valrebex.player.core;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.exoplayer2.drm.MediaDrmCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Everything one playback needs: the source (a direct URL, or a selected {@link VideoQuality}
 * among several), the video's details, subtitles, ads and DRM. Built with {@link Builder}.
 */
public class PlaybackInfo {

    public enum ContentType {
        HLS, DASH, SS, OTHER
    }

    private String url;
    private List<VideoQuality> videoQualities = new ArrayList<>();
    private VideoQuality selectedVideoQuality;
    private long videoId;
    private List<Subtitle> subtitles = new ArrayList<>();
    private int selectedSubtitleIndex = -1;
    private String videoTitle;
    private String videoDescription;
    private String videoThumbnail;
    private long videoDuration;
    private String adsUrl;
    private long initialTime;
    private MediaDrmCallback mediaDrmCallback;
    private byte[] offlineLicenseId;
    private String mimeType;
    private String accentColor;
    private ContentType contentType;

    private PlaybackInfo() {
    }

    /**
     * The direct URL when one was given, else the selected quality's URL (known once its
     * {@link VideoQuality#fetchUrl()} has run). Null when neither is set.
     */
    @Nullable
    public String getUrl() {
        if (url != null) {
            return url;
        }
        return selectedVideoQuality != null ? selectedVideoQuality.getUrl() : null;
    }

    public long getVideoId() {
        return videoId;
    }

    public long getVideoDuration() {
        return videoDuration;
    }

    @Nullable
    public String getVideoTitle() {
        return videoTitle;
    }

    @Nullable
    public MediaDrmCallback getMediaDrmCallback() {
        return mediaDrmCallback;
    }

    @Nullable
    byte[] getOfflineLicenseId() {
        return offlineLicenseId;
    }

    /**
     * The mime type given to the builder, else the selected quality's.
     */
    @Nullable
    public String getMimeType() {
        if (mimeType != null) {
            return mimeType;
        }
        return selectedVideoQuality != null ? selectedVideoQuality.getMimeType() : null;
    }

    /**
     * The content type given to the builder, else the selected quality's. Null when neither is
     * known; the player then infers it from the URL and mime type.
     */
    @Nullable
    ContentType getContentType() {
        if (contentType != null) {
            return contentType;
        }
        return selectedVideoQuality != null ? selectedVideoQuality.getContentType() : null;
    }

    @NonNull
    public List<Subtitle> getSubtitles() {
        return subtitles;
    }

    /**
     * Index into {@link #getSubtitles()}, or -1 when no subtitle is shown.
     */
    public int getSelectedSubtitleIndex() {
        return selectedSubtitleIndex;
    }

    /**
     * Set by the player when the viewer picks another subtitle. Any index outside the list means
     * none.
     */
    void setSelectedSubtitleIndex(int index) {
        selectedSubtitleIndex = index >= 0 && index < subtitles.size() ? index : -1;
    }

    @Nullable
    public String getSelectedSubtitleName() {
        return selectedSubtitleIndex >= 0 ? subtitles.get(selectedSubtitleIndex).getName() : null;
    }

    @Nullable
    public VideoQuality getSelectedVideoQuality() {
        return selectedVideoQuality;
    }

    @Nullable
    String getAdsUrl() {
        return adsUrl;
    }

    long getInitialTime() {
        return initialTime;
    }

    void setInitialTime(long initialTime) {
        this.initialTime = initialTime;
    }

    public static class Builder {

        private final PlaybackInfo info = new PlaybackInfo();

        /**
         * Plays the given URL (a stream, a file URL or a local path).
         */
        public Builder(String url) {
            info.url = url;
        }

        /**
         * Plays the selected quality; its URL is fetched by the player before playback. The
         * selection may be null, in which case there is nothing to play.
         */
        public Builder(List<VideoQuality> videoQualities, @Nullable VideoQuality selectedVideoQuality) {
            setVideoQualities(videoQualities, selectedVideoQuality);
        }

        /**
         * Copies every detail of {@code base} but plays the selected quality instead of its source.
         */
        public Builder(PlaybackInfo base, List<VideoQuality> videoQualities, @Nullable VideoQuality selectedVideoQuality) {
            info.videoId = base.videoId;
            info.subtitles = new ArrayList<>(base.subtitles);
            info.selectedSubtitleIndex = base.selectedSubtitleIndex;
            info.videoTitle = base.videoTitle;
            info.videoDescription = base.videoDescription;
            info.videoThumbnail = base.videoThumbnail;
            info.videoDuration = base.videoDuration;
            info.adsUrl = base.adsUrl;
            info.initialTime = base.initialTime;
            info.mediaDrmCallback = base.mediaDrmCallback;
            info.offlineLicenseId = base.offlineLicenseId;
            info.accentColor = base.accentColor;
            setVideoQualities(videoQualities, selectedVideoQuality);
        }

        private void setVideoQualities(List<VideoQuality> videoQualities, VideoQuality selectedVideoQuality) {
            info.videoQualities = videoQualities != null ? new ArrayList<>(videoQualities) : new ArrayList<VideoQuality>();
            info.selectedVideoQuality = selectedVideoQuality;
        }

        public Builder setVideoId(long videoId) {
            info.videoId = videoId;
            return this;
        }

        public Builder setSubtitles(List<Subtitle> subtitles) {
            return setSubtitles(subtitles, null);
        }

        /**
         * @param selected the subtitle to show from the start (one of {@code subtitles}), or null
         *                 for none
         */
        public Builder setSubtitles(List<Subtitle> subtitles, @Nullable Subtitle selected) {
            info.subtitles = subtitles != null ? new ArrayList<>(subtitles) : new ArrayList<Subtitle>();
            info.selectedSubtitleIndex = selected != null ? info.subtitles.indexOf(selected) : -1;
            return this;
        }

        public Builder setVideoTitle(String videoTitle) {
            info.videoTitle = videoTitle;
            return this;
        }

        public Builder setVideoDescription(String videoDescription) {
            info.videoDescription = videoDescription;
            return this;
        }

        public Builder setVideoThumbnail(String videoThumbnail) {
            info.videoThumbnail = videoThumbnail;
            return this;
        }

        /**
         * @param videoDuration duration in milliseconds, when known
         */
        public Builder setVideoDuration(long videoDuration) {
            info.videoDuration = videoDuration;
            return this;
        }

        public Builder setAdsUrl(String adsUrl) {
            info.adsUrl = adsUrl;
            return this;
        }

        /**
         * @param initialTime position in milliseconds to start from
         */
        public Builder setInitialTime(long initialTime) {
            info.initialTime = initialTime;
            return this;
        }

        public Builder setMediaDrmCallback(MediaDrmCallback mediaDrmCallback) {
            info.mediaDrmCallback = mediaDrmCallback;
            return this;
        }

        /**
         * Key set id of a licence stored on the device; the player then plays without asking the
         * licence server.
         */
        public Builder setOfflineLicenseId(byte[] offlineLicenseId) {
            info.offlineLicenseId = offlineLicenseId;
            return this;
        }

        public Builder setMimeType(String mimeType) {
            info.mimeType = mimeType;
            return this;
        }

        public Builder setAccentColor(String accentColor) {
            info.accentColor = accentColor;
            return this;
        }

        public Builder setContentType(ContentType contentType) {
            info.contentType = contentType;
            return this;
        }

        public PlaybackInfo build() {
            return info;
        }
    }
}
