/*
 * Stand-in for ActiveAndroid's From: builds and runs the query. A SELECT returns objects of the
 * "from" model filled from that table's columns of each (joined) row; a DELETE removes rows.
 */
package com.activeandroid.query;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.ArrayList;
import java.util.List;

public final class From {
    private final TableInfo table;
    private final boolean delete;
    private final StringBuilder joins = new StringBuilder();
    private final List<String> wheres = new ArrayList<>();
    private final List<Object> args = new ArrayList<>();
    private String orderBy;
    private String limit;

    From(Class<? extends Model> type, boolean delete) {
        this.table = TableInfo.get(type);
        this.delete = delete;
    }

    public Join leftJoin(Class<? extends Model> type) {
        return new Join(this, TableInfo.get(type).getName());
    }

    From addJoin(String join) {
        joins.append(join);
        return this;
    }

    /** Several where calls are joined with AND; each "?" takes the next argument. */
    public From where(String clause, Object... clauseArgs) {
        wheres.add("(" + clause + ")");
        for (Object arg : clauseArgs) {
            args.add(arg);
        }
        return this;
    }

    public From orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    /**
     * This is private here and used only by executeSingle for a SELECT, while ActiveAndroid's From
     * offers public limit and offset calls.
     */
    private From limit(int limit) {
        this.limit = String.valueOf(limit);
        return this;
    }

    private String tail() {
        StringBuilder sql = new StringBuilder(" FROM ").append(table.getName()).append(joins);
        if (!wheres.isEmpty()) {
            sql.append(" WHERE ").append(android.text.TextUtils.join(" AND ", wheres));
        }
        if (orderBy != null) {
            sql.append(" ORDER BY ").append(orderBy);
        }
        if (limit != null) {
            sql.append(" LIMIT ").append(limit);
        }
        return sql.toString();
    }

    private String[] stringArgs() {
        String[] result = new String[args.size()];
        for (int i = 0; i < result.length; i++) {
            Object value = TableInfo.toSqlValue(args.get(i));
            result[i] = value == null ? null : value.toString();
        }
        return result;
    }

    /** Runs the query: the rows for a SELECT, or an empty list once a DELETE is done. */
    public <T extends Model> List<T> execute() {
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        List<T> result = new ArrayList<>();
        if (delete) {
            Object[] bind = new Object[args.size()];
            for (int i = 0; i < bind.length; i++) {
                bind[i] = TableInfo.toSqlValue(args.get(i));
            }
            db.execSQL("DELETE" + tail(), bind);
            // For a DELETE this stub gives an empty list, while ActiveAndroid's From returns null
            // and also notifies the model's content URI that rows changed.
            return result;
        }
        Cursor cursor = db.rawQuery("SELECT " + table.getName() + ".*" + tail(), stringArgs());
        try {
            while (cursor.moveToNext()) {
                result.add(table.<T>load(cursor));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    public <T extends Model> T executeSingle() {
        if (!delete) {
            limit(1);
        }
        List<T> rows = execute();
        return rows.isEmpty() ? null : rows.get(0);
    }

    public boolean exists() {
        Cursor cursor = ActiveAndroid.getDatabase().rawQuery("SELECT EXISTS(SELECT 1" + tail() + ")", stringArgs());
        try {
            return cursor.moveToFirst() && cursor.getInt(0) != 0;
        } finally {
            cursor.close();
        }
    }
}
