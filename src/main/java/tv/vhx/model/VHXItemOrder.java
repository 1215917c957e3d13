package tv.vhx.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * Position of a child (video or collection, joined on vhxId=childId) under a library item. Has no
 * vhxId column, so the joins stay unambiguous; one row per (parentId, childId).
 */
@Table(name = "VHXItemOrder")
public class VHXItemOrder extends Model {

    @Column(name = "parentId", uniqueGroups = {"link"}, onUniqueConflicts = {Column.ConflictAction.REPLACE})
    public long parentId;

    @Column(name = "childId", uniqueGroups = {"link"}, onUniqueConflicts = {Column.ConflictAction.REPLACE})
    public long childId;

    @Column(name = "position")
    public int position;

    public VHXItemOrder() {
    }

    public VHXItemOrder(long parentId, long childId, int position) {
        this.parentId = parentId;
        this.childId = childId;
        this.position = position;
    }

    /**
     * Saving a row for a (parent, child) pair that is already stored replaces that row.
     */
    public void store() {
        save();
    }
}
