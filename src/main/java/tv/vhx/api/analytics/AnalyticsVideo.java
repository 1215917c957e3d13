package tv.vhx.api.analytics;

/**
 * The video facts an analytics event reports: id, source URI, duration in ms and DRM use.
 */
public class AnalyticsVideo {

    private final long id;
    private final String uri;
    private final long duration;
    private final boolean drmEnabled;

    public AnalyticsVideo(long id, String uri, long durationMs, boolean drmEnabled) {
        this.id = id;
        this.uri = uri;
        this.duration = durationMs;
        this.drmEnabled = drmEnabled;
    }

    public long getId() {
        return id;
    }

    public String getURI() {
        return uri;
    }

    public long getDuration() {
        return duration;
    }

    public boolean isDRMEnabled() {
        return drmEnabled;
    }
}
