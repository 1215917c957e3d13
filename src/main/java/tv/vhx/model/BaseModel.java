/*
 * Shared base for the ActiveAndroid models. It holds the server id, timestamps, an in-memory owner
 * and a list position. Persistence goes through store(), which subclasses override to fill their
 * columns before they call it here to save().
 */
package tv.vhx.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.google.gson.annotations.SerializedName;

import java.sql.Date;

public abstract class BaseModel extends Model {

    /**
     * The unique constraint uses REPLACE, so saving a second row with the same vhxId overwrites
     * the first instead of failing.
     */
    @Column(name = "vhxId", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    @SerializedName("id")
    public long vhxId;

    @Column(name = "createdAt")
    @SerializedName("created_at")
    public Date createdAt;

    @Column(name = "updatedAt")
    @SerializedName("updated_at")
    public Date updatedAt;

    BaseModel _owner;

    public int position;

    BaseModel() {
    }

    public void store() {
        save();
    }

    public void setOwner(BaseModel owner) {
        _owner = owner;
    }

    public BaseModel getOwner() {
        return _owner;
    }

    @Override
    public boolean equals(Object other) {
        // Only the exact runtime class and the server id are compared; the local row id plays no
        // part.
        return other != null && getClass() == other.getClass() && this.vhxId == ((BaseModel) other).vhxId;
    }
}
