/*
 * Models one video from the API: metadata, embedded files and play state, subtitles, ads link,
 * thumbnail and DRM block. On first use, the embedded files are indexed into qualityMap, keyed by
 * format (mpd, m3u8, m3u8_4k) or by quality label, and codec rank decides between files that share
 * a key. qualityOptions is then built from that map as the ordered list offered to the user.
 * getPlaybackInfoBuilder combines the chosen quality, that list, metadata, resume time and DRM
 * callback into a PlaybackInfo.Builder.
 */
package com.valrebex.player.vhx.model;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;

import com.google.android.exoplayer2.drm.MediaDrmCallback;
import com.google.gson.annotations.SerializedName;
import com.valrebex.player.core.PlaybackInfo;
import com.valrebex.player.core.Subtitle;
import com.valrebex.player.core.VideoQuality;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class VHXVideoInfo {

    /**
     * Compared against each file's "codec" value and used as entries in codecsPriority.
     */
    public static final String CODEC_H264 = "h264";
    public static final String CODEC_H265 = "h265";

    /**
     * Compared against each file's "format" value, and used as qualityMap keys for the adaptive
     * formats.
     */
    public static final String FORMAT_DASH = "mpd";
    public static final String FORMAT_HLS_4K = "m3u8_4k";
    public static final String FORMAT_HLS = "m3u8";

    /**
     * A codec's index in this list is its rank, and a higher index wins, while a codec not in the
     * list is never chosen. The constructor adds only h264. Whether h265 is present decides
     * whether m3u8_4k files are used at all.
     */
    private final static List<String> codecsPriority = new ArrayList<>();

    /**
     * Maps "_embedded", which holds the resume state and the list of playable files.
     */
    private class Embedded {

        @SerializedName("play_state")
        private VHXPlayState playState;

        @SerializedName("files")
        private List<VHXVideoQuality> qualities;
    }

    private class Advertising {

        @SerializedName("_links")
        private Links links;
    }

    private class Duration {

        @SerializedName("seconds")
        private long seconds;
    }

    private class Tracks {

        @SerializedName("subtitles")
        private List<VHXSubtitle> subtitles;
    }

    @SerializedName("id")
    private long vhxId;

    @SerializedName("name")
    private String name;

    @SerializedName("title")
    private String title;

    @SerializedName("description")
    private String description;

    @SerializedName("created_at")
    private Date createdAt;

    @SerializedName("updated_at")
    private Date updatedAt;

    @SerializedName("files_count")
    private int filesCount;

    @SerializedName("subtitles_count")
    private int subtitlesCount;

    @SerializedName("is_commenting_enabled")
    private boolean isCommentingEnabled;

    @SerializedName("is_free")
    private boolean isFree;

    @SerializedName("status")
    private String status;

    @SerializedName("_links")
    private Links links;

    @SerializedName("_embedded")
    private Embedded embedded;

    @SerializedName("duration")
    private Duration duration;

    @SerializedName("advertising")
    private Advertising advertising;

    @SerializedName("thumbnail")
    private Thumbnail thumbnail;

    @SerializedName("tracks")
    private Tracks tracks;

    @SerializedName("drm")
    private DrmInfo drmInfo;

    /**
     * Each display string doubles as a qualityMap key, matched against a file's quality label. The
     * "Auto" string is given to the adaptive option.
     */
    public enum Resolution {
        rAdaptive("Auto"),
        r144p("144p"),
        r360p("360p"),
        r540p("540p"),
        r720p("720p"),
        r1080p("1080p"),
        r2160p("2160p");

        String name;

        Resolution(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }

    }

    /**
     * Fixes the order of qualityOptions: adaptive first, then resolutions from highest to lowest.
     */
    private final static Resolution[] RESOLUTION_OPTIONS = {
            Resolution.rAdaptive, Resolution.r2160p, Resolution.r1080p, Resolution.r720p, Resolution.r540p, Resolution.r360p, Resolution.r144p};

    /**
     * Maps a format or label to the one file chosen for it. It is rebuilt by
     * updateVideoQualityOptions and read by getVideoQuality and getAdaptiveQuality.
     */
    @NonNull
    private final HashMap<String, VHXVideoQuality> qualityMap = new HashMap<>();

    /**
     * Returned as-is by getVideoQualities, so callers see the same list instance this object
     * rebuilds.
     */
    @NonNull
    private final ArrayList<VideoQuality> qualityOptions = new ArrayList<>();

    /**
     * True only if some regular codec both lists the profile for the mime type and can be found
     * for a basic format of that type.
     */
    @RequiresApi(api = 21)
    private boolean checkProfileSupported(String mime, boolean isEncoder, int profile) {
        return profileIsListed(mime, isEncoder, profile) && codecCanBeFound(mime, isEncoder);
    }

    @RequiresApi(api = 21)
    private boolean profileIsListed(String mime, boolean isEncoder, int profile) {
        // Walks codecs of the requested direction, matches the mime type case-insensitively, and
        // stops at the first profile entry equal to the requested profile.
        MediaCodecInfo[] regularInfos = new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos();
        for (MediaCodecInfo info : regularInfos) {
            if (isEncoder == info.isEncoder()) {
                for (String type : info.getSupportedTypes()) {
                    if (type.equalsIgnoreCase(mime)) {
                        MediaCodecInfo.CodecCapabilities capabilities = info.getCapabilitiesForType(type);
                        for (MediaCodecInfo.CodecProfileLevel profileLevel : capabilities.profileLevels) {
                            if (profileLevel.profile == profile) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    @RequiresApi(api = 21)
    private boolean codecCanBeFound(String mime, boolean isEncoder) {
        MediaCodecList regularCodecs = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        // A minimal 176x144 format is built, so the lookup asks whether any codec handles this
        // mime type at that small size.
        MediaFormat format = MediaFormat.createVideoFormat(mime, 176, 144);
        return (isEncoder ? regularCodecs.findEncoderForFormat(format) : regularCodecs.findDecoderForFormat(format)) != null;
    }

    public long getVhxId() {
        return vhxId;
    }

    public String getName() {
        // Falls back to "title" when "name" is absent.
        return name != null ? name : title;
    }

    @NonNull
    public String getDescription() {
        return description != null ? description : "";
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public Thumbnail getThumbnail() {
        return thumbnail;
    }

    public DrmInfo getDrmInfo() {
        // DrmInfo has no id of its own in the JSON, so this video's id is pushed into it on every
        // access before it is returned.
        if (drmInfo != null)
            drmInfo.setVhxId(vhxId);
        return drmInfo;
    }

    public boolean isFree() {
        return isFree;
    }

    public long getDuration() {
        // Converts seconds to milliseconds, for example 90 becomes 90000. A missing or
        // non-positive duration returns Integer.MIN_VALUE as a sentinel.
        return duration != null && duration.seconds > 0 ? TimeUnit.SECONDS.toMillis(duration.seconds) : Integer.MIN_VALUE;
    }

    @Nullable
    public VHXPlayState getPlayState() {
        return embedded != null ? embedded.playState : null;
    }

    @NonNull
    private List<VHXVideoQuality> getAllVideoQualities() {
        // A fresh empty list instead of null keeps the indexing loop free of null checks.
        return embedded != null && embedded.qualities != null ? embedded.qualities : new ArrayList<>();
    }

    @Nullable
    public String getAdsUrl() {
        // The ads URL is the "tag" link inside advertising._links.
        return advertising != null && advertising.links != null ? advertising.links.getTag() : null;
    }

    @NonNull
    private List<VHXSubtitle> getVHXSubtitles() {
        return (tracks != null && tracks.subtitles != null) ? tracks.subtitles : new ArrayList<>();
    }

    @NonNull
    public List<Subtitle> getSubtitles() {
        // Copied element by element because a List<VHXSubtitle> cannot be returned as a
        // List<Subtitle>.
        List<Subtitle> subtitles = new ArrayList<>();
        for (Subtitle subtitle : getVHXSubtitles()) {
            subtitles.add(subtitle);
        }
        return subtitles;
    }

    @Override
    public boolean equals(Object obj) {
        // Two videos with the same id are equal. Otherwise the result falls back to Object
        // identity.
        if (obj != null && obj instanceof VHXVideoInfo && vhxId == ((VHXVideoInfo) obj).vhxId) {
            return true;
        }

        return super.equals(obj);
    }

    @Nullable
    public VHXVideoQuality getVideoQuality(@NonNull Resolution targetResolution) {
        // make sure quality options are updated
        if (qualityMap.isEmpty()) updateVideoQualityOptions();
        VHXVideoQuality quality;
        // Adaptive is looked up by format. Fixed resolutions are looked up by label, for example
        // "720p", and give null when no file has that label.
        if (targetResolution == Resolution.rAdaptive) {
            quality = getAdaptiveQuality();
        } else {
            quality = qualityMap.containsKey(targetResolution.toString()) ? qualityMap.get(targetResolution.toString()) : null;
        }

        return quality;
    }

    private VHXVideoQuality getAdaptiveQuality() {
        // With DRM, mpd wins. Otherwise the order is m3u8_4k, then m3u8, then mpd. For example, a
        // map holding {mpd, m3u8} gives m3u8 without DRM and mpd with DRM.
        return drmInfo != null && qualityMap.containsKey(FORMAT_DASH) ? qualityMap.get(FORMAT_DASH) :
                qualityMap.containsKey(FORMAT_HLS_4K) ? qualityMap.get(FORMAT_HLS_4K) :
                        qualityMap.containsKey(FORMAT_HLS) ? qualityMap.get(FORMAT_HLS) :
                                qualityMap.containsKey(FORMAT_DASH) ? qualityMap.get(FORMAT_DASH) : null;
    }

    VHXVideoInfo() {
        // codecsPriority is static and shared by all instances, so h264 is added once only.
        synchronized (codecsPriority) {
            if (!codecsPriority.contains(CODEC_H264)) {
                codecsPriority.add(CODEC_H264);
            }
        }
    }

    /**
     * indexOf returns -1 for a codec not in the list or for an empty key. With only h264 at index
     * 0: the first h264 file for a key gives 0 > -1 and wins, while a second h264 file gives 0 > 0
     * and is rejected, so the first one is kept. An unlisted codec gives -1 and never wins.
     */
    private boolean hasPriority(String key, VHXVideoQuality val) {
        int priority = codecsPriority.indexOf(val.getCodec());
        String currentQualityCodec = qualityMap.containsKey(key) ? qualityMap.get(key).getCodec() : null;
        int currentPriority = codecsPriority.indexOf(currentQualityCodec);
        return priority >= 0 && priority > currentPriority;
    }

    private void updateVideoQualityOptions() {
        List<VHXVideoQuality> vhxVideoQualities = getAllVideoQualities();

        // Clearing first lets a repeated call rebuild the index from the current file list.
        qualityMap.clear();
        for (VHXVideoQuality videoQuality : vhxVideoQualities) {
            // Each file is stamped with this video's id, which replaces the file's own
            // deserialized id.
            videoQuality.setVhxId(vhxId);
            // A file with a null format takes the default case, keyed by its label.
            switch (videoQuality.getFormat() != null ? videoQuality.getFormat() : "") {
                // mpd and m3u8 each keep at most one file under their format key, chosen by codec
                // rank.
                case VHXVideoInfo.FORMAT_DASH:
                    if (hasPriority(VHXVideoInfo.FORMAT_DASH, videoQuality)) {
                        qualityMap.put(VHXVideoInfo.FORMAT_DASH, videoQuality);
                    }
                    break;
                case VHXVideoInfo.FORMAT_HLS:
                    if (hasPriority(VHXVideoInfo.FORMAT_HLS, videoQuality)) {
                        qualityMap.put(VHXVideoInfo.FORMAT_HLS, videoQuality);
                    }
                    break;
                case VHXVideoInfo.FORMAT_HLS_4K:
                    // only used when the codec is h265 and h265 is in the priority list
                    if (CODEC_H265.equals(videoQuality.getCodec()) &&
                            codecsPriority.contains(CODEC_H265)) {
                        // No rank check is made here, so among several matching 4k files the last
                        // one in the list wins.
                        qualityMap.put(VHXVideoInfo.FORMAT_HLS_4K, videoQuality);
                    }
                    break;
                default:
                    // Non-adaptive files are keyed by label, so that labels like "1080p" match
                    // Resolution names later.
                    if (hasPriority(videoQuality.getLabel(), videoQuality)) {
                        qualityMap.put(videoQuality.getLabel(), videoQuality);
                    }
                    break;
            }
        }

        // Rebuild the list of quality options:
        // - With drm, only the 'mpd' quality is offered.
        // - Without drm, the adaptive quality (m3u8_4k, m3u8 or mpd) comes first, followed by the fixed resolutions.
        qualityOptions.clear();
        // With DRM but no mpd file, the list stays empty, so every later getVideoQualities call
        // indexes the files again.
        if (drmInfo != null) {
            if (qualityMap.containsKey(FORMAT_DASH)) {
                qualityOptions.add(qualityMap.get(FORMAT_DASH));
            }
        } else {
            VideoQuality adaptiveQuality = getAdaptiveQuality();
            for (Resolution rOption : RESOLUTION_OPTIONS) {
                // setLabel changes the shared file object, so the entry stored under its format
                // key also reports "Auto" from then on.
                if (rOption == VHXVideoInfo.Resolution.rAdaptive && adaptiveQuality != null) {
                    // special case for adaptive, rename the format to Auto, and add this quality first
                    adaptiveQuality.setLabel(VHXVideoInfo.Resolution.rAdaptive.toString());
                    qualityOptions.add(adaptiveQuality);
                } else if (qualityMap.containsKey(rOption.toString())) {
                    qualityOptions.add(qualityMap.get(rOption.toString()));
                }
            }
        }
    }

    /**
     * Indexing is triggered by an empty list, not by qualityMap. This list can stay empty when no
     * file matches.
     */
    public List<VideoQuality> getVideoQualities() {
        // Make sure quality options are updated
        if (qualityOptions.isEmpty()) {
            updateVideoQualityOptions();
        }

        return qualityOptions;
    }

    public PlaybackInfo.Builder getPlaybackInfoBuilder() {
        // Defaults to the adaptive quality.
        return getPlaybackInfoBuilder(Resolution.rAdaptive);
    }

    public PlaybackInfo.Builder getPlaybackInfoBuilder(Resolution resolution) {
        // The quality may be null when no file matches the requested resolution.
        return getPlaybackInfoBuilder(getVideoQuality(resolution));
    }

    public PlaybackInfo.Builder getPlaybackInfoBuilder(VHXVideoQuality videoQuality) {
        VHXPlayState playState = getPlayState();
        // Playback resumes at the saved timecode, or at 0 when there is no play state.
        long timeCode = (playState != null) ? playState.getTimecode() : 0;
        // The callback is null when there is no DRM block, or when the callback could not be
        // built.
        MediaDrmCallback drmCallback = getDrmInfo() != null ? getDrmInfo().getMediaDrmCallback() : null;
        // getVideoQualities makes sure the option list is indexed even when a quality object is
        // passed in directly.
        return new PlaybackInfo.Builder(getVideoQualities(), videoQuality)
                .setVideoId(this.getVhxId())
                .setSubtitles(getSubtitles())
                .setVideoTitle(getName())
                .setVideoDescription(getDescription())
                .setVideoThumbnail(getThumbnail() != null ? getThumbnail().getLarge() : null)
                .setVideoDuration(getDuration())
                .setAdsUrl(getAdsUrl())
                .setInitialTime(timeCode)
                .setMediaDrmCallback(drmCallback);
    }
}
