package tv.vhx.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * Position of a sub-collection (joined on vhxId=collectionId) inside a collection; one row per
 * (parentId, collectionId).
 */
@Table(name = "VHXCollectionOrder")
public class VHXCollectionOrder extends Model {

    @Column(name = "parentId", uniqueGroups = {"link"}, onUniqueConflicts = {Column.ConflictAction.REPLACE})
    public long parentId;

    @Column(name = "collectionId", uniqueGroups = {"link"}, onUniqueConflicts = {Column.ConflictAction.REPLACE})
    public long collectionId;

    @Column(name = "position")
    public int position;

    public VHXCollectionOrder() {
    }

    public VHXCollectionOrder(long parentId, long collectionId, int position) {
        this.parentId = parentId;
        this.collectionId = collectionId;
        this.position = position;
    }

    /**
     * Saving a row for a (parent, child) pair that is already stored replaces that row.
     */
    public void store() {
        save();
    }
}
