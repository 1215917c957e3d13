/* Stand-in for the IMA ads SDK's VideoProgressUpdate: a player position and duration (given in ms, read in seconds). */
package com.google.ads.interactivemedia.v3.api.player;

public class VideoProgressUpdate {
    public static final VideoProgressUpdate VIDEO_TIME_NOT_READY = new VideoProgressUpdate(-1L, -1L);

    private final float currentTime;
    private final float duration;

    public VideoProgressUpdate(long currentTimeMs, long durationMs) {
        this.currentTime = currentTimeMs / 1000f;
        this.duration = durationMs / 1000f;
    }

    public float getCurrentTime() {
        return currentTime;
    }

    public float getDuration() {
        return duration;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof VideoProgressUpdate)) {
            return false;
        }
        VideoProgressUpdate other = (VideoProgressUpdate) o;
        return Float.compare(currentTime, other.currentTime) == 0 && Float.compare(duration, other.duration) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * Float.floatToIntBits(currentTime) + Float.floatToIntBits(duration);
    }
}
