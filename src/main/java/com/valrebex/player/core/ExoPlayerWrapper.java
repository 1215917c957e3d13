/*
 * Builds one player and its views for one playback in the constructor and starts it at once; the
 * remaining methods are controls and queries over that player. The constructor places a
 * letterboxing frame, holding a texture surface and a subtitle text view, into the container. It
 * wires text cues to that view, track changes to the subtitle selection and video size changes to
 * the frame's aspect ratio, then sets the source, prepares and plays. The source type comes from
 * the stated content type, else the URL, else the MIME type, and subtitles are merged in as extra
 * tracks whose ids carry their list index. The chosen subtitle lives in selectedSubtitle and is
 * reapplied to the track selector on every track change; release frees the player and takes the
 * frame out of the container.
 */
package com.valrebex.player.core;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.drm.MediaDrmCallback;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.SingleSampleMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoSize;

import java.util.ArrayList;
import java.util.List;

/**
 * One ExoPlayer playing one {@link PlaybackInfo} inside a container view: the video surface with
 * the subtitle text over it. The media source follows the content type (HLS, DASH, SmoothStreaming
 * or a progressive file), subtitles are side-loaded text tracks, and DRM goes through the info's
 * {@link MediaDrmCallback} (or its stored offline licence). Playback starts once the media is
 * ready. Create, use and release it on the main thread.
 */
public class ExoPlayerWrapper {

    /**
     * Prefix plus the subtitle's index in the info's list forms each subtitle source's track id,
     * which applySubtitleSelection matches; the third entry becomes "subtitle:2".
     */
    private static final String SUBTITLE_TRACK_ID_PREFIX = "subtitle:";

    /**
     * Supplied by the caller; carries the keep-screen-on flag and loses the frame on release.
     */
    private final FrameLayout container;
    private final AspectRatioFrame videoFrame;
    private final TextView subtitleView;
    private final SimpleExoPlayer player;
    private final DefaultTrackSelector trackSelector;

    /**
     * Index into the info's subtitles, or negative for none.
     */
    private int selectedSubtitle = -1;

    public ExoPlayerWrapper(@NonNull Context context, @NonNull FrameLayout container, @NonNull PlaybackInfo playbackInfo) {
        this.container = container;

        // Black shows in the bars left around the letterboxed picture.
        videoFrame = new AspectRatioFrame(context);
        videoFrame.setBackgroundColor(Color.BLACK);
        TextureView textureView = new TextureView(context);
        videoFrame.addView(textureView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Added after the texture view, so the text is drawn over the video.
        subtitleView = new TextView(context);
        subtitleView.setTextColor(Color.WHITE);
        subtitleView.setGravity(Gravity.CENTER_HORIZONTAL);
        subtitleView.setShadowLayer(4f, 0f, 0f, Color.BLACK);
        FrameLayout.LayoutParams subtitleParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        // 16 dp in pixels: at density 2.0 the margin is 32 px on each side.
        int margin = (int) (16 * context.getResources().getDisplayMetrics().density);
        subtitleParams.setMargins(margin, margin, margin, margin);
        videoFrame.addView(subtitleView, subtitleParams);

        // Centre gravity splits the letterbox bars evenly once the frame measures smaller than the
        // container.
        container.addView(videoFrame, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));

        // Kept so subtitle choices can be applied through its parameters.
        trackSelector = new DefaultTrackSelector(context);
        player = new SimpleExoPlayer.Builder(context)
                .setTrackSelector(trackSelector)
                .build();
        // Callers poll the position from their own threads (the TV player's progress thread), as ExoPlayer 2.4 allowed.
        player.setThrowsWhenUsingWrongThread(false);
        player.setVideoTextureView(textureView);
        player.addTextOutput(new TextOutput() {
            @Override
            public void onCues(List<Cue> cues) {
                // Cues come only from the enabled text renderer, which applySubtitleSelection
                // controls.
                showCues(cues);
            }
        });
        player.addListener(new Player.EventListener() {
            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
                // The subtitle tracks are known only once the sources are prepared.
                applySubtitleSelection();
            }
        });
        player.addListener(new Player.Listener() {
            @Override
            public void onVideoSizeChanged(VideoSize videoSize) {
                // Height 0 (size not yet known) is skipped to avoid dividing by zero. The pixel
                // ratio corrects non-square pixels: 720x576 at 1.4222 gives 1024/576, about 1.78.
                if (videoSize.height > 0) {
                    videoFrame.setAspectRatio(videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height);
                }
            }
        });

        player.setMediaSource(buildMediaSource(context, playbackInfo));
        // Set before prepare, so the first track change after preparation applies the initial
        // choice.
        selectedSubtitle = playbackInfo.getSelectedSubtitleIndex();
        player.prepare();
        // Play is requested right away; the position starts moving once the prepared media is
        // ready, and the screen is kept on from now.
        play();
    }

    private MediaSource buildMediaSource(Context context, PlaybackInfo playbackInfo) {
        // The user agent is built from the package name; redirects between http and https are
        // followed.
        DefaultHttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent(Util.getUserAgent(context, context.getPackageName()))
                .setAllowCrossProtocolRedirects(true);
        // Handles http(s), local files and content URIs alike.
        DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(context, httpDataSourceFactory);

        // Without a DRM callback the sources get a manager that supports no DRM.
        DrmSessionManager drmSessionManager = DrmSessionManager.DRM_UNSUPPORTED;
        MediaDrmCallback drmCallback = playbackInfo.getMediaDrmCallback();
        if (drmCallback != null) {
            // Widevine only; the info's callback carries the key and provisioning requests.
            DefaultDrmSessionManager defaultDrmSessionManager = new DefaultDrmSessionManager.Builder()
                    .setUuidAndExoMediaDrmProvider(C.WIDEVINE_UUID, FrameworkMediaDrm.DEFAULT_PROVIDER)
                    .build(drmCallback);
            if (playbackInfo.getOfflineLicenseId() != null) {
                // Keys come from the licence stored on the device.
                defaultDrmSessionManager.setMode(DefaultDrmSessionManager.MODE_PLAYBACK, playbackInfo.getOfflineLicenseId());
            }
            // The same manager serves whichever source type is built below.
            drmSessionManager = defaultDrmSessionManager;
        }

        String url = playbackInfo.getUrl();
        // A null URL becomes an empty URI so the item can still be built.
        MediaItem mediaItem = MediaItem.fromUri(url != null ? url : "");
        MediaSource contentSource;
        // Every branch uses the same data source and DRM manager; only the factory differs, and
        // anything that is not HLS, DASH or SmoothStreaming, such as an MP4 file, goes
        // progressive.
        switch (getContentType(playbackInfo)) {
            case HLS:
                contentSource = new HlsMediaSource.Factory(dataSourceFactory)
                        .setDrmSessionManager(drmSessionManager)
                        .createMediaSource(mediaItem);
                break;
            case DASH:
                contentSource = new DashMediaSource.Factory(dataSourceFactory)
                        .setDrmSessionManager(drmSessionManager)
                        .createMediaSource(mediaItem);
                break;
            case SS:
                contentSource = new SsMediaSource.Factory(dataSourceFactory)
                        .setDrmSessionManager(drmSessionManager)
                        .createMediaSource(mediaItem);
                break;
            default:
                contentSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                        .setDrmSessionManager(drmSessionManager)
                        .createMediaSource(mediaItem);
                break;
        }

        List<Subtitle> subtitles = playbackInfo.getSubtitles();
        // With no subtitles the content source plays alone, without merging.
        if (subtitles.isEmpty()) {
            return contentSource;
        }

        List<MediaSource> sources = new ArrayList<>();
        sources.add(contentSource);
        // The id uses i, the position in the full list, not the count of sources added, so skipped
        // entries leave gaps and ids stay aligned with the info's indexes: entries 0 (vtt), 1 (no
        // file) and 2 (srt) give "subtitle:0" and "subtitle:2".
        for (int i = 0; i < subtitles.size(); i++) {
            Subtitle subtitle = subtitles.get(i);
            // WebVTT is preferred; srt is the fallback when a track has no vtt file.
            String subtitleUrl;
            String subtitleMimeType;
            if (!TextUtils.isEmpty(subtitle.getVttUrl())) {
                subtitleUrl = subtitle.getVttUrl();
                subtitleMimeType = MimeTypes.TEXT_VTT;
            } else if (!TextUtils.isEmpty(subtitle.getSrtUrl())) {
                subtitleUrl = subtitle.getSrtUrl();
                subtitleMimeType = MimeTypes.APPLICATION_SUBRIP;
            } else {
                // An entry with neither file gets no track; selecting it later disables subtitles.
                continue;
            }
            // No language, flags or role; the subtitle's name becomes the track label.
            MediaItem.Subtitle subtitleItem = new MediaItem.Subtitle(Uri.parse(subtitleUrl), subtitleMimeType, null, 0, 0, subtitle.getName());
            // Load errors end the subtitle track instead of failing the merged playback;
            // TIME_UNSET leaves its duration unknown.
            sources.add(new SingleSampleMediaSource.Factory(dataSourceFactory)
                    .setTrackId(SUBTITLE_TRACK_ID_PREFIX + i)
                    .setTreatLoadErrorsAsEndOfStream(true)
                    .createMediaSource(subtitleItem, C.TIME_UNSET));
        }
        // The content and every subtitle source play side by side on one timeline.
        return new MergingMediaSource(sources.toArray(new MediaSource[sources.size()]));
    }

    /**
     * The explicit content type wins; then the URL's extension (a path ending in .m3u8 gives HLS);
     * then the MIME type; otherwise OTHER, which plays progressively.
     */
    private static PlaybackInfo.ContentType getContentType(PlaybackInfo playbackInfo) {
        PlaybackInfo.ContentType contentType = playbackInfo.getContentType();
        if (contentType != null) {
            return contentType;
        }
        String url = playbackInfo.getUrl();
        if (url == null) {
            return PlaybackInfo.ContentType.OTHER;
        }
        switch (Util.inferContentType(Uri.parse(url), null)) {
            case C.TYPE_HLS:
                return PlaybackInfo.ContentType.HLS;
            case C.TYPE_DASH:
                return PlaybackInfo.ContentType.DASH;
            case C.TYPE_SS:
                return PlaybackInfo.ContentType.SS;
            default:
                break;
        }
        String mimeType = playbackInfo.getMimeType();
        // Matching ignores case and accepts both HLS MIME spellings; a null MIME type matches
        // nothing and falls through to OTHER.
        if (MimeTypes.APPLICATION_M3U8.equalsIgnoreCase(mimeType) || "application/vnd.apple.mpegurl".equalsIgnoreCase(mimeType)) {
            return PlaybackInfo.ContentType.HLS;
        } else if (MimeTypes.APPLICATION_MPD.equalsIgnoreCase(mimeType)) {
            return PlaybackInfo.ContentType.DASH;
        } else if (MimeTypes.APPLICATION_SS.equalsIgnoreCase(mimeType)) {
            return PlaybackInfo.ContentType.SS;
        }
        return PlaybackInfo.ContentType.OTHER;
    }

    /**
     * Joins the text of all current cues, one per line, skipping cues without text; an empty
     * result hides the view.
     */
    private void showCues(List<Cue> cues) {
        StringBuilder text = new StringBuilder();
        for (Cue cue : cues) {
            if (cue.text != null) {
                if (text.length() > 0) {
                    text.append('\n');
                }
                text.append(cue.text);
            }
        }
        subtitleView.setText(text);
        subtitleView.setVisibility(text.length() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the subtitle at {@code index} of the info's subtitles, or none for a negative index.
     */
    public void setSubtitleTrack(int index) {
        // Stored even before tracks are known; it is then applied at the next track change.
        selectedSubtitle = index;
        applySubtitleSelection();
    }

    private void applySubtitleSelection() {
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        // Null until the player has mapped tracks after prepare; onTracksChanged retries then.
        if (mappedTrackInfo == null) {
            return;
        }
        DefaultTrackSelector.ParametersBuilder parameters = trackSelector.buildUponParameters();
        // For a negative index the search below is skipped, so no group matches.
        String wantedId = SUBTITLE_TRACK_ID_PREFIX + selectedSubtitle;
        for (int renderer = 0; renderer < mappedTrackInfo.getRendererCount(); renderer++) {
            if (mappedTrackInfo.getRendererType(renderer) != C.TRACK_TYPE_TEXT) {
                continue;
            }
            TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(renderer);
            int groupIndex = -1;
            for (int group = 0; group < trackGroups.length && selectedSubtitle >= 0; group++) {
                // Subtitle sources hold one format each, so the first format's id identifies the
                // group.
                if (wantedId.equals(trackGroups.get(group).getFormat(0).id)) {
                    groupIndex = group;
                    break;
                }
            }
            // Clears any earlier override so only the new choice stays on this renderer.
            parameters.clearSelectionOverrides(renderer);
            if (groupIndex >= 0) {
                parameters.setRendererDisabled(renderer, false);
                parameters.setSelectionOverride(renderer, trackGroups, new DefaultTrackSelector.SelectionOverride(groupIndex, 0));
            } else {
                // Disabled when subtitles are off, the index matches no track, or the entry had no
                // file.
                parameters.setRendererDisabled(renderer, true);
            }
        }
        trackSelector.setParameters(parameters);
        if (selectedSubtitle < 0) {
            // Clears the text view at once when subtitles are turned off.
            showCues(new ArrayList<Cue>());
        }
    }

    public void addPlaybackListener(Player.EventListener listener) {
        player.addListener(listener);
    }

    public void seekTo(long positionMs) {
        // Negative positions are clamped to the start.
        player.seekTo(Math.max(positionMs, 0));
    }

    public void play() {
        player.setPlayWhenReady(true);
        // The screen stays on while play is requested, through the container's flag.
        container.setKeepScreenOn(true);
    }

    /**
     * @param userAction true when the viewer paused; the screen may then turn off. A pause made by
     *                   the app (an ad swap, a stall recovery) keeps it on.
     */
    public void pause(boolean userAction) {
        // The keep-screen-on flag is left as it was when the app pauses.
        player.setPlayWhenReady(false);
        if (userAction) {
            container.setKeepScreenOn(false);
        }
    }

    public void release() {
        // The player is released before its surface leaves the layout.
        player.release();
        container.removeView(videoFrame);
        container.setKeepScreenOn(false);
    }

    /**
     * True while the position is actually advancing.
     */
    public boolean isPlaying() {
        return player.isPlaying();
    }

    /**
     * True when playback was asked for and the media has not ended, even while it buffers.
     */
    public boolean shouldBePlaying() {
        int state = player.getPlaybackState();
        // Unlike isPlaying, this is true while buffering: play requested and STATE_BUFFERING gives
        // true here but false there.
        return player.getPlayWhenReady() && state != Player.STATE_ENDED && state != Player.STATE_IDLE;
    }

    public long getCurrentPosition() {
        return player.getCurrentPosition();
    }

    /**
     * The duration in milliseconds, or 0 while it is not known.
     */
    public long getDuration() {
        long duration = player.getDuration();
        // The player reports TIME_UNSET while the duration is unknown, for example before
        // preparation.
        return duration == C.TIME_UNSET ? 0 : duration;
    }

    /**
     * Fits its children to the video's aspect ratio inside the space it is given, so the picture
     * is letterboxed rather than stretched.
     */
    private static class AspectRatioFrame extends FrameLayout {

        /**
         * Width over height; 0 until the first video size, which means fill the given space.
         */
        private float aspectRatio;

        AspectRatioFrame(Context context) {
            super(context);
        }

        void setAspectRatio(float aspectRatio) {
            // Relayout happens only when the ratio really changes.
            if (this.aspectRatio != aspectRatio) {
                this.aspectRatio = aspectRatio;
                requestLayout();
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            // Plain measuring when the ratio is unknown or a side has no size.
            if (aspectRatio <= 0 || width == 0 || height == 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            // Space 1920x1200 at 1.78 gives 1920x1080 with bars above and below; space 1920x800
            // gives about 1422x800 with bars at the sides.
            if (width > height * aspectRatio) {
                width = (int) (height * aspectRatio);
            } else {
                height = (int) (width / aspectRatio);
            }
            // Exact specs force the surface and subtitle view to the fitted size.
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }
}
