package tv.vhx.model;

import com.activeandroid.annotation.Table;

/**
 * Position of a category collection among an item's collection tabs; same columns as
 * VHXItemOrder, own table.
 */
@Table(name = "VHXCollectionsTabOrder")
public class VHXCollectionsTabOrder extends VHXItemOrder {

    public VHXCollectionsTabOrder() {
    }

    public VHXCollectionsTabOrder(long parentId, long childId, int position) {
        super(parentId, childId, position);
    }
}
