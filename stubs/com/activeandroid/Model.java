/* Stand-in for ActiveAndroid's Model: a row of its class's table, saved and deleted by its Id. */
package com.activeandroid;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.query.Select;

import java.util.List;

public abstract class Model {
    private Long mId;

    public final Long getId() {
        return mId;
    }

    final void setId(long id) {
        mId = id;
    }

    /**
     * Inserts the row, or updates it when it has an Id. A unique column declared with REPLACE
     * makes the insert replace the row holding the same value. Returns the row Id.
     */
    public final Long save() {
        TableInfo info = TableInfo.get(getClass());
        SQLiteDatabase db = TableInfo.database();
        ContentValues values = info.toValues(this);
        if (mId == null || db.update(info.getName(), values, TableInfo.ID + "=?", new String[]{mId.toString()}) == 0) {
            long id = db.insert(info.getName(), null, values);
            mId = id >= 0 ? id : null;
        }
        return mId;
    }

    public final void delete() {
        if (mId != null) {
            TableInfo info = TableInfo.get(getClass());
            TableInfo.database().delete(info.getName(), TableInfo.ID + "=?", new String[]{mId.toString()});
        }
    }

    /** Rows of another model whose foreignKey column holds this row's Id. */
    protected final <T extends Model> List<T> getMany(Class<T> type, String foreignKey) {
        return new Select().from(type).where(foreignKey + "=?", getId()).execute();
    }
}
