/*
 * Records playback progress for each video. createEntry saves a local row directly, while store()
 * writes a row only when its timestamp is newer than the row already stored for the same video.
 * Times are held as whole seconds and exposed as milliseconds.
 */
package tv.vhx.model;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.SerializedName;

import java.util.concurrent.TimeUnit;

import tv.vhx.api.DBManager;

@Table(name = "PlayState")
public class PlayState extends BaseModel {

    @SerializedName("videoId")
    private long videoId;

    @Column(name = "platform")
    @SerializedName("platform")
    private String platform;

    @Column(name = "timecode")
    @SerializedName("timecode")
    private int timecodeInSecs;

    @Column(name = "timestamp")
    @SerializedName("timestamp")
    private long timestamp;

    @Column(name = "duration")
    @SerializedName("duration")
    private int durationInSecs;

    /**
     * Calls save() directly, so the newer-timestamp check in store() does not apply here.
     */
    public static void createEntry(long videoId, long timecode, long duration) {
        PlayState newEntry = new PlayState();
        newEntry.vhxId = videoId;
        newEntry.videoId = videoId;
        newEntry.setTimecode(timecode);
        newEntry.setDuration(duration);
        newEntry.platform = "local";
        newEntry.timestamp = System.currentTimeMillis() / 1000L; // use unix epoch time in seconds
        newEntry.save();
    }

    @Override
    public void store() {
        // The video id becomes the row key, so with the REPLACE rule each video keeps a single
        // row.
        vhxId = videoId;

        PlayState existing = DBManager.get(PlayState.class, vhxId);
        // Equal timestamps do not overwrite, so the stored row wins a tie.
        if (existing == null || timestamp > existing.timestamp) {
            super.store();
        }
    }

    public long getTimecode() {
        return TimeUnit.SECONDS.toMillis(timecodeInSecs);
    }

    public void setTimecode(long timecodeInMillis) {
        // Truncates to whole seconds: 1999 ms is kept as 1 s and read back as 1000 ms.
        this.timecodeInSecs = (int) TimeUnit.MILLISECONDS.toSeconds(timecodeInMillis);
    }

    public long getDuration() {
        return TimeUnit.SECONDS.toMillis(durationInSecs);
    }

    public void setDuration(long durationInMillis) {
        this.durationInSecs = (int) TimeUnit.MILLISECONDS.toSeconds(durationInMillis);
    }

}
