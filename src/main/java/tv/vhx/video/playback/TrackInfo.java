/*
 * Mutable description of one playable track: stream and ad URIs, display metadata, starting
 * timecode, quality, MIME type and subtitles, filled through the constructor or the setters. Two
 * instances count as equal when their trackID values match, whatever their other fields hold.
 */
package tv.vhx.video.playback;

import com.valrebex.player.core.Subtitle;

import java.util.List;

public class TrackInfo {

    /**
     * Identity key used by equals; it is 0 until setTrackID is called.
     */
    private long trackID;
    private String trackURI;
    private String adURI;
    private String trackTitle;
    private String trackDescription;
    private long trackDuration;
    private String trackThumbnailURL;
    private String trackAccentColor;
    /**
     * Position where playback should begin, taken from startTimecode in the four-argument
     * constructor.
     */
    private long initialTimecode;
    private String quality;
    private String mimeType;
    /**
     * The setter stores the caller's list reference as given, and the field stays null until it is
     * set.
     */
    private List<Subtitle> subtitles;

    public TrackInfo() {}

    /**
     * Leaves trackID at 0, so two tracks built this way and never given an ID are equal under
     * equals even when their URIs differ.
     */
    public TrackInfo(String trackURI, String adURI, long startTimecode, String quality) {
        this.trackURI = trackURI;
        this.adURI = adURI;
        this.initialTimecode = startTimecode;
        this.quality = quality;
    }

    public long getTrackID() {
        return trackID;
    }

    public void setTrackID(long trackID) {
        this.trackID = trackID;
    }

    public String getTrackURI() {
        return trackURI;
    }

    public void setTrackURI(String trackURI) {
        this.trackURI = trackURI;
    }

    public String getAdURI() {
        return adURI;
    }

    public void setAdURI(String adURI) {
        this.adURI = adURI;
    }

    public void setTrackTitle(String trackTitle) { this.trackTitle = trackTitle; }

    public String getTrackTitle() {
        return trackTitle;
    }

    public void setTrackDescription(String trackDescription) { this.trackDescription = trackDescription; }

    public String getTrackDescription() {
        return trackDescription;
    }

    public void setTrackDuration(long trackDuration) { this.trackDuration = trackDuration; }

    public long getTrackDuration() {
        return trackDuration;
    }

    public void setTrackThumbnailURL(String trackThumbnailURL) {
        this.trackThumbnailURL = trackThumbnailURL;
    }

    public String getTrackThumbnailURL() {
        return trackThumbnailURL;
    }

    public void setTrackAccentColor(String trackAccentColor) {
        this.trackAccentColor = trackAccentColor;
    }

    public String getTrackAccentColor() {
        return trackAccentColor;
    }

    public long getInitialTimecode() {
        return initialTimecode;
    }

    public void setInitialTimecode(long initialTimecode) {
        this.initialTimecode = initialTimecode;
    }

    public String getQuality() {
        return quality;
    }

    public void setQuality(String quality) {
        this.quality = quality;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getMimeType() {
        return mimeType;
    }

    public List<Subtitle> getSubtitles() {
        return subtitles;
    }

    public void setSubtitles(List<Subtitle> subtitles) {
        this.subtitles = subtitles;
    }

    /**
     * Equality ignores URIs and metadata: a track with ID 5 and any other URI still equals a track
     * with ID 5.
     */
    @Override
    public boolean equals(Object obj) {
        return (obj != null && obj instanceof TrackInfo && ((TrackInfo)obj).getTrackID() == getTrackID());
    }
}
