package tv.vhx.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * Position of a video (joined on vhxId=videoId) inside a collection; one row per
 * (parentId, videoId).
 */
@Table(name = "VHXPlaylistOrder")
public class VHXPlaylistOrder extends Model {

    @Column(name = "parentId", uniqueGroups = {"link"}, onUniqueConflicts = {Column.ConflictAction.REPLACE})
    public long parentId;

    @Column(name = "videoId", uniqueGroups = {"link"}, onUniqueConflicts = {Column.ConflictAction.REPLACE})
    public long videoId;

    @Column(name = "position")
    public int position;

    public VHXPlaylistOrder() {
    }

    public VHXPlaylistOrder(long parentId, long videoId, int position) {
        this.parentId = parentId;
        this.videoId = videoId;
        this.position = position;
    }

    /**
     * Saving a row for a (parent, child) pair that is already stored replaces that row.
     */
    public void store() {
        save();
    }
}
